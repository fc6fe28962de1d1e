package com.mobile.android.grptalk.groups;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's address book for the tests: a provider under the contacts authority that answers the
 * two queries ContactLoader makes (contacts, then their phone rows) from the rows added here.
 */
public class DeviceContacts extends ContentProvider {
    private static final List<String[]> rows = new ArrayList<>(); // id, name, number

    /** Replaces the address book with these name/number pairs and registers the provider. */
    static void install(String... nameNumberPairs) {
        rows.clear();
        for (int i = 0; i < nameNumberPairs.length; i += 2) {
            rows.add(new String[]{String.valueOf(i / 2 + 1), nameNumberPairs[i], nameNumberPairs[i + 1]});
        }
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean phones = uri.equals(Phone.CONTENT_URI);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection) {
                if (column.equals(ContactsContract.Contacts._ID) || column.equals(Phone.CONTACT_ID)) {
                    builder.add(row[0]);
                } else if (column.equals(ContactsContract.Contacts.DISPLAY_NAME)) {
                    builder.add(row[1]);
                } else if (column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER)) {
                    builder.add("1");
                } else if (phones && column.equals(Phone.NUMBER)) {
                    builder.add(row[2]);
                } else if (phones && column.equals(Phone.TYPE)) {
                    builder.add(Phone.TYPE_MOBILE);
                } else {
                    builder.add(null);
                }
            }
        }
        return cursor;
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

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
