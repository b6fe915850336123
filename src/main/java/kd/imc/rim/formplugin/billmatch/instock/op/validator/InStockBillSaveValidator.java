/*
 * Validates inbound-stock bills on save, and also fills in missing data on the same objects. For
 * each bill, one already stored with match_status "3" is rejected and skipped; otherwise required
 * header and line fields are checked, line amounts are reconciled with quantity times unit price,
 * and organization and supplier ids are resolved from their numbers. Defaults for creator, match
 * status and match degree are then set on new bills and new lines. Completion runs even when the
 * required-field checks have added errors, so the entity can be changed while also being reported
 * invalid.
 */
package kd.imc.rim.formplugin.billmatch.instock.op.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

public class InStockBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // A zero id is treated as a bill not yet stored, as in completeData, so the
            // matched-status rejection applies only to existing bills.
            long objectId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject);
            if (objectId != 0L) {
                String matchStatus = dynamicObject.getString("match_status");
                // A stored bill whose match status is "3" gets one error and skips every other
                // check and completion.
                if ("3".equals(matchStatus)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("入库单已匹配，不允许修改", "InStockBillSaveValidator_21", "imc-rim-formplugin"));
                    continue;
                }
            }
            // 校验必填字段，等等
            checkMustInput(dataEntity, dynamicObject);

            String system = dynamicObject.getString("system");
            // 当前分支不校验来源系统的有效性
            if (!checkSystemValidity(system)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("来源系统：%s无效", "InStockBillSaveValidator_15", "imc-rim-formplugin"), system));
                return;
            }
            // 补全基础资料
            completeBasedata(dynamicObject);
            // 补全其他数据
            completeData(dynamicObject);
        }
    }

    /**
     * Resolves organization and supplier ids from org_no and supplier_no when the reference fields
     * are empty, searching only records whose enable flag is "1".
     */
    private static void completeBasedata(DynamicObject dynamicObject) {
        // 只查询已启用的组织和供应商
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Object org = dynamicObject.get("org");
        long orgId = 0;
        // When no organization is set, bos_org is searched by number; if none is found orgId stays
        // 0 and the supplier lookup below is skipped.
        if (org == null) {
            String orgNo = dynamicObject.getString("org_no");
            QFilter qFilter = new QFilter("number", "=", orgNo);
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle("bos_org",
                    "id",
                    new QFilter[] {qFilter, enableFilter});
            if (orgObject != null) {
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObject);
                dynamicObject.set("org", orgId);
            }
        } else {
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        }

        Object supplier = dynamicObject.get("supplier");
        // The supplier is looked up only with a known organization, because getBaseDataFilter
        // restricts bd_supplier to the records usable by that organization, in addition to the
        // number and enable filters.
        if (supplier == null && orgId != 0) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId);
            String supplierNo = dynamicObject.getString("supplier_no");
            QFilter numberFilter = new QFilter("number", "=", supplierNo);
            DynamicObject supplierObject = BusinessDataServiceHelper.loadSingle("bd_supplier",
                    "id",
                    new QFilter[] {baseDataFilter, numberFilter, enableFilter});
            if (supplierObject != null) {
                dynamicObject.set("supplier", DynamicObjectUtil.getDynamicObjectLongValue(supplierObject));
            }
        }
    }

    /**
     * Sets defaults after validation: creator, match status "1" and match degree zero only for new
     * bills, then line statuses for new and existing bills alike.
     */
    private static void completeData(DynamicObject dynamicObject) {
        long objectId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject);
        // 新数据
        if (objectId == 0) {
            // 设置创建人
            Object creator = dynamicObject.get("creator");
            if (creator == null) {
                // The current request user id is parsed to a long and used as creator only when
                // none was supplied.
                dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            }
            // 匹配状态
            String matchStatus = dynamicObject.getString("match_status");
            if (StringUtils.isBlank(matchStatus)) {
                dynamicObject.set("match_status", "1");
            }
            // 匹配度
            Object matchDegree = dynamicObject.get("match_degree");
            if (matchDegree == null) {
                dynamicObject.set("match_degree", BigDecimal.ZERO);
            }
        }
        // 明细
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // 是否有新明细
        boolean addNewDetail = false;
        // A line with a blank line_match_status counts as newly added and is given status "1".
        for (DynamicObject item : items) {
            String lineMatchStatus = item.getString("line_match_status");
            if (StringUtils.isBlank(lineMatchStatus)) {
                item.set("line_match_status", "1");
                addNewDetail = true;
            }
        }
        // 有新明细时重置整单匹配状态
        if (addNewDetail) {
            dynamicObject.set("match_status", "1");
        }
    }

    /**
     * Each missing header field adds its own message, so one save can report several errors at
     * once before the line checks run.
     */
    private void checkMustInput(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        String billno = dynamicObject.getString("billno");
        Date issueDate = dynamicObject.getDate("issue_date");
        String orgNo = dynamicObject.getString("org_no");
        String supplierNo = dynamicObject.getString("supplier_no");
        String supplierName = dynamicObject.getString("supplier_name");
        String system = dynamicObject.getString("system");
        if (StringUtils.isBlank(billno)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("入库单号必填", "InStockBillSaveValidator_0", "imc-rim-formplugin"));
        }
        if (issueDate == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("入库单日期必填", "InStockBillSaveValidator_1", "imc-rim-formplugin"));
        }
        if (StringUtils.isBlank(orgNo)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("购方组织编码必填", "InStockBillSaveValidator_2", "imc-rim-formplugin"));
        }
        if (StringUtils.isBlank(supplierNo)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("供应商编码必填", "InStockBillSaveValidator_3", "imc-rim-formplugin"));
        }
        if (StringUtils.isBlank(supplierName)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("供应商名称必填", "InStockBillSaveValidator_4", "imc-rim-formplugin"));
        }
        if (StringUtils.isBlank(system)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("来源系统必填", "InStockBillSaveValidator_5", "imc-rim-formplugin"));
        }
        // 明细校验
        checkItemsMustInput(dataEntity, dynamicObject);
    }

    private void checkItemsMustInput(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // Set of line ids seen so far in this bill; add returns false for a repeat, which drives
        // the duplicate-id error.
        Set<String> uniqueIdSet = new HashSet<>(items.size());
        // Messages use i+1 so rows are numbered from 1 as users see them.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String uniqueId = item.getString("uniqueid");
            BigDecimal materialSeq = item.getBigDecimal("material_seq");
            String unit = item.getString("unit_text");
            BigDecimal num = item.getBigDecimal("num");
            BigDecimal unitPrice = item.getBigDecimal("unit_price");
            String materialName = item.getString("material_name");
            BigDecimal orderSeq = item.getBigDecimal("order_seq");
            String orderNo = item.getString("orderno");
            if (StringUtils.isBlank(uniqueId)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：物料行ID必填", "InStockBillSaveValidator_6", "imc-rim-formplugin") ,i+1)
                );
            }
            if (materialSeq == null) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：物料行号必填", "InStockBillSaveValidator_7", "imc-rim-formplugin") ,i+1)
                );
            }
            if (StringUtils.isBlank(unit)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：单位必填", "InStockBillSaveValidator_8", "imc-rim-formplugin") ,i+1)
                );
            }
            if (num == null) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：数量必填", "InStockBillSaveValidator_9", "imc-rim-formplugin") ,i+1)
                );
            }
            if (unitPrice == null) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：单价必填", "InStockBillSaveValidator_10", "imc-rim-formplugin") ,i+1)
                );
            }
            if (StringUtils.isBlank(materialName)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：物料名称必填", "InStockBillSaveValidator_11", "imc-rim-formplugin") ,i+1)
                );
            }
            if (orderSeq == null) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：订单行号必填", "InStockBillSaveValidator_12", "imc-rim-formplugin") ,i+1)
                );
            }
            if (StringUtils.isBlank(orderNo)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：订单编号必填", "InStockBillSaveValidator_13", "imc-rim-formplugin") ,i+1)
                );
            }
            // 判断物料行ID是否重复
            if (!uniqueIdSet.add(uniqueId)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("入库单明细第%d行：物料行ID：%s重复", "InStockBillSaveValidator_14", "imc-rim-formplugin") ,i+1, uniqueId)
                );
            }
            // 判断物料总金额校验
            BigDecimal amount = item.getBigDecimal("amount");
            // The amount is checked only when both quantity and unit price are present, since
            // their product is the reference value.
            if (num != null && unitPrice != null) {
                BigDecimal result = num.multiply(unitPrice);
                // A missing amount, or a zero amount when quantity times price is nonzero, is
                // replaced by the unrounded product, for example 3 × 1.005 stores 3.015.
                if (amount == null || (amount.compareTo(BigDecimal.ZERO) == 0 && result.compareTo(BigDecimal.ZERO) != 0)) {
                    item.set("amount", result);
                } else if(amount != null && amount.compareTo(BigDecimal.ZERO) !=0 ) {
                    BigDecimal roundedResult = result.setScale(2, RoundingMode.HALF_UP);
                    BigDecimal roundedAmount = amount.setScale(2, RoundingMode.HALF_UP);
                    if (roundedAmount.compareTo(roundedResult) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("入库单明细第%d行：数量*单价的值与金额不相等，请确认填写是否正确",
                                        "InStockBillSaveValidator_17", "imc-rim-formplugin"),
                                i + 1));
                    }
                }
            }
        }
    }

    /**
     * Returns true for every value, including blank ones, so no source system is ever rejected
     * here.
     */
    private boolean checkSystemValidity(String system) {
        // 当前分支不校验来源系统的有效性
        return true;
    }
}
