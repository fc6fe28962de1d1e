/*
 * Tests NameFormatter.searchNumbers against a contacts provider backed by an in-memory SQLite
 * table, so the selection the formatter sends is run as real SQL. setUp fills the table and
 * registers the provider under the contacts authority. addPhone can add rows afterwards, and later
 * searches see them because each query reads the table directly.
 */
package com.mobile.android.grptalk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Search by number: every number of each contact that has a number containing the query.
 */
@RunWith(RobolectricTestRunner.class)
public class NameFormatterTest {

    /** The device's phone numbers, one row per number, queried with the caller's SQL selection. */
    public static class PhonesProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; setUp assigns it before
         * registering the provider.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored: every query under the authority reads the phones table.
            return db.query("phones", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // A null path gives an in-memory database, fresh for each test.
        PhonesProvider.db = SQLiteDatabase.create(null);
        // data1 and data2 are the column names behind Phone.NUMBER and Phone.TYPE.
        PhonesProvider.db.execSQL("CREATE TABLE phones (data1 TEXT, data2 INTEGER, contact_id TEXT, photo_uri TEXT)");
        addPhone("1", "9876543210");
        addPhone("1", "04012345");
        addPhone("2", "9876500000");
        addPhone("3", "1112223333");
        // Registered after the rows are inserted; the provider reads the static db only at query
        // time.
        Robolectric.setupContentProvider(PhonesProvider.class, ContactsContract.AUTHORITY);
    }

    private void addPhone(String contactId, String number) {
        ContentValues values = new ContentValues();
        values.put("data1", number);
        // Type 2 is Phone.TYPE_MOBILE.
        values.put("data2", 2);
        values.put("contact_id", contactId);
        PhonesProvider.db.insert("phones", null, values);
    }

    private static List<String> sorted(List<String> list) {
        // Copies before sorting, since only which numbers come back is checked, not their order,
        // and the returned list is left untouched.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void matchingContactsBringAllTheirNumbersOnce() {
        NameFormatter formatter = new NameFormatter(RuntimeEnvironment.getApplication());

        // Contacts 1 and 2 match; contact 1's other number comes along, contact 3 stays out.
        assertEquals(Arrays.asList("04012345", "9876500000", "9876543210"), sorted(formatter.searchNumbers("98765")));

        // Both of contact 1's numbers match: each is listed once.
        addPhone("1", "9876511111");
        assertEquals(Arrays.asList("04012345", "9876500000", "9876511111", "9876543210"),
                sorted(formatter.searchNumbers("98765")));

        // No stored number contains "555", so the result is an empty list rather than null.
        assertTrue(formatter.searchNumbers("555").isEmpty());
    }
}
