/*
 * Carries one broken compliance rule for one invoice; this is the element type of the verifyResult
 * arrays. The five-argument constructor derives config from level. The setters each change only
 * their own field, so setting level afterwards leaves config as it was.
 */
package kd.imc.rim.common.invoice.verify.dto;

import java.io.Serializable;

/**
 * 一张发票违反的一条合规校验项。
 * configType 为校验项（如 repeat_expense 重复报销）；level 为方案中该项的控制级别（1 不允许提交，2 提示后允许提交，3 仅记录）；
 * config 为该项是否允许单据继续提交：0 不允许，1 允许。
 */
public class VerifyResultDto implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CONFIG_NOT_ALLOWED = "0";

    public static final String CONFIG_ALLOWED = "1";

    private String serialNo;

    private String configType;

    private String name;

    private String description;

    private String level;

    private String config;

    /**
     * The no-argument constructor leaves every field null, config included, until the setters fill
     * them.
     */
    public VerifyResultDto() {
    }

    public VerifyResultDto(String serialNo, String configType, String name, String description, String level) {
        this.serialNo = serialNo;
        this.configType = configType;
        this.name = name;
        this.description = description;
        this.level = level;
        // Only level "1" blocks submission; any other value, including null, gives config "1", so
        // level "2" gives "1". VerifyUtil trims the level first, since " 1" would not match.
        this.config = "1".equals(level) ? CONFIG_NOT_ALLOWED : CONFIG_ALLOWED;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Object getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public String toString() {
        // The name field is left out of this text form.
        return "VerifyResultDto{" + serialNo + "," + configType + "," + level + "," + config + "," + description + "}";
    }
}
