package kd.bos.db.pktemptable.manager.impl;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.temptable.facade.TemptableFacade;

/**
 * Releases temp tables: {@link #cleanData()} empties them at once, {@link #clean()} drops them.
 * Added to a transaction, it drops them when the transaction ends, committed or not.
 */
public class TemptableCleaner implements CommitListener {

    private static final Log log = LogFactory.getLog(TemptableCleaner.class);

    private final List<TemptableFacade> tables;

    public TemptableCleaner(List<TemptableFacade> tables) {
        this.tables = tables;
    }

    public void cleanData() {
        for (TemptableFacade t : tables) {
            t.cleanData();
        }
    }

    /** Drops every table; a failure is logged and the others are still dropped. */
    public void clean() {
        for (TemptableFacade t : tables) {
            try {
                t.close();
            } catch (RuntimeException e) {
                log.error("drop temp table " + t.getName() + " failed", e);
            }
        }
    }

    @Override
    public void onCommitted() {
        // dropped in onEnded, which follows a commit and a rollback alike
    }

    @Override
    public void onEnded(boolean rollbacked) {
        clean();
    }
}
