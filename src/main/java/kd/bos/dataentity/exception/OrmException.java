package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * An error of the ORM layer: a platform exception whose error code carries the code and the
 * message.
 */
public class OrmException extends KDException {

    private static final long serialVersionUID = 1L;

    public OrmException(String code, String message) {
        super(new ErrorCode(code, message));
    }

    public OrmException(String code, String message, Throwable cause) {
        super(cause, new ErrorCode(code, message));
    }
}
