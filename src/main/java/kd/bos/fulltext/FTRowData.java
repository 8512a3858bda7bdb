package kd.bos.fulltext;

/**
 * One hit of a full-text search: the primary key and the sort values to resume after it.
 */
public class FTRowData {

    private final String pkId;
    private final Object[] sortValues;

    public FTRowData(String pkId, Object[] sortValues) {
        this.pkId = pkId;
        this.sortValues = sortValues;
    }

    public String getPkId() {
        return pkId;
    }

    public Object[] getSortValues() {
        return sortValues;
    }
}
