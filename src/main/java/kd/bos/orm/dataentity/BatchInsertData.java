package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * The rows to insert into one table: each row is an array over all columns of the table, a
 * value at its column's index (null where no value is given).
 */
public class BatchInsertData {

    private final DbMetadataTable table;
    private final List<Object[]> rows = new ArrayList<>();
    private final List<IColumnValuePair> oids = new ArrayList<>();

    public BatchInsertData(DbMetadataTable table) {
        this.table = table;
    }

    public void insert(IColumnValuePair[] inputValues, IColumnValuePair oid) {
        Object[] row = new Object[table.getColumns().size()];
        for (IColumnValuePair pair : inputValues) {
            row[pair.getColumn().getColumnIndex()] = pair.getValue();
        }
        rows.add(row);
        oids.add(oid);
    }

    public DbMetadataTable getTable() {
        return table;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** The key pair of each row, index-aligned with getRows. */
    public List<IColumnValuePair> getOIds() {
        return oids;
    }
}
