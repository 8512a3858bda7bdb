package kd.bos.dataentity.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Items kept in insertion order and found by a key that each item carries. Adding an item whose
 * key is already present replaces the old item.
 */
public abstract class KeyedCollectionBase<K, V> implements Iterable<V> {

    private final Map<K, V> items = new LinkedHashMap<>();

    /** The key under which an item is stored. */
    protected abstract K getKeyForItem(V item);

    /** The item with this key, or null. */
    public V get(K key) {
        return items.get(key);
    }

    public void add(V item) {
        items.put(getKeyForItem(item), item);
    }

    /** Removes the item stored under the item's key, if it is this very item. */
    public boolean remove(V item) {
        return items.remove(getKeyForItem(item), item);
    }

    @Override
    public Iterator<V> iterator() {
        return items.values().iterator();
    }
}
