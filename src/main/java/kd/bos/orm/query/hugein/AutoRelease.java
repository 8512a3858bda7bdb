package kd.bos.orm.query.hugein;

/**
 * Resources a huge-IN rewrite holds for one query (temp tables, sharding hints).
 */
public interface AutoRelease extends AutoCloseable {

    /** Releases what must live as long as the query result. */
    @Override
    void close();

    /** Called right after the SQL ran: releases what was needed only to run it. */
    void onQueried();
}
