package dravedor.os.web;

import java.util.stream.Collectors;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.os.scheduling.ClassMethodJobHandler;
import dravedor.os.scheduling.SchedulingJobExecutor;
import dravedor.os.utils.DomainServiceCall;
import dravedor.os.web.model.GetJobResponse;
import dravedor.os.web.model.Request;

/** Runs inside a TestDomain (through TestDomain.call) for SchedulingTest. */
public class InScheduling {
	/**
	 * Written on the job thread and read on the test thread, hence volatile.
	 */
	private static volatile DravedorSession failedJobSession;

	/** job "test.fail": demo.DemoJobs.fail (opens a transaction, then throws), keeping the job thread's session */
	public static void registerFailingJob() {
		// Empty parameter types select the no-argument fail method.
		ClassMethodJobHandler fail = new ClassMethodJobHandler("demo.DemoJobs", "fail", new Class<?>[0]);
		SchedulingJobExecutor.registJobHandler("test.fail", params -> {
			// Captured before fail runs, so the same session can be checked after the exception.
			failedJobSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			fail.execute(params);
		});
	}

	public static boolean failedJobLeftATransaction() {
		// Only meaningful after "test.fail" has run, since the field is set by that job.
		return failedJobSession.existsTransaction();
	}

	/** "errcode name,name,..." of the domain's jobs, asked through DomainServiceCall */
	public static String jobsOf(String domainName) {
		GetJobResponse reply = DomainServiceCall.callService(domainName, "/os/domain/scheduling/jobs", new Request(), GetJobResponse.class);
		// Names are sorted for a stable answer, e.g. "200 demo.fail,demo.hello,demo.withParams".
		return reply.getErrcode() + " " + reply.getJobs().stream().map(job -> job.get("name")).sorted().collect(Collectors.joining(","));
	}
}
