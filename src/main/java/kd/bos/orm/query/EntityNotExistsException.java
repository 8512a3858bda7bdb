package kd.bos.orm.query;

/**
 * No entity type is known under a name or path.
 */
public class EntityNotExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityNotExistsException(String message) {
        super(message);
    }
}
