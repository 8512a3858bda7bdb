package kd.bos.orm.datasync.stub;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;
import kd.bos.orm.datasync.agent.DataSyncAgent;

/**
 * Stand-in for the data sync (DTS) server, the outside service that copies changed rows to a
 * search or analysis store. Named by the setting {@code dts.receiver=kd.bos.orm.datasync.stub.DataSyncServerStub},
 * it receives the records {@link DataSyncAgent} sends and keeps one row per changed row in the
 * table {@code t_dts_received} of the record's route (operation, entity, table, key and the
 * changed values as {@code column=value, ...}), written at once outside the caller's transaction.
 */
public class DataSyncServerStub implements DataSyncAgent.Receiver {

    private static final String TABLE = "t_dts_received";

    @Override
    public void receive(DBRoute route, OperationType type, UpdateDataSyncValue value) {
        DB.queryAlone(() -> {
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + TABLE + " (fseq bigserial PRIMARY KEY,"
                    + " foperation varchar(10), fentity varchar(100), ftable varchar(100), fpk varchar(100),"
                    + " fvalues text, ftime timestamp DEFAULT now())", null);
            for (int i = 0; i < value.getRows().size(); i++) {
                Object[] row = value.getRows().get(i);
                StringJoiner values = new StringJoiner(", ");
                for (DbMetadataColumn c : value.getColumns()) {
                    values.add(c.getName() + "=" + row[c.getColumnIndex()]);
                }
                DB.execute(route, "INSERT INTO " + TABLE + " (foperation, fentity, ftable, fpk, fvalues)"
                        + " VALUES (?, ?, ?, ?, ?)", new Object[] {type.name(), value.getEntityNumber(),
                                value.getTableName(), String.valueOf(value.getTableOids().get(i)), values.toString()});
            }
            return null;
        });
    }
}
