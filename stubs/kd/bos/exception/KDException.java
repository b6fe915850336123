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
        super(code == null ? String.valueOf(cause) : MessageFormat.format(String.valueOf(code.getMessage()), args), cause);
        this.errorCode = code;
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
