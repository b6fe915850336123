// Stand-in for the host platform (not the real platform): the click handler of a job's progress form; the host runner gives it
// the task state from the scenario's "task" field.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class AbstractTaskClick {
    private IFormView mainView;
    private TaskInfo task;

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public void setTask(TaskInfo task) {
        this.task = task;
    }

    public void click(ClickEventArgs e) {
    }

    public IFormView getMainView() {
        return mainView;
    }

    public TaskInfo queryTask() {
        return task;
    }
}
