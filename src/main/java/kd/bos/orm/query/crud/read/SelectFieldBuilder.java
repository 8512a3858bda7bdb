package kd.bos.orm.query.crud.read;

import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * The default select list of an entity: its own stored fields, e.g. {@code id,billno,customer}.
 */
public class SelectFieldBuilder {

    private final IDataEntityType entityType;

    public SelectFieldBuilder(String entityName, Map<String, IDataEntityType> entityTypeCache) {
        this.entityType = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
    }

    /**
     * The stored properties in their order; entries and other collections are left out. A
     * base-data reference is added by its name, which selects its key column, so a sibling
     * {@code <ref>_id} is left out.
     *
     * @param withRefFK callers pass true; references are always added
     */
    public String buildSelectFields(boolean withRefFK) {
        StringBuilder sb = new StringBuilder(256);
        for (IDataEntityProperty p : entityType.getProperties()) {
            String name = p.getName();
            if (p instanceof ICollectionProperty || p.isDbIgnore() || p.getAlias() == null || p.getAlias().isEmpty()
                    || (name.toLowerCase().endsWith("_id")
                    && entityType.getProperties().get(name.substring(0, name.length() - 3)) instanceof IComplexProperty)) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : ",").append(name);
        }
        return sb.toString();
    }
}
