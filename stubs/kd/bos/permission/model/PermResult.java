// Stand-in for the host platform (not the real platform): the result of a permission check.
package kd.bos.permission.model;

public class PermResult {
    private final Object code;

    public PermResult(Object code) {
        this.code = code;
    }

    public Object getCode() {
        return code;
    }
}
