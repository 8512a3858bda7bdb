package kd.bos.db;

/**
 * A column that exists in a table.
 */
public class FieldInfo {

    private final String fieldName;

    public FieldInfo(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
