package kd.bos.dataentity.exception;

/**
 * An error of the ORM layer, with an error code.
 */
public class OrmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public OrmException(String code, String message) {
        super(message);
        this.code = code;
    }

    public OrmException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
