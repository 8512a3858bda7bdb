package kd.bos.orm.query;

/**
 * A property path that the entity does not have.
 */
public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String message) {
        super(message);
    }
}
