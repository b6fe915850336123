/*
 * Default cell formatter for invoice export, which a subclass named in rim_config can replace. It
 * only turns the invoice_type code on the main row into the type name. It returns null for
 * everything else, so the export reads those columns itself.
 */
package kd.imc.rim.common.ek.service;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票查询扩展点：导出时每个单元格先交给它格式化。扩展类继承本类并在 rim_config 的 ek_invoice_query 中配置。
 * 返回 null 表示本服务不处理该列，由导出按列配置取值。
 */
public class InvoiceQueryEkService {

    /**
     * 单元格文本。默认只处理发票主表的发票类型列（存的是系统类型编码），写为类型名称；编码不是已知类型时不处理。
     *
     * @param configKey   列配置的键（查询类型_export）
     * @param invoiceType 导出的发票类型，明细为“类型_item”
     * @param main        发票主表行（rim_invoice）
     * @param body        发票类型表的行，没有时为null
     * @param column      列配置
     */
    public String formatExp(String configKey, String invoiceType, DynamicObject main, DynamicObject body,
            ColumnConfig column) {
        // A column with a reference field is left to the export even when its field key is
        // invoice_type.
        if (main == null || column == null || StringUtils.isNotEmpty(column.getRefField())
                || !"invoice_type".equals(column.getFieldKey())) {
            return null;
        }
        Object value = main.get("invoice_type");
        // longValue drops any fraction, so the lookup uses only the integer part of the stored
        // code.
        long code = BigDecimalUtil.transDecimal(value).longValue();
        // 0 是“全部发票”，不是一张发票的类型
        InputInvoiceTypeEnum type = code > 0 ? InputInvoiceTypeEnum.getInvoiceType(code) : null;
        return type == null ? null : type.getName();
    }
}
