package kd.bos.orm.query.cache;

/**
 * The objects a query may take from cache, as the text set on the hint. {@link #EMPTY} stands for
 * none set.
 */
public class CacheQueryObjects {

    public static final CacheQueryObjects EMPTY = new CacheQueryObjects(null);

    private final String objects;

    public CacheQueryObjects(String objects) {
        this.objects = objects;
    }

    @Override
    public String toString() {
        return objects == null ? "" : objects;
    }
}
