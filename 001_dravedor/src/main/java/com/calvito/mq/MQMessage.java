/*
 * Mutable message holder with a no-argument constructor, a getter and a setter for each field, and
 * a constructor that fills every field but domain. toString prints all fields, including the full
 * body.
 */
package com.calvito.mq;

/**
 * 消息总线上传递的消息；source和domain都是发布消息的数字域
 */
public class MQMessage {
	private String domain;
	private String id;
	private String topic;
	private String tag;
	private String body;
	private String source;
	/**
	 * Kept as a primitive long, so an unset timestamp reads as 0 rather than null.
	 */
	private long timestamp;

	public MQMessage() {
	}

	/**
	 * Sets every field except domain, which stays null until setDomain is called, so a caller that
	 * needs it must set it separately.
	 */
	public MQMessage(String id, String topic, String tag, String body, String source, long timestamp) {
		this.id = id;
		this.topic = topic;
		this.tag = tag;
		this.body = body;
		this.source = source;
		this.timestamp = timestamp;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "MQMessage [domain=" + domain + ", id=" + id + ", topic=" + topic + ", tag=" + tag + ", body=" + body
				+ ", source=" + source + ", timestamp=" + timestamp + "]";
	}
}
