/*
 * Runs a query through DB.query and builds the DataSet inside the result handler. rowMeta combines
 * the result's column metadata with an optional QueryMeta to decide each field. readRows then
 * reads every column with a JDBC getter picked from the column's own type, passes the value
 * through the field's converter, and uses coerce to bring it to the field's Java type. All rows
 * are held in memory as Object arrays before any DataSet is created. queryPeekingDataSet splits
 * that list into Row objects and a DataSet over the remaining rows.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.AnyType;

/**
 * Queries whose columns are read as a {@link QueryMeta} says. The rows are read at once, so the
 * statement and connection are free when the DataSet is returned.
 */
public final class DBExt {

    private DBExt() {
    }

    /** A DataSet of the query's rows; with a QueryMeta, its RowMeta and converters apply. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params, QueryMeta meta) {
        return DB.query(route, sql, params, rs -> {
            RowMeta rowMeta = rowMeta(rs.getMetaData(), meta);
            return Algo.create(algoKey).createDataSet(readRows(rs, rowMeta, meta).iterator(), rowMeta);
        });
    }

    /** Like queryDataSet, with the first peekingSize rows kept apart for inspection. */
    public static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute route, String sql, Object[] params,
            int peekingSize, QueryMeta meta) {
        return DB.query(route, sql, params, rs -> {
            RowMeta rowMeta = rowMeta(rs.getMetaData(), meta);
            List<Object[]> rows = readRows(rs, rowMeta, meta);
            // The peek count is clamped to the range from zero to the number of rows: a negative
            // size gives 0, and peekingSize 5 with 3 rows gives 3, which leaves the rest empty.
            int n = Math.min(Math.max(peekingSize, 0), rows.size());
            List<Row> peeked = new ArrayList<>(n);
            for (Object[] row : rows.subList(0, n)) {
                peeked.add(new Row(rowMeta, row));
            }
            // The rest DataSet iterates over a subList view of the same list, so the peeked rows
            // and the rest never share a row.
            DataSet rest = Algo.create(algoKey).createDataSet(rows.subList(n, rows.size()).iterator(), rowMeta);
            return new PeekingDataSet(algoKey, peeked, rest);
        });
    }

    /** The meta's fields by position (a field of unknown type takes the column's type), else the columns'. */
    private static RowMeta rowMeta(ResultSetMetaData md, QueryMeta meta) throws SQLException {
        // The loop runs over the result's columns, so given fields past the column count are
        // ignored. With 2 given fields and 3 columns, the third field is named by its column
        // label.
        Field[] given = meta == null || meta.getRowMeta() == null ? new Field[0] : meta.getRowMeta().getFields();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            DataType columnType = DataSetDataType.getDataType(md, i + 1);
            if (i >= given.length) {
                fields[i] = new Field(md.getColumnLabel(i + 1), columnType);
            } else if (given[i].getDataType() == DataType.UnknownType || given[i].getDataType() == AnyType.instance) {
                // Keeps the given name, alias and nullability but takes the type from the column.
                fields[i] = new Field(given[i].getName(), given[i].getAlias(), columnType, given[i].isNullable());
            } else {
                fields[i] = given[i];
            }
        }
        return new RowMeta(fields);
    }

    private static List<Object[]> readRows(ResultSet rs, RowMeta rowMeta, QueryMeta meta) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = rowMeta.getFieldCount();
        QueryMeta.Converter[] converters = new QueryMeta.Converter[n];
        DataType[] columnTypes = new DataType[n];
        for (int i = 0; i < n; i++) {
            // QueryMeta stores converters in an identity map, so a converter is found only when it
            // was registered under this very Field instance of rowMeta.
            converters[i] = meta == null ? null : meta.getTransFunction(rowMeta.getField(i));
            // The getter follows the column's JDBC type, not the field's type; the step to the
            // field's type happens later in coerce.
            columnTypes[i] = DataSetDataType.getDataType(md, i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                // Steps run in order: read, then convert, then coerce. A converter therefore
                // receives the column-typed value, and its output is still coerced to the field
                // type.
                Object v = read(rs, i + 1, columnTypes[i]);
                if (converters[i] != null) {
                    v = converters[i].convert(v);
                }
                row[i] = coerce(v, rowMeta.getField(i).getDataType());
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The primitive getters return 0 or false for SQL NULL, so the wasNull check at the end is
     * what turns such values into null.
     */
    private static Object read(ResultSet rs, int column, DataType type) throws SQLException {
        Object v;
        if (type == DataType.IntegerType) {
            v = rs.getInt(column);
        } else if (type == DataType.LongType) {
            v = rs.getLong(column);
        } else if (type == DataType.DoubleType) {
            v = rs.getDouble(column);
        } else if (type == DataType.BooleanType) {
            v = rs.getBoolean(column);
        } else if (type == DataType.BigDecimalType) {
            v = rs.getBigDecimal(column);
        } else if (type == DataType.StringType) {
            v = rs.getString(column);
        } else if (type == DataType.DateType) {
            // A DATE column is read as a Timestamp and rewrapped as a plain java.util.Date with
            // the same millisecond value.
            Timestamp ts = rs.getTimestamp(column);
            v = ts == null ? null : new Date(ts.getTime());
        } else if (type == DataType.TimestampType) {
            v = rs.getTimestamp(column);
        } else {
            v = rs.getObject(column);
        }
        return rs.wasNull() ? null : v;
    }

    /** Brings a value to the Java type of a field: numbers, '1'/'0' flags, dates and text. */
    static Object coerce(Object v, DataType type) {
        Class<?> c = type.getJavaType();
        // Null values, fields typed Object, and values already of the field's class pass through
        // untouched.
        if (v == null || c == Object.class || c.isInstance(v)) {
            return v;
        }
        boolean numeric = Number.class.isAssignableFrom(c);
        // A Boolean becomes "1" or "0" for a text field; for a numeric field it becomes Integer 1
        // or 0 and continues into the number branch.
        if (v instanceof Boolean) {
            boolean b = (Boolean) v;
            if (c == String.class) {
                return b ? "1" : "0";
            }
            v = numeric ? Integer.valueOf(b ? 1 : 0) : v;
        } else if (v instanceof String && (numeric || c == Boolean.class)) {
            // Trimmed text is parsed as a BigDecimal, so blank text gives null. For a Boolean
            // field, only "1" or "true" in any case gives true.
            String s = ((String) v).trim();
            if (c == Boolean.class) {
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            v = s.isEmpty() ? null : new BigDecimal(s);
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Integer.class) {
                // intValue truncates and wraps: BigDecimal 2.7 gives 2, and Long 3000000000 gives
                // -1294967296.
                return n.intValue();
            } else if (c == Long.class) {
                return n.longValue();
            } else if (c == BigDecimal.class) {
                // Going through toString keeps the decimal text: Double 0.1 gives BigDecimal 0.1,
                // not its binary expansion.
                return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
            } else if (c == Double.class) {
                return n.doubleValue();
            } else if (c == Boolean.class) {
                return n.intValue() != 0;
            } else if (c == String.class) {
                // toPlainString avoids exponent notation, so BigDecimal 1E+3 gives "1000".
                return n instanceof BigDecimal ? ((BigDecimal) n).toPlainString() : n.toString();
            }
        }
        if (v instanceof Date && c == Timestamp.class) {
            return new Timestamp(((Date) v).getTime());
        }
        // Any other mismatch, for example text for a Date field, is returned as it came.
        return v;
    }
}
