package kd.bos.orm.query;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * An ORM query error, optionally with the OQL text it happened in.
 */
public class ORMException extends KDException {

    private static final long serialVersionUID = 1L;

    public static final ErrorCode excessiveDataFromEs = new ErrorCode("bos.orm.excessiveDataFromEs", "{0}");

    private final String oql;

    public ORMException(ErrorCode code, String message) {
        super(code, message);
        this.oql = null;
    }

    public ORMException(ErrorCode code, String oql, String message, Throwable cause) {
        super(cause, code, message);
        this.oql = oql;
    }

    public String getOql() {
        return oql;
    }
}
