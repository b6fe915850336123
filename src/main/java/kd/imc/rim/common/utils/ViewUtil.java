/*
 * Wraps the form-view calls used by list and form plug-ins: opening another form as a modal dialog
 * whose closing returns to the caller, and showing plain or summarized batch messages. The list
 * overload passes its plug-in on as a form plug-in, so both dialog paths end in the same
 * FormShowParameter setup.
 */
package kd.imc.rim.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Dialogs and result messages of the product's screens.
 */
public class ViewUtil {

    /** ends each line of a message built for showMessage */
    public static final String LINE_SEPARATOR = "\r\n";

    private ViewUtil() {
    }

    /** opens the form as a modal dialog from a list, without caption; see the five-argument form */
    public static void openDialog(AbstractListPlugin plugin, Map<String, Object> customParams, String formId, String actionId) {
        openDialog(plugin, null, customParams, formId, actionId);
    }

    /**
     * Opens the form as a modal dialog with the custom parameters; its closedCallBack comes back
     * to the plug-in under actionId. A blank caption keeps the form's own title.
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams,
            String formId, String actionId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        if (StringUtils.isNotBlank(caption)) {
            param.setCaption(caption);
        }
        if (customParams != null) {
            // Without custom parameters, FormShowParameter keeps its defaults instead of having
            // them replaced by null.
            param.setCustomParams(customParams);
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The callback carries the plug-in and actionId, so the plug-in's closedCallBack handling
        // must check the same actionId to tell this dialog from others.
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(param);
    }

    /** shows the message (lines ended by LINE_SEPARATOR) in a message box */
    public static void showMessage(AbstractFormPlugin plugin, String message) {
        plugin.getView().showMessage(message);
    }

    /**
     * The result of a batch operation: with no failure a success notice with the count; otherwise
     * a message box with the counts followed by the failure lines.
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successCount, int failCount) {
        // The summary wording is a resource loaded under ViewUtil_0, so translations supply it;
        // its three placeholders take title, success count and failure count in that order.
        String summary = String.format(ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条。", "ViewUtil_0", "imc-rim-common"),
                title, successCount, failCount);
        // Zero failures ends at a notification and drops message. For example, 5 successes and 0
        // failures show only the summary, while 5 and 2 also add the failure lines below it.
        if (failCount == 0) {
            plugin.getView().showSuccessNotification(summary);
            return;
        }
        StringBuilder sb = new StringBuilder(summary);
        // A blank message leaves just the summary line, with no trailing separator.
        if (StringUtils.isNotBlank(message)) {
            sb.append(LINE_SEPARATOR).append(message);
        }
        plugin.getView().showMessage(sb.toString());
    }
}
