/*
 * Serves as the ORM entry point. Each public operation wraps a call to an ORMImplSnapshot delegate
 * with cost statistics and a trace span tagged with the entity name, algo key or OQL; query paths
 * also run a metrics timer. Read paths render a readable OQL text from their arguments, used both
 * as a trace tag and, when the delegate fails, inside the exception built by rethrow. Entity type
 * metadata is cached per thread: the thread-local map is wrapped in an ORMEntityTypeCacheMap when
 * an instance is created, and that wrapper, the hint and the optimization objects are handed to
 * the delegate, so every call on the instance shares them. Filters are copied and long collection
 * values shortened before being rendered into trace text, leaving the caller's filters untouched.
 */
package kd.bos.orm.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.Base64;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricClient;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.util.StringUtils;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;

public final class ORMImpl
  implements ORM
{
  /**
   * Shared logger for over-long OQL notices and for filter serialization or truncation errors.
   */
  private static final Log log = LogFactory.getLog("ORM");
  public static final String ORM_SQL_PREFIX = "/*ORM*/ ";
  public static final String QUERY_INNER_PK_PREFIX = "INNER_";
  public static final String algo_name = "ORM";
  public static final String plain_object_name = "PlainObject";

  public static final String tracer_type = "ORM";
  private static  final String TRACER_ALGOKEY  ="algo";
  private static  final String TRACER_ENTITY_NAME  ="entity";
  private static  final String TRACER_OQL  ="oql";


  /**
   * Times the entity queries made through query and query0, which also covers both queryOne forms
   * that end in query0.
   */
  private static final Timer timerForQuery = MetricSystem.timer("kd.metrics.orm.query");
  /**
   * queryDataSet asks this client for a timer named by the algoKey of each call, so data-set query
   * latency is grouped per caller key.
   */
  private static final MetricClient metricClientForQueryDataSet = new MetricClient("kd.metrics.orm.queryDataSet");

  /**
   * Creation time and thread name of the current thread's entity type map; each new instance
   * passes them, with the map, into its ORMEntityTypeCacheMap.
   */
  private static final ThreadLocal<Long> tlEntityTypeCacheCreateTime = ThreadLocals.create(() -> Long.valueOf(System.nanoTime()));
  private static final ThreadLocal<String> tlEntityTypeCacheCreateThread = ThreadLocals.create(() -> Thread.currentThread().getName());
  

  /**
   * Per-thread map of entity types with an initial capacity of 20. Its initializer stamps the
   * creation time anew and reads the thread-name local, so that name is taken on the thread that
   * built the map. Instances created on one thread wrap the same map.
   */
  private static final ThreadLocal<Map<String, IDataEntityType>> tlEntityTypeCache = ThreadLocals.create(() -> { tlEntityTypeCacheCreateTime.set(Long.valueOf(System.nanoTime()));

    tlEntityTypeCacheCreateThread.get(); return new HashMap(20); });

  private static final String CHECK_ALGO_KEY = "ORM.check_algo_key";
  /**
   * Whether queryDataSet rejects UUID-shaped algo keys; it starts as true, and the static block
   * keeps it in step with the configuration value under CHECK_ALGO_KEY.
   */
  private static boolean checkAlogoKey = true;
  static {
    ConfigurationUtil.observeBoolean(CHECK_ALGO_KEY, checkAlogoKey, (value) -> checkAlogoKey = value);
  }


  /**
   * Empties the current thread's map, which is also the backing map of the cache wrappers of
   * instances built on this thread.
   */
  public static void clearEntityTypeCache() {
    tlEntityTypeCache.get().clear();
  }
  /**
   * Cost statistics holder taken at construction; each traced call brackets itself with beginTrace
   * and endTrace, and the delegate call with beginSql and endSql.
   */
  private ORMCostStat stat;
  private final ORMImplBase impl;
  private final ORMHint ormHint = new ORMHint();
  private final ORMOptimization ormOptimization = new ORMOptimization();

  /**
   * Built during field initialization, before the constructor body runs, so the delegate created
   * in the constructor can receive it. Arguments are evaluated left to right, so
   * tlEntityTypeCache.get() runs first; on a new thread, its initializer refreshes the creation
   * time before that time is read.
   */
  private final ORMEntityTypeCacheMap entityTypeCache = new ORMEntityTypeCacheMap(tlEntityTypeCache.get(), tlEntityTypeCacheCreateTime
    .get().longValue(), tlEntityTypeCacheCreateThread.get());




  public void debug_clearEntityTypeCache() {
    this.entityTypeCache.clear();
  }
  public int debug_getEntityTypeCacheSize() {
    return this.entityTypeCache.size();
  }




  /**
   * Hands this instance's cache, hint and optimization objects to the delegate, so the objects
   * returned by hint() and optimization() are the ones the delegate holds.
   */
  public ORMImpl() { this.stat = ORMCostStat.get();

    this.impl = new ORMImplSnapshot(this.entityTypeCache, this.ormHint, this.ormOptimization); }


  public ORMHint hint() {
    return this.ormHint;
  }



  public ORMOptimization optimization() {
    return this.ormOptimization;
  }



  /**
   * Single-object form; returns element 0 of the list produced by the list overload.
   */
  public Object insert(DynamicObject obj) {
    return insert(new DynamicObject[] { obj }).get(0);
  }



  public List<Object> insert(DynamicObject[] objs) {
    return insert(Arrays.asList(objs));
  }


  /**
   * Tags the span with the first object's entity name only; a null or empty list skips the tag but
   * still reaches the delegate. The catch and finally below, repeated in each traced method, keep
   * any thrown error so that a failure while closing the span is attached to it as suppressed
   * instead of replacing it.
   */
  public List<Object> insert(List<DynamicObject> objs) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "insert");
      
      Throwable error = null;
      try { if (objs != null && objs.size() > 0)
        {
          ts.addTag(TRACER_ENTITY_NAME, objs.get(0)
            .getDataEntityType().getName()); }
          this.stat.beginSql();
        try {
          return this.impl.insert(objs);
        } finally {
          this.stat.endSql();
        } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace(); }
  }
  /**
   * Reports true when the array form counts at least one updated row.
   */
  public boolean update(DynamicObject obj)
  {
    return update(new DynamicObject[] { obj }) <= 0 ? false : true;
  }
  public int update(DynamicObject[] objs)
  {
    return update(Arrays.asList(objs));
  }
  public int update(List<DynamicObject> objs) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "update");
      
      Throwable error = null;
      try { if (objs != null && objs.size() > 0)
        {
          ts.addTag(TRACER_ENTITY_NAME, objs.get(0)
            .getDataEntityType().getName()); }
          this.stat.beginSql();
        try {
          return this.impl.update(objs);
        } finally {
          this.stat.endSql();
        } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  } } } finally { this.stat.endTrace();
    } }

  public boolean delete(DynamicObject obj) { if (obj != null)
      return delete(Collections.singletonList(obj)) <= 0 ? false : true;
    return false; }


  public int delete(DynamicObject[] objs)
  {
    return delete(Arrays.asList(objs));
  }
  /**
   * Collects primary keys in list order and deletes every id under the entity name of the first
   * object. An empty list returns 0 without tracing or touching the delegate, and a null list
   * fails on size().
   */
  public int delete(List<DynamicObject> objs) {
    int n = objs.size();
    if (n > 0) {
      // Keys are gathered before tracing starts, so a null element fails here with no span opened.
      List<Object> ids = new ArrayList(n);
      for (int i = 0; i < n; i++)
        ids.add(objs.get(i).getPkValue()); 
      this.stat.beginTrace(); 
      try { TraceSpan ts = Tracer.create(tracer_type, "delete"); 
        Throwable error = null; try { ts.addTag(TRACER_ENTITY_NAME, objs.get(0)
            .getDataEntityType().getName());
          this.stat.beginSql();
        try {
          return this.impl.delete(objs.get(0)
            .getDataEntityType().getName(), ids);
        } finally {
          this.stat.endSql();
        } }
        catch (Throwable thrown) { error = thrown;throw thrown;
        }
        finally
        {
          if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
        } } finally { this.stat.endTrace();
      }
    }
    return 0;
  }

  public boolean delete(String entityName, Object id) {
    return delete(entityName, new Object[] { id }) <= 0 ? false : true;
  }

  public int delete(String entityName, Object[] ids) {
    return delete(entityName, Arrays.asList(ids));
  }

  public int delete(String entityName, List<Object> ids) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "delete"); 
      Throwable error = null; try { ts.addTag(TRACER_ENTITY_NAME, entityName);
      this.stat.beginSql();
      try {
        return this.impl.delete(entityName, ids);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }
  
  /**
   * The filter form goes to the delegate's deleteFetched rather than the id-based delete.
   */
  public int delete(String entityName, QFilter[] filters) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "delete"); 
      Throwable error = null; try { ts.addTag(TRACER_ENTITY_NAME, entityName);
      this.stat.beginSql();
      try {
        return this.impl.deleteFetched(entityName, filters);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }

  /**
   * Renders the check as a PK equality filter selecting only [PK], for the trace tag and, on
   * failure, for the rethrown message; the delegate itself receives the raw id.
   */
  public boolean exists(String entityName, Object id) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "exists"); 
      Throwable error = null; try { ts.addTag(TRACER_ENTITY_NAME, entityName);
      traceOQL(ts, entityName, "[PK]", 
          (new QFilter("PK", "=", id)).toArray(), null, -1);
      this.stat.beginSql();
      try {
        return this.impl.exists(entityName, id);
      } catch (Exception e) {
        String oql = createTraceOQL(entityName, "[PK]", (new QFilter("PK", "=", id)).toArray(), null, -1);
        throw rethrow("exists error,OQL:" + oql, oql, e);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }

  /**
   * Same as the id form, except the given filters feed both the trace text and the delegate.
   */
  public boolean exists(String entityName, QFilter[] filters) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "exists"); 
      Throwable error = null; try { ts.addTag(TRACER_ENTITY_NAME, entityName);
      traceOQL(ts, entityName, "[PK]", filters, null, -1);
      this.stat.beginSql();
      try {
        return this.impl.exists(entityName, filters);
      } catch (Exception e) {
        String oql = createTraceOQL(entityName, "[PK]", filters, null, -1);
        throw rethrow("exists error,OQL:" + oql, oql, e);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }

  /**
   * Returns null when the one-id lookup finds nothing, otherwise its first row.
   */
  public DynamicObject getById(String entityName, Object id) {
    DynamicObjectCollection cc = getByIds(entityName, 
        Collections.singletonList(id));
    if (cc.size() > 0)
      return cc.get(0); 
    return null;
  }

  public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "getByIds"); 
      Throwable error = null; try { ts.addTag(TRACER_ENTITY_NAME, entityName);
      this.stat.beginSql();
      try {
        return this.impl.getByIds(entityName, ids);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }

  public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
    return getByFilter(entityName, filters, null);
  }

  public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys) {
    return getByFilter(entityName, filters, orderBys, -1);
  }

  /**
   * Passes an empty select list to the trace text, so it renders with no field list after SELECT.
   * The top of -1 used by the shorter overloads leaves TOP out of that text.
   */
  public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "getByFilter"); 
      Throwable error = null; try { ts.addTag(TRACER_ENTITY_NAME, entityName);
      traceOQL(ts, entityName, "", filters, orderBys, top);
      this.stat.beginSql();
      try {
        return this.impl.getByFilter(entityName, filters, orderBys, top);
      } catch (Exception e) {
        String oql = createTraceOQL(entityName, "", filters, orderBys, top);
        throw rethrow("getByFilter error,OQL: " + oql, oql, e);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }

  /**
   * Selects the fields that SelectFieldBuilder derives for the entity from this instance's type
   * cache.
   */
  public DynamicObject queryOne(String entityName, QFilter[] filters) {
    
    return queryOne(entityName, (new SelectFieldBuilder(entityName, this.entityTypeCache)).buildSelectFields(true), filters);
  }

  public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
    
    // query0 with top 1 asks the delegate's query00 for a single row; an empty result yields null.
    List<DynamicObject> list = query0(entityName, selectFields, filters, null, 1);
    return (list.size() > 0) ? list.get(0) : null;
  }

  
  /**
   * Runs the callable through DB.queryAlone without this class's tracing or statistics.
   */
  public DataSet queryDataSetAlone(Callable<DataSet> query) {
    return DB.queryAlone(query);
  }





  public DynamicObjectCollection query(String entityName, QFilter[] filters) {
    return query(entityName, (new SelectFieldBuilder(entityName, this.entityTypeCache)).buildSelectFields(true), filters);
  }





  public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
    return query(entityName, selectFields, filters, null);
  }



  public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
    return query(entityName, selectFields, filters, orderBys, -1);
  }

  /**
   * Unlike the wrapper-only methods, this also records the call on the shared query timer. The
   * timer context is started before the span and stopped in the outer finally, so failed calls are
   * timed as well.
   */
  public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
    this.stat.beginTrace();
    Timer.Context context = timerForQuery.time();
    try {
      TraceSpan ts = Tracer.create(tracer_type, "query");
      Throwable error = null;
      try {
        ts.addTag(TRACER_ENTITY_NAME, entityName);
        traceOQL(ts, entityName, selectFields, filters, orderBys, top);
        this.stat.beginSql();
        try {
          return this.impl.query(entityName, selectFields, filters, orderBys, top);
        } catch (Exception e) {
          String oql = createTraceOQL(entityName, selectFields, filters, orderBys, top);
          throw rethrow("query error,OQL:" + oql, oql, e);
        } finally {
          this.stat.endSql();
        }  } catch (Throwable thrown) { error = thrown;
        throw thrown;
      } finally {
        if (ts != null) {
          if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); }
          else ts.close();
        }
      } }
    finally {
      context.stop();
      this.stat.endTrace();
    } 
  }
  
  /**
   * Private counterpart of query, used by both queryOne forms. It trims surrounding whitespace
   * from a non-empty entity name, calls query00, and names its span query0.
   */
  private DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
    this.stat.beginTrace();
    Timer.Context context = timerForQuery.time();
    try {
      TraceSpan ts = Tracer.create(tracer_type, "query0");
      Throwable error = null;
      try {
        ts.addTag(TRACER_ENTITY_NAME, entityName);
        traceOQL(ts, entityName, selectFields, filters, orderBys, top);
        this.stat.beginSql();
        try {
          if (!StringUtils.isEmpty(entityName))
            entityName = entityName.trim(); 
          return this.impl.query00(entityName, selectFields, filters, orderBys, top);
        } catch (Exception e) {
          String oql = createTraceOQL(entityName, selectFields, filters, orderBys, top);
          throw rethrow("query0 error,OQL : " + oql, oql, e);
        } finally {
          this.stat.endSql();
        }  } catch (Throwable thrown) { error = thrown;
        throw thrown;
      } finally {
        if (ts != null) {
          if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); }
          else ts.close();
        }
      } }
    finally {
      context.stop();
      this.stat.endTrace();
    } 
  }
  
  public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
    return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, (Distinctable)null);
  }

  
  public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
    return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1, (Distinctable)null);
  }

  
  public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable) {
    return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, distinctable);
  }

  
  public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
    return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, (Distinctable)null);
  }

  
  public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
    return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, (Distinctable)null);
  }

  
  /**
   * Main data-set query that the other queryDataSet overloads and pageQueryDataSet all reach.
   */
  public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable) {
	  // UUID-shaped algo keys are rejected
	  if (checkAlogoKey) {
		  // Any 36-character key whose length drops to 32 once hyphens are removed, that is one
		  // with exactly four hyphens in any position, is refused before tracing or timing starts.
		  if (algoKey != null && algoKey.length() == 36) {
		      if (algoKey.replaceAll("-", "").length() == 32) {
		        throw new IllegalArgumentException(BosRes.get("bos-ormengine", "ORMImpl_0", "algoKey is non-standard:{0}", new Object[] { algoKey }));
		      }
		    }
	  }
    
    this.stat.beginTrace();
    // The timer is looked up by algoKey, so a null key is passed straight to the metric client.
    Timer timer = metricClientForQueryDataSet.timer(algoKey);
    Timer.Context context = timer.time();
    try {
      TraceSpan ts = Tracer.create(tracer_type, "queryDataSet");
      // The delegate receives copies of the filters, so changes it makes do not reach the caller's
      // QFilter objects; the trace text is still rendered from the original array.
      Throwable error = null; try { QFilter[] newFilters = copyQFilters(filters);
        ts.addTag(TRACER_ALGOKEY, algoKey);
        ts.addTag(TRACER_ENTITY_NAME, entityName);
        // from + length is shown as TOP in the trace: from 20 and length 10 give TOP 30, while the
        // defaults 0 and -1 give -1, which leaves TOP out.
        traceOQL(ts, entityName, selectFields, filters, orderBys, from + length);
        this.stat.beginSql();
        try {
          return this.impl.queryDataSet(algoKey, entityName, selectFields, false, newFilters, null, null, orderBys, from, length, distinctable);
        } catch (Exception e) {
          String oql = createTraceOQL(entityName, selectFields, filters, orderBys, from + length);
          throw rethrow("queryDataSet error,OQL:" + oql, oql, e);
        } finally {
          this.stat.endSql();
        }  } catch (Throwable thrown) { error = thrown;
        throw thrown;
      } finally {
        if (ts != null) {
          if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); }
          else ts.close();
        }
      } }
    finally {
      context.stop();
      this.stat.endTrace();
    } 
  }

  


  /**
   * Builds, but does not throw, the exception for a failed call; callers write throw rethrow(...)
   * so control visibly ends there. A KDException that is not an ORMException is returned
   * unchanged.
   */
  private RuntimeException rethrow(String content, String oql, Throwable e) {
    if (e instanceof KDException && !(e instanceof ORMException)) {
      
      return (KDException)e;
    } 

    // The message starts with "CAUSE: " and the full stack trace. It is then cut to 512
    // characters, prefix included, with "..." added when it was longer.
    StringWriter sw = new StringWriter(1024);
    e.printStackTrace(new PrintWriter(sw));
    StringBuilder msg = new StringBuilder(1048576);
    msg.append("CAUSE: ").append(sw.toString());
    if (msg.length() > 512) {
      msg.setLength(512);
      msg.append("...");
    } 

    // The context text and the OQL are each capped at 526336 characters; the context follows the
    // cause on a new line.
    if (content != null && content.length() > 526336) {
      log.info("Oql is too long!");
      content = content.substring(0, 526336);
    } 
    msg.append('\n').append(content);

    if (oql != null && oql.length() > 526336) {
      log.info("Oql is too long!");
      oql = oql.substring(0, 526336);
    } 
    
    // An ORMException keeps its error code and gains the OQL; any other failure becomes a plain
    // RuntimeException. In both cases the original is kept as the cause.
    if (e instanceof ORMException) {
      return new ORMException(((ORMException)e).getErrorCode(), oql, msg.toString(), e);
    } 
    return new RuntimeException(msg.toString(), e);
  }


  
  /**
   * Identical to the eight-argument queryDataSet, including the algo key check and the per-key
   * timer.
   */
  public DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable) {
    return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, distinctable);
  }

  
  /**
   * Counts using "id" as the select field when none is given.
   */
  public int count(String algoKey, String entityName, QFilter[] filters) {
    return count(algoKey, entityName, "id", filters, (Distinctable)null);
  }

  
  public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
    return count(algoKey, entityName, selectFields, filters, (Distinctable)null);
  }

  public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct) {
    return count(algoKey, entityName, selectFields, filters, distinct, -1);
  }

  /**
   * The trace text leaves out distinct and top, so it renders without TOP even when top is set.
   */
  public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct, int top) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "count"); 
      Throwable error = null; try { ts.addTag(TRACER_ALGOKEY, algoKey);
        ts.addTag(TRACER_ENTITY_NAME, entityName);
        traceOQL(ts, entityName, selectFields, filters, null, -1);
        this.stat.beginSql();
        try {
          return this.impl.count(algoKey, entityName, selectFields, filters, distinct, top);
        } catch (Exception e) {
          String oql = createTraceOQL(entityName, selectFields, filters, null, -1);
          throw rethrow("count error,OQL : " + oql, oql, e);
        } finally {
          this.stat.endSql();
        }  } catch (Throwable thrown) { error = thrown;throw thrown;
      } finally {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }

  /**
   * Neither traced nor counted in statistics; goes straight to the delegate.
   */
  public RowMeta createRowMeta(String entityName, String selectFields) {
    return this.impl.genRowMeta(entityName, selectFields);
  }
  /**
   * Looks the type up through ORMConfiguration with this instance's cache wrapper, so results come
   * from the current thread's map when present there.
   */
  public IDataEntityType getDataEntityType(String entityNamePath) {
    return ORMConfiguration.innerGetDataEntityType(entityNamePath, this.entityTypeCache);
  }
  /**
   * Stores a clone rather than the caller's object through putInstanceCache; a type that cannot be
   * cloned raises a RuntimeException wrapping the clone error.
   */
  public void setDataEntityType(String entityName, IDataEntityType dt) {
    
    try {
      IDataEntityType clone = (IDataEntityType)dt.clone();
      this.entityTypeCache.putInstanceCache(entityName, clone);
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException("clone error", e);
    } 
  }

  
  public DynamicObject newDynamicObject(String entityName) {
    return newDynamicObject(entityName, (Object)null);
  }
  
  public DynamicObject newDynamicObject(DynamicObjectType type) {
    return new DynamicObject(type, null);
  }
  
  /**
   * Resolves the type through the cached lookup and casts it, so the entity must resolve to a
   * DynamicObjectType or a ClassCastException follows.
   */
  public DynamicObject newDynamicObject(String entityName, Object id) {
    DynamicObjectType type = (DynamicObjectType)ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache);
    return new DynamicObject(type, id);
  }
  
  /**
   * Clears dirty flags first and then refreshes snapshots, so the refreshed snapshot is taken from
   * the now-clean object.
   */
  public void clearDirty(DynamicObject obj) {
    ORMUtil.clearDirty(obj);
    DataManagerImplement.refreshSnapshots(Collections.singletonList(obj));
  }
  
  public void clearDirty(DynamicObjectCollection cc) {
    ORMUtil.clearDirty(cc);
    DataManagerImplement.refreshSnapshots(cc);
  }


  /**
   * Skips begin rows and then yields at most length rows, counting on each hasNext call; for
   * example, begin 10 and length 5 give rows 10 to 14 when the source has at least 15. A length of
   * 0 or less yields none. The data set is closed in finally after conversion, whether or not the
   * conversion fails.
   */
  public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int begin, int length) {
    try {
      final Iterator<Row> iter = ds.iterator();
      for (int i = 0; i < begin && iter.hasNext(); i++)
        iter.next(); 
      Iterator<Row> pagedIter = new Iterator<Row>() {
          private int i = 0;
          
          public Row next() {
            return iter.next();
          }
          
          public boolean hasNext() {
            // The counter rises before the check, so with length 5 the sixth hasNext returns false
            // without consulting the source.
            if (++this.i > length)
              return false; 
            return iter.hasNext();
          }
        };
      


      return ORMUtil.toDynamicObjectCollection(pagedIter, ds.getRowMeta(), plain_object_name);
    } finally {
      ds.close();
    } 
  }

  
  /**
   * Same paging over an in-memory row list; nothing is closed here.
   */
  public DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, int begin, int length) {
    final Iterator<Row> iter = ds.iterator();
    for (int i = 0; i < begin && iter.hasNext(); i++)
      iter.next(); 
    Iterator<Row> pagedIter = new Iterator<Row>() {
        private int i = 0;
        
        public Row next() {
          return iter.next();
        }
        
        public boolean hasNext() {
          if (++this.i > length)
            return false; 
          return iter.hasNext();
        }
      };
    return ORMUtil.toDynamicObjectCollection(pagedIter, rowMeta, plain_object_name);
  }

  
  /**
   * Paging is left to the cached data set's own iterator(begin, length).
   */
  public DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds, int begin, int length) {
    return ORMUtil.toDynamicObjectCollection(cds.iterator(begin, length), cds.getRowMeta(), plain_object_name);
  }

  
  /**
   * Converts the whole data set under the PlainObject type name.
   */
  public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
    return ORMUtil.toDynamicObjectCollection(ds, plain_object_name);
  }


  public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
    return ORMUtil.toDynamicObjectCollection(ds, dt);
  }



  /**
   * Counted as SQL time but not traced.
   */
  public Object setPrimaryKey(DynamicObject obj) {
    this.stat.beginSql();
    try {
      return this.impl.setPrimaryKey(obj);
    } finally {
      this.stat.endSql();
    } 
  }
  /**
   * Ids come from the DB generators keyed by the entity type's alias, not by its name.
   */
  public long genLongId(String entityName) {
    return genLongId(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache));
  }
  public long genLongId(IDataEntityType dt) {
    return DB.genLongId(dt.getAlias());
  }
  public long[] genLongIds(String entityName, int count) {
    return genLongIds(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache), count);
  }
  public long[] genLongIds(IDataEntityType dt, int count) {
    return DB.genLongIds(dt.getAlias(), count);
  }
  public String genStringId(String entityName) {
    return genStringId(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache));
  }
  public String genStringId(IDataEntityType dt) {
    return DB.genStringId(dt.getAlias());
  }
  public String[] genStringIds(String entityName, int count) {
    return genStringIds(ORMConfiguration.innerGetDataEntityType(entityName, this.entityTypeCache), count);
  }
  public String[] genStringIds(IDataEntityType dt, int count) {
    return DB.genStringIds(dt.getAlias(), count);
  }





  /**
   * Parses the OQL. A query with GROUP BY or HAVING runs as query(oql, params), where WHERE takes
   * the leading params and HAVING the rest; otherwise the WHERE filters get all params. At most one
   * row is returned, or null when none match. The algo context is closed on the way out, and a close
   * error is attached to a pending exception rather than replacing it.
   */
  public DynamicObject queryOne(String oql, Object[] params)
  {
    // Parses with the true flag, whereas queryDataSet and getQuerySql parse with false.
    QInfo qInfo = QInfo.parse(oql, true);
    // Queries with GROUP BY or HAVING go through the collection form and keep its first row, or
    // null.
    if (qInfo.getGroupBys() != null || qInfo.getHaving() != null)
      return query(oql, params).stream().findFirst().orElse(null);
    // An Algo context is open for the rest of the method and closed in finally, with a close
    // failure added to any pending error as suppressed.
    AlgoContext ctx = Algo.newContext(); 
    Throwable error = null; try { int havingUsedParamCount = 0;
      String having = qInfo.getHaving();
      QFilter[] havingFilters = null;
      if (having != null && having.trim().length() > 0) {
        WhereQFilters wq = WhereQFilters.parseFrom(having);
        havingFilters = new QFilter[] { wq.createQFilter(params) };
        havingUsedParamCount = wq.usedParamCount();
      } 
      
      String filters = qInfo.getFilters();
      QFilter[] whereFilters = null;
      if (filters != null && filters.trim().length() > 0) {
        Object[] whereFilterParams = params;
        if (whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
          whereFilterParams = new Object[params.length - havingUsedParamCount];
          System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
        } 
        whereFilters = QFilter.of(filters, whereFilterParams)
          .toArray();
      } 
      
      // Top is fixed at 1; the entity, fields and order come from the parsed OQL.
      List<DynamicObject> list = query0(qInfo.getEntityName(), qInfo.getSelectFields(), whereFilters, qInfo.getOrderBys(), 1);
      return (list.size() > 0) ? list.get(0) : null; } catch (Throwable thrown) { error = thrown;throw thrown; }
    finally { if (ctx != null) if (error != null) try { ctx.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ctx.close();
    
     }
  
  }
  /**
   * Tags the span with the raw OQL string, which is not shortened here, unlike the text built by
   * traceOQL.
   */
  public DynamicObjectCollection query(String oql, Object[] params) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "query_oql"); 
      Throwable error = null; try { ts.addTag(TRACER_OQL, oql);
      this.stat.beginSql();
      try {
        return this.impl.query(oql, params);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }
  /**
   * Parsing happens inside the traced section, so a parse failure still closes the span and ends
   * the statistics.
   */
  public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "queryDataSet_oql"); 
      Throwable error = null; try { ts.addTag(TRACER_ALGOKEY, algoKey);
      ts.addTag(TRACER_OQL, oql);
      this.stat.beginSql();
      try {
        return this.impl.queryDataSet(algoKey, QInfo.parse(oql, false), params);
      } finally {
        this.stat.endSql();
      } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }
  
  /**
   * Returns the first saved id, or null when the list form returns none.
   */
  public Object save(DynamicObject obj) {
    List<Object> ids = save(Collections.singletonList(obj));
    return (ids.size() > 0) ? ids.get(0) : null;
  }
  public List<Object> save(DynamicObject[] objs) {
    return save(Arrays.asList(objs));
  }
  public List<Object> save(List<DynamicObject> objs) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "save");
      
      Throwable error = null;
      try { if (objs != null && objs.size() > 0) {
          ts.addTag(TRACER_ENTITY_NAME, objs.get(0)
            .getDataEntityType().getName());
        }
        this.stat.beginSql();
        try {
          return this.impl.save(objs);
        } finally {
          this.stat.endSql();
        } }
      catch (Throwable thrown) { error = thrown;throw thrown;
      }
      finally
      {
        if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();  }
      } } finally { this.stat.endTrace();
    }
  }

  
  /**
   * Builds the SQL tree only; nothing is traced, counted or executed here.
   */
  public SqlTreeNode getQuerySql(String oql, Object[] params) {
    return this.impl.getQuerySql(QInfo.parse(oql, false), params);
  }

  
  public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
    return getQuerySql(entityName, selectFields, filters, orderBys, from, length, (Distinctable)null);
  }
  
  /**
   * Passes the same fixed false and null arguments that queryDataSet uses.
   */
  public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable) {
    return this.impl.getQuerySql(entityName, selectFields, false, filters, null, null, orderBys, from, length, distinctable);
  }
  
  public boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters) {
    return this.impl.isQueryInSameDB(entityName, selectFields, filters);
  }

  
  /**
   * The function strings are joined with commas for the trace text: {"count(id)", "sum(qty)"}
   * becomes "count(id),sum(qty)" once the trailing comma is dropped. An empty funcs array makes
   * substring(0, -1) throw before the delegate runs.
   */
  public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "aggregate"); 
      Throwable error = null; try { ts.addTag(TRACER_ALGOKEY, algoKey);
      ts.addTag(TRACER_ENTITY_NAME, entityName);
      StringBuilder selectFields = new StringBuilder();
      for (String func : funcs)
        selectFields.append(func).append(',');  traceOQL(ts, entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1);
      
      this.stat.beginSql();
      try {
        return this.impl.aggregate(algoKey, entityName, funcs, filters);
      } catch (Exception e) {
        String oql = createTraceOQL(entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1);
        throw rethrow("aggregate error,OQL:" + oql, oql, e);
      } finally {
        this.stat.endSql();
      }  } catch (Throwable thrown) { error = thrown;throw thrown;
      } finally {
      
      if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();
         }
    } }

    finally {
    this.stat.endTrace();
  } 
  }

  /**
   * Grouping fields are joined with commas into the trace text's group by clause; a null
   * groupFields leaves that clause out.
   */
  public DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters, String[] groupFields) {
    this.stat.beginTrace(); 
    try { TraceSpan ts = Tracer.create(tracer_type, "aggregate"); 
      Throwable error = null; try { ts.addTag(TRACER_ALGOKEY, algoKey);
      ts.addTag(TRACER_ENTITY_NAME, entityName);
      StringBuilder selectFields = new StringBuilder();
      for (String func : funcs)
        selectFields.append(func).append(',');  traceOQL(ts, entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1, (groupFields == null) ? null : String.join(",", groupFields));
      
      this.stat.beginSql();
      try {
        return this.impl.aggregate(algoKey, entityName, funcs, filters, groupFields);
      } catch (Exception e) {
        String oql = createTraceOQL(entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1, null, (groupFields == null) ? null : String.join(",", groupFields), null);
        throw rethrow("aggregate error,OQL:" + oql, oql, e);
      } finally {
        this.stat.endSql();
      }  } catch (Throwable thrown) { error = thrown;throw thrown;
      } finally {
      
      if (ts != null) { if (error != null) try { ts.close(); } catch (Throwable closeError) { error.addSuppressed(closeError); } else ts.close();
         }
    } }

    finally {
    this.stat.endTrace();
  } 
  }
  
  /**
   * Text dump of this instance's cache wrapper.
   */
  public String getEntityTypeCacheDumpString() {
    return this.entityTypeCache.toDumpString();
  }
  
  /**
   * Rejects null, empty or whitespace-only entity names and select fields with a RuntimeException
   * before asking the delegate.
   */
  public int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys) {
    if (entityName == null || selectFields == null)
      throw new RuntimeException("param entityName selectFields can not be null"); 
    if (StringUtils.isEmpty(entityName.trim()) || StringUtils.isEmpty(selectFields.trim())) {
      throw new RuntimeException("param entityName selectFields can not be empty or blank");
    }
    return this.impl.getMaxQueryJoinTableCount(entityName, selectFields, filters, orderBys);
  }


  /**
   * Passes straight to the delegate without tracing.
   */
  public MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
    return this.impl.$createMultiQuery(entityName, selectFields, filters);
  }

  /**
   * Returns a null or empty array as it is. Otherwise it builds a new array of the same length in
   * which each non-null filter is replaced by its __copy(true), and null entries stay null at
   * their index.
   */
  private QFilter[] copyQFilters(QFilter[] filters) {
    if (filters == null || filters.length <= 0) {
      return filters;
    }
    int i = 0;
    QFilter[] newFilters = new QFilter[filters.length];
    for (QFilter filter : filters) {
      if (filter != null) {
        newFilters[i] = filter.__copy(true);
      }
      ++i;
    }
    return newFilters;
  }

  private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
    traceOQL(ts, entityName, selectFields, filters, orderBys, top, (String)null, null);
  }

  private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, String groupbyFields) {
      traceOQL(ts, entityName, selectFields, filters, orderBys, top, groupbyFields, null);
    }
  /**
   * Returns before building any string unless a trace is active and both the ORM trace type and
   * its oql tag are enabled, sparing the cost of rendering filters. Text over 3170352 characters
   * is cut to that length, and an info line is logged.
   */
  private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, String groupbyFields, QFilter[] havings) {
    if (!Tracer.isTracing()) {
      return;
    }
    if (!(TraceConfig.isTypeEnable(tracer_type) && TraceConfig.isTagEnable(tracer_type, TRACER_OQL) )) {
      return;
    }
    String traceOQL = createTraceOQL(entityName, selectFields, filters, orderBys, top, (Distinctable)null, groupbyFields,havings);

    if (traceOQL != null && traceOQL.length() > 3170352) {
      log.info("Oql is too long!");
      traceOQL = traceOQL.substring(0, 3170352);
    } 
    ts.addTag(TRACER_OQL, traceOQL);
  }


  private String createTraceOQL(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
    return createTraceOQL(entityName, selectFields, filters, orderBys, top, (Distinctable)null, (String)null, null);
  }

  /**
   * Renders the readable query used only for trace tags and error messages. For entity
   * "bd_material", fields "id,name", top 1 and order "number", the text is "SELECT TOP 1 id,name
   * FROM bd_material WHERE ... ORDER BY number". A top of 0 still prints TOP 0; only negative
   * values leave it out.
   */
  private String createTraceOQL(String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable, String groupbyFields, QFilter[] havings) {
    StringBuilder oql = new StringBuilder(128);
    oql.append("SELECT");
    if (top >= 0) {
      oql.append(" TOP ").append(top);
    } 
    if (distinctable != null) {
      oql.append(" distinct ");
    }
    if (selectFields != null && selectFields.length() > 0) {
      oql.append(' ').append(selectFields);
    } 
    oql.append(" FROM ").append(entityName);

    appendQFilter(oql, filters, "WHERE");
    // group by is written after WHERE and before the having filters, in the order a query would
    // read.
    if(groupbyFields !=null){
      oql.append(" group by ").append(groupbyFields);
    }
    appendQFilter(oql, havings, "having");
    
    if (orderBys != null && orderBys.length() > 0) {
      oql.append(" ORDER BY ").append(orderBys);
    } 
    return oql.toString();
  }

  /**
   * Works on copies whose collection values are shortened, so the caller's filters keep their full
   * values. Filters are joined with AND, and a null entry prints NULL in its place.
   */
  private void appendQFilter(StringBuilder oql, QFilter[] oldFilters, String keyWords) {
    QFilter[] newFilters = copyQFilters(oldFilters);
    truncateQFilterValue(newFilters);
    if (newFilters != null && newFilters.length > 0) {
      oql.append(' ').append(keyWords).append(' ');
      for (int i = 0, n = newFilters.length; i < n; i++) {
        if (i > 0) {
          oql.append(" AND ");
        }
        QFilter qfilter = newFilters[i];
        if (qfilter != null) {
          // A filter with nested filters is wrapped in parentheses, so its own connectives stay
          // grouped when it is joined to the others with AND.
          boolean multi = qfilter.getNests(false).size() > 0;
          if (multi) oql.append('(');
          try {
            oql.append(qfilter.toSerializedString());
          } catch (Throwable e) {
            log.error("QFilter serialized error:" + Base64.encodeString(qfilter.toString()), e);
          }
          if (multi) oql.append(')');
        } else {
          oql.append(" NULL ");
        }
      }

    }
  }

  /**
   * Shortens each top-level filter and the filter of each nest returned by getNests(true).
   */
  private void truncateQFilterValue(QFilter[] newFilters) {
    if(newFilters == null){
      return;
    }
    for (QFilter filter : newFilters) {
      if (filter != null) {
        truncateQFilterValue(filter);
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
          truncateQFilterValue(nest.getFilter());
        }
      }
    }
  }

  /**
   * Caps array and Iterable values and leaves other value types as they are. A failure while
   * reading the value replaces it with an empty list on this copy.
   */
  private void truncateQFilterValue(QFilter filter) {
    if(filter ==null){
      return;
    }
    Object originValue = filter.getOriginValue();
    if(originValue ==null){
      return;
    }
    int size = 100;
    try {
      if(originValue.getClass().isArray()){
        int c = Array.getLength(originValue);
        // An array over 100 elements becomes a list of its first 100 plus "...": 250 elements give
        // a 101-element list.
        if(c>size){
          List<Object> valueList = new ArrayList<>(size + 1);
          for (int i = 0; i < size; i++) {
            Object o = Array.get(originValue, i);
            valueList.add(o);
          }
          valueList.add("...");
          filter.__setValue(valueList);
        }
      }else if(originValue instanceof Iterable){
        Iterator iterator = ((Iterable) originValue).iterator();
        List<Object> valueList = new ArrayList<>(size + 1);
        // Stops after collecting 101 items, so an Iterable of 150 becomes its first 101 items plus
        // "...", while one of exactly 100 items is left untouched.
        while (iterator.hasNext()) {
          Object next = iterator.next();
          valueList.add(next);
          if(valueList.size()>size){
            break;
          }
        }
        if(valueList.size()>size){
          valueList.add("...");
          filter.__setValue(valueList);
        }
      }
    } catch (Exception e) {
      log.error("truncateQFilterValue error", e);
      filter.__setValue(Collections.EMPTY_LIST);
    } 
  }
}
