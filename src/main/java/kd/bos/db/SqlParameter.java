package kd.bos.db;

import java.sql.Types;

/**
 * The DB layer's parameter: a {@link kd.bos.dataentity.SqlParameter} that may also be made from a
 * value alone, its type then following the value.
 */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(Object value) {
        super(null, Types.OTHER, value);
    }
}
