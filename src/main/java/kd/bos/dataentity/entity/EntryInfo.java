package kd.bos.dataentity.entity;

/**
 * The loaded page of one parent's entry rows: first row index, page size and total row count.
 */
public class EntryInfo {

    private final int startRowIndex;
    private final int pageSize;
    private final int rowCount;

    public EntryInfo(int startRowIndex, int pageSize, int rowCount) {
        this.startRowIndex = startRowIndex;
        this.pageSize = pageSize;
        this.rowCount = rowCount;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRowCount() {
        return rowCount;
    }
}
