package dravedor.os.testsolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;
import dravedor.erp.framework.security.UserSession;

/**
 * Java class of the test solution's class entity demo.DemoJobs: scheduled jobs that record each run
 * as "job|user|params" (read inside a domain through calls()).
 */
public class DemoJobs {
	/**
	 * Static and copy-on-write, since jobs run on scheduler threads while tests read through
	 * calls().
	 */
	private static final List<String> calls = new CopyOnWriteArrayList<>();

	/**
	 * Six-field cron, where the first field is seconds.
	 */
	@ScheduleJob(value = "demo.hello", cron = "0 0/5 * * * ?")
	public void hello() {
		record("demo.hello", null);
	}

	@ScheduleJob(value = "demo.withParams", cron = "0 0 1 * * ?")
	public void withParams(Map<String, String> params) {
		record("demo.withParams", params);
	}

	/** opens a transaction and fails */
	@ScheduleJob("demo.fail")
	public void fail() {
		// The transaction is begun but never committed. SchedulingTest checks that the executor
		// leaves no transaction behind after the throw.
		DravedorSession.ttsbegin();
		throw new IllegalStateException("demo.fail失败");
	}

	/** a signature the executor leaves out */
	@ScheduleJob("demo.ignored")
	public void ignored(String value) {
		// A String parameter is neither no-argument nor Map, so this job never appears in the job
		// list.
		record("demo.ignored", null);
	}

	public static List<String> calls() {
		return new ArrayList<>(calls);
	}

	private static void record(String job, Map<String, String> params) {
		// params prints as a Map's toString, e.g. "{k=v}", or "null" for no-argument jobs.
		calls.add(job + "|" + (UserSession.current() == null ? null : UserSession.current().getUserId()) + "|" + params);
	}
}
