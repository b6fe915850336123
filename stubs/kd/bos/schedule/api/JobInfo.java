// Stand-in for the host platform (not the real platform): a job to dispatch.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private Object appId;
    private String id;
    private JobType jobType;
    private String name;
    private Map<String, Object> params;
    private long runByUserId;
    private String taskClassname;

    public void setAppId(Object appId) {
        this.appId = appId;
    }

    public Object getAppId() {
        return appId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }
}
