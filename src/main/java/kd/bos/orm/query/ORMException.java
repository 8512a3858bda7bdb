package kd.bos.orm.query;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * An ORM query error.
 */
public class ORMException extends KDException {

    private static final long serialVersionUID = 1L;

    public static final ErrorCode excessiveDataFromEs = new ErrorCode("bos.orm.excessiveDataFromEs", "{0}");

    public ORMException(ErrorCode code, String message) {
        super(code, message);
    }

    /**
     * @param oql the OQL text the error happened in; not kept, nothing reads it
     */
    public ORMException(ErrorCode code, String oql, String message, Throwable cause) {
        super(cause, code, message);
    }
}
