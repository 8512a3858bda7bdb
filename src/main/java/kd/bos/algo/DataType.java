package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Column type of a DataSet. The constants are singletons and are compared by identity.
 * <p>
 * Ordinals: 0 Unknown, 1 Integer, 2 String, 3 Long, 4 Boolean, 5 BigDecimal, 6 Date, 7 Timestamp,
 * 8 Double, 9 Null, 10 Any. The numeric types that values are converted to (Integer, Long,
 * BigDecimal) sit on the odd ordinals 1, 3 and 5; dates are 6 and timestamps 7.
 */
public class DataType {

    public static final DataType UnknownType = new DataType(0, "UnknownType", Object.class);
    public static final DataType IntegerType = new DataType(1, "IntegerType", Integer.class);
    public static final DataType StringType = new DataType(2, "StringType", String.class);
    public static final DataType LongType = new DataType(3, "LongType", Long.class);
    public static final DataType BooleanType = new DataType(4, "BooleanType", Boolean.class);
    public static final DataType BigDecimalType = new DataType(5, "BigDecimalType", BigDecimal.class);
    public static final DataType DateType = new kd.bos.algo.datatype.DateType(6, "DateType", java.util.Date.class);
    public static final DataType TimestampType = new DataType(7, "TimestampType", Timestamp.class);
    public static final DataType DoubleType = new DataType(8, "DoubleType", Double.class);
    public static final DataType NullType = new DataType(9, "NullType", Object.class);

    /** Position of the type in the list above. */
    public final int ordinal;
    private final String name;
    private final Class<?> javaType;

    protected DataType(int ordinal, String name, Class<?> javaType) {
        this.ordinal = ordinal;
        this.name = name;
        this.javaType = javaType;
    }

    /** Java class of the values of this type. */
    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return name;
    }
}
