/*
 * Exercises the in-memory DataSet layer reached through Algo: hash joins against hash tables, a
 * SmartHashTable that yields one row per child, chained joins, distinct with multi-key ordering,
 * and close listeners. Each case builds small datasets with ds and drains results with rows, which
 * closes what it reads. Expected values are compared as whole lists, so both the content and the
 * order of rows and columns are checked.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.dataset.hashjoin.SmartHashTable;

class AlgoTest {

    /**
     * Builds a dataset named "t" from literal rows, with every field declared UnknownType, so the
     * values reaching joins and sorts keep the Java types written in the rows (Long, Integer,
     * String).
     */
    private static DataSet ds(String[] names, Object[]... rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.UnknownType);
        }
        return Algo.create("t").createDataSet(Arrays.asList(rows).iterator(), new RowMeta(fields));
    }

    /**
     * Copies each row's values into a list, one list per row. The try-with-resources closes the
     * dataset when reading ends, so a dataset passed here cannot be read again afterwards.
     */
    private static List<List<Object>> rows(DataSet ds) {
        List<List<Object>> out = new ArrayList<>();
        try (DataSet d = ds) {
            for (Row r : d) {
                out.add(Arrays.asList(r.toArray()));
            }
        }
        return out;
    }

    private static DataSet left() {
        return ds(new String[]{"id", "name"}, new Object[]{1L, "a"}, new Object[]{2L, "b"});
    }

    @Test
    void hashJoinMatchesNumericKeysAcrossTypesAndKeepsOrDropsUnmatchedRows() {
        // The right key is Integer 1 and the left id is Long 1L, yet they match, so keys are
        // compared as numbers across boxed types. The upper-case "PID" still finds field "pid".
        // With the last argument true, the unmatched left row 2L is kept with null for v. Output
        // columns are the selected left fields followed by the joined value fields.
        DataSet right = ds(new String[]{"pid", "v"}, new Object[]{1, "x"});
        assertEquals(List.of(List.of(1L, "x"), Arrays.asList(2L, null)), rows(left()
                .hashJoin(right.toHashTable("PID"), "id", new String[]{"v"}, true)
                .selectLeftFields(new String[]{"id"}).finish()));
        right = ds(new String[]{"pid", "v"}, new Object[]{1, "x"});
        // With false, the unmatched left row 2L is dropped and only the matched row remains.
        assertEquals(List.of(List.of(1L, "x")), rows(left()
                .hashJoin(right.toHashTable("pid"), "id", new String[]{"v"}, false)
                .selectLeftFields(new String[]{"id"}).finish()));
    }

    @Test
    void smartHashTableYieldsOneRowPerChildAndJoinsChain() {
        // Both child rows carry pid 1L, so left row "a" comes out once per child (c1, then c2).
        // Row "b" has no child and still appears once, with null for c.
        DataSet child = ds(new String[]{"pid", "c"}, new Object[]{1L, "c1"}, new Object[]{1L, "c2"});
        DataSet other = ds(new String[]{"k", "o"}, new Object[]{"b", "ob"});
        // addHashTable chains a second join on "name"; only "b" matches "ob", so the "a" rows get
        // null for o. Columns follow the order name, then c from the first table, then o from the
        // second.
        DataSet joined = left().hashJoin(new SmartHashTable(child, 0, 1), "id", new String[]{"c"}, true)
                .addHashTable(other.toHashTable("k"), "name", new String[]{"o"}, true)
                .selectLeftFields(new String[]{"name"}).finish();
        assertEquals("[name, c, o]", Arrays.toString(joined.getRowMeta().getFieldNames()));
        assertEquals(List.of(Arrays.asList("a", "c1", null), Arrays.asList("a", "c2", null),
                Arrays.asList("b", null, "ob")), rows(joined));
    }

    @Test
    void orderByDescThenAscWithNullsFirstAndDistinct() {
        // (1,5) appears twice and distinct keeps one copy. "g desc" puts group 2 ahead of group 1.
        // Within each group "v asc" places null before the numbers: (2,null) before (2,3), and
        // (1,null) before (1,5). The leading space in " v asc" is accepted.
        DataSet d = ds(new String[]{"g", "v"}, new Object[]{1, 5}, new Object[]{2, null},
                new Object[]{1, 5}, new Object[]{2, 3}, new Object[]{1, null});
        assertEquals(List.of(Arrays.asList(2, null), List.of(2, 3), Arrays.asList(1, null), List.of(1, 5)),
                rows(d.distinct().orderBy(new String[]{"g desc", " v asc"})));
    }

    @Test
    void closeRunsListenersOnceThroughDerivedDataSetsAndCopyLeavesOriginalReadable() {
        List<String> log = new ArrayList<>();
        DataSet d = left();
        d.addListener(new DataSet.Listener() {
            @Override
            public void beforeClosed() {
                log.add("before");
            }

            @Override
            public void afterClosed() {
                log.add("after");
            }
        });
        // Reading and closing a copy leaves the log empty, so listeners registered on d do not run
        // when the copy closes, and d stays readable for the select below.
        assertEquals(2, rows(d.copy()).size());
        assertEquals(List.of(), log);
        // A dataset derived by select reads the name column only. Closing it and then d logs
        // "before" and "after" exactly once.
        DataSet sel = d.select(new String[]{"name"});
        assertEquals(List.of(List.of("a"), List.of("b")), rows(sel));
        sel.close();
        d.close();
        assertEquals(List.of("before", "after"), log);

        // inCtx is created while the new context is open and is never closed directly. Closing the
        // context runs its afterClosed listener, so "ctx" lands third in the log.
        AlgoContext ctx = Algo.newContext();
        DataSet inCtx = left();
        inCtx.addListener(new DataSet.Listener() {
            @Override
            public void afterClosed() {
                log.add("ctx");
            }
        });
        ctx.close();
        assertEquals("ctx", log.get(2));
    }
}
