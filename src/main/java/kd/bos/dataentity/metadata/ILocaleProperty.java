package kd.bos.dataentity.metadata;

/**
 * A multi-language text property of an entity. Its own column holds the general-language text;
 * the translations lie in the entity's locale table.
 */
public interface ILocaleProperty extends ISimpleProperty {

    /** True when only the general-language column is read, never the locale table. */
    boolean useGlangText();
}
