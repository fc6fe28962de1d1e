package com.mobile.android.grptalk.adapters;

import android.content.Context;

import com.mobile.android.grptalk.model.Contact;

import java.util.ArrayList;

/**
 * The horizontal strip of chosen contacts in AddContactsFragment: one chip (photo and name) per
 * selected contact, drawn by ContactsAdapter2. A tap on a chip reports that contact, which the
 * fragment then removes from the selection.
 */
public class SelectedContactsAdapter extends ContactsAdapter2 {

    public interface ContactClickListener extends ContactsAdapter2.ContactClickListener {
    }

    public SelectedContactsAdapter(ArrayList<Contact> contacts, ContactClickListener listener, Context context) {
        super(contacts, listener, context);
    }
}
