package kd.bos.exception;

import kd.bos.bundle.BosRes;

/**
 * Unchecked platform exception. Its message is the code's message formatted with the args, by
 * the rules of {@link BosRes#get}.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(BosRes.get("bos-exception", code.getCode(), code.getMessage(), args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
