// Stand-in for the master domain's scheduling centre, a server (in the style of xxl-job admin) that
// lists each domain's jobs through /os/domain/scheduling/jobs, starts them through /triggerJob and
// keeps their outcomes. Only the receiving side is here: each callback is written to the log and, one
// JSON object a line, to {Temp}/scheduling-callbacks.log. It schedules nothing itself.
// It is bound in every domain (the binding file cannot know the domain's role), but only the master
// receives callbacks and a non-master domain ignores them.
package dravedor.os.scheduling;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.web.model.TriggerJobResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SchedulingAdminImpl implements SchedulingAdmin {

	private static Logger log = Logger.getLogger(SchedulingAdminImpl.class);

	private static final String CALLBACK_FILE = "scheduling-callbacks.log";

	@Override
	public synchronized void triggerJobCallback(TriggerJobResponse response) {
		DomainInfo currentDomain = DomainUtils.getCurrentDomain();
		if(currentDomain == null || !currentDomain.isMaster()) {
			log.warn(String.format("当前域不是主域，忽略调度回调：%s", response.getTriggerId()));
			return;
		}

		// the log line carries the first line of the error; the file keeps the whole stack trace
		String outcome = response.getErrcode() == 200 ? String.format("duration=%sms", response.getDuration())
				: String.format("error=%s", StringUtils.substringBefore(response.getErrmsg(), "\n"));
		log.info(String.format("调度任务回调：triggerId=%s, errcode=%s, %s", response.getTriggerId(), response.getErrcode(), outcome));

		File file = new File(FrameworkEnvironment.getTmpDir(), CALLBACK_FILE);
		try {
			FileUtils.writeStringToFile(file, JSON.toJSONString(response) + "\n", StandardCharsets.UTF_8, true);
		}
		catch(IOException e) {
			log.warn(String.format("调度任务回调记录错误：%s", file), e);
		}
	}
}
