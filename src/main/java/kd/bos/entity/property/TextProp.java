package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A text field.
 */
public class TextProp extends DynamicSimpleProperty {
}
