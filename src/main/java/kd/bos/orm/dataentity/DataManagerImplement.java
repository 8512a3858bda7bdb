package kd.bos.orm.dataentity;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.orm.datamanager.ColumnValuePair;
import kd.bos.orm.datamanager.SaveDataSet;
import kd.bos.orm.datamanager.SaveDataTable;
import kd.bos.orm.datamanager.SaveRow;

/**
 * Saves, deletes and reads the objects of one entity type (see DynamicObjectType for how an
 * entity lies in its tables). A save compares each object's rows with its PK snapshot (the row
 * keys as last loaded or saved): rows not in it are inserted with all their columns, known rows
 * update their changed columns, and snapshot keys without a row are deleted. The statements run
 * by level in one transaction; the new snapshots are written when it commits.
 */
public class DataManagerImplement {

    private static final int INSERT = 0;
    private static final int UPDATE = 1;
    private static final int SAVE = 2;
    /** Keys per {@code IN (...)} list of a read. */
    private static final int IN_SIZE = 1000;
    /** The tables of each type, root first and every table before its children. */
    private static final Cache<IDataEntityType, List<Node>> TABLES = CacheBuilder.newBuilder().weakKeys()
            .softValues().build();

    private final IDataEntityType dt;
    private final List<Node> nodes;
    private final DBRoute route;

    /** A table of the entity: the type of its rows and the property stored in each column. */
    private static final class Node {
        final DynamicObjectType type;
        final DbMetadataTable table;
        final Node parent;
        /** The parent type's property holding these rows. */
        final DynamicCollectionProperty prop;
        final ISimpleProperty pk;
        final List<IDataEntityProperty> props = new ArrayList<>();
        final List<DbMetadataColumn> cols = new ArrayList<>();
        final List<Node> children = new ArrayList<>();
        IDataEntityProperty seqProp;
        IDataEntityProperty localeProp;

        Node(DynamicObjectType type, String table, Node parent, DynamicCollectionProperty prop, ISimpleProperty pk) {
            this.type = type;
            this.table = new DbMetadataTable(table, type);
            this.parent = parent;
            this.prop = prop;
            this.pk = pk;
        }
    }

    /** Rows of one update statement: same table, group and column set. */
    private static final class UpdateBatch {
        final DbMetadataTable table;
        final String group;
        final DbMetadataColumn[] columns;
        final List<Object[]> rows = new ArrayList<>();
        final List<IColumnValuePair> oids = new ArrayList<>();
        final List<Object> ids = new ArrayList<>();
        final List<ISaveMetaRow> saveRows = new ArrayList<>();

        UpdateBatch(DbMetadataTable table, String group, DbMetadataColumn[] columns) {
            this.table = table;
            this.group = group;
            this.columns = columns;
        }

        IDatabaseTask task(DBRoute route) {
            String name = CRUDHelper.getTableNameWithGroup(table.getName(), group);
            return group.isEmpty()
                    ? new BatchUpdateTask(route, name, columns, rows, oids, table.getPrimaryKey(), ids, saveRows, 0)
                    : new BatchWithGroupUpdateTask(table, group, route, name, columns, rows, oids,
                            table.getPrimaryKey(), ids, saveRows, 0);
        }
    }

    public DataManagerImplement(IDataEntityType dt) {
        this.dt = dt;
        List<Node> list = TABLES.getIfPresent(dt);
        if (list == null) {
            list = new ArrayList<>();
            build((DynamicObjectType) dt, dt.getAlias(), null, null, list);
            TABLES.put(dt, list);
        }
        this.nodes = list;
        this.route = new DBRoute(dt.getDBRouteKey());
    }

    public IDataEntityType getDataEntityType() {
        return dt;
    }

    /** Gives the object and its collection rows new keys where empty; returns the object's key. */
    public Object setPrimaryKey(DynamicObject obj) {
        setPrimaryKeys(Collections.singletonList(obj));
        return obj.getPkValue();
    }

    /** Writes every object as new, with all its rows; returns the keys in input order. */
    public List<Object> insert(List<DynamicObject> objs) {
        return keys(write(objs, INSERT));
    }

    /**
     * Updates objects whose main row exists (others are left out): changed columns of known rows,
     * new rows inserted, removed rows deleted. Returns the number of objects written.
     */
    public int update(List<DynamicObject> objs) {
        return write(objs, UPDATE).size();
    }

    /** Inserts new objects and updates loaded ones (see the class comment); returns the keys. */
    public List<Object> save(List<DynamicObject> objs) {
        return keys(write(objs, SAVE));
    }

    /** Deletes the objects of these keys with all their rows; returns the main rows deleted. */
    public int delete(List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        Node root = nodes.get(0);
        List<Object[]> params = new ArrayList<>(ids.size());
        for (Object id : ids) {
            params.add(new Object[] {keyParam(root.table.getPrimaryKey(), convert(id, root.pk.getPropertyType()))});
        }
        List<IDatabaseTask> tasks = new ArrayList<>();
        for (Node n : nodes) {
            deleteTasks(tasks, n.table, condition(n), params);
        }
        IDatabaseTask main = tasks.get(0);
        return run(tasks, null).get(main);
    }

    /** The whole objects of the keys, in their order (missing keys skipped), clean and with PK snapshots. */
    public DynamicObjectCollection read(List<Object> ids) {
        Node root = nodes.get(0);
        DynamicObjectCollection result = new DynamicObjectCollection(root.type, null);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        Set<Object> keys = new LinkedHashSet<>();
        for (Object id : ids) {
            keys.add(convert(id, root.pk.getPropertyType()));
        }
        Map<Node, Map<Object, DynamicObject>> built = new HashMap<>();
        for (Node n : nodes) {
            built.put(n, readRows(n, n.parent == null ? keys : built.get(n.parent)));
        }
        for (Object key : keys) {
            DynamicObject obj = built.get(root).get(key);
            if (obj != null) {
                result.add(obj);
            }
        }
        commitSnapData(result.toArray());
        return result;
    }

    /**
     * Writes each object's PK snapshot from the rows it holds now and marks those rows as stored
     * (clean, loaded, no pending removals); a save calls it when its transaction commits.
     */
    public void commitSnapData(Object[] dataEntities) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                Map<Node, List<Object[]>> rows = collect(Collections.singletonList((DynamicObject) o), false);
                ((DynamicObject) o).getDataEntityState().setPkSnapshotSet(snapshot(rows));
                for (Map.Entry<Node, List<Object[]>> e : rows.entrySet()) {
                    for (Object[] r : e.getValue()) {
                        DynamicObject row = (DynamicObject) r[0];
                        row.getDataEntityState().setDirty(false);
                        row.getDataEntityState().setFromDatabase(true);
                        for (Node c : e.getKey().children) {
                            ((DynamicObjectCollection) row.get(c.prop)).getDeleteRows().clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * After clearDirty: the rows each object holds now count as stored, so a loaded object's PK
     * snapshot (the one a save compares with) is taken again from them.
     */
    public static void refreshSnapshots(Iterable<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            if (obj.getDataEntityState().getPkSnapshotSet() != null) {
                new DataManagerImplement(obj.getDataEntityType()).commitSnapData(new Object[] {obj});
            }
        }
    }

    private static Node build(DynamicObjectType type, String tableName, Node parent, DynamicCollectionProperty prop,
            List<Node> out) {
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk == null || StringUtils.isBlank(tableName) || StringUtils.isBlank(pk.getAlias())) {
            throw new ORMDesignException("DataManagerImplement_0", BosRes.get("bos-ormengine",
                    "DataManagerImplement_0", "Entity {0} has no table or no primary key column.", type.getName()));
        }
        Node n = new Node(type, tableName, parent, prop, pk);
        out.add(n);
        DbMetadataTable t = n.table;
        t.setPrimaryKey(column(t, pk.getAlias(), pk.getDbType(), null));
        if (parent != null) {
            DbMetadataColumn fk = column(t, parent.pk.getAlias(), parent.pk.getDbType(), null);
            t.setParentRelation(new DbMetadataRelation(fk, parent.table));
        }
        if (type instanceof EntryType) {
            t.setSeq(column(t, EntryType.SEQ_COLUMN, Types.INTEGER, null));
        }
        t.setLocale(prop instanceof DynamicLocaleProperty);
        for (IDataEntityProperty p : type.getProperties()) {
            // a privacy property's column is written through its original property
            if (p.isDbIgnore() || p instanceof IPrivacyProperty) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                String alias = StringUtils.isBlank(item.getAlias()) && p instanceof DynamicLocaleProperty
                        ? tableName + "_L" : item.getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    n.children.add(build(item, alias, n, (DynamicCollectionProperty) p, out));
                }
            } else if (StringUtils.isNotBlank(p.getAlias())) {
                int dbType = p instanceof ISimpleProperty ? ((ISimpleProperty) p).getDbType() : refDbType(p);
                DbMetadataColumn c = column(t, ProtectedColumns.column(p), ProtectedColumns.dbType(p, dbType),
                        p.getTableGroup());
                n.props.add(p);
                n.cols.add(c);
                t.getDataEntityTypeMap().put(p, c);
                if (c == t.getSeq()) {
                    n.seqProp = p;
                }
                if (t.isLocale() && "localeid".equalsIgnoreCase(p.getName())) {
                    n.localeProp = p;
                }
            }
        }
        return n;
    }

    /** The table's column of this name, added when missing. */
    private static DbMetadataColumn column(DbMetadataTable t, String name, int dbType, String group) {
        DbMetadataColumn c = t.getColumn(name);
        if (c == null) {
            c = t.addColumn(new DbMetadataColumn(name, dbType, true));
            c.setTableGroup(group);
        }
        return c;
    }

    /** A reference column has the type of the referenced key. */
    private static int refDbType(IDataEntityProperty p) {
        IDataEntityType ref = p instanceof IComplexProperty ? ((IComplexProperty) p).getComplexType() : null;
        return ref != null && ref.getPrimaryKey() != null ? ref.getPrimaryKey().getDbType() : Types.OTHER;
    }

    private static List<Object> keys(List<DynamicObject> objs) {
        List<Object> keys = new ArrayList<>(objs.size());
        for (DynamicObject o : objs) {
            keys.add(o.getPkValue());
        }
        return keys;
    }

    /** Saves the objects in the mode; returns those written. */
    private List<DynamicObject> write(List<DynamicObject> objs, int mode) {
        List<DynamicObject> list = new ArrayList<>(objs);
        if (mode == UPDATE) {
            Node root = nodes.get(0);
            Set<Object> found = new HashSet<>();
            for (Object[] r : select(root.table, root.table.getName(), new DbMetadataColumn[] {root.table.getPrimaryKey()},
                    root.table.getPrimaryKey(), keys(list), null)) {
                found.add(convert(r[root.table.getPrimaryKey().getColumnIndex()], root.pk.getPropertyType()));
            }
            list.removeIf(o -> !found.contains(o.getPkValue()));
        }
        if (list.isEmpty()) {
            return list;
        }
        List<PkSnapshotSet> baselines = new ArrayList<>(list.size());
        for (DynamicObject o : list) {
            baselines.add(baseline(o, mode));
        }
        setPrimaryKeys(list);
        SaveDataSet all = new SaveDataSet();
        List<IDatabaseTask> tasks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            SaveDataSet set = saveDataSet(list.get(i), baselines.get(i));
            set.analyseRows(baselines.get(i));
            // taken before the merge, which drops them
            for (ISaveDataTable t : set.getTables()) {
                List<ThreeTuple<Object, Object, Integer>> changes = t.getChangeRows();
                if (changes != null && !changes.isEmpty()) {
                    tasks.add(new BatchUpdateSeqTask(route, t.getSchema(), changes));
                }
            }
            all.append(set);
        }
        addTasks(tasks, all);
        run(tasks, list.toArray());
        return list;
    }

    /**
     * The snapshot a save is analysed against, one PkSnapshot per table in table order (a copy,
     * as the analysis reorders it); null to insert everything. Without a stored snapshot, a
     * loaded object or an update takes the rows that already carry a key (and the removed ones)
     * as existing.
     */
    private PkSnapshotSet baseline(DynamicObject obj, int mode) {
        PkSnapshotSet stored = obj.getDataEntityState().getPkSnapshotSet();
        if (mode == INSERT || stored == null && mode == SAVE && !obj.getDataEntityState().getFromDatabase()) {
            return null;
        }
        if (stored == null) {
            return snapshot(collect(Collections.singletonList(obj), true));
        }
        PkSnapshotSet copy = new PkSnapshotSet();
        for (Node n : nodes) {
            PkSnapshot s = new PkSnapshot();
            s.TableName = n.table.getName();
            s.Oids = new Object[0];
            for (PkSnapshot old : stored.Snapshots) {
                if (old != null && s.TableName.equals(old.TableName) && old.Oids != null) {
                    s.Oids = old.Oids.clone();
                    s.Opids = old.Opids == null ? null : old.Opids.clone();
                }
            }
            copy.Snapshots.add(s);
        }
        return copy;
    }

    /** The rows of each table of the objects: {row, parent key, 1-based position}. */
    private Map<Node, List<Object[]>> collect(List<DynamicObject> objs, boolean withDeleted) {
        Map<Node, List<Object[]>> out = new LinkedHashMap<>();
        for (Node n : nodes) {
            out.put(n, new ArrayList<>());
        }
        for (DynamicObject obj : objs) {
            collect(nodes.get(0), obj, null, 1, out, withDeleted);
        }
        return out;
    }

    private static void collect(Node n, DynamicObject row, Object parentKey, int seq, Map<Node, List<Object[]>> out,
            boolean withDeleted) {
        out.get(n).add(new Object[] {row, parentKey, seq});
        Object key = row.get(n.pk);
        for (Node c : n.children) {
            DynamicObjectCollection rows = (DynamicObjectCollection) row.get(c.prop);
            for (int i = 0; i < rows.size(); i++) {
                collect(c, rows.get(i), key, i + 1, out, withDeleted);
            }
            if (withDeleted) {
                for (DynamicObject d : rows.getDeleteRows()) {
                    collect(c, d, key, 0, out, true);
                }
            }
        }
    }

    /** One PkSnapshot per table: the keys of the rows and their parent keys. */
    private PkSnapshotSet snapshot(Map<Node, List<Object[]>> rows) {
        PkSnapshotSet set = new PkSnapshotSet();
        for (Node n : nodes) {
            List<Object> oids = new ArrayList<>();
            List<Object> opids = new ArrayList<>();
            for (Object[] r : rows.get(n)) {
                Object key = ((DynamicObject) r[0]).get(n.pk);
                if (!isEmpty(key)) {
                    oids.add(key);
                    opids.add(r[1]);
                }
            }
            PkSnapshot s = new PkSnapshot();
            s.TableName = n.table.getName();
            s.Oids = oids.toArray();
            s.Opids = opids.toArray();
            set.Snapshots.add(s);
        }
        return set;
    }

    private void setPrimaryKeys(List<DynamicObject> objs) {
        Map<Node, List<Object[]>> rows = collect(objs, false);
        for (Node n : nodes) {
            List<DynamicObject> empty = new ArrayList<>();
            for (Object[] r : rows.get(n)) {
                if (isEmpty(((DynamicObject) r[0]).get(n.pk))) {
                    empty.add((DynamicObject) r[0]);
                }
            }
            if (empty.isEmpty()) {
                continue;
            }
            Class<?> type = n.pk.getPropertyType();
            Object[] ids = type == String.class ? DB.genStringIds(n.table.getName(), empty.size())
                    : Arrays.stream(DB.genLongIds(n.table.getName(), empty.size())).boxed().toArray();
            for (int i = 0; i < ids.length; i++) {
                empty.get(i).set(n.pk, convert(ids[i], type));
            }
        }
    }

    private static boolean isEmpty(Object key) {
        return key == null || key instanceof Number && ((Number) key).longValue() == 0
                || key instanceof String && ((String) key).trim().isEmpty();
    }

    /**
     * One SaveDataTable per table with a SaveRow per row: rows the baseline knows carry their
     * changed columns, others all columns; an entry row carries its position when it changed.
     */
    private SaveDataSet saveDataSet(DynamicObject obj, PkSnapshotSet baseline) {
        Map<Node, List<Object[]>> rows = collect(Collections.singletonList(obj), false);
        SaveDataSet set = new SaveDataSet();
        for (int k = 0; k < nodes.size(); k++) {
            Node n = nodes.get(k);
            // the known keys and their positions among their parent's rows
            Map<Object, Integer> known = new HashMap<>();
            PkSnapshot old = baseline == null ? null : baseline.Snapshots.get(k);
            if (old != null) {
                Map<Object, Integer> count = new HashMap<>();
                for (int j = 0; j < old.Oids.length; j++) {
                    known.put(old.Oids[j], count.merge(old.Opids == null ? "" : old.Opids[j], 1, Integer::sum));
                }
            }
            List<Object[]> list = rows.get(n);
            SaveDataTable table = new SaveDataTable(n.table, list.size());
            for (int i = 0; i < list.size(); i++) {
                DynamicObject row = (DynamicObject) list.get(i)[0];
                Object key = row.get(n.pk);
                boolean exists = known.containsKey(key);
                SaveRow sr = new SaveRow(new ColumnValuePair(n.table.getPrimaryKey(), key),
                        n.parent == null ? null : new ColumnValuePair(n.parent.table.getPrimaryKey(), list.get(i)[1]),
                        n.localeProp == null ? null
                                : new ColumnValuePair(n.table.getDataEntityTypeMap().getColumn(n.localeProp),
                                        row.get(n.localeProp)));
                for (int j = 0; j < n.props.size(); j++) {
                    IDataEntityProperty p = n.props.get(j);
                    if (p != n.seqProp && (!exists || row.getDataEntityState().isDirty(p))) {
                        Object v = ProtectedColumns.encode(p, p.getValueFast(row));
                        sr.getDirtyValues().add(new ColumnValuePair(n.cols.get(j),
                                v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                    }
                }
                Object seq = list.get(i)[2];
                if (n.table.getSeq() != null && (!exists || !seq.equals(known.get(key)))) {
                    sr.getDirtyValues().add(new ColumnValuePair(n.table.getSeq(), seq));
                    if (n.seqProp != null) {
                        row.beginInit();
                        row.set(n.seqProp, convert(seq, n.seqProp.getPropertyType()));
                        row.endInit();
                    }
                }
                table.getSaveRows()[i] = sr;
            }
            set.getTables().add(table);
        }
        return set;
    }

    /** The insert, update and delete tasks of the analysed rows. */
    private void addTasks(List<IDatabaseTask> tasks, SaveDataSet all) {
        BatchInsertTaskContainer inserts = new BatchInsertTaskContainer(route);
        Map<String, UpdateBatch> updates = new LinkedHashMap<>();
        for (ISaveDataTable t : all.getTables()) {
            DbMetadataTable table = t.getSchema();
            for (ISaveMetaRow r : t.getSaveRows()) {
                if (r.getOperate() == RowOperateType.Insert) {
                    inserts.insert(table, r.getOutputValues(), r.getOid());
                } else if (r.getOperate() == RowOperateType.Update) {
                    addUpdate(updates, table, r);
                }
            }
            if (t.getDeleteRows() != null && t.getDeleteRows().length > 0) {
                List<Object[]> params = new ArrayList<>();
                for (IDeleteMetaRow d : t.getDeleteRows()) {
                    params.add(new Object[] {keyParam(table.getPrimaryKey(), d.getOid())});
                }
                deleteTasks(tasks, table, table.getPrimaryKey().getName() + " = ?", params);
            }
        }
        tasks.addAll(Arrays.asList(inserts.createTasks()));
        for (UpdateBatch b : updates.values()) {
            tasks.add(b.task(route));
        }
    }

    /** Puts the row into the batch of each table group its changed columns lie in. */
    private static void addUpdate(Map<String, UpdateBatch> batches, DbMetadataTable table, ISaveMetaRow r) {
        Object[] row = new Object[table.getColumns().size()];
        Map<String, List<DbMetadataColumn>> groups = new TreeMap<>();
        for (IColumnValuePair v : r.getOutputValues()) {
            row[v.getColumn().getColumnIndex()] = v.getValue();
            String g = v.getColumn().getTableGroup() == null ? "" : v.getColumn().getTableGroup().trim();
            groups.computeIfAbsent(g, k -> new ArrayList<>()).add(v.getColumn());
        }
        for (Map.Entry<String, List<DbMetadataColumn>> e : groups.entrySet()) {
            e.getValue().sort(Comparator.comparingInt(DbMetadataColumn::getColumnIndex));
            UpdateBatch b = batches.computeIfAbsent(table.getName() + "|" + e.getKey() + "|" + e.getValue(),
                    k -> new UpdateBatch(table, e.getKey(), e.getValue().toArray(new DbMetadataColumn[0])));
            b.rows.add(row);
            b.oids.add(r.getOid());
            b.ids.add(r.getOid().getValue());
            b.saveRows.add(r);
        }
    }

    /**
     * Deletes from the table and its group tables the rows the condition selects; groups and
     * deeper tables go first (lower levels), all before the seq, update and insert tasks.
     */
    private void deleteTasks(List<IDatabaseTask> tasks, DbMetadataTable table, String condition,
            List<Object[]> params) {
        String pk = table.getPrimaryKey().getName();
        int level = -2 * CRUDHelper.getTableLevel(table) - 1;
        for (Tuple<String, DbMetadataColumn[]> g : table.getColumnsByTableGroup()) {
            if (StringUtils.isBlank(g.item1)) {
                tasks.add(new BatchDeleteTask(route, table.getName(), condition, params, level));
            } else {
                tasks.add(new BatchDeleteTask(route,
                        CRUDHelper.getTableNameWithGroup(table.getName(), g.item1),
                        pk + " IN (SELECT " + pk + " FROM " + table.getName() + " WHERE " + condition + ")", params,
                        level - 1));
            }
        }
    }

    /** The condition on the node's table selecting the rows of the main key bound to "?". */
    private static String condition(Node n) {
        if (n.parent == null) {
            return n.table.getPrimaryKey().getName() + " = ?";
        }
        String fk = n.table.getParentRelation().getChildColumn().getName();
        if (n.parent.parent == null) {
            return fk + " = ?";
        }
        return fk + " IN (SELECT " + n.parent.table.getPrimaryKey().getName() + " FROM " + n.parent.table.getName()
                + " WHERE " + condition(n.parent) + ")";
    }

    private static SqlParameter keyParam(DbMetadataColumn key, Object value) {
        return new SqlParameter(key.getName(), key.getDbType(), value);
    }

    /**
     * Runs the tasks by level in one transaction (joining the current one) and registers the
     * snapshot writer of the objects; returns each task's result.
     */
    private Map<IDatabaseTask, Integer> run(List<IDatabaseTask> tasks, Object[] objects) {
        tasks.sort(Comparator.comparingInt(IDatabaseTask::getLevel));
        Map<IDatabaseTask, Integer> result = new IdentityHashMap<>();
        try (TXHandle tx = TX.required(getClass().getName())) {
            try {
                for (IDatabaseTask t : tasks) {
                    result.put(t, t.execute());
                }
                if (objects != null) {
                    DataEntityPkSnapshotCommitListener.registerNewCommitListener(objects, this);
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
        return result;
    }

    /** The rows of the node's table whose parent (or, for the main table, own) key is given. */
    private Map<Object, DynamicObject> readRows(Node n, Object keysOrParents) {
        DbMetadataTable t = n.table;
        DbMetadataColumn pk = t.getPrimaryKey();
        @SuppressWarnings("unchecked")
        Map<Object, DynamicObject> parents = n.parent == null ? null : (Map<Object, DynamicObject>) keysOrParents;
        @SuppressWarnings("unchecked")
        Collection<Object> keys = parents == null ? (Collection<Object>) keysOrParents : parents.keySet();
        DbMetadataColumn key = parents == null ? pk : t.getParentRelation().getChildColumn();
        List<Tuple<String, DbMetadataColumn[]>> groups = t.getColumnsByTableGroup();
        Map<Object, Object[]> byKey = new LinkedHashMap<>();
        for (Object[] r : select(t, t.getName(), groups.get(0).item2, key, keys,
                (t.getSeq() == null ? pk : t.getSeq()).getName())) {
            byKey.put(convert(r[pk.getColumnIndex()], n.pk.getPropertyType()), r);
        }
        for (Tuple<String, DbMetadataColumn[]> g : groups.subList(1, groups.size())) {
            for (Object[] gr : select(t, CRUDHelper.getTableNameWithGroup(t.getName(), g.item1), g.item2, pk,
                    byKey.keySet(), null)) {
                Object[] r = byKey.get(convert(gr[pk.getColumnIndex()], n.pk.getPropertyType()));
                for (DbMetadataColumn c : g.item2) {
                    if (r != null) {
                        r[c.getColumnIndex()] = gr[c.getColumnIndex()];
                    }
                }
            }
        }
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (Map.Entry<Object, Object[]> e : byKey.entrySet()) {
            DynamicObject o = new DynamicObject(n.type, true);
            o.beginInit();
            for (int j = 0; j < n.props.size(); j++) {
                o.set(n.props.get(j), value(n.props.get(j), e.getValue()[n.cols.get(j).getColumnIndex()]));
            }
            o.endInit();
            if (parents != null) {
                Object fk = e.getValue()[key.getColumnIndex()];
                DynamicObject parent = parents.get(convert(fk, n.parent.pk.getPropertyType()));
                if (parent == null) {
                    continue;
                }
                ((DynamicObjectCollection) parent.get(n.prop)).add(o);
            }
            objs.put(e.getKey(), o);
        }
        return objs;
    }

    /**
     * {@code SELECT <columns> FROM <table> WHERE <key> IN (?,...) [ORDER BY ...]}, per slice of
     * keys; each row as an array over all columns of t, a value at its column's index.
     */
    private List<Object[]> select(DbMetadataTable t, String tableName, DbMetadataColumn[] cols, DbMetadataColumn key,
            Collection<Object> keys, String orderBy) {
        StringBuilder names = new StringBuilder();
        for (DbMetadataColumn c : cols) {
            names.append(names.length() == 0 ? "" : ",").append(c.getName());
        }
        List<Object> all = new ArrayList<>(keys);
        List<Object[]> result = new ArrayList<>();
        for (int from = 0; from < all.size(); from += IN_SIZE) {
            List<Object> part = all.subList(from, Math.min(all.size(), from + IN_SIZE));
            Object[] params = new Object[part.size()];
            for (int i = 0; i < params.length; i++) {
                params[i] = keyParam(key, part.get(i));
            }
            String sql = "/*ORM*/ SELECT " + names + " FROM " + tableName + " WHERE " + key.getName() + " IN ("
                    + String.join(",", Collections.nCopies(params.length, "?")) + ")"
                    + (orderBy == null ? "" : " ORDER BY " + orderBy);
            DB.query(route, sql, params, rs -> {
                while (rs.next()) {
                    Object[] row = new Object[t.getColumns().size()];
                    for (int i = 0; i < cols.length; i++) {
                        row[cols[i].getColumnIndex()] = rs.getObject(i + 1);
                    }
                    result.add(row);
                }
                return null;
            });
        }
        return result;
    }

    /** A read column value as the property holds it; a reference becomes an object holding the key. */
    private static Object value(IDataEntityProperty p, Object v) {
        IDataEntityType ref = p instanceof IComplexProperty ? ((IComplexProperty) p).getComplexType() : null;
        if (ref instanceof DynamicObjectType && v != null) {
            ISimpleProperty refPk = ref.getPrimaryKey();
            DynamicObject o = new DynamicObject((DynamicObjectType) ref,
                    refPk == null ? v : convert(v, refPk.getPropertyType()));
            o.getDataEntityState().setFromDatabase(true);
            return o;
        }
        return ref == null ? convert(ProtectedColumns.decode(p, v), p.getPropertyType()) : v;
    }

    /** The value as the type (numbers, booleans stored as numbers or "1"/"0", text); else unchanged. */
    private static Object convert(Object v, Class<?> type) {
        if (v == null || type == null) {
            return v;
        }
        Class<?> w = MethodType.methodType(type).wrap().returnType();
        if (w.isInstance(v)) {
            return v;
        }
        if (v instanceof String && Number.class.isAssignableFrom(w)) {
            v = new BigDecimal(((String) v).trim());
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (w == Long.class) {
                return n.longValue();
            } else if (w == Integer.class) {
                return n.intValue();
            } else if (w == Short.class) {
                return n.shortValue();
            } else if (w == Double.class) {
                return n.doubleValue();
            } else if (w == Float.class) {
                return n.floatValue();
            } else if (w == BigDecimal.class) {
                return new BigDecimal(n.toString());
            } else if (w == Boolean.class) {
                return n.intValue() != 0;
            }
        }
        if (w == Boolean.class) {
            return "1".equals(v) || "true".equalsIgnoreCase(v.toString());
        }
        return w == String.class ? v.toString() : v;
    }
}
