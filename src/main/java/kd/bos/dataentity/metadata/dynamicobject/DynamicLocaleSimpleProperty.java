package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ILocaleProperty;

/**
 * A multi-language text property of an entity: its column holds the general-language text, and
 * a same-named property of the item type of the entity's DynamicLocaleProperty holds the
 * translations.
 */
public class DynamicLocaleSimpleProperty extends DynamicSimpleProperty implements ILocaleProperty {

    public DynamicLocaleSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    /** The translations are always read too. */
    @Override
    public boolean useGlangText() {
        return false;
    }
}
