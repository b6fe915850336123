// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.entity.operate.result;

import java.util.*;

public class OperationResult {
    private boolean success;
    public OperationResult(boolean success) {
        this.success = success;
    }
    public boolean isSuccess() { return success; }
}
