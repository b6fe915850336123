/*
 * Mobile form that assigns the invoices whose ids arrive in the "ids" custom param to one or more
 * extra collecting users. Picking "relay_user" opens a custom mobile user selector instead of the
 * standard F7, and its returned user ids fill the field. Pressing ok_btn loads the invoices and
 * checks each invoice's "collect_user_entry" rows for every selected user. A user already present
 * is skipped. The first new user takes over the current user's row when one exists; any other new
 * user is added as a row and the invoice saved. The view then reports the count, returns "success"
 * to the parent when it is non-zero, and closes.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @Description 发票指派插件
 */
public class InvoiceRelayMbPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, BeforeF7SelectListener {

    /**
     * 注册事件监听
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        Toolbar toolbar = this.getControl("mtoolbarap");
        toolbar.addItemClickListener(this);
        toolbar.addClickListener(this);
        this.addClickListeners("ok_btn");
        // The field may be absent from the form layout, so the F7 hook is attached only when the
        // control exists.
        BasedataEdit control = (BasedataEdit) this.getControl("relay_user");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 点击事件回调
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Keys are compared in lower case, so button keys match regardless of their case in the
        // form.
        String key = control.getKey().toLowerCase();
        if ("ok_btn".equals(key)) {

            DynamicObjectCollection relayUsers = (DynamicObjectCollection) this.getModel().getValue("relay_user");
            if (CollectionUtils.isEmpty(relayUsers)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择指派人员。", "InvoiceRelayMbPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The ids are expected as a List of Long; a missing "ids" param makes ids.toArray()
            // throw.
            List<Long> ids = (List<Long>) customParams.get("ids");
            int successNum = 0;
            DynamicObject[] invoices = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            Map<String, Object> customParamsPage = this.getView().getFormShowParameter().getCustomParams();
            // The current user and the rim user come from the page's custom params; rimUser is
            // written on every changed or new row.
            Long userId = FpzsMainService.getUserId(customParamsPage);
            Long rimUser = FpzsMainService.getRimUser(customParamsPage);
            if (invoices.length > 0) {
                for (DynamicObject invoice : invoices) {
                    // userOrg is reset per invoice but kept across assignees of the same invoice.
                    // A later assignee therefore still gets the current user's org after the first
                    // assignee has replaced that row.
                    long userOrg = 0L;
                    for (int i = 0; i < relayUsers.size(); i++) {
                        // The rows are re-read for each assignee, so a row replaced or added for
                        // an earlier assignee counts as existing for later ones.
                        DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                        boolean isSameUser = false;
                        for (DynamicObject user : users) {
                            //判断该收票人是否存在 不存在直接新增
                            long collectUserId = DynamicObjectUtil.getDynamicObjectLongValue(user.get("collect_user"));
                            // relay_user is a multi-select base-data field; each element's
                            // "fbasedataid_id" holds the selected user's id.
                            if (relayUsers.get(i).get("fbasedataid_id").equals(collectUserId)) {
                                //已存在退出
                                isSameUser = true;
                                break;
                            }
                            //如果新增数据存在本用户收票人 获取归属机构
                            if (userId.equals(collectUserId)) {
                                userOrg = DynamicObjectUtil.getDynamicObjectLongValue(user.get("collect_user_org"));
                            }
                        }
                        if (!isSameUser) {
                            // The first assignee takes over the existing userId row, and only that
                            // row is updated. If there is no such row, the first assignee is added
                            // as a new row below.
                            boolean replaced = false;
                            if (i == 0) {
                                for (DynamicObject user : users) {
                                    long collectUserId = DynamicObjectUtil.getDynamicObjectLongValue(user.get("collect_user"));
                                    // Rows with no collect user (id 0) are skipped. For example,
                                    // with assignees [U1,U2] and rows [current user, X], U1
                                    // replaces the current-user row. U2 then finds no such row, so
                                    // it is added with the org captured earlier.
                                    if (collectUserId != 0L) {
                                        if (userId.equals(collectUserId)) {
                                            user.set("collect_user", relayUsers.get(i).get("fbasedataid_id"));
                                            user.set("rim_user", rimUser);
                                            user.set("collect_user_time", new Date());
                                            // A replacement persists only the changed entry row,
                                            // while the add path below saves the whole invoice.
                                            SaveServiceHelper.update(new DynamicObject[]{user});
                                            replaced = true;
                                        }
                                    }
                                }
                            }
                            if (!replaced) {
                                final DynamicObject object = users.addNew();
                                object.set("collect_user", relayUsers.get(i).get("fbasedataid_id"));
                                object.set("rim_user", rimUser);
                                object.set("collect_user_org", userOrg);
                                object.set("collect_user_time", new Date());
                                SaveServiceHelper.save(new DynamicObject[]{invoice});
                            }
                        }
                    }

                    // The count rises for every loaded invoice, including those where every
                    // assignee already existed. It stays 0 only when no invoice was loaded.
                    successNum++;
                }
            }
            if (successNum == 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("指派失败", "InvoiceRelayMbPlugin_2", "imc-rim-formplugin", successNum), 2000);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("指派成功[%s]条", "InvoiceRelayMbPlugin_1", "imc-rim-formplugin", successNum), 2000);
                // "success" is returned only when at least one invoice was processed; the view
                // closes in both cases.
                this.getView().returnDataToParent("success");
            }
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The standard base-data picker is cancelled and replaced by a floating mobile selector.
        // This page's id is passed to it through FpzsAnonymousUserService.addEventCode.
        beforeF7SelectEvent.setCancel(true);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_mobile_user_select");
        FpzsAnonymousUserService.addEventCode(showParameter, this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_mobile_user_select");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("rim_mobile_user_select".equals(closedCallBackEvent.getActionId())) {
            // The selector returns a map whose "userIds" entry is a JSON array string; a null map,
            // such as a dismissed dialog, leaves the field unchanged.
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (map != null) {
                String userid = map.get("userIds");
                JSONArray userIds = JSONArray.parseArray(userid);
                Object[] userIdObjs = userIds.toJavaList(Long.class).toArray();
                // The parsed Long ids replace the whole previous selection of the multi-select
                // field.
                this.getModel().setValue("relay_user", userIdObjs);
            }
        }
    }
}
