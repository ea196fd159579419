/*
 * Request to run a named job, carrying the trigger id, the job name, string parameters and the
 * user to run as. All are plain mutable fields with no validation.
 */
package dravedor.os.web.model;

import java.util.Map;

/**
 * 触发计划作业的请求；runUserId为空时以admin执行
 */
public class TriggerJobRequest extends Request {
    private String triggerId;
    private String jobName;
    /**
     * Parameters are string to string and stay null when the caller sets none.
     */
    private Map<String, String> params;
    /**
     * The getter returns the value unchanged, so whatever applies the admin fallback must itself
     * handle null or empty.
     */
    private String runUserId;

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getRunUserId() {
        return runUserId;
    }

    public void setRunUserId(String runUserId) {
        this.runUserId = runUserId;
    }
}
