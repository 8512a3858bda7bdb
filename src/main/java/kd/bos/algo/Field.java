/*
 * Describes one column with fixed values. RowMeta looks rows up by the alias, ignoring case, and
 * reports aliases as field names, so the name is only carried along.
 */
package kd.bos.algo;

/**
 * A column of a DataSet: its name, the alias rows are addressed by, its type and nullability.
 */
public class Field {

    private final String name;
    private final String alias;
    private final DataType dataType;
    private final boolean nullable;

    /**
     * The alias defaults to the name and the column is nullable.
     */
    public Field(String name, DataType dataType) {
        this(name, name, dataType, true);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, name, dataType, nullable);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * Printed as alias:type, for example amount:BigDecimalType, which is how RowMeta.toString
     * lists its columns.
     */
    @Override
    public String toString() {
        return alias + ":" + dataType;
    }
}
