// Stand-in for the host platform (not the real platform): the state of a dispatched task.
package kd.bos.schedule.api;

public class TaskInfo {
    private final boolean taskEnd;
    private final String data;

    public TaskInfo(boolean taskEnd, String data) {
        this.taskEnd = taskEnd;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }
}
