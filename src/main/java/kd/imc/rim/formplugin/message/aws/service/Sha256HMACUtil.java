/*
 * Computes an HMAC-SHA256 signature with the JDK's Mac class and renders it as lowercase hex
 * through Commons Codec, so the 32-byte digest becomes 64 characters.
 */
package kd.imc.rim.formplugin.message.aws.service;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * HMAC-SHA256 签名。
 */
public class Sha256HMACUtil {

    private static final String ALGORITHM = "HmacSHA256";

    private Sha256HMACUtil() {
    }

    /**
     * @param message 签名内容（UTF-8）
     * @param secret 密钥（UTF-8）
     * @return 小写十六进制的签名；没有密钥时无法签名，为空文本（与任何签名都不相同）
     */
    public static String sha256_HMAC(String message, String secret) {
        // The empty-secret guard also matters because SecretKeySpec throws
        // IllegalArgumentException for an empty key array. A null message or secret yields text
        // instead of an exception.
        if (message == null || secret == null || secret.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return Hex.encodeHexString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // HmacSHA256 is one of the algorithms every Java platform must provide, so these
            // checked exceptions are rewrapped unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
