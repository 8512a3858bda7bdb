package kd.bos.orm.datasync.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;
import kd.bos.util.ConfigurationUtil;

/**
 * Data sync (copying changed rows to a search or analysis store), configured by settings: off
 * unless dts.entity.&lt;entity&gt; / dts.table.&lt;table&gt; are true. A sent record goes to the
 * {@link Receiver} class named by the setting dts.receiver (the sync server's client); without
 * one it is only written to the log.
 */
public final class DataSyncAgent {

    /** The client of the data sync server: takes the change records sent. */
    public interface Receiver {
        void receive(DBRoute route, OperationType type, UpdateDataSyncValue value);
    }

    private static final Log log = LogFactory.getLog(DataSyncAgent.class);
    private static final DataSyncAgent INSTANCE = new DataSyncAgent();
    /** One receiver per class name. */
    private static final Map<String, Receiver> receivers = new ConcurrentHashMap<>();

    private DataSyncAgent() {
    }

    public static DataSyncAgent get() {
        return INSTANCE;
    }

    /** dts.table.&lt;table&gt;, default false. */
    public static boolean checkTable(String tableName) {
        return ConfigurationUtil.getBoolean("dts.table." + tableName, false);
    }

    /** dts.entity.&lt;entity&gt;, default false. */
    public static boolean checkEntity(String entityName) {
        return ConfigurationUtil.getBoolean("dts.entity." + entityName, false);
    }

    /**
     * True when the entity's synced data may be queried: dts.sync.enable and dts.query.enable
     * (both default true), the account (or dts.sync.allAccount.enable) and the entity take part.
     */
    public static boolean isQueryEnable(String entityName) {
        return ConfigurationUtil.getBoolean("dts.sync.enable", true)
                && ConfigurationUtil.getBoolean("dts.query.enable", true)
                && (ConfigurationUtil.getBoolean("dts.sync.allAccount.enable", false) || DtsAccountPower.isAccountDtsEnable())
                && checkEntity(entityName);
    }

    /**
     * Publishes a change record to the receiver of dts.receiver, if any, when the current
     * transaction commits (at once without one); a rolled-back record is dropped.
     */
    public void send(DBRoute route, OperationType type, UpdateDataSyncValue value) {
        log.info("data sync " + type + " on route " + route + ": " + value);
        String name = ConfigurationUtil.getString("dts.receiver", null);
        if (name != null) {
            Receiver receiver = receivers.computeIfAbsent(name, n -> {
                try {
                    return (Receiver) Class.forName(n).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(BosRes.get("bos-ormengine", "DataSyncAgent_0",
                            "Data sync receiver {0} cannot be created.", n), e);
                }
            });
            TX.addCommitListener(() -> receiver.receive(route, type, value));
        }
    }
}
