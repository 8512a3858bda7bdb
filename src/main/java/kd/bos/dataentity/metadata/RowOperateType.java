package kd.bos.dataentity.metadata;

/**
 * What a save does with a row.
 */
public enum RowOperateType {
    None, Insert, Update, Delete
}
