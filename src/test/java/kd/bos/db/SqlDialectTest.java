/*
 * Checks that SqlDialect.toPostgres turns SQL Server style TOP clauses into LIMIT/OFFSET and
 * single-argument TO_CHAR into CAST, and leaves look-alike text unchanged.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SqlDialectTest {

    @Test
    void topFormsBecomeLimit() {
        // "TOP 20,40" becomes "LIMIT 20 OFFSET 40" at the end of the statement. A leading comment,
        // DISTINCT and a hint before TOP stay in place. An offset of 0 leaves out OFFSET. In a
        // subquery the LIMIT goes before the closing parenthesis, and 'top 3' inside a string
        // literal stays as it is.
        assertEquals("/*ORM*/ SELECT a \"x\" FROM t ORDER BY a LIMIT 20 OFFSET 40",
                SqlDialect.toPostgres("/*ORM*/ SELECT TOP 20,40 a \"x\" FROM t ORDER BY a"));
        assertEquals("SELECT DISTINCT a FROM t LIMIT 10", SqlDialect.toPostgres("SELECT DISTINCT TOP 10 a FROM t"));
        assertEquals("SELECT /*+ parallel(4) */ a FROM t LIMIT 5",
                SqlDialect.toPostgres("SELECT /*+ parallel(4) */ TOP 5,0 a FROM t"));
        assertEquals("select fid from t where fid is null LIMIT 13",
                SqlDialect.toPostgres("select top 13 fid from t where fid is null"));
        assertEquals("select count(1) from ( SELECT a FROM t WHERE b = 'top 3' LIMIT 10) C",
                SqlDialect.toPostgres("select count(1) from ( SELECT TOP 10 a FROM t WHERE b = 'top 3' ) C"));
    }

    @Test
    void otherSqlPassesAndToCharIsCast() {
        // A column named ftop, the quoted identifier "TOP 1", 'select top 1' inside a literal and
        // two-argument to_char all pass through untouched.
        String plain = "SELECT ftop, \"TOP 1\" FROM t WHERE to_char(d, 'yyyy') = 'select top 1'";
        assertEquals(plain, SqlDialect.toPostgres(plain));
        assertEquals("WHERE CAST(a.f AS VARCHAR) = 'x'", SqlDialect.toPostgres("WHERE TO_CHAR(a.f) = 'x'"));
    }
}
