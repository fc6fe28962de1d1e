package com.mobile.android.grptalk.testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's address book for the tests: a provider under the contacts authority that answers the contacts
 * and phone queries of ContactLoader, NameFormatter's number searches and the raw-contact version/dirty queries
 * of the sync service.
 */
public class PhoneBook extends ContentProvider {
    /** id → name, numbers, photo uri (or null), raw version, dirty flag. */
    public static final Map<String, String[]> rows = new LinkedHashMap<>();

    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** A contact; numbers are separated by commas. */
    public static void put(String id, String name, String number, boolean photo, int version) {
        rows.put(id, new String[]{name, number, photo ? "content://com.android.contacts/contacts/" + id + "/photo" : null, "" + version, "0"});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean byId = uri.equals(RawContacts.CONTENT_URI) || (Phone.CONTACT_ID + "=?").equals(selection);
        boolean byNumber = "data1 like ?".equals(selection); // NameFormatter's search: "%<digits>%"
        for (Map.Entry<String, String[]> row : rows.entrySet()) {
            String[] v = row.getValue();
            // the phone table has a row per number; the contact tables one per contact
            for (String number : uri.equals(Phone.CONTENT_URI) ? v[1].split(",") : new String[]{v[1]}) {
                if ((byId && !row.getKey().equals(selectionArgs[0]))
                        || (byNumber && !number.contains(selectionArgs[0].replace("%", "")))) {
                    continue;
                }
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    builder.add(column.equals(ContactsContract.Contacts._ID) || column.equals(Phone.CONTACT_ID) ? row.getKey()
                            : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? v[0]
                            : column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER) ? "1"
                            : column.equals(Phone.NUMBER) ? number
                            : column.equals(Phone.TYPE) ? "" + Phone.TYPE_MOBILE
                            : column.equals(Phone.PHOTO_URI) ? v[2]
                            : column.equals(RawContacts.VERSION) ? v[3]
                            : column.equals(RawContacts.DIRTY) ? v[4] : null);
                }
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        rows.get(selectionArgs[0])[4] = values.getAsString(RawContacts.DIRTY);
        return 1;
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
