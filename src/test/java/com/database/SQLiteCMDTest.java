/*
 * Exercises SQLiteCMD's device table against Robolectric's SQLite: saving, counting, reading a
 * column or a row, and finding one column's value by another's. It also covers password and SSID
 * updates, deleting by SSID and clearing the table. Each test counts rows from zero, so it relies
 * on an empty table at its start.
 */
package com.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteCMDTest {
    private final SQLiteCMD store = new SQLiteCMD(RuntimeEnvironment.getApplication());

    /** Saved devices come back in order, by row and by SSID. */
    @Test
    public void savesAndFindsDevices() {
        store.savaDevice("Endovision-1", "12345678", 3);
        store.savaDevice("Endovision-2", "87654321", 3);

        assertEquals(2, store.getCount());
        // Column 1 holds the SSIDs in the order they were saved.
        assertArrayEquals(new String[]{"Endovision-1", "Endovision-2"}, store.getAllColumnInIndex(1));
        // Row 1 is the second device saved, returned as its SSID and password.
        assertArrayEquals(new String[]{"Endovision-2", "87654321"}, store.getAllRowsInIndex(1));
        // mSearch looks up the row whose first named column equals the value and returns its
        // second named column.
        assertEquals("87654321", store.mSearch(SQLite.DATABASE_DEVICE_SSID, "Endovision-2", SQLite.DATABASE_DEVICE_PWD));
    }

    /** Updates and deletes touch only the matching rows; a device not stored is found as "". */
    @Test
    public void updatesAndDeletesBySsid() {
        store.savaDevice("cam-A", "pwA", 0);
        store.savaDevice("cam-B", "pwB", 0);

        assertTrue(store.updatePwd("cam-A", "newA"));
        assertEquals("newA", store.mSearch(SQLite.DATABASE_DEVICE_SSID, "cam-A", SQLite.DATABASE_DEVICE_PWD));
        assertEquals("pwB", store.mSearch(SQLite.DATABASE_DEVICE_SSID, "cam-B", SQLite.DATABASE_DEVICE_PWD));
        // updateSsid is keyed by password, so the row holding pwB is renamed from cam-B to cam-C.
        assertTrue(store.updateSsid("pwB", "cam-C"));
        assertEquals("", store.mSearch(SQLite.DATABASE_DEVICE_SSID, "cam-B", SQLite.DATABASE_DEVICE_PWD));
        assertEquals("cam-C", store.mSearch(SQLite.DATABASE_DEVICE_PWD, "pwB", SQLite.DATABASE_DEVICE_SSID));

        assertTrue(store.deleteRowInDeviceName("cam-A"));
        // A second delete of the same SSID finds no row and returns false.
        assertFalse(store.deleteRowInDeviceName("cam-A"));
        assertArrayEquals(new String[]{"cam-C"}, store.getAllColumnInIndex(1));
        store.clearAllTable();
        // clearAllTable leaves no rows, so the count is zero.
        assertEquals(0, store.getCount());
    }
}
