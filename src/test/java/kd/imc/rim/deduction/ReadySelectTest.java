/*
 * Runs the pre-selection and confirmation scenarios through the message services and checks the
 * captured output. Invoices are updated in the store, results are returned as ApiResult text, and
 * a refused confirmation must write nothing.
 */
package kd.imc.rim.deduction;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * Pre-selection and its confirmation through the message services: invoices are found by their organisation ("org_id"), and a
 * created statistic locks the confirmation.
 */
public class ReadySelectTest {

    @Test
    public void invoicesOfTheTaxNumbersOrgsArePreselected() {
        String out = Scenarios.run("deduct-ready-select");
        assertTrue(out.contains("[store] updated rim_invoice {id=501, serial_no=S501"));
        // Invoice 501 is pre-selected with authenticate_flag 4 and deduction_purpose 2, keeps its
        // amounts of 200 and 26, and gets tax period 2024-05.
        assertTrue(out.contains("authenticate_flag=4, deduction_flag=1, invoice_status=0, invoice_amount=200, total_tax_amount=26, "
                + "effective_tax_amount=20, delete=1, deduction_purpose=2, not_deductible_type=1, tax_period=2024-05-01 00:00:00"));
        assertTrue(out.contains("transport_deduction=2"));
        assertTrue(out.contains("{\"selectResult\":\"9\""));
        // The unknown serial S999 is reported as a missing bill rather than failing the whole
        // call.
        assertTrue(out.contains("票据不存在。") && out.contains("\"serialNo\":\"S999\""));
    }

    @Test
    public void confirmRefusedOnceTheStatisticIsCreatedOrWhenNothingIsPreselected() {
        String out = Scenarios.run("deduct-confirm-locked");
        // A period locked by its statistic is refused with code 1305, and a period with nothing
        // pre-selected is refused with code 1201.
        assertTrue(out.contains("[return] ApiResult{Success=false, Message=当前税款所属期已统计锁定，请先撤销统计后再操作。, ErrorCode=1305}"));
        assertTrue(out.contains("[return] ApiResult{Success=false, Message=没有可确认抵扣的发票。, ErrorCode=1201}"));
        // Neither refusal writes anything, so the store reports zero changes.
        assertTrue(out.contains("[end] store changes: 0"));
    }
}
