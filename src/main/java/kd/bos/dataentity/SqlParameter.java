/*
 * Mutable holder that pairs a parameter name with a JDBC type code and a value. The type and value
 * can be reset after construction, but the name cannot.
 */
package kd.bos.dataentity;

/**
 * A bound SQL parameter: its name, its JDBC type (java.sql.Types) and its value.
 */
public class SqlParameter {

    private String name;
    private int dbType;
    private Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Shows only the name and value, so name "id" with value 5 gives "id=5"; the type is left
        // out.
        return name + "=" + value;
    }
}
