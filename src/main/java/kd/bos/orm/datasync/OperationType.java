package kd.bos.orm.datasync;

/**
 * The kind of change a data-sync record describes.
 */
public enum OperationType {
    INSERT, UPDATE, DELETE
}
