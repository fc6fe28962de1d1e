/*
 * Builds the list of device contacts that have phone numbers, each with a random color and its
 * filtered numbers. loadContacts reads the contacts table and puts each contact flagged as having
 * a number into an id-keyed map and the contacts field. It then hands the map to
 * attachPhoneNumbers, which scans every phone row. That method attaches numbers that pass a length
 * check and don't overlap the session's own number. Both queries run synchronously through
 * loadInBackground, so the calls block the caller until they finish.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.loader.content.CursorLoader;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.PhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ContactLoader {
    /**
     * loadContacts sets this anew and attachPhoneNumbers edits it, so it must be set first.
     */
    ArrayList<Contact> contacts;
    /**
     * Its mobile number is normalized in place during the phone scan.
     */
    LoginResponse session;

    private final Context context;

    public ContactLoader(Context context, LoginResponse session){
        this.context=context;
        this.session = session;
    }
    public ArrayList<Contact> loadContacts() {
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
        };

        contacts = new ArrayList<>();

        // The query has no selection, so it returns every contact row; the projection keeps only
        // the id, the name and the has-number flag.
        Cursor cur = new CursorLoader(context,
                ContactsContract.Contacts.CONTENT_URI, projection, null, null, null).loadInBackground();
        if (cur != null) {

            Map<String, Contact> contactsMap = new HashMap<>(cur.getCount());
            if (cur.moveToFirst()) {
                int idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
                int nameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int hasNumberIndex = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

                do {
                    String id = cur.getString(idIndex);
                    String hasPhone = cur.getString(hasNumberIndex);
                    String name = cur.getString(nameIndex);

                    Contact contact = new Contact();
                    contact.contactId = id;
                    contact.name = name;

                    // The color array is read on every row, and each contact gets an independent
                    // random pick from it.
                    int[] androidColors = context.getResources().getIntArray(R.array.androidcolors);
                    int randomAndroidColor = androidColors[new Random().nextInt(androidColors.length)];

                    contact.color = randomAndroidColor;

                    // Contacts whose has-number flag is 0 are dropped here and never reach the
                    // map, so their phone rows are skipped later.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        // The map and the list hold the same objects, so numbers attached later
                        // through the map show up in the returned list.
                        contactsMap.put(id, contact);
                        contacts.add(contact);
                    }
                } while (cur.moveToNext());
            }

            // Closed before the second query runs; the Contact objects stay referenced by the map
            // and the list.
            cur.close();

            attachPhoneNumbers(contactsMap);
        }

        return contacts;
    }

    /**
     * Needs contacts to be set by loadContacts. It adds entries to that list and removes them
     * while filling each mapped contact's numbers, mobileNumber and mobileType.
     */
    public void attachPhoneNumbers(Map<String, Contact> contactsMap) {
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
        // Reads all phone rows on the device, matching each to a contact by CONTACT_ID instead of
        // filtering in the query.
        Cursor phones = new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection,  null, null, null).loadInBackground();
        if (phones.moveToFirst()) {
            int phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int phoneTypeIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int contactIdIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int photoUriIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

            // The cursor moves on at the end of the try and in the catch, so a row that throws is
            // logged and skipped instead of ending the scan.
            while (!phones.isAfterLast()) {
                try {
                    final String number = phones.getString(phoneNumberIndex);
                    final String contactId = phones.getString(contactIdIndex);


                    // Null for phone rows whose contact isn't in the map; those rows add nothing.
                    Contact contact = contactsMap.get(contactId);
                    if((phones != null) & (contact != null)) {
                        // imagePath is overwritten by each matching row, so the last row for a
                        // contact wins.
                        contact.imagePath = (phones.getString(photoUriIndex));
                        if (contact == null) {
                            continue;
                        }

                        final int phoneType = phones.getInt(phoneTypeIndex);
                        final String customLabel = "Custom";
                        // Turns the numeric type into its localized label; for the custom type the
                        // passed "Custom" text is used.
                        CharSequence phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneType, customLabel);
                        PhoneNumber phoneNumber = new PhoneNumber();
                        phoneNumber.primary = false;
                        phoneNumber.number = number;
                        phoneNumber.type = phoneLabel.toString();


                        // Only whitespace is removed, so "+1 555-0100" becomes "+1555-0100": 10
                        // characters, with the plus and the dash counted.
                        phoneNumber.number = phoneNumber.number.replaceAll("\\s+","");
                        // Strip whitespace and punctuation from the user's own number
                        session.setMobileNumber(session.getMobileNumber().replaceAll("\\s+",""));
                        // Repeated on every matched row but changes the value only the first time;
                        // after that the session keeps the normalized form.
                        session.setMobileNumber(session.getMobileNumber().replaceAll("[(\\-+.^:,#*@!&$)]",""));



                        // Keeps numbers of 8 to 15 characters that neither contain the user's own
                        // number nor are contained in it. Example: with own number 15550100999,
                        // the row 5550100999 is rejected because the own number contains it. The
                        // row 5550100 (7 characters) fails the length check.
                        if ((phoneNumber.number.length() > 7) && (phoneNumber.number.length() < 16) && !phoneNumber.number.contains(session.getMobileNumber()) && !session.getMobileNumber().contains(phoneNumber.number)) {
                            contact.numbers.add(phoneNumber);
                            // Stored as phonecontacts' mobile_number and mobile_type, joined by commas in the same order.
                            contact.mobileNumber = contact.mobileNumber == null ? phoneNumber.number : contact.mobileNumber + "," + phoneNumber.number;
                            contact.mobileType = contact.mobileType == null ? phoneNumber.type : contact.mobileType + "," + phoneNumber.type;

                            // The first kept number is marked primary; later ones stay
                            // non-primary, in scan order.
                            contact.numbers.get(0).primary = true;
                            // A contact that an earlier rejected row removed comes back.
                            if (!contacts.contains(contact))
                                contacts.add(contact);
                        }
                        else {
                            // remove contact from the list

                            int pos = contacts.indexOf(contact);

                            // A rejected number removes the contact from the returned list only
                            // while none of its numbers is kept. It stays in the map, so later
                            // rows can still add numbers to it.
                            if (pos >= 0 && contact.numbers.isEmpty())
                                contacts.remove(contacts.indexOf(contact));
                        }
                    }

                    phones.moveToNext();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    phones.moveToNext();
                }
            }
        }

        phones.close();
    }
}
