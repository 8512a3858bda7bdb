package kd.bos.fulltext;

import java.util.List;

/**
 * A full-text search service over synced entities.
 */
public interface FullTextQuery {

    /** The primary keys of the entity's rows matching the filter. */
    String[] query(String entityName, FTFilter filter);

    /** One page (pageNo from 1) of matching rows. */
    List<FTRowData> search(String entityName, String selectFields, FTFilter filter, int pageNo, int pageSize);

    /** The page of matching rows after sortValues (null for the first page), sorted by sortFields. */
    List<FTRowData> searchAfter(String entityName, String pkField, FTFilter filter, String[] sortFields,
            int pageSize, Object[] sortValues);
}
