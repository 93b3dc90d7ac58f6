/*
 * Checks that BaseDao matches by example and ignores the int field left at its default 0. An
 * example holding only name therefore finds, updates and deletes the stored row.
 */
package com.pingan.datalib.database.db;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDaoTest {
    public static class Row {
        private String name;
        private int count;
    }

    /** An example with a number left unset finds, updates and deletes by its other fields. */
    @Test
    public void anUnsetNumberIsNoCondition() {
        BaseDao<Row> dao = new BaseDao<>();
        // SQLiteDatabase.create(null) gives an in-memory database that lives only for this test.
        dao.init(SQLiteDatabase.create(null), Row.class);
        Row row = new Row();
        row.name = "a";
        row.count = 3;
        dao.insert(row);
        Row where = new Row();
        where.name = "a";
        assertEquals(3, dao.query(where).get(0).count);
        row.count = 4;
        // Both the update and the delete report exactly one affected row.
        assertEquals(1, dao.update(row, where));
        assertEquals(1, dao.delete(where));
    }
}
