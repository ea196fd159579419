/*
 * Single-method contract that takes a message's topic, tag and body and reports a boolean outcome.
 */
package com.calvito.mq;

/**
 * 消息代理：主域发布消息事件，其他域转发给主域
 */
public interface MQMessageAgent {
	boolean processMessage(String topic, String tag, String body);
}
