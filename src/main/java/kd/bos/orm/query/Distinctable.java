package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Decides whether a query needs DISTINCT.
 */
public interface Distinctable {

    /**
     * @param entityType the root entity of the query
     * @param joinEntityHasSelectField for each joined object path, whether any selected field
     *            comes from it
     * @param ctx the query context
     * @return true when the result must be de-duplicated
     */
    boolean distinct(IDataEntityType entityType, Map<String, Boolean> joinEntityHasSelectField, QContext ctx);
}
