/*
 * Callback contract that receives a message's topic, tag and data payload.
 */
package com.calvito.tools.message;

public interface MessageListener {
	void onMessage(String messageTopic, String messageTag, String data);
}
