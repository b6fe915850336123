/*
 * Handles clicks on the progress dialog of the manual matching job dispatched by
 * HandStartApplyTask. It queries the current task, and only when the task has ended and left
 * non-empty data does it show a localized success notification on the main view. While the task
 * runs, or when the data is empty, a click does nothing.
 */
package kd.imc.rim.schedule.billmatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * @ClassName: HandStartApplyTaskClick
 */
public class HandStartApplyTaskClick extends AbstractTaskClick {

    private static final Log LOGGER = LogFactory.getLog(HandStartApplyTaskClick.class);


    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        // 任务是否全部执行完
        if (taskInfo.isTaskEnd()) {
            String dataResponse = taskInfo.getData();
            // Only whether data is present matters here; its content is never parsed.
            if(StringUtils.isEmpty(dataResponse)){
                return;
            }

            getMainView().showSuccessNotification(ResManager.loadKDString("\u8bf7\u5230\u4e09\u5355\u5339\u914d-\u4e09\u5355\u5339\u914d\u65e5\u5fd7\u5217\u8868\u67e5\u770b\u5339\u914d\u8be6\u60c5", "HandStartApplyTaskClick_0", "imc-rim-formplugin"));
        }
    }
}
