// Stand-in for the host platform (not the real platform): an error code and its message pattern.
package kd.bos.exception;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** the message, as a business error built from the code alone shows it */
    @Override
    public String toString() {
        return message;
    }
}
