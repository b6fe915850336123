/*
 * Maps fixed service keys to paths relative to the remote invoice service, read through getUrl.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票云接口地址（相对发票云根地址的路径）。
 */
public class AwsFpyConstant {

    private static final Map<String, String> URLS = new HashMap<>(4);

    static {
        // 智能客服：推送用户信息
        URLS.put("ai_send_info", "/m18/ai/customer/sendInfo");
        // 发票查验（发票云、乐企渠道）和发票文件识别
        URLS.put("invoice_check", "/m3/check/invoice");
        URLS.put("leqi_check", "/m3/check/leqi");
        URLS.put("invoice_recognition", "/m5/recognition/file");
    }

    private AwsFpyConstant() {
    }

    /**
     * 接口键对应的路径，未知的键为空串
     */
    public static String getUrl(String key) {
        // An unknown or null key gives an empty string rather than null.
        String url = URLS.get(key);
        return url == null ? "" : url;
    }
}
