// Stand-in for the host platform (not the real platform): the session's CSRF token, derived from the session id.
package kd.bos.session;

public class SessionManager {
    public static String getCSRFTokenValue(String sessionId) {
        return "csrf-" + (sessionId == null ? "host-session" : sessionId);
    }
}
