package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The translations of an entity's multi-language texts, named {@link #NAME}. Its item type is
 * the locale table (the entity's table + "_L"): key {@code pkid} (FPKID), {@code localeid}
 * (FLOCALEID), the owner's key in a column named like the owner's key column, and one column per
 * translated property, named like that property and its column in the owner.
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public static final String NAME = "multilanguagetext";

    public DynamicLocaleProperty(DynamicObjectType itemType) {
        super(NAME, itemType);
    }
}
