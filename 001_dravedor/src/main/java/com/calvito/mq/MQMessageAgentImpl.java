/*
 * Routes application messages to the message queue according to whether the current domain is the
 * master. As a listener for MessageEvent, it hands each event's topic, tag and body to
 * processMessage once the server has started. On a non-master domain, processMessage posts the
 * message as JSON to the master domain's publish endpoint. On the master, it wraps the message in
 * an MQMessage and publishes an MQPublishEvent in-process. One RestTemplate, built in the
 * constructor, serves every forward.
 */
package com.calvito.mq;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.calvito.tools.message.MessageEvent;

import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MQMessageAgentImpl implements MQMessageAgent, ApplicationListener<MessageEvent> {
	private static Logger log = LoggerFactory.getLogger(MQMessageAgentImpl.class);
	
	private RestTemplate restTemplate = null;

	public MQMessageAgentImpl() {
		restTemplate = new RestTemplate();
		// The FastJson converter is appended after RestTemplate's default converters, which are
		// tried in list order.
		restTemplate.getMessageConverters().add(new FastJsonHttpMessageConverter());
	}
	
	@Override
	public void onApplicationEvent(MessageEvent event) {
		// Events that arrive before the server reports started are dropped, not queued.
		if(!ServerStat.getStat().isStarted())return;
		try {
			processMessage(event.getMessageTopic(), event.getMessageTag(), event.getMessgeBody());
		}catch(Exception e) {
			log.info(String.format("消息推送异常：%s", event), e);
		}
	}

	@Override
	public boolean processMessage(String topic, String tag, String body) {
		Objects.requireNonNull(topic, "消息主题不允许为空");
		DomainInfo currentDomain=DomainUtils.getCurrentDomain();
		if (currentDomain==null) {
			log.debug(new StringBuilder("消息发送错误，获取当前数字域信息错误：topic=")
					.append(topic).toString());
			return false;
		}
		if (!currentDomain.isMaster()) {
			DomainInfo masterDomain=DomainUtils.getMasterDomain();
			Objects.requireNonNull(masterDomain, "消息推送错误，未查询到主域信息");
			// The URL is built from the master's ip and port plus a fixed publish path.
			String url = String.format("http://%s:%s/DravedorERP/web/os/mq/publish", masterDomain.getIp(), masterDomain.getPort());

			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.add("access_token", masterDomain.getAccessToken());
			requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
			Map<String, Object> requestBody = new HashMap<>();
			requestBody.put("domain",currentDomain.getName());
			requestBody.put("id", UUID.randomUUID().toString());
			requestBody.put("topic", topic);
			requestBody.put("tag", tag);
			requestBody.put("body", body);
			requestBody.put("source", currentDomain.getName());
			requestBody.put("timestamp", System.currentTimeMillis());

			try {
				JSONObject response = restTemplate.postForObject(url, new HttpEntity<>(requestBody, requestHeaders), JSONObject.class);
				// Only an errcode of 200 in the JSON reply counts as success. Any other code is
				// logged with errmsg and yields false.
				if(response.getIntValue("errcode") == 200) {
					return true;
				}
				log.error(String.format("消息发送错误：errmsg=%s, message=%s", response.getString("errmsg"), requestBody));
				return false;
			}catch(RestClientException e) {
				log.error(String.format("消息发送错误：%s", requestBody), e);
				return false;
			}
		}
		// On the master, true only means the event was handed to ApplicationEventHelper.
		MQMessage message = new MQMessage(UUID.randomUUID().toString(), topic, tag, body, currentDomain.getName(), System.currentTimeMillis());
		message.setDomain(currentDomain.getName());
		ApplicationEventHelper.publishApplicationEvent(new MQPublishEvent(message));//向事件管理机发送事件
		return true;
	}
}
