// Stand-in for the host platform (not the real platform): the delete operation of a bill or list.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey) {
        super(operateKey);
    }
}
