// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.form.events;

import java.util.*;

/**
 * A null source becomes an empty string here, unlike java.util.EventObject, which throws
 * IllegalArgumentException.
 */
public class CustomEventArgs extends EventObject {
    private String key;
    private String eventName;
    private String eventArgs;
    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source == null ? "" : source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getEventName() { return eventName; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public String getEventArgs() { return eventArgs; }
    public void setEventArgs(String eventArgs) { this.eventArgs = eventArgs; }
}
