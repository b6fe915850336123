// Stand-in for the host platform (not the real platform): a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(Object message) {
        super(String.valueOf(message));
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(null, code, args);
    }
}
