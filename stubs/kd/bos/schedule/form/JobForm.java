// Stand-in for the host platform (not the real platform): dispatches a job from a form; the job is printed, and run
// at once when its task class can be created.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.host.Host;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        Host.print("[schedule] dispatch " + info);
    }
}
