/*
 * Reads a child node's rows for the join without loading them all at once. The constructor fixes
 * the row layout, asking the database for it when the query's metadata leaves a column type open.
 * createIterator finds the parent's foreign-key column and returns an iterator that reruns the
 * child's query for each new batch of keys once the current batch is used up. Each run swaps the
 * node's filter in the shared filter map and puts it back afterwards. Closing closes the open
 * batch and the parent DataSet.
 */
package kd.bos.orm.query.optimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.datatype.AnyType;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * The rows of a child node read lazily, batch by batch, as its parent's rows go by: each batch
 * of parent rows gives the set of their foreign keys, and the child's query runs with its primary
 * key restricted to that set.
 */
public class OptimizeOnCostDownDataSet extends AbstractDataSet {

    private final DataSet parentDataSet;
    private final QueryTreeNode node;
    private final RowMeta rowMeta;
    private DataSet batch;

    public OptimizeOnCostDownDataSet(DataSet parentDataSet, QueryTreeNode node) {
        // The parent's environment is reused when it has one; otherwise a new one is created under
        // this class's name.
        super("OptimizeOnCostDownDataSet", parentDataSet instanceof AbstractDataSet
                ? ((AbstractDataSet) parentDataSet).getEnvironment() : Algo.create("OptimizeOnCostDownDataSet"),
                Collections.emptyList());
        this.parentDataSet = parentDataSet;
        this.node = node;
        RowMeta rm = node.getQuery().createQueryMeta().getRowMeta();
        for (Field field : rm.getFields()) {
            // One open type is enough to need the probe, so the loop stops after the first.
            if (field.getDataType() == DataType.UnknownType || field.getDataType() == AnyType.instance) {
                // The column types are only known from the database: an always-false query gives them.
                SingleQuery query = node.getQuery();
                QFilter bak = query.getAllWhereFilterMap().get(query.getFullObjName());
                try (DataSet probe = query.optResetFilter(new QFilter("1", "!=", 1)).queryWithTop(getClass().getSimpleName(), false)) {
                    rm = probe.getRowMeta();
                } finally {
                    // The original filter goes back into the map even when the probe fails, so
                    // later runs of this node keep it; a null one goes back as null.
                    query.getAllWhereFilterMap().put(query.getFullObjName(), bak);
                }
                break;
            }
        }
        this.rowMeta = rm;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        SingleQuery query = node.getQuery();
        SingleQuery parentQuery = node.getParent().getQuery();
        EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
        String fkName = ei.joinProperty.getParentOriginProperty().getName();
        String fkAlias = null;
        // The parent column is matched by property name or by the inner primary-key alias; if
        // several match, the one equal to the query's parentFK wins, else the last match is used.
        for (PropertyField f : parentQuery.getSelectFields()) {
            if (f.getName().equalsIgnoreCase(fkName) || (ORMImpl.QUERY_INNER_PK_PREFIX + fkName).equalsIgnoreCase(f.getAlias())) {
                fkAlias = f.getAlias();
                if (fkAlias.equalsIgnoreCase(query.getParentFK())) {
                    break;
                }
            }
        }
        final String parentFKAlias = fkAlias;
        String pkName = query.getDataEntityType().getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
        Map<String, QFilter> filterMap = query.getAllWhereFilterMap();
        final QFilter origin = filterMap.get(query.getFullObjName());
        // The child's key as its filters name it, e.g. customer.id, or the reference itself for a
        // multi-type base data.
        final String downName = QueryUtils.getDownFullName(origin, query.getFullObjName(), pkName,
                ORMUtil.isMulTypeBasedata(fkName.toLowerCase(Locale.ENGLISH), ei));
        final Iterator<Row> parentRows = parentDataSet.iterator();
        return new InnerRowIterator() {
            private Iterator<Row> rows = Collections.emptyIterator();

            @Override
            protected boolean _hasNext() {
                // Loops until a batch yields rows or the parent rows run out, so a batch with no
                // matches does not end the iteration.
                while (!rows.hasNext() && parentRows.hasNext()) {
                    Set<Object> fks = new HashSet<>();
                    int cacheSize = ORMConfig.OPTIMIZE_ON_COST_CACHESIZE.getInt();
                    // The set drops duplicates, so a batch may take more than cacheSize parent
                    // rows: with cacheSize 1000 and 2500 rows of distinct keys, the child query
                    // runs three times, for 1000, 1000 and 500 keys.
                    while (fks.size() < cacheSize && parentRows.hasNext()) {
                        Object fk = parentRows.next().get(parentFKAlias);
                        if (fk != null) {
                            fks.add(fk);
                        }
                    }
                    // Parent rows whose keys were all null give no query.
                    if (fks.isEmpty()) {
                        continue;
                    }
                    QFilter in = new QFilter(downName, "in", fks);
                    try {
                        SingleQuery q = node.getQuery().optResetFilter(origin == null ? in : origin.copy().and(in));
                        // Only one batch is open at a time; the previous one is closed before the
                        // next query runs.
                        closeBatch();
                        batch = q.query(getClass().getSimpleName(), false);
                    } finally {
                        filterMap.put(node.getQuery().getFullObjName(), origin);
                    }
                    rows = batch.iterator();
                }
                return rows.hasNext();
            }

            @Override
            protected Row _next() {
                return rows.next();
            }
        };
    }

    private void closeBatch() {
        if (batch != null) {
            batch.close();
            batch = null;
        }
    }

    @Override
    protected void realClose() {
        // The batch is closed before the parent, which supplies its keys.
        closeBatch();
        parentDataSet.close();
    }
}
