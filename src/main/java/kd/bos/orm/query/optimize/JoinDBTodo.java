package kd.bos.orm.query.optimize;

import kd.bos.bundle.BosRes;
import kd.bos.util.ConfigurationUtil;

/**
 * Test hook at the points where queries are joined into one database and run. With the setting
 * {@code orm.joindb.test.fail} on, it fails there, so that a test can check that a query breaks
 * off cleanly; otherwise it does nothing.
 */
public final class JoinDBTodo {

    private JoinDBTodo() {
    }

    public static void test() {
        if (ConfigurationUtil.getBoolean("orm.joindb.test.fail", false)) {
            throw new IllegalStateException(BosRes.get("bos-ormengine", "JoinDBTodo_0",
                    "The query stops here because {0} is set.", "orm.joindb.test.fail"));
        }
    }
}
