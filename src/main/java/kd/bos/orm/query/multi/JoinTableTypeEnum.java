package kd.bos.orm.query.multi;

/**
 * What a JOIN clause of a query joins to its parent table.
 */
public enum JoinTableTypeEnum {
    /** An entry or a sub-entry: the child rows of a collection property. */
    entry,
    /** An extension table of a table group, joined on the owner's key. */
    extend,
    /** The locale table of multi-language texts, joined on the owner's key and the language. */
    multi_lang,
    /** Base data referenced through a complex property, joined on its key. */
    basedata,
    /** The link rows of a multi-select base data. */
    mul_basedata
}
