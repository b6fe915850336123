/*
 * Loads the label-code-to-name map once in the constructor and uses it to turn an invoice's label
 * field into readable text; isShowLabel tells callers whether any names are configured.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Invoice labels: an invoice's invoice_info holds label codes separated by commas, and the config group
 * "rim_invoice_label" names each code. Labels are shown only when that group has entries.
 */
public class InvoiceInfoLabelService {
    private final Map<String, String> labels;

    public InvoiceInfoLabelService() {
        this.labels = ImcConfigUtil.getValue("rim_invoice_label");
    }

    public boolean isShowLabel() {
        return labels != null && !labels.isEmpty();
    }

    /**
     * The names of the label codes in invoiceInfo joined by " | "; a code without a name is kept as it is.
     */
    public String getInvoiceInfoText(String invoiceInfo) {
        if (StringUtils.isBlank(invoiceInfo)) {
            return "";
        }
        List<String> names = new ArrayList<>(4);
        // Codes may be separated by ASCII or full-width commas and semicolons; e.g. "A1，B2;;"
        // splits into A1, B2 and empty pieces, the empty pieces are dropped, and the result is
        // "name-of-A1 | B2" when only A1 has a name.
        for (String code : invoiceInfo.split("[,，;；]")) {
            String c = code.trim();
            if (!c.isEmpty()) {
                String name = labels == null ? null : labels.get(c);
                names.add(StringUtils.isEmpty(name) ? c : name);
            }
        }
        return String.join(" | ", names);
    }
}
