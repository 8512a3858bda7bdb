package kd.bos.fulltext.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * Stand-in for the full-text search server (the search engine that holds the entities synced
 * for quick search). Named by the setting {@code fulltext.server=kd.bos.fulltext.stub.FullTextServerStub},
 * it answers each search from the entity's current rows, read through the ORM (the type is the
 * one the ORM knows under the entity name): a row is a hit when the {@link FTFilter} holds on its
 * values. LIKE: the text contains the value, ignoring case; EQ: the text equals the value; ISNULL:
 * no value; a "_###GL" field is read as the property without the suffix; pinyin values are
 * compared with the text itself (no pinyin of Chinese text is made here). Values are all required
 * unless {@link FTValue#isOr()}. Hits are sorted by the text of their primary key, which is also
 * their sort value for {@link #searchAfter}.
 */
public class FullTextServerStub implements FullTextQuery {

    @Override
    public String[] query(String entityName, FTFilter filter) {
        return hits(entityName, filter).toArray(new String[0]);
    }

    @Override
    public List<FTRowData> search(String entityName, String selectFields, FTFilter filter, int pageNo, int pageSize) {
        List<String> pks = hits(entityName, filter);
        return page(pks, Math.min(pks.size(), (pageNo - 1) * pageSize), pageSize);
    }

    @Override
    public List<FTRowData> searchAfter(String entityName, String pkField, FTFilter filter, String[] sortFields,
            int pageSize, Object[] sortValues) {
        List<String> pks = hits(entityName, filter);
        int from = 0;
        while (sortValues != null && from < pks.size() && pks.get(from).compareTo((String) sortValues[0]) <= 0) {
            from++;
        }
        return page(pks, from, pageSize);
    }

    private static List<FTRowData> page(List<String> pks, int from, int pageSize) {
        List<FTRowData> rows = new ArrayList<>();
        for (String pk : pks.subList(from, Math.min(pks.size(), from + pageSize))) {
            rows.add(new FTRowData(pk, new Object[] {pk}));
        }
        return rows;
    }

    /**
     * The sorted primary keys of the entity's rows on which the filter holds. An entity path
     * ("bill.entry") is read from its root entity.
     */
    private static List<String> hits(String entityName, FTFilter filter) {
        String root = entityName.split("\\.")[0];
        String prefix = root.length() < entityName.length() ? entityName.substring(root.length() + 1) + '.' : "";
        ORM orm = ORM.create();
        orm.setDataEntityType(root, ORMConfiguration.innerGetDataEntityType(root, new HashMap<>()));
        IDataEntityType dt = orm.getDataEntityType(entityName);
        // column -> index in the select list; the primary key first
        Map<String, Integer> columns = new LinkedHashMap<>();
        columns.put(dt.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH), 0);
        collectColumns(filter, columns);
        StringBuilder select = new StringBuilder();
        for (String c : columns.keySet()) {
            select.append(select.length() == 0 ? "" : ",").append(prefix).append(c);
        }
        TreeSet<String> pks = new TreeSet<>();
        try (DataSet ds = orm.queryDataSet("fulltext.stub", root, select.toString(), null)) {
            for (Row row : ds) {
                if (row.get(0) != null && matches(filter, row, columns)) {
                    pks.add(String.valueOf(row.get(0)));
                }
            }
        }
        return new ArrayList<>(pks);
    }

    private static String column(String field) {
        return field.replace("_###GL", "").toLowerCase(Locale.ENGLISH);
    }

    private static void collectColumns(FTFilter f, Map<String, Integer> columns) {
        if (f.getOp() != null) {
            collectColumns(f.getLeft(), columns);
            collectColumns(f.getRight(), columns);
        } else {
            columns.putIfAbsent(column(f.getField()), columns.size());
        }
    }

    private static boolean matches(FTFilter f, Row row, Map<String, Integer> columns) {
        if (f.getOp() != null) {
            return "AND".equals(f.getOp()) ? matches(f.getLeft(), row, columns) && matches(f.getRight(), row, columns)
                    : matches(f.getLeft(), row, columns) || matches(f.getRight(), row, columns);
        }
        Object v = row.get(columns.get(column(f.getField())));
        if (f.getCompare() == FTCompare.ISNULL) {
            return v == null;
        }
        boolean like = f.getCompare() == FTCompare.LIKE;
        String text = v == null ? null : like ? v.toString().toLowerCase(Locale.ROOT) : v.toString();
        boolean any = false;
        boolean all = true;
        for (Object value : f.getValue().getValues()) {
            String s = like ? String.valueOf(value).toLowerCase(Locale.ROOT) : String.valueOf(value);
            boolean hit = text != null && (like ? text.contains(s) : text.equals(s));
            any |= hit;
            all &= hit;
        }
        return f.getValue().isOr() ? any : all;
    }
}
