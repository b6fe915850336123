// Stand-in for the host platform (not the real platform): the variables an operation runs with.
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

public class Option {
    private final Map<String, String> variables = new HashMap<>();

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
