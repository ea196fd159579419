// Stand-in for the Dravedor ERP platform's dravedor.erp.framework.scheduling.ScheduleJobHandler
// (not the real platform class): a job that the scheduling centre can run by name.
package dravedor.erp.framework.scheduling;

import java.util.Map;

public interface ScheduleJobHandler {

	/** runs the job; whatever it throws is reported to the scheduling centre */
	void execute(Map<String, String> params) throws Exception;
}
