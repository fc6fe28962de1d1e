/*
 * Finds phone numbers on the device that contain a search string, then widens the result to every
 * number of the contacts they belong to. searchNumbers runs a LIKE query on the number column to
 * collect contact ids. resolveNumbers then queries each id's numbers and removes duplicates. The
 * queries run synchronously on the calling thread through loadInBackground.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.HashSet;

public class NameFormatter {
    private final Context context;

    public NameFormatter(Context context){
        this.context=context;
    }
    public ArrayList<String> searchNumbers(String query)
    {
        ArrayList<String> contactIdList=new ArrayList<>();
        String[] projection =      new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
        // data1 is the column behind Phone.NUMBER, and matching runs against the number as stored,
        // formatting included: "555" matches "+1 555-0100", but "5550100" does not.
        String where = "data1" + " like ?";
        // The % on both sides makes it a substring match; a % or _ inside the query also acts as a
        // wildcard.
        String[] whereArgs = new String[]{"%" + query + "%"};

           Cursor phones = new CursorLoader(context,ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection,   where, whereArgs, null).loadInBackground();
        String contactId = "";
        if (phones.moveToFirst()) {
            int phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int contactIdIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

            while (!phones.isAfterLast()) {
                try {
                    final String number = phones.getString(phoneNumberIndex);
                    contactId = phones.getString(contactIdIndex);

                    // A contact with several matching numbers is added once per match, so the id
                    // list can hold duplicates.
                    contactIdList.add(contactId);
                    Log.e("contactId", contactId + "," + number);
                    phones.moveToNext();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        phones.close();
        return resolveNumbers(contactIdList);
    }

    public ArrayList<String>  resolveNumbers(ArrayList<String> contactIdList)
    {
        ArrayList<String> contactNumberList=new ArrayList<>();


        String [] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
        // One query per collected id, duplicates included; each query returns all of that
        // contact's numbers, not only the ones that matched.
        for(String ContactId : contactIdList)
        {
            Cursor phones = new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection,  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{ContactId}, null).loadInBackground();
            if (phones.moveToFirst()) {
                int phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int contactIdIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                while (!phones.isAfterLast()) {
                    try {
                        final String number = phones.getString(phoneNumberIndex);
                        String contactId = phones.getString(contactIdIndex);
                        contactNumberList.add(number);

                        phones.moveToNext();


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            phones.close();
        }
        // Remove duplicate numbers
        HashSet hashSet2 = new HashSet();
        // The HashSet drops repeated numbers but leaves the list in no defined order.
        hashSet2.addAll(contactNumberList);

        contactNumberList.clear();
        contactNumberList.addAll(hashSet2);


        return contactNumberList;

    }
}
