/*
 * Response carrying a list of jobs, each a string-to-string map, on top of the inherited errcode
 * and errmsg.
 */
package dravedor.os.web.model;

import java.util.List;
import java.util.Map;

/**
 * 计划作业列表：jobs[{name, cron}]
 */
public class GetJobResponse extends Response {
    private List<Map<String, String>> jobs;

    public List<Map<String, String>> getJobs() {
        return jobs;
    }

    public void setJobs(List<Map<String, String>> jobs) {
        this.jobs = jobs;
    }
}
