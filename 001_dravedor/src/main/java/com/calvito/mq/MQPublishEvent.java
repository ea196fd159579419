/*
 * Framework application event wrapping one MQMessage, passed as the event source and also kept in
 * a typed field for getMessage.
 */
package com.calvito.mq;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 主域上发布的消息事件
 */
public class MQPublishEvent extends ApplicationEvent {
	private MQMessage message;

	public MQPublishEvent(MQMessage message) {
		super(message);
		this.message = message;
	}

	public MQMessage getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "MQPublishEvent [message=" + message + "]";
	}
}
