package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the temp tables created on the current thread while it is open (one query).
 * Closing it ends the collection; the tables themselves are dropped by their owner.
 */
public class TemptableFacadeContext implements AutoCloseable {

    private final String name;
    final TemptableFacadeContext outer;
    private final List<TemptableFacade> tables = new ArrayList<>();
    private boolean closed;

    TemptableFacadeContext(String name, TemptableFacadeContext outer) {
        this.name = name;
        this.outer = outer;
    }

    public void add(TemptableFacade table) {
        tables.add(table);
    }

    public List<TemptableFacade> getTableList() {
        return tables;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TemptableFacadeContexts.end(this);
        }
    }
}
