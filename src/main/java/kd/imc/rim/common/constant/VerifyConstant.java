/*
 * Tells whether a compliance check level is active. The level is trimmed first, so null, blank and
 * " 4 " are off, while "1" is on.
 */
package kd.imc.rim.common.constant;

/**
 * 合规校验方案的常量。校验项取值：1 不允许提交，2 提示后允许提交，3 仅记录，4 不校验。
 */
public class VerifyConstant {

    public static final String LEVEL_NO_VERIFY = "4";

    private VerifyConstant() {
    }

    /**
     * 校验项是否启用：有值且不是“不校验”
     */
    public static boolean needVerify(String level) {
        return level != null && !level.trim().isEmpty() && !LEVEL_NO_VERIFY.equals(level.trim());
    }
}
