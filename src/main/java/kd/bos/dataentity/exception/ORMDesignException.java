package kd.bos.dataentity.exception;

/**
 * The entity model does not match the database design.
 */
public class ORMDesignException extends OrmException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(String code, String message) {
        super(code, message);
    }
}
