/*
 * Runs the ORM end to end against the default database route: it creates the example tables,
 * registers a customer type and a bill type with its entry and locale types, then inserts,
 * queries, updates, saves, aggregates, runs an OQL query and deletes. The tables and types must
 * exist before any ORM call, because each call looks up its entity by name. Only the customer and
 * bill types are registered by name; the entry and locale types are reached through the bill's
 * properties.
 */
package kd.bos.orm.example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The ORM at work on PostgreSQL: a bill with entry rows, a reference to a customer (base data)
 * and a multi-language name is inserted, queried, updated, saved and deleted. Run it with
 * {@code mvn -q compile exec:java} (see README, section Example).
 */
public final class OrmExample {

    public static final String CUSTOMER = "ex_customer";
    public static final String BILL = "ex_bill";

    private OrmExample() {
    }

    public static void main(String[] args) {
        RequestContext.create("example", "example");
        createTables();
        ORM orm = ORM.create();
        register(orm);

        DynamicObject customer = orm.newDynamicObject(CUSTOMER);
        customer.set("number", "C-001");
        customer.set("name", "Acme Ltd");
        Object customerId = orm.insert(customer);

        DynamicObject bill = orm.newDynamicObject(BILL);
        // The time in milliseconds makes the bill number differ from run to run.
        bill.set("billno", "EX-" + System.currentTimeMillis());
        bill.set("amount", new BigDecimal("100.50"));
        bill.set("name", "Office chairs");
        // The customer was inserted first, so it already carries its key when the bill refers to
        // it.
        bill.set("customer", customer);
        addEntryRow(bill, "3", "black");
        addEntryRow(bill, "2", "grey");
        addTranslation(bill, "zh_CN", "办公椅");
        addTranslation(bill, "en_US", "Office chairs");
        Object id = orm.insert(bill);
        System.out.println("inserted customer " + customerId + " and bill " + id);

        // The same id filter serves the queries, the aggregate and nothing else; every read
        // targets only this bill.
        QFilter[] byId = new QFilter("id", "=", id).toArray();
        // Dotted fields reach through the customer reference and into the entry rows, so each
        // result row joins the bill with one entry row, ordered by entry.qty.
        String fields = "billno, amount, name, customer.name, entry.qty, entry.note";
        print("query", orm.query(BILL, fields, byId, "entry.qty"));

        DynamicObject loaded = orm.getById(BILL, id);
        loaded.set("amount", new BigDecimal("120"));
        System.out.println("update rows:    " + orm.update(loaded));

        // Before this step the entries hold qty 3 and 2; removing index 0 and adding 7 leaves 2
        // and 7 in memory for save to write.
        DynamicObjectCollection rows = (DynamicObjectCollection) loaded.get("entry");
        rows.remove(0);
        addEntryRow(loaded, "7", "blue");
        orm.save(loaded);
        print("after save", orm.query(BILL, fields, byId, "entry.qty"));

        // The result array lines up with the function array: sums[0] is the sum of entry.qty and
        // sums[1] the max of amount.
        Object[] sums = orm.aggregate("example", BILL, new String[] {"sum(entry.qty)", "max(amount)"}, byId);
        System.out.println("sum(entry.qty), max(amount): " + sums[0] + ", " + sums[1]);
        // The OQL names entities and properties, not tables, with ? bound to id;
        // try-with-resources closes the DataSet after its rows are printed.
        try (DataSet ds = orm.queryDataSet("example", "select billno, customer.number from ex_bill where id = ?",
                new Object[] {id})) {
            ds.forEach(row -> System.out.println("OQL DataSet:    " + row.get(0) + ", " + row.get(1)));
        }

        // The bill goes first, and the customer after it, so the customer is not removed while the
        // bill still refers to it.
        System.out.println("deleted:        " + orm.delete(BILL, id) + ", exists: " + orm.exists(BILL, id));
        orm.delete(CUSTOMER, customerId);
    }

    /** Creates the example tables (if missing) from example-schema.sql. */
    public static void createTables() {
        String sql;
        // The script is read as a resource beside this class, decoded as UTF-8.
        try (InputStream in = OrmExample.class.getResourceAsStream("example-schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Line comments are stripped before splitting on ';', so a ';' or '--' inside a quoted
        // literal would cut a statement; blank pieces, such as the one after the last ';', are
        // skipped.
        for (String statement : sql.replaceAll("--[^\n]*", "").split(";")) {
            if (!statement.isBlank()) {
                DB.execute(DBRoute.base, statement, null);
            }
        }
    }

    /** Registers the example's entity types with the ORM instance. */
    public static void register(ORM orm) {
        // Each type gets a table and each property a column; the key helper marks the primary key.
        DynamicObjectType customer = new BasedataEntityType(CUSTOMER);
        table(customer, "t_ex_customer");
        add(customer, key("id", Long.class), "fid");
        add(customer, new DynamicSimpleProperty("number", String.class, null), "fnumber");
        add(customer, new DynamicSimpleProperty("name", String.class, null), "fname");

        EntryType entry = new EntryType("entry");
        table(entry, "t_ex_bill_entry");
        add(entry, key("id", Long.class), "fentryid");
        add(entry, new DynamicSimpleProperty("qty", BigDecimal.class, null), "fqty");
        add(entry, new DynamicSimpleProperty("note", String.class, null), "fnote");

        DynamicObjectType lang = new DynamicObjectType(BILL + "_l");
        table(lang, "t_ex_bill_l");
        add(lang, key("pkid", String.class), "fpkid");
        add(lang, new DynamicSimpleProperty("localeid", String.class, null), "flocaleid");
        add(lang, new DynamicSimpleProperty("name", String.class, null), "fname");

        DynamicObjectType bill = new DynamicObjectType(BILL);
        table(bill, "t_ex_bill");
        add(bill, key("id", Long.class), "fid");
        add(bill, new DynamicSimpleProperty("billno", String.class, null), "fbillno");
        add(bill, new DynamicSimpleProperty("amount", BigDecimal.class, null), "famount");
        // The locale name is stored through the locale type registered below, one row per
        // language.
        add(bill, new DynamicLocaleSimpleProperty("name", String.class, null), "fname");
        add(bill, new DynamicComplexProperty("customer", customer), "fcustomerid");
        // The entry and locale collections get no column alias: they live in their own tables.
        bill.registerProperty(new EntryProp("entry", entry));
        bill.registerProperty(new DynamicLocaleProperty(lang));

        orm.setDataEntityType(CUSTOMER, customer);
        orm.setDataEntityType(BILL, bill);
    }

    /** Stores the type in the table, in the default database. */
    private static void table(DynamicObjectType type, String table) {
        // The type's alias is its table name, and every example table uses the default route.
        type.setAlias(table);
        type.setDBRouteKey(DBRoute.base.getRouteKey());
    }

    private static DynamicSimpleProperty key(String name, Class<?> type) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
        p.setPrimaryKey(true);
        return p;
    }

    private static void add(DynamicObjectType type, DynamicProperty p, String column) {
        p.setAlias(column);
        type.registerProperty(p);
    }

    private static void addEntryRow(DynamicObject bill, String qty, String note) {
        // addNew appends a row to the bill's entry collection; qty is parsed from a string so the
        // decimal value is exact.
        DynamicObject row = ((DynamicObjectCollection) bill.get("entry")).addNew();
        row.set("qty", new BigDecimal(qty));
        row.set("note", note);
    }

    /** Prints each row as its property values. */
    private static void print(String title, DynamicObjectCollection rows) {
        System.out.println(title + ":");
        for (DynamicObject row : rows) {
            StringBuilder sb = new StringBuilder("    ");
            // Prints the properties of each row's own type, so a query prints just its selected
            // fields.
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                sb.append(p.getName()).append('=').append(row.get(p)).append("  ");
            }
            System.out.println(sb);
        }
    }

    private static void addTranslation(DynamicObject bill, String locale, String name) {
        // DynamicLocaleProperty.NAME is the bill's collection of locale rows; each call adds one
        // language.
        DynamicObject row = ((DynamicObjectCollection) bill.get(DynamicLocaleProperty.NAME)).addNew();
        row.set("localeid", locale);
        row.set("name", name);
    }
}
