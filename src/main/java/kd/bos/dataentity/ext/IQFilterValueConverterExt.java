package kd.bos.dataentity.ext;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Converts a filter value before it is compared with a property.
 */
public interface IQFilterValueConverterExt {

    Object convert(IDataEntityType type, String property, Object value, String cp);
}
