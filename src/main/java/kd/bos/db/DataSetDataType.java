/*
 * Maps both Java classes and JDBC result columns onto the DataSet type system. DBExt uses the
 * column mapping twice: to type fields, and to choose the getter that reads each value. A class or
 * column type that is not listed gives UnknownType, which DBExt reads with getObject.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * Maps Java classes and JDBC column types to DataSet column types.
 */
public final class DataSetDataType {

    private DataSetDataType() {
    }

    /** The DataSet type of values of the given class; UnknownType for other classes. */
    public static DataType getDataType(Class<?> type) {
        if (type == null) {
            return DataType.UnknownType;
        }
        // Short and byte values widen into the Integer type.
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class
                || type == Byte.class || type == byte.class) {
            return DataType.IntegerType;
        }
        if (type == Long.class || type == long.class) {
            return DataType.LongType;
        }
        // BigInteger is held as BigDecimal, because no DataSet type exists for it.
        if (type == BigDecimal.class || type == BigInteger.class) {
            return DataType.BigDecimalType;
        }
        // Float widens into the Double type.
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return DataType.DoubleType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataType.BooleanType;
        }
        if (type == String.class || type == Character.class || type == char.class) {
            return DataType.StringType;
        }
        // This check must come before the Date check, because Timestamp extends java.util.Date; in
        // the other order, timestamps would be classified as DateType.
        if (Timestamp.class.isAssignableFrom(type)) {
            return DataType.TimestampType;
        }
        if (Date.class.isAssignableFrom(type)) {
            return DataType.DateType;
        }
        return DataType.UnknownType;
    }

    /**
     * The DataSet type of a result column: integers as Integer or Long, numeric(p,0) with up to
     * 18 digits as Long and other numerics as BigDecimal, dates as Date, timestamps as Timestamp.
     */
    static DataType getDataType(ResultSetMetaData md, int column) throws SQLException {
        switch (md.getColumnType(column)) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.NUMERIC:
            case Types.DECIMAL:
                int precision = md.getPrecision(column);
                // Eighteen digits always fit in a long. NUMERIC(18,0) gives Long, while
                // NUMERIC(19,0), NUMERIC(10,2) or an unreported precision of 0 gives BigDecimal.
                return md.getScale(column) == 0 && precision > 0 && precision <= 18 ? DataType.LongType
                        : DataType.BigDecimalType;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return DataType.DoubleType;
            // BIT columns are read as booleans.
            case Types.BIT:
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.DATE:
                return DataType.DateType;
            // TIME values are also typed as Timestamp.
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            // Binary, array and other column types stay unknown.
            default:
                return DataType.UnknownType;
        }
    }
}
