/*
 * Reads the bill id and entity id from the custom parameters of the opened view, looks up which
 * field the config names for that entity, and counts the attachments the attachment query returns
 * for the bill. That count is written into the parent page's model, and then only that field is
 * refreshed.
 */
package kd.imc.rim.common.service;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills what the invoice assistant holds for a bill back into the bill page that opened it.
 */
public class InvoiceAutoFillBillService {
    private static final Log LOGGER = LogFactory.getLog(InvoiceAutoFillBillService.class);

    /**
     * The bill (custom params billId, entityId of the view) gets its current attachment count written to the field
     * that config "rim_auto_fill_bill" names for its entity, on the parent page. No field configured: nothing.
     */
    public void autoUpdateAttach(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        String billId = (String) params.get("billId");
        String entityId = (String) params.get("entityId");
        // Without an entity id there is no config key to look up, so field stays null and the
        // method returns at the next check.
        String field = StringUtils.isEmpty(entityId) ? null : ImcConfigUtil.getValue("rim_auto_fill_bill", entityId);
        if (StringUtils.isEmpty(billId) || StringUtils.isEmpty(field)) {
            LOGGER.info("单据未配置附件回写字段:{}", entityId);
            return;
        }
        JSONArray attaches = new AttachQueryService().queryFpzsAttach(billId, entityId, null, true);
        IFormView billView = view.getParentView();
        // A null query result is written as 0.
        billView.getModel().setValue(field, attaches == null ? 0 : attaches.size());
        billView.updateView(field);
    }
}
