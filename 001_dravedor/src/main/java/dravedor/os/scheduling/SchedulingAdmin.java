package dravedor.os.scheduling;

import dravedor.os.web.model.TriggerJobResponse;

/**
 * 调度中心（主域）：receives the outcome of each job it triggered on a domain, posted by that
 * domain's SchedulingJobExecutor to the master's /os/domain/scheduling/triggerJob/callback.
 */
public interface SchedulingAdmin {

	/**
	 * Receives the result, with its triggerId, of a job the master triggered.
	 */
	void triggerJobCallback(TriggerJobResponse response);
}
