/*
 * Stores cards with encrypted name, amount and day fields and a privacy phone field, then checks
 * the raw columns, filters on those fields, and the values read back. The constructor registers
 * the card type, and setUp creates the tables, whose encrypted and privacy columns carry _enp and
 * _pr suffixes beyond the property aliases. Every row is stamped with a tag unique to the test
 * instance. mine adds that tag to each filter, and clean deletes by tag after each test, so tests
 * see only their own rows. Later tests register further types: a holder referring to a card, an
 * event with a privacy date decoded to a Timestamp, and a document with a multi-language protected
 * name.
 */
package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyDataService;
import kd.bos.dataentity.privacy.PrivacyProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.ORM;
import kd.bos.privacy.LocalPrivacyDataService;

/** Encrypted and privacy fields: stored encoded, filtered by the encoded value, read back plain. */
class EncryptedFieldTest {

    private static final String CARD = "enc_card";
    private final ORM orm = ORM.create();
    /**
     * Unique per test instance from nanoTime; every insert sets it, and every cleanup and filter
     * uses it.
     */
    private final String tag = "T" + System.nanoTime();

    @BeforeAll
    static void setUp() {
        RequestContext.create("test", "test");
        // The card columns end in _enp for encrypted and _pr for privacy fields, although the
        // properties are aliased fname, famount, fday and fphone; stored reads these suffixed
        // columns.
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_enc_card (fid BIGINT PRIMARY KEY, ftag VARCHAR(40),"
                + " fname_enp VARCHAR(200), famount_enp VARCHAR(200), fday_enp VARCHAR(200), fphone_pr VARCHAR(200))", null);
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_enc_holder (fid BIGINT PRIMARY KEY, fcardid BIGINT)", null);
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_enc_event (fid BIGINT PRIMARY KEY, ftag VARCHAR(40),"
                + " fat_pr VARCHAR(200))", null);
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_enc_doc (fid BIGINT PRIMARY KEY, ftag VARCHAR(40),"
                + " fname_pr VARCHAR(200))", null);
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_enc_doc_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT,"
                + " flocaleid VARCHAR(10), fname_pr VARCHAR(200))", null);
    }

    EncryptedFieldTest() {
        DynamicObjectType t = new DynamicObjectType(CARD);
        t.setAlias("t_enc_card");
        t.setDBRouteKey(DBRoute.base.getRouteKey());
        DynamicSimpleProperty id = add(t, "id", Long.class, "fid");
        id.setPrimaryKey(true);
        add(t, "tag", String.class, "ftag");
        // name, amount and day are stored encrypted; the first test expects a range filter on day
        // to be rejected.
        add(t, "name", String.class, "fname").setEncrypt(true);
        add(t, "amount", BigDecimal.class, "famount").setEncrypt(true);
        add(t, "day", Date.class, "fday").setEncrypt(true);
        DynamicSimpleProperty phone = add(t, "phone", String.class, "fphone");
        // phone gets a privacy type and a PrivacyProperty backed by LocalPrivacyDataService;
        // filters name it phone_pr, while reads select phone.
        phone.setPrivacyType(1);
        t.registerProperty(new PrivacyProperty(phone, new LocalPrivacyDataService()));
        orm.setDataEntityType(CARD, t);
    }

    private static DynamicSimpleProperty add(DynamicObjectType t, String name, Class<?> type, String column) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
        p.setAlias(column);
        t.registerProperty(p);
        return p;
    }

    @AfterEach
    void clean() {
        // Child rows go first: the holder and locale deletes find their rows through a subquery on
        // the parent's tag, which needs the parents still present.
        DB.execute(DBRoute.base, "DELETE FROM t_enc_holder WHERE fcardid IN (SELECT fid FROM t_enc_card WHERE ftag = ?)",
                new Object[] {tag});
        DB.execute(DBRoute.base, "DELETE FROM t_enc_card WHERE ftag = ?", new Object[] {tag});
        DB.execute(DBRoute.base, "DELETE FROM t_enc_event WHERE ftag = ?", new Object[] {tag});
        DB.execute(DBRoute.base, "DELETE FROM t_enc_doc_l WHERE fid IN (SELECT fid FROM t_enc_doc WHERE ftag = ?)",
                new Object[] {tag});
        DB.execute(DBRoute.base, "DELETE FROM t_enc_doc WHERE ftag = ?", new Object[] {tag});
    }

    private Object card(String name, String amount, String phone) {
        DynamicObject o = orm.newDynamicObject(CARD);
        o.set("tag", tag);
        o.set("name", name);
        // A null amount stays null instead of reaching the BigDecimal constructor.
        o.set("amount", amount == null ? null : new BigDecimal(amount));
        o.set("phone", phone);
        return orm.insert(o);
    }

    private static String stored(String column, Object id) {
        // Reads the raw column past the ORM's decoding; null when no row has that id.
        return DB.query(DBRoute.base, "SELECT " + column + " FROM t_enc_card WHERE fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private QFilter[] mine(QFilter filter) {
        // Both filters apply together, so the given filter only sees this instance's rows.
        return new QFilter[] {new QFilter("tag", "=", tag), filter};
    }

    private Set<String> names(QFilter filter) {
        // A TreeSet collects the names, and the assertions compare it with Set.of, which ignores
        // order.
        Set<String> names = new TreeSet<>();
        for (DynamicObject o : orm.query(CARD, "name", mine(filter))) {
            names.add((String) o.get("name"));
        }
        return names;
    }

    @Test
    void encryptedFieldsAreStoredEncodedFilteredByEncodedValueAndReadPlain() {
        // Three cards with no phone: alice 10.50, bob 20 and carol 30.
        Object a = card("alice", "10.50", null);
        card("bob", "20", null);
        card("carol", "30", null);
        // The raw columns hold the encoded plain values; the amount 10.50 is stored as the
        // encoding of "10.5", so the trailing zero is gone before encoding.
        assertEquals(Encrypters.encode("alice"), stored("fname_enp", a));
        assertEquals(Encrypters.encode("10.5"), stored("famount_enp", a));
        // An equality filter on an encrypted field still finds bob, and the row comes back
        // decoded.
        DynamicObjectCollection rows = orm.query(CARD, "name, amount", mine(new QFilter("name", "=", "bob")));
        assertEquals(1, rows.size());
        assertEquals("bob", rows.get(0).get("name"));
        // compareTo ignores scale, so 20 matches whatever scale the decoded amount has.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) rows.get(0).get("amount")));
        assertEquals(Set.of("alice", "carol"), names(new QFilter("name", "in", List.of("alice", "carol"))));
        // Filtering by 10.5 finds the card saved as 10.50, in line with the stored form checked
        // above.
        assertEquals(Set.of("alice"), names(new QFilter("amount", "=", new BigDecimal("10.5"))));
        assertEquals("alice", orm.getById(CARD, a).get("name"));
        // A range comparison on an encrypted field is rejected with ORMArgInvalidException.
        assertThrows(ORMArgInvalidException.class, () -> names(new QFilter("day", ">", new Date())));
    }

    @Test
    void encryptedDateReadsBackAsTheDateSaved() {
        // A fixed instant, compared after both a query and getById.
        Date day = new Date(1_700_000_000_000L);
        DynamicObject o = orm.newDynamicObject(CARD);
        o.set("tag", tag);
        o.set("day", day);
        Object id = orm.insert(o);
        assertEquals(day, orm.query(CARD, "day", mine(new QFilter("id", "=", id))).get(0).get("day"));
        assertEquals(day, orm.getById(CARD, id).get("day"));
    }

    @Test
    void privacyFieldIsStoredByThePrivacyServiceAndFilteredByItsEncodedValue() {
        // Three cards with numbers ending 1, 2 and 3 and no amount.
        Object a = card("a", null, "13800000001");
        card("b", null, "13800000002");
        card("c", null, "13800000003");
        // The privacy column holds what LocalPrivacyDataService encodes for the number.
        assertEquals(new LocalPrivacyDataService().encode("13800000001"), stored("fphone_pr", a));
        DynamicObjectCollection rows = orm.query(CARD, "phone", mine(new QFilter("phone_pr", "=", "13800000002")));
        assertEquals(1, rows.size());
        assertEquals("13800000002", rows.get(0).get("phone"));
        // Equality filters joined by or pick a and c; != with a single number keeps the other two.
        assertEquals(Set.of("a", "c"), names(new QFilter("phone_pr", "=", "13800000001")
                .or(new QFilter("phone_pr", "=", "13800000003"))));
        assertEquals(Set.of("b", "c"), names(new QFilter("phone_pr", "!=", "13800000001")));
        // privacy fields take exact matches only
        assertThrows(ORMArgInvalidException.class, () -> names(new QFilter("phone_pr", "in", List.of("13800000001"))));
        // getById gives back the plain number.
        assertEquals("13800000001", orm.getById(CARD, a).get("phone"));
    }

    /** A holder refers to a card: the privacy filter keeps its path through the reference. */
    @Test
    void privacyFilterThroughAReference() {
        // Holders get the same ids as their cards, so holder a refers to card a and holder b to
        // card b.
        Object a = card("a", null, "13800000001");
        Object b = card("b", null, "13800000002");
        DB.execute(DBRoute.base, "INSERT INTO t_enc_holder VALUES (?, ?), (?, ?)", new Object[] {a, a, b, b});
        DynamicObjectType h = new DynamicObjectType("enc_holder");
        h.setAlias("t_enc_holder");
        h.setDBRouteKey(DBRoute.base.getRouteKey());
        add(h, "id", Long.class, "fid").setPrimaryKey(true);
        DynamicComplexProperty ref = new DynamicComplexProperty("card", orm.getDataEntityType(CARD));
        ref.setAlias("fcardid");
        h.registerProperty(ref);
        orm.setDataEntityType("enc_holder", h);
        // The card.tag filter limits both queries to this instance's cards: = on b's number yields
        // holder b, and != yields holder a.
        for (String cp : new String[] {"=", "!="}) {
            DynamicObjectCollection rows = orm.query("enc_holder", "id", new QFilter[] {new QFilter("card.tag", "=", tag),
                new QFilter("card.phone_pr", cp, "13800000002")});
            assertEquals(1, rows.size());
            assertEquals(cp.equals("=") ? b : a, rows.get(0).get("id"));
        }
    }

    /** A privacy date whose service decodes to a Timestamp is queried back as the date saved. */
    @Test
    void privacyDateDecodedToATimestampIsQueriedBack() {
        DynamicObjectType t = TestTypes.type(new DynamicObjectType("enc_event"), "t_enc_event", "fid");
        add(t, "tag", String.class, "ftag");
        DynamicSimpleProperty at = add(t, "at", Date.class, "fat");
        at.setPrivacyType(1);
        // Encodes a date as its millisecond count in text, e.g. 1700000000123 becomes
        // "1700000000123", and decodes that text to a Timestamp.
        t.registerProperty(new PrivacyProperty(at, new IPrivacyDataService() {
            @Override
            public Object encode(Object value) {
                return value == null ? null : String.valueOf(((Date) value).getTime());
            }

            @Override
            public Object decode(Object value) {
                return value == null ? null : new Timestamp(Long.parseLong(value.toString()));
            }
        }));
        orm.setDataEntityType("enc_event", t);
        // The 123 milliseconds make the comparison sensitive to any loss of precision on the way
        // back.
        Date day = new Date(1_700_000_000_123L);
        DynamicObject o = orm.newDynamicObject("enc_event");
        o.set("tag", tag);
        o.set("at", day);
        Object id = orm.insert(o);
        // The check calls day.equals on the value read, which for a Date or a Timestamp compares
        // millisecond counts.
        assertEquals(day, orm.query("enc_event", "at", new QFilter("id", "=", id).toArray()).get(0).get("at"));
    }

    /** A privacy and encrypted multi-language name with no translation is queried from its GL text. */
    @Test
    void privacyEncryptedNameWithoutTranslationFallsBackToTheGlText() {
        // The locale type has its own string key and a locale id, and its name is protected like
        // the document's.
        DynamicObjectType lang = new DynamicObjectType("enc_doc_l");
        lang.setAlias("t_enc_doc_l");
        lang.setDBRouteKey(DBRoute.base.getRouteKey());
        add(lang, "pkid", String.class, "fpkid").setPrimaryKey(true);
        add(lang, "localeid", String.class, "flocaleid");
        protect(lang, add(lang, "name", String.class, "fname"));
        DynamicObjectType doc = TestTypes.type(new DynamicObjectType("enc_doc"), "t_enc_doc", "fid");
        add(doc, "tag", String.class, "ftag");
        // The document's name is a locale-aware property on fname, protected the same way;
        // DynamicLocaleProperty ties the locale type to the document.
        DynamicSimpleProperty name = TestTypes.prop(new DynamicLocaleSimpleProperty("name", String.class, null), "fname");
        doc.registerProperty(name);
        protect(doc, name);
        doc.registerProperty(new DynamicLocaleProperty(lang));
        orm.setDataEntityType("enc_doc", doc);
        DynamicObject o = orm.newDynamicObject("enc_doc");
        o.set("tag", tag);
        o.set("name", "alice");
        Object id = orm.insert(o);
        // The query filters only on the document's id, and the name must come back as the saved
        // "alice".
        assertEquals("alice", orm.query("enc_doc", "name", new QFilter("id", "=", id).toArray()).get(0).get("name"));
    }

    private static void protect(DynamicObjectType t, DynamicSimpleProperty p) {
        // Makes the field both a privacy and an encrypted field, and registers its PrivacyProperty
        // with the local privacy service.
        p.setPrivacyType(1);
        p.setEncrypt(true);
        t.registerProperty(new PrivacyProperty(p, new LocalPrivacyDataService()));
    }
}
