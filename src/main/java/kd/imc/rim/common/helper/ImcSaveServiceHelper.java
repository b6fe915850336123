/*
 * Saves one data object through the platform save service by wrapping it in a one-element array; a
 * null object is ignored.
 */
package kd.imc.rim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单个数据包保存
 */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject object) {
        if (object != null) {
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }
}
