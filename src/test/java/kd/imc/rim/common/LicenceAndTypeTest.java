/*
 * Runs the licence scenario for a licensed list, then calls the static lookups of
 * InputInvoiceTypeEnum directly. The list must stop at the licence check before any event or form,
 * and the lookups must map cloud types and system codes to the expected codes, enum members and
 * entity names.
 */
package kd.imc.rim.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * The licence check of the licensed screens and the invoice-type lookups the collect and save jobs rest on.
 */
public class LicenceAndTypeTest {

    @Test
    public void licensedListStopsAtLicenceCheck() {
        String out = Scenarios.run("common-licence-verify-list");
        // The open is cancelled with the message that the product has no invoice-receiving
        // licence, and the assertions below require that neither the new-item event nor any
        // showForm call follows.
        assertTrue(out.contains("[view] open cancelled: 当前产品未获得发票云收票许可，无法使用该功能"));
        assertFalse(out.contains("[event] {\"item\":\"new\"}"));
        assertFalse(out.contains("showForm"));
    }

    @Test
    public void invoiceTypeLookupByCloudTypeThenSystemCode() {
        // a 20-digit number is typed "26" by the code/number rule and must land on the digital ordinary invoice
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), InputInvoiceTypeEnum.getInvoiceTypeByAwsType("26"));
        // An unknown cloud type gives the code 0 rather than null.
        assertEquals(Long.valueOf(0L), InputInvoiceTypeEnum.getInvoiceTypeByAwsType("999"));
        // the save service is created from a system code given as text (overseas invoice)
        assertEquals(InputInvoiceTypeEnum.OVERSEA_INVOICE,
                InputInvoiceTypeEnum.getInvoiceType(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode() + ""));
        // The toll electronic type is stored in the rim_inv_electric entity.
        assertEquals("rim_inv_electric", InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode()));
        // A system code with no matching member, here -1, gives null.
        assertNull(InputInvoiceTypeEnum.getInvoiceType(-1L));
    }
}
