/*
 * Passes a source page's pageId to a page being opened, as that page's eventCode custom parameter.
 */
package kd.imc.rim.common.license.service;

import java.util.Map;

import kd.bos.form.FormShowParameter;

/**
 * 发票助手匿名用户：匿名打开的页面以来源页面的 pageId 作为事件码，子页面据此关联到同一匿名会话。
 */
public class FpzsAnonymousUserService {

    public static final String EVENT_CODE = "eventCode";

    private FpzsAnonymousUserService() {
    }

    /**
     * 把事件码放进要打开页面的参数。target 是打开参数（FormShowParameter）或其自定义参数（Map）；
     * 已带事件码或 pageId 为空时不变。
     */
    @SuppressWarnings("unchecked")
    public static void addEventCode(Object target, String pageId) {
        if (pageId == null || pageId.isEmpty()) {
            return;
        }
        if (target instanceof FormShowParameter) {
            FormShowParameter parameter = (FormShowParameter) target;
            // An eventCode already present is never overwritten, so a code set earlier along a
            // chain of pages survives. Targets of any other type are ignored.
            if (parameter.getCustomParam(EVENT_CODE) == null) {
                parameter.setCustomParam(EVENT_CODE, pageId);
            }
        } else if (target instanceof Map) {
            ((Map<String, Object>) target).putIfAbsent(EVENT_CODE, pageId);
        }
    }
}
