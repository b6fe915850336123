/*
 * Shows one tax-blacklist record in a read-only dialog. After new data is created, it reads the
 * "taxNo" custom parameter passed by the opener, queries rim_black_list_data for a matching row
 * and copies that row's fields into the form model. The OK button only closes the view.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BlackListViewPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click receives only that key from this plugin.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        // The four filters are combined with AND: the exact tax number, a blacklist type other
        // than "4", use_flag "0" and is_history "0".
        QFilter one = new QFilter("tax_payer_no", "=", taxNo);
        QFilter two = new QFilter("black_list_type", "!=", "4");
        QFilter three = new QFilter("use_flag", "=", "0");
        QFilter four = new QFilter("is_history", "=", "0");
        DynamicObject blackListData = QueryServiceHelper.queryOne("rim_black_list_data", "case_detail, " +
                        "case_nature,update_date,company_name,tax_payer_no,regist_address,legal_name,legal_card_no,url",
                new QFilter[]{one, two, three, four});
        // When no row matches, the model keeps its defaults, so the dialog opens with empty fields
        // rather than failing.
        if (blackListData != null) {
            this.getModel().setValue("case_detail", blackListData.getString("case_detail"));
            this.getModel().setValue("case_nature", blackListData.getString("case_nature"));
            // update_date is copied as a Date; every other field is copied as a String.
            this.getModel().setValue("update_date", blackListData.getDate("update_date"));
            this.getModel().setValue("company_name", blackListData.getString("company_name"));
            this.getModel().setValue("tax_payer_no", blackListData.getString("tax_payer_no"));
            this.getModel().setValue("regist_address", blackListData.getString("regist_address"));
            this.getModel().setValue("legal_name", blackListData.getString("legal_name"));
            this.getModel().setValue("legal_card_no", blackListData.getString("legal_card_no"));
            this.getModel().setValue("url", blackListData.getString("url"));
        }
    }

    @Override
    public void click(EventObject evt) {
        String itemKey = ((Control) evt.getSource()).getKey();
        switch (itemKey) {
            case "btnok":
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
