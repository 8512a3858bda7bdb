package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * One row of a table to save: its key, its parent's key, its locale id (locale tables), the
 * changed column values and, after the analysis, the operation and the values to write.
 */
public class SaveRow implements ISaveMetaRow {

    private final IColumnValuePair oid;
    private final IColumnValuePair parentOid;
    private final IColumnValuePair locale;
    private final List<IColumnValuePair> dirtyValues = new ArrayList<>();
    private RowOperateType operate = RowOperateType.None;
    private IColumnValuePair[] outputValues = new IColumnValuePair[0];

    public SaveRow(IColumnValuePair oid, IColumnValuePair parentOid, IColumnValuePair locale) {
        this.oid = oid;
        this.parentOid = parentOid;
        this.locale = locale;
    }

    @Override
    public IColumnValuePair getOid() {
        return oid;
    }

    @Override
    public IColumnValuePair getParentOid() {
        return parentOid;
    }

    @Override
    public IColumnValuePair getLocale() {
        return locale;
    }

    /** The changed values; the analysis may add the key and the parent key to it. */
    @Override
    public List<IColumnValuePair> getDirtyValues() {
        return dirtyValues;
    }

    @Override
    public RowOperateType getOperate() {
        return operate;
    }

    public void setOperate(RowOperateType operate) {
        this.operate = operate;
    }

    @Override
    public IColumnValuePair[] getOutputValues() {
        return outputValues;
    }

    /**
     * Builds the values to write from the dirty values, one per column (the last wins). An
     * insert also writes the key and the locale id; an update never sets the key column.
     */
    public void RebuildOutputValues() {
        Map<DbMetadataColumn, IColumnValuePair> out = new LinkedHashMap<>();
        for (IColumnValuePair p : dirtyValues) {
            if (p != null) {
                out.put(p.getColumn(), p);
            }
        }
        if (operate == RowOperateType.Insert) {
            for (IColumnValuePair p : new IColumnValuePair[] {oid, locale}) {
                if (p != null) {
                    out.putIfAbsent(p.getColumn(), p);
                }
            }
        } else if (operate == RowOperateType.Update && oid != null) {
            out.remove(oid.getColumn());
        }
        outputValues = out.values().toArray(new IColumnValuePair[0]);
    }

    @Override
    public String toString() {
        return operate + " " + (oid == null ? null : oid.getValue());
    }
}
