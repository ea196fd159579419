/*
 * Holds a message topic, tag and body, with the fixed source "Message" passed to ApplicationEvent.
 * MessageHelper creates and publishes it, and MQMessageAgentImpl listens for it and reads the
 * three values through the getters. The tag may be null.
 */
package com.calvito.tools.message;

import dravedor.erp.framework.event.ApplicationEvent;

public class MessageEvent extends ApplicationEvent {
	private String messageTopic;
	private String messageTag;
	private String messgeBody;
	
	public MessageEvent(String messageTopic, String messageTag, String messageBody) {
		super("Message");
		this.messageTopic = messageTopic;
		this.messageTag = messageTag;
		this.messgeBody = messageBody;
	}

	public String getMessageTopic() {
		return messageTopic;
	}

	public String getMessageTag() {
		return messageTag;
	}

	public String getMessgeBody() {
		return messgeBody;
	}

	@Override
	public String toString() {
		return new StringBuilder("MessageEvent [messageTopic=").append(messageTopic)
				.append(", messageTag=").append(messageTag)
				.append(", messgeBody=").append(messgeBody)
				.append("]").toString();
	}
}
