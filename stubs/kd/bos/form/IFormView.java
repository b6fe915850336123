// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;

public interface IFormView {
    void close();
    void download(String a0);
    void executeClientCommand(String a0, Object[] a1);
    <R> R getControl(String a0);
    Object getEntityId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    IPageCache getPageCache();
    String getPageId();
    IFormView getParentView();
    ReportQueryParam getQueryParam();
    void hideLoading();
    void invokeOperation(String a0);
    void openUrl(String a0);
    void previewAttachment(Map<String, Object> a0);
    void returnDataToParent(Object a0);
    void setEnable(Boolean a0, Object... a1);
    void setFormTitle(LocaleString a0);
    void setVisible(Boolean a0, Object... a1);
    void showConfirm(String a0, MessageBoxOptions a1, ConfirmCallBackListener a2);
    void showConfirm(String a0, String a1, MessageBoxOptions a2, ConfirmTypes a3, ConfirmCallBackListener a4, Map<Integer, String> a5);
    void showErrorNotification(String a0);
    void showForm(Object a0);
    void showLoading(LocaleString a0);
    void showMessage(String a0);
    void showSuccessNotification(String a0);
    void showSuccessNotification(String a0, int a1);
    void showTipNotification(String a0);
    void showTipNotification(String a0, int a1);
    void updateControlMetadata(String a0, Map<String, Object> a1);
    void updateView();
    void updateView(String a0);
}
