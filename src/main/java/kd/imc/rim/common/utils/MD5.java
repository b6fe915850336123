package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {

    private MD5() {
    }

    /** MD5 of the text's UTF-8 bytes as 32 lower-case hex digits; null gives null */
    public static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
