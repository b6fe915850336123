/*
 * Calls InvoiceCheckUtils and InvoiceConvertUtils directly with fastjson objects parsed from
 * literal JSON, with no scenario runner, and checks their returned values and the objects they
 * change in place. The masking test relies on a call order: the same object is masked twice and
 * must end as after one call.
 */
package kd.imc.rim.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * The rules the invoice import, edit and collect jobs rest on: required fields, formats, field conversion, ID masking
 * and the invoice type told by code and number.
 */
public class InvoiceRulesTest {

    @Test
    public void requiredFieldsAndFormats() {
        JSONObject paper = JSONObject.parseObject("{\"invoiceType\":\"4\",\"invoiceNo\":\"12345678\",\"invoiceDate\":\"2026-01-05\"}");
        // A type 4 invoice with a number and date but no code fails the required-field check, and
        // the returned object carries the message about the empty invoice code.
        assertEquals("发票代码不能为空。", InvoiceCheckUtils.checkMust(paper, false).getMessage());
        JSONObject digital = JSONObject.parseObject("{\"invoiceType\":\"26\",\"invoiceNo\":\"26442000000012345678\",\"invoiceDate\":\"20260105\"}");
        // A type 26 invoice with a 20-digit number passes without any code, and null stands for no
        // error.
        assertNull(InvoiceCheckUtils.checkMust(digital, false));
        // With the second argument true, a type 4 invoice with only a serial number passes the
        // required-field check.
        assertNull(InvoiceCheckUtils.checkMust(JSONObject.parseObject("{\"invoiceType\":\"4\",\"serialNo\":\"S1\"}"), true));
        // The same digital object, already valid for the required check, is given month 13 so that
        // only the date format is wrong.
        digital.put("invoiceDate", "2026-13-05");
        assertEquals("1201", InvoiceCheckUtils.checkFieldFormat(digital).getErrorCode());
        // The empty string is accepted by ZERO_ONE_CHECK, while the combined text 0,1 is not.
        assertTrue(InvoiceCheckUtils.ZERO_ONE_CHECK.contains("") && !InvoiceCheckUtils.ZERO_ONE_CHECK.contains("0,1"));
    }

    @Test
    public void converKeepsGivenSnakeFieldsAndConvertsItems() {
        JSONObject invoice = JSONObject.parseObject("{\"invoiceIndex\":3,\"invoiceType\":\"4\",\"invoiceDate\":\"20260105\","
                + "\"expenseStatus\":\"30\",\"expense_status\":\"60\",\"expenseInfo\":[{\"billNo\":\"B1\"}],"
                + "\"items\":[{\"unitPrice\":\"2\",\"taxRate\":0.13}]}");
        // The snake-case key given in the input wins over its camel-case twin: expense_status
        // stays 60 even though expenseStatus is 30. Keys such as invoiceIndex and expenseInfo keep
        // their names, while item fields are renamed too (unitPrice becomes unit_price).
        JSONObject out = InvoiceCheckUtils.conver(invoice);
        // The text type 4 becomes a long system code, that of SPECIAL_PAPER, and the date text
        // 20260105 becomes a Date.
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), out.getLong("invoice_type"));
        assertTrue(out.get("invoice_date") instanceof Date);
        assertEquals("60", out.getString("expense_status"));
        assertEquals(3, out.getIntValue("invoiceIndex"));
        assertEquals("B1", out.getJSONArray("expenseInfo").getJSONObject(0).getString("billNo"));
        assertEquals("2", out.getJSONArray("items").getJSONObject(0).getString("unit_price"));
    }

    @Test
    public void idNumberMaskedOnceAndMiddleKept() {
        JSONObject invoice = JSONObject.parseObject("{\"customerIdentityNum\":\"110101199001011234\"}");
        // Masking twice must give the same result as masking once: 8 middle characters of the
        // 18-character number become asterisks, and idNumMiddle keeps the original digits 19900101
        // instead of asterisks from the second call.
        InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
        InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
        assertEquals("110101********1234", invoice.getString("customerIdentityNum"));
        assertEquals("19900101", invoice.getString("idNumMiddle"));
    }

    @Test
    public void invoiceTypeFromCodeAndNumber() {
        // The type comes from the code length and digits together with the number: these two
        // 12-digit codes give 1 and 15, a 10-digit code gives 4, no code with a 20-digit number
        // gives 26, and an 8-digit code with a 10-digit number gives 25.
        assertEquals("1", InvoiceConvertUtils.checkInvoiceType("044031900111", "12345678"));
        assertEquals("15", InvoiceConvertUtils.checkInvoiceType("011002000312", "12345678"));
        assertEquals("4", InvoiceConvertUtils.checkInvoiceType("4403191130", "12345678"));
        assertEquals("26", InvoiceConvertUtils.checkInvoiceType(null, "26442000000012345678"));
        assertEquals("25", InvoiceConvertUtils.checkInvoiceType("44060123", "0000012345"));
        // isBlockChainType answers true for this 12-digit code together with an 8-digit number.
        assertTrue(InvoiceConvertUtils.isBlockChainType("144031809110", "00012345"));
        // The scanner lookup turns scanner type 10 with a 12-digit code into the toll electronic
        // system code.
        assertEquals(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(), InvoiceConvertUtils.getInvoiceTypeForScanner("10", "011002000312"));
    }
}
