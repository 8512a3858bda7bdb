package kd.bos.xdb.temptable.facade;

import kd.bos.db.DB;
import kd.bos.db.pktemptable.PKTempTableHints;

/**
 * Creates temp tables: {@code tmp_<n>} with a unique n, column {@code fid} of bigint (PK_LONG),
 * varchar (PK_STRING) or varchar of the hinted length (BIG_STRING, see PKTempTableHints).
 */
public final class TemptableFacades {

    private TemptableFacades() {
    }

    public static TemptableFacade create(TemptableType type) {
        String name = "tmp_" + DB.genLongId("tmp");
        String column;
        if (type == TemptableType.PK_LONG) {
            column = "fid bigint PRIMARY KEY";
        } else if (type == TemptableType.PK_STRING) {
            column = "fid varchar PRIMARY KEY";
        } else {
            int length = PKTempTableHints.currentMaxStringLength();
            column = length > 0 ? "fid varchar(" + length + ")" : "fid text";
        }
        TemptableFacade table = new TemptableFacade(name, type);
        table.execute("CREATE UNLOGGED TABLE " + name + " (" + column + ")");
        return table;
    }
}
