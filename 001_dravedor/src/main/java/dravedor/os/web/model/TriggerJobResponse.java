/*
 * Response carrying the trigger id and a run duration on top of errcode and errmsg; duration is a
 * boxed Long, so it may be null.
 */
package dravedor.os.web.model;

/**
 * 计划作业执行结果（回调主域）：duration为毫秒
 */
public class TriggerJobResponse extends Response {
    private String triggerId;
    private Long duration;

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
