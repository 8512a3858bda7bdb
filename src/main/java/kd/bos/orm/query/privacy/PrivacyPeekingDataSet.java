/*
 * Wraps a peeking query result so that its privacy columns come back decoded: getDataSet wraps the
 * source's data set in a PrivacyDataSet, and peekingRowFieldIterator decodes one column's values
 * as they are read. Row count, row meta and listeners come straight from the source.
 */
package kd.bos.orm.query.privacy;

import java.util.Iterator;
import java.util.Map;

import com.google.common.collect.Iterators;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.DBRoute;
import kd.bos.db.PeekingDataSet;

/**
 * A peeking query result with its privacy columns decoded, both in the peeked rows and in
 * {@link #getDataSet()}. Listeners go to the source.
 */
public class PrivacyPeekingDataSet extends PeekingDataSet {

    private final PeekingDataSet source;
    private final Map<String, PrivacyFieldInfo> privacyFields;

    /** pkAlias, route, tableName and cacheSize are unused, as in {@link PrivacyDataSet}. */
    public PrivacyPeekingDataSet(PeekingDataSet source, String pkAlias, DBRoute route, String tableName,
            Map<String, PrivacyFieldInfo> privacyFields, Integer cacheSize) {
        super("PrivacyPeekingDataSet", null, null);
        this.source = source;
        this.privacyFields = privacyFields;
    }

    @Override
    public DataSet getDataSet() {
        // Each call builds a new wrapper over the source's data set, sharing the same privacy map.
        return new PrivacyDataSet(source.getDataSet(), null, null, null, privacyFields, null);
    }

    @Override
    public int getPeekingRowCount() {
        return source.getPeekingRowCount();
    }

    @Override
    public RowMeta getRowMeta() {
        return source.getRowMeta();
    }

    @Override
    public Iterator<Object> peekingRowFieldIterator(String alias, int fieldIndex) {
        // The column name comes from the row meta when an index is given, else from the alias; it
        // is matched ignoring case, so "phone" matches alias "PHONE".
        String name = fieldIndex >= 0 ? getRowMeta().getFieldName(fieldIndex) : alias;
        Iterator<Object> values = source.peekingRowFieldIterator(alias, fieldIndex);
        for (PrivacyFieldInfo info : privacyFields.values()) {
            if (info.getAlias().equalsIgnoreCase(name)) {
                // Values are decoded lazily, one per next(), and nulls stay null.
                return Iterators.transform(values, info::decode);
            }
        }
        return values;
    }

    @Override
    public void addListener(DataSet.Listener listener) {
        source.addListener(listener);
    }
}
