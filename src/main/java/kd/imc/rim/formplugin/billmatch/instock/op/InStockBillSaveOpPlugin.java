/*
 * Hooks into the in-stock bill save operation and adds InStockBillSaveValidator, so its checks run
 * on every save of a bill.
 */
package kd.imc.rim.formplugin.billmatch.instock.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.rim.formplugin.billmatch.instock.op.validator.InStockBillSaveValidator;

/**
 * 入库单（rim_instock_bill）保存操作：注册保存校验器 InStockBillSaveValidator。
 */
public class InStockBillSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InStockBillSaveValidator());
    }
}
