/*
 * Plain result holder for one check: errcode, description and untyped data.
 */
package kd.imc.rim.common.invoice.checknew.model;

/**
 * 发票查验结果：errcode 为 0000 时 data 为查验返回的发票数据。
 */
public class CheckResult {

    public static final String SUCCESS = "0000";

    private String errcode;

    private String description;

    private Object data;

    /**
     * Leaves all fields null, so isSuccess is false until errcode is set.
     */
    public CheckResult() {
    }

    public CheckResult(String errcode, String description, Object data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    /**
     * Only the exact code 0000 counts as success; a null errcode gives false.
     */
    public boolean isSuccess() {
        return SUCCESS.equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
