/*
 * Declares the ORM API that callers program against: writes of DynamicObject values, reads by id,
 * filter or OQL into collections or DataSets, counts, aggregates, SQL inspection and key
 * generation. Most operations come as overload families that add parameters step by step, such as
 * selectFields, then orderBys, then top or a from/length window, then Distinctable. The static
 * create() is the factory for instances.
 */
package kd.bos.orm;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;

/**
 * The ORM as its callers use it: entity types mapped onto tables, with insert, update, save,
 * delete, load, query, count, aggregate, OQL and id generation. {@link #create()} gives a new
 * instance; an instance is meant for one thread.
 */
public interface ORM {

    /**
     * Each call builds a fresh ORMImpl with nothing cached here, which lets every thread take its
     * own instance.
     */
    static ORM create() {
        return new ORMImpl();
    }

    ORMHint hint();
    ORMOptimization optimization();
    /**
     * Writes come in single, array and List forms: a single insert returns one key and a single
     * update or delete returns a boolean, while the batch forms return a List of keys or an int.
     */
    Object insert(DynamicObject obj);
    List<Object> insert(DynamicObject[] objs);
    List<Object> insert(List<DynamicObject> objs);
    boolean update(DynamicObject obj);
    int update(DynamicObject[] objs);
    int update(List<DynamicObject> objs);
    boolean delete(DynamicObject obj);
    int delete(DynamicObject[] objs);
    int delete(List<DynamicObject> objs);
    /**
     * These deletes name the entity and pass ids or filters, so no loaded DynamicObject is needed.
     */
    boolean delete(String entityName, Object id);
    int delete(String entityName, Object[] ids);
    int delete(String entityName, List<Object> ids);
    int delete(String entityName, QFilter[] filters);
    boolean exists(String entityName, Object id);
    boolean exists(String entityName, QFilter[] filters);
    DynamicObject getById(String entityName, Object id);
    DynamicObjectCollection getByIds(String entityName, List<Object> ids);
    DynamicObjectCollection getByFilter(String entityName, QFilter[] filters);
    DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys);
    DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top);
    DynamicObject queryOne(String entityName, QFilter[] filters);
    DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);
    /**
     * The query is passed as a Callable that returns the DataSet, not as an entity name and
     * fields.
     */
    DataSet queryDataSetAlone(Callable<DataSet> query);
    DynamicObjectCollection query(String entityName, QFilter[] filters);
    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);
    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys);
    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top);
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable);
    /**
     * This overload and the next differ only in arity: two trailing ints after orderBys select the
     * from/length form, and one int selects top.
     */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top);
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length);
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);
    /**
     * Takes exactly the parameters of the preceding queryDataSet overload, under a separate name.
     */
    DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);
    /**
     * Each count overload adds one parameter to the one before it: selectFields, then distinct,
     * then top.
     */
    int count(String algoKey, String entityName, QFilter[] filters);
    int count(String algoKey, String entityName, String selectFields, QFilter[] filters);
    int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct);
    int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct, int top);
    RowMeta createRowMeta(String entityName, String selectFields);
    IDataEntityType getDataEntityType(String entityNamePath);
    void setDataEntityType(String entityName, IDataEntityType dt);
    DynamicObject newDynamicObject(String entityName);
    DynamicObject newDynamicObject(DynamicObjectType type);
    DynamicObject newDynamicObject(String entityName, Object id);
    void clearDirty(DynamicObject obj);
    void clearDirty(DynamicObjectCollection cc);
    /**
     * These overloads convert a DataSet, a List<Row> together with its RowMeta, or a
     * CachedDataSet. begin and length pick a window, and the DataSet forms may also omit the
     * window or give the DynamicObjectType.
     */
    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int begin, int length);
    DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, int begin, int length);
    DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds, int begin, int length);
    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds);
    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, DynamicObjectType dt);
    Object setPrimaryKey(DynamicObject obj);
    /**
     * Ids are generated by entity name or by type; the plural forms take a count and return an
     * array.
     */
    long genLongId(String entityName);
    long genLongId(IDataEntityType dt);
    long[] genLongIds(String entityName, int count);
    long[] genLongIds(IDataEntityType dt, int count);
    String genStringId(String entityName);
    String genStringId(IDataEntityType dt);
    String[] genStringIds(String entityName, int count);
    String[] genStringIds(IDataEntityType dt, int count);
    /**
     * A null second argument to queryOne or query picks the QFilter[] overload, not these OQL
     * ones, because Java prefers the more specific QFilter[] over Object[]; passing new Object[0]
     * reaches the OQL form.
     */
    DynamicObject queryOne(String oql, Object[] params);
    DynamicObjectCollection query(String oql, Object[] params);
    DataSet queryDataSet(String algoKey, String oql, Object[] params);
    Object save(DynamicObject obj);
    List<Object> save(DynamicObject[] objs);
    List<Object> save(List<DynamicObject> objs);
    /**
     * Gives the SqlTreeNode for the same inputs a query takes: either OQL with params, or entity,
     * fields, filters, order and a from/length window.
     */
    SqlTreeNode getQuerySql(String oql, Object[] params);
    SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length);
    SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);
    boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters);
    /**
     * Without groupFields the result is one Object[]; with them it is a DataSet.
     */
    Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters);
    DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters, String[] groupFields);
    int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys);
    MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters);
}
