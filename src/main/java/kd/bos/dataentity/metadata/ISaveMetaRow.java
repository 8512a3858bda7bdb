package kd.bos.dataentity.metadata;

import java.util.List;

/**
 * One row to save in one table.
 */
public interface ISaveMetaRow {

    /** The row's key. */
    IColumnValuePair getOid();

    /** The parent row's key, for a row of a child table. */
    IColumnValuePair getParentOid();

    /** The locale id, for a row of a locale table. */
    IColumnValuePair getLocale();

    List<IColumnValuePair> getDirtyValues();

    RowOperateType getOperate();

    /** The values to write, built by the analysis from the dirty values. */
    IColumnValuePair[] getOutputValues();
}
