package kd.imc.rim.common.invoice.fpzs;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Attachments collected by the invoice assistant (rim_attach).
 */
public class FpzsAttachmentService {

    private FpzsAttachmentService() {
    }

    /**
     * Saves a stored file as an attachment of the page's user and org and returns it with its id. attach_type is
     * "1" for pdf, "2" for images and "3" otherwise; the org is the page's orgId parameter (or that of the bill data
     * behind its event code) or the current org.
     */
    public static DynamicObject saveAttach(String name, String url, AbstractFormPlugin plugin) {
        Map<String, Object> params = FpzsMainService.getCustomParam(plugin);
        String suffix = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        long orgId = BigDecimalUtil.transDecimal(params.get("orgId")).longValue();
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("serial_no", UUID.randomUUID());
        attach.set("attach_name", name);
        attach.set("original_name", name);
        attach.set("file_extension", suffix);
        attach.set("attach_type", "pdf".equals(suffix) ? "1" : FileUtils.isImage(suffix) ? "2" : "3");
        attach.set("attach_url", url);
        attach.set("org", orgId > 0 ? orgId : RequestContext.get().getOrgId());
        attach.set("creater", RequestContext.get().getCurrUserId());
        attach.set("rim_user", FpzsMainService.getRimUser(params));
        attach.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{attach});
        return attach;
    }
}
