/*
 * Creates and updates overseas invoice collection records. saveCollectData stores a new record
 * marked processing and returns it. updateCollectDataError later takes that same object, marks it
 * failed with the error text and saves it again, so callers must keep the record from the first
 * call.
 */
package kd.imc.rim.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 海外发票采集记录（rim_oversea_collect）：上传的文件、上传人、组织、处理状态（1 处理中，3 失败）和失败原因。
 */
public class InvoiceCollectOverSeaService {

    public static final String ENTITY = "rim_oversea_collect";

    public static final String STATUS_PROCESSING = "1";

    public static final String STATUS_FAIL = "3";

    private static final int MAX_MSG_LENGTH = 500;

    public DynamicObject saveCollectData(String fileName, String fileUrl, long userId, long orgId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("file_name", fileName);
        record.set("file_url", fileUrl);
        record.set("collect_user", userId);
        record.set("org", orgId);
        record.set("status", STATUS_PROCESSING);
        record.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
    }

    public void updateCollectDataError(DynamicObject record, String errorMsg) {
        if (record == null) {
            return;
        }
        String msg = errorMsg == null ? "" : errorMsg;
        record.set("status", STATUS_FAIL);
        // Messages over 500 characters keep only their first 500, e.g. a 620-character message is
        // cut to characters 0 to 499; a null message is stored as empty text.
        record.set("error_msg", msg.length() > MAX_MSG_LENGTH ? msg.substring(0, MAX_MSG_LENGTH) : msg);
        record.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] { record });
    }
}
