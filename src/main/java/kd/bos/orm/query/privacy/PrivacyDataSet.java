package kd.bos.orm.query.privacy;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;

/**
 * The rows of a query with its privacy columns decoded; other columns pass through. Closing it
 * closes the source.
 */
public class PrivacyDataSet extends AbstractDataSet {

    private final DataSet source;
    private final Map<String, PrivacyFieldInfo> privacyFields;

    /** pkAlias, route, tableName and cacheSize locate the rows for a privacy store; unused here. */
    public PrivacyDataSet(DataSet source, String pkAlias, DBRoute route, String tableName,
            Map<String, PrivacyFieldInfo> privacyFields, Integer cacheSize) {
        super("PrivacyDataSet", Algo.create("PrivacyDataSet"), Collections.singletonList(source));
        this.source = source;
        this.privacyFields = privacyFields;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return source.getRowMeta();
    }

    @Override
    protected InnerRowIterator createIterator() {
        Iterator<Row> rows = source.iterator();
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                return rows.hasNext();
            }

            @Override
            protected Row _next() {
                return decode(rows.next());
            }
        };
    }

    /** A copy of the row with its privacy columns decoded. */
    private Row decode(Row row) {
        Object[] values = row.toArray();
        RowMeta meta = getRowMeta();
        for (PrivacyFieldInfo info : privacyFields.values()) {
            int index = meta.getFieldIndex(info.getAlias());
            values[index] = info.decode(values[index]);
        }
        return new Row(meta, values);
    }
}
