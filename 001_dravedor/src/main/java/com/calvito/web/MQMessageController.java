/*
 * HTTP endpoints under /os/mq split message work between a master domain and the other domains.
 * publish runs only on the master domain and raises an MQPublishEvent as the "admin" service.
 * execute runs only on non-master domains: it loads the named listener class and passes it the
 * topic, tag and body. Both endpoints compare the access_token header with the current domain's
 * token before acting. Both answer with a fastjson string of R.ok() or R.error(...), so failures
 * come back in the body instead of as thrown exceptions.
 */
package com.calvito.web;

import com.alibaba.fastjson.JSONObject;
import com.calvito.mq.MQMessage;
import com.calvito.mq.MQPublishEvent;
import com.calvito.tools.message.MessageListener;

import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/os/mq")
public class MQMessageController {

	private static Logger log = LoggerFactory.getLogger(MQMessageController.class);

	/**
	 * 消息发布方法，仅主域支持此操作
	 */
	@RequestMapping("/publish")
	public String publish(@RequestHeader("access_token") String access_token, @RequestBody MQMessage message) {
		DomainInfo domain = DomainUtils.getCurrentDomain();
		// The domain check comes before the token check, so a call on the wrong domain gets the
		// domain error even when its token is also wrong.
		if (!domain.isMaster()) {
			return JSONObject.toJSONString(R.error("当前域不是主域，不支持此操作"));
		}
		if (!domain.getAccessToken().equals(access_token)) {
			return JSONObject.toJSONString(R.error("访问令牌错误"));
		}
		
		try {
			// Publishing runs inside ServiceDispatcher.runService as "admin". Any Throwable from
			// it is caught below, and only its message goes back to the caller.
			ServiceDispatcher.runService("admin", () -> ApplicationEventHelper.publishApplicationEvent(new MQPublishEvent(message)));

			return JSONObject.toJSONString(R.ok());
		} catch (Throwable e) {
			log.error("消息发布失败：" + message, e);
			return JSONObject.toJSONString(R.error(e.getMessage()));
		}
	}
	
	/**
	 * 执行消息处理程序
	 */
	@PostMapping("/execute")
	public String executeMQListener(@RequestHeader("access_token") String accessToken, String listenerClass, String topic, String tag, String body) {
		DomainInfo domain = DomainUtils.getCurrentDomain();
		if (domain.isMaster()) {
			return JSONObject.toJSONString(R.error("当前域是主域，不支持此操作"));
		}
		if (!domain.getAccessToken().equals(accessToken)) {
			return JSONObject.toJSONString(R.error("访问令牌错误"));
		}
		
		try {
			ServiceDispatcher.runService("admin", () -> executeMQListener(listenerClass, topic, tag, body));

			return JSONObject.toJSONString(R.ok());
		} catch (Throwable e) {
			Throwable e1 = e;
			// Only one level of ExecutionException is unwrapped, so the log and the response show
			// the listener's own failure and not the dispatcher wrapper.
			if (e1 instanceof ExecutionException && e.getCause() != null) {
				e1 = e.getCause();
			}
			log.error(String.format("消息监听器执行错误：%s", listenerClass), e1);
			// The response carries the full stack trace, not just the message.
			return JSONObject.toJSONString(R.error(ExceptionUtils.getStackTrace(e1)));
		}
	}
	
	/**
	 * Loads the class by name and creates a new instance through its no-arg constructor on every
	 * call. A class that does not implement MessageListener is only logged, so the endpoint still
	 * answers success. A missing class or a failed instantiation becomes an ERPException, which
	 * the endpoint catches.
	 */
	@SuppressWarnings("unchecked")
	public void executeMQListener(String classFullName, String topic, String tag, String body) {

		try {
			Class<?> listenerClass = ClassUtils.loadClass(classFullName);
			if (MessageListener.class.isAssignableFrom(listenerClass)) {
				MessageListener listener = ((Class<MessageListener>) listenerClass).newInstance();
				listener.onMessage(topic, tag, body);
			} else {
				log.warn(String.format("无效的消息处理程序%s，未实现%s接口", listenerClass.getName(), MessageListener.class.getName()));
			}
		} catch (ClassNotFoundException e) {
			throw new ERPException(String.format("处理程序【%s】类不存在", classFullName), e);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(String.format("处理程序【%s】执行异常：", classFullName), e);
		}
	}
}
