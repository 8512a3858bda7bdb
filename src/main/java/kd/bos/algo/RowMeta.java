package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.bundle.BosRes;

/**
 * The columns of a DataSet. A column is found by position or by alias, ignoring case; when
 * two columns share an alias the first wins. Field names reported here are the aliases.
 */
public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        this.indexes = new HashMap<>(fields.length * 2);
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getAlias().toLowerCase(Locale.ENGLISH), i);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The field with this alias; throws if there is none. */
    public Field getField(String alias) {
        return fields[getFieldIndex(alias)];
    }

    /** The field with this alias; if there is none, throws when throwIfMissing, else gives null. */
    public Field getField(String alias, boolean throwIfMissing) {
        int index = getFieldIndex(alias, throwIfMissing);
        return index < 0 ? null : fields[index];
    }

    /** Position of the field with this alias; throws if there is none. */
    public int getFieldIndex(String alias) {
        return getFieldIndex(alias, true);
    }

    /** Position of the field with this alias; -1 or an exception if there is none. */
    public int getFieldIndex(String alias, boolean throwIfMissing) {
        Integer index = alias == null ? null : indexes.get(alias.toLowerCase(Locale.ENGLISH));
        if (index != null) {
            return index;
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "RowMeta_0",
                    "Field {0} not found in {1}.", alias, java.util.Arrays.toString(getFieldNames())));
        }
        return -1;
    }

    public String getFieldName(int index) {
        return fields[index].getAlias();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
