package kd.bos.orm.impl;

import kd.bos.util.ThreadLocals;

/**
 * The time a thread spends in the ORM and, within it, in SQL. ORMImpl brackets each facade call
 * with beginTrace/endTrace and each impl call with beginSql/endSql; calls nest (a facade method
 * may call another), and only the outermost pair of each kind is timed.
 */
public final class ORMCostStat {

    private static final ThreadLocal<ORMCostStat> current = ThreadLocals.create(ORMCostStat::new);

    private int traceDepth;
    private int sqlDepth;
    private long traceStart;
    private long sqlStart;
    private long ormNanos;
    private long sqlNanos;

    private ORMCostStat() {
    }

    /** The stat of the current thread. */
    public static ORMCostStat get() {
        return current.get();
    }

    public void beginTrace() {
        if (traceDepth++ == 0) {
            traceStart = System.nanoTime();
        }
    }

    public void endTrace() {
        if (traceDepth > 0 && --traceDepth == 0) {
            ormNanos += System.nanoTime() - traceStart;
        }
    }

    public void beginSql() {
        if (sqlDepth++ == 0) {
            sqlStart = System.nanoTime();
        }
    }

    public void endSql() {
        if (sqlDepth > 0 && --sqlDepth == 0) {
            sqlNanos += System.nanoTime() - sqlStart;
        }
    }

    /** The time spent in finished outermost ORM calls and SQL brackets on this thread. */
    @Override
    public String toString() {
        return "orm=" + ormNanos / 1000000 + "ms, sql=" + sqlNanos / 1000000 + "ms";
    }
}
