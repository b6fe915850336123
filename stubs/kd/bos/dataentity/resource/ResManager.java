// Stand-in for the host platform (not the real platform): resource texts are returned as given, with {0}-style (or else %s-style) arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (!text.contains("{0}") && text.contains("%")) {
            return String.format(text, args);
        }
        try {
            return MessageFormat.format(text.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return String.format(text, args);
        }
    }
}
