package kd.bos.dataentity.ext;

import java.util.ServiceLoader;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Hands a filter value to the converter registered through java.util.ServiceLoader, or on
 * unchanged when none is registered.
 */
public class QFilterValueConverterExtProxyImpl implements IQFilterValueConverterExt {

    private static final IQFilterValueConverterExt EXT =
            ServiceLoader.load(IQFilterValueConverterExt.class).findFirst().orElse(null);

    @Override
    public Object convert(IDataEntityType type, String property, Object value, String cp) {
        return EXT == null ? value : EXT.convert(type, property, value, cp);
    }
}
