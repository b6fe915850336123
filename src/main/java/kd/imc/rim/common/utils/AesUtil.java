/*
 * Decodes base64 text to a UTF-8 string, logging and returning null when decoding fails.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AesUtil {

    private static final Log LOGGER = LogFactory.getLog(AesUtil.class);

    private AesUtil() {
    }

    /**
     * Decodes base64 text (standard or URL-safe alphabet, line breaks allowed) to a UTF-8 string.
     * Blank or malformed input gives null.
     */
    public static String base64DecodeToString(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Whitespace is removed first so wrapped text decodes. A '-' or '_' anywhere selects the
        // URL-safe decoder and otherwise the standard one is used, e.g. "ab-c" goes to the URL
        // decoder.
        String compact = text.replaceAll("\\s", "");
        try {
            byte[] bytes = compact.indexOf('-') >= 0 || compact.indexOf('_') >= 0
                    ? Base64.getUrlDecoder().decode(compact) : Base64.getDecoder().decode(compact);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LOGGER.info("base64 decode failed: " + e.getMessage());
            return null;
        }
    }
}
