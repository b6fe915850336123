// Stand-in for the host platform (not the real platform): the platform's exception.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : format(String.valueOf(code.getMessage()), args), cause);
        this.errorCode = code;
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    /** a message that is no MessageFormat pattern (e.g. it holds a JSON text) stays as it is */
    private static String format(String message, Object... args) {
        try {
            return MessageFormat.format(message, args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
