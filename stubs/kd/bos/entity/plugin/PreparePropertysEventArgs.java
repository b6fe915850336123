// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.entity.plugin;

import java.util.*;

public class PreparePropertysEventArgs {
    private List<String> fieldKeys;
    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }
    public List<String> getFieldKeys() { return fieldKeys; }
    public void setFieldKeys(List<String> fieldKeys) { this.fieldKeys = fieldKeys; }
}
