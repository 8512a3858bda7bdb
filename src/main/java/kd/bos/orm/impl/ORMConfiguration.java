package kd.bos.orm.impl;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MulBasedataEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.util.ConfigurationUtil;

/**
 * Finds entity types and tells their kinds (see DynamicObjectType for how an entity is stored).
 */
public final class ORMConfiguration {

    /** The types registered by {@link #registerDataEntityType}. */
    private static final Map<String, IDataEntityType> registered = new ConcurrentHashMap<>();

    private ORMConfiguration() {
    }

    /**
     * The type of an entity name or of a dotted path from one ({@code bill.entry},
     * {@code bill.entry.mb}, {@code bill.customer}): a collection property leads to its item
     * type, a reference to the referenced type. Names are matched exactly, else ignoring case.
     *
     * @throws EntityNotExistsException for an unknown entity or a path step that is no entity
     */
    public static IDataEntityType innerGetDataEntityType(String nameOrPath, Map<String, IDataEntityType> cache) {
        String[] names = nameOrPath.split("\\.");
        IDataEntityType dt = lookup(names[0], cache);
        for (int i = 1; i < names.length && dt != null; i++) {
            IDataEntityProperty p = property(dt, names[i]);
            if (p instanceof ICollectionProperty) {
                dt = ((ICollectionProperty) p).getItemType();
            } else if (p instanceof IComplexProperty) {
                dt = innerGetBaseDataEntityType((IComplexProperty) p, cache);
            } else {
                dt = null;
            }
        }
        if (dt == null) {
            throw new EntityNotExistsException(BosRes.get("bos-ormengine", "ORMConfiguration_0",
                    "The entity {0} is not exists.", nameOrPath));
        }
        return dt;
    }

    /**
     * The type a reference points to: the type registered under its name, else the property's own
     * type; null when the property names no type.
     */
    public static IDataEntityType innerGetBaseDataEntityType(IComplexProperty p, Map<String, IDataEntityType> cache) {
        IDataEntityType type = p.getComplexType();
        if (type == null) {
            return null;
        }
        IDataEntityType registered = find(type.getName(), cache);
        return registered != null ? registered : type;
    }

    /** An entry or a sub-entry. */
    public static boolean isEntryEntityType(IDataEntityType dt) {
        return dt instanceof EntryType;
    }

    /** An entry of an entry. */
    public static boolean isSubEntityType(IDataEntityType dt) {
        return dt instanceof EntryType && dt.getParent() instanceof EntryType;
    }

    /** The link rows of a multi-select base data; false for null. */
    public static boolean isMulBasedata(IDataEntityType dt) {
        return dt instanceof MulBasedataEntityType;
    }

    public static boolean isBasedata(IDataEntityType dt) {
        return dt instanceof BasedataEntityType;
    }

    /** A stand-in for referenced base data; the full type is registered under its name. */
    public static boolean isRefEntity(IDataEntityType dt) {
        return dt instanceof RefEntityType;
    }

    /** True when the property is a multi-language text of dt and dt has a locale table. */
    public static boolean isGLPropertyType(IDataEntityType dt, String prop) {
        return dt.getProperties().get(prop) instanceof ILocaleProperty
                && dt.getProperties().get(DynamicLocaleProperty.NAME) instanceof DynamicLocaleProperty;
    }

    /** A multi-language text of an entity, or its translation column in the locale table. */
    public static boolean isMultiLangPropertyType(IDataEntityProperty p) {
        if (p instanceof ILocaleProperty) {
            return true;
        }
        IDataEntityType dt = p.getParent();
        IDataEntityType owner = dt == null ? null : dt.getParent();
        if (owner == null) {
            return false;
        }
        IDataEntityProperty locale = owner.getProperties().get(DynamicLocaleProperty.NAME);
        return locale instanceof DynamicLocaleProperty && ((DynamicLocaleProperty) locale).getItemType() == dt;
    }

    /**
     * The setting orm.lang.single (default false): multi-language texts are read from the
     * general-language columns only.
     */
    public static boolean useSingleLang() {
        return ConfigurationUtil.getBoolean("orm.lang.single", false);
    }

    /**
     * Makes a type known to the whole program under its name (the metadata of the program), for
     * lookups whose cache lacks it, e.g. with an empty map. ORM.setDataEntityType calls it.
     */
    public static void registerDataEntityType(String name, IDataEntityType dt) {
        registered.put(name, dt);
    }

    private static IDataEntityType lookup(String name, Map<String, IDataEntityType> cache) {
        IDataEntityType dt = find(name, cache);
        if (dt == null) {
            dt = find(name, registered);
        }
        if (dt == null) {
            throw new EntityNotExistsException(BosRes.get("bos-ormengine", "ORMConfiguration_0",
                    "The entity {0} is not exists.", name));
        }
        return dt;
    }

    private static IDataEntityType find(String name, Map<String, IDataEntityType> cache) {
        if (name == null || cache == null) {
            return null;
        }
        IDataEntityType dt = cache.get(name);
        if (dt == null) {
            dt = cache.get(name.toLowerCase(Locale.ENGLISH));
        }
        if (dt == null) {
            for (Map.Entry<String, IDataEntityType> e : cache.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return dt;
    }

    private static IDataEntityProperty property(IDataEntityType dt, String name) {
        IDataEntityProperty p = dt.getProperties().get(name);
        if (p == null) {
            for (IDataEntityProperty q : dt.getProperties()) {
                if (q.getName().equalsIgnoreCase(name)) {
                    return q;
                }
            }
        }
        return p;
    }
}
