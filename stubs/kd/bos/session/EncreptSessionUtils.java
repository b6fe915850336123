// Stand-in for the host platform (not the real platform): adds the session to a url; here the session is not
// encrypted but named, so the url shows it was added.
package kd.bos.session;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        if (url == null) {
            return null;
        }
        String session = RequestContext.get() == null ? null : RequestContext.get().getGlobalSessionId();
        return url + (url.indexOf('?') >= 0 ? '&' : '?') + "kdsession=" + (session == null ? "host-session" : session);
    }
}
