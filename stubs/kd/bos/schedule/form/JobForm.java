// Stand-in for the host platform (not the real platform): dispatches a job from a form; the job is printed (the runner's
// task path runs a task itself).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.host.Host;

public class JobForm {
    /**
     * Only prints; view is unused and no job reaches the scheduler.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        Host.print("[schedule] dispatch " + job.getJobType() + " job \"" + job.getName() + "\" task=" + job.getTaskClassname()
                + " params=" + Host.text(job.getParams()) + " click=" + info.getClickClassName()
                + (info.getCloseCallBack() == null ? "" : " callback=" + info.getCloseCallBack().getActionId()));
    }
}
