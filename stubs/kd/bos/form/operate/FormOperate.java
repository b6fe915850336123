// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.operate;

import java.util.*;

public class FormOperate {
    private String operateKey;
    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
}
