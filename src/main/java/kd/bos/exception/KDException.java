package kd.bos.exception;

import kd.bos.bundle.BosRes;

/**
 * Unchecked platform exception. Its message is the code's message formatted with the args, by
 * the rules of {@link BosRes#get}.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final transient Object[] args;

    public KDException(ErrorCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    private static String message(ErrorCode code, Object[] args) {
        if (code == null) {
            return args == null || args.length == 0 ? null : String.valueOf(args[0]);
        }
        return BosRes.get("bos-exception", code.getCode(), code.getMessage(), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
