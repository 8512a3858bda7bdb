package kd.bos.db.splittingread;

import kd.bos.db.datasource.DataSourceFactory;

/**
 * Whether the current thread may write: temp tables need a writable default database. A thread
 * forced into write mode may create them whatever the settings say.
 */
public final class ThreadReadWriteContext {

    private static final ThreadLocal<Boolean> writeMode = new ThreadLocal<>();

    private ThreadReadWriteContext() {
    }

    public static boolean isAllowUseTempTable() {
        return Boolean.TRUE.equals(writeMode.get()) || !DataSourceFactory.getDBConfig(null).isReadOnly();
    }

    /** Puts the current thread in write mode for good. */
    public static void forceSetWriteMode() {
        writeMode.set(Boolean.TRUE);
    }
}
