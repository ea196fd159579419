/*
 * Static helpers that wrap a topic, optional tag and body in a MessageEvent and publish it. The
 * two-argument form sends a null tag, and a null topic throws before anything is published.
 */
package com.calvito.tools.message;

import dravedor.erp.framework.event.ApplicationEventHelper;

import java.util.Objects;

public class MessageHelper {
	public static void multicastMessage(String messageTopic, String messageBody) {
		multicastMessage(messageTopic, null, messageBody);
	}
	
	public static void multicastMessage(String messageTopic, String messageTag, String messageBody) {
		Objects.requireNonNull(messageTopic, "消息主题不允许为空");
		MessageEvent message=new MessageEvent(messageTopic, messageTag, messageBody);
		ApplicationEventHelper.publishApplicationEvent(message);//向事件管理机发送事件
	}
}
