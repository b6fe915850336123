/*
 * Wraps java.util.UUID so callers in this package get a random identifier with the dashes removed.
 */
package kd.imc.rim.file.utils;

/**
 * 文件模块的随机标识
 */
public class UUID {

    private UUID() {
    }

    /** 32 位小写十六进制随机串（去掉横线的 UUID），用作文件名 */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
