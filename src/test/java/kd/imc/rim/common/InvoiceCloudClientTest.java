/*
 * Runs two named scenarios against the local outside server and checks their captured output text.
 * One issues a token and reads an organisation's cloud settings with it; the other runs the
 * tax-pool initialisation job for a known and an unknown tax number.
 */
package kd.imc.rim.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * The invoice-cloud client against the local outside server: token, org settings and the tax-pool initialisation job.
 */
public class InvoiceCloudClientTest {

    @Test
    public void orgSettingsReadWithIssuedToken() {
        String out = Scenarios.run("common-fpy-token");
        // Both server lines are matched as one string joined by a newline, so the token request
        // must come directly before the settings request.
        assertTrue(out.contains("[server] POST /base/oauth/token -> 200\n[server] POST /base/config/org -> 200"));
        assertTrue(out.contains("[end] return {\"client_secret\":\"org-secret\",\"taxNo\":\"91440300MA5EXAMPLE\",\"client_id\":\"org-client\"}"));
    }

    @Test
    public void taxPoolInitRefusedOnlyForTaxNoUnknownToCloud() {
        String out = Scenarios.run("common-taxpool-init");
        assertTrue(out.contains("91110000UNKNOWN001，请求远程服务初始化失败，失败原因：税号未开通发票云：91110000UNKNOWN001"));
        // The known tax number must produce no failure line, so one refused number does not stop
        // or taint the others.
        assertFalse(out.contains("91440300MA5EXAMPLE，请求远程服务初始化失败"));
    }
}
