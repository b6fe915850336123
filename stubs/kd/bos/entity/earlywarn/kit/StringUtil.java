// Stand-in for the host platform (not the real platform): plain string and collection checks.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String stripChar(String s, char ch) {
        return org.apache.commons.lang3.StringUtils.strip(s, String.valueOf(ch));
    }
}
