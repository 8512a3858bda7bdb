package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the temp tables created on the current thread while it is open (one query).
 * Closing it ends the collection; the tables themselves are dropped by their owner.
 */
public class TemptableFacadeContext implements AutoCloseable {

    final TemptableFacadeContext outer;
    private final List<TemptableFacade> tables = new ArrayList<>();

    TemptableFacadeContext(TemptableFacadeContext outer) {
        this.outer = outer;
    }

    public void add(TemptableFacade table) {
        tables.add(table);
    }

    public List<TemptableFacade> getTableList() {
        return tables;
    }

    @Override
    public void close() {
        TemptableFacadeContexts.end(this);
    }
}
