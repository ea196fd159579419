// Stand-in for the Dravedor ERP platform: a listener of the platform event bus that logs every event
// (bound in platform-objects.properties), so published events can be seen in the server log.
package dravedor.erp.framework.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogListener implements ApplicationListener<ApplicationEvent> {
	private static final Logger log = LoggerFactory.getLogger(EventLogListener.class);

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		log.info("event {}: {}", event.getClass().getName(), com.alibaba.fastjson.JSON.toJSONString(event));
	}
}
