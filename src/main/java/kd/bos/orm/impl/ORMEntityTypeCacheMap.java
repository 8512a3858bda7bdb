package kd.bos.orm.impl;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The entity types one ORMImpl sees: its own types (set by putInstanceCache) first, then the map
 * shared by every ORMImpl of the creating thread. A put of a name or path whose root entity is an
 * own type stays with this instance; any other put goes to the shared map.
 */
public class ORMEntityTypeCacheMap extends AbstractMap<String, IDataEntityType> {

    private final Map<String, IDataEntityType> instanceMap = new HashMap<>();
    private final Map<String, IDataEntityType> threadSharedMap;
    private final long createNanoTime;
    private final String createThreadName;

    public ORMEntityTypeCacheMap(Map<String, IDataEntityType> threadSharedMap, long createNanoTime,
            String createThreadName) {
        this.threadSharedMap = threadSharedMap;
        this.createNanoTime = createNanoTime;
        this.createThreadName = createThreadName;
    }

    /**
     * Registers a type for this instance, where it hides a shared type of the same name; lookups
     * without it in their cache also find it (ORMConfiguration.registerDataEntityType).
     */
    public void putInstanceCache(String entityName, IDataEntityType dt) {
        instanceMap.put(entityName, dt);
        ORMConfiguration.registerDataEntityType(entityName, dt);
    }

    @Override
    public IDataEntityType get(Object key) {
        IDataEntityType dt = instanceMap.get(key);
        return dt != null ? dt : threadSharedMap.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return instanceMap.containsKey(key) || threadSharedMap.containsKey(key);
    }

    @Override
    public IDataEntityType put(String key, IDataEntityType value) {
        int dot = key.indexOf('.');
        String root = dot < 0 ? key : key.substring(0, dot);
        return (instanceMap.containsKey(root) ? instanceMap : threadSharedMap).put(key, value);
    }

    @Override
    public IDataEntityType remove(Object key) {
        IDataEntityType dt = instanceMap.remove(key);
        return dt != null ? dt : threadSharedMap.remove(key);
    }

    /** A snapshot of both levels, own types first; a shared entry hidden by an own one is left out. */
    @Override
    public Set<Entry<String, IDataEntityType>> entrySet() {
        Map<String, IDataEntityType> all = new LinkedHashMap<>(instanceMap);
        threadSharedMap.forEach(all::putIfAbsent);
        return all.entrySet();
    }

    /** Empties both levels: this instance's types and the thread's shared map. */
    @Override
    public void clear() {
        instanceMap.clear();
        threadSharedMap.clear();
    }

    /** The creation time and thread of the shared map and the names at each level. */
    public String toDumpString() {
        return "ORMEntityTypeCacheMap[thread=" + createThreadName + ", created "
                + (System.nanoTime() - createNanoTime) / 1000000 + "ms ago, instance=" + instanceMap.keySet()
                + ", shared=" + threadSharedMap.keySet() + "]";
    }
}
