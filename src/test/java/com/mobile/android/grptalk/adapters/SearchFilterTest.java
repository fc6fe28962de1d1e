/*
 * Tests the search filtering of ContactsAdapter and HomeAdapter. Each test builds an adapter over
 * a copy of the screen's full list, filters it by text, and checks which rows remain, in what
 * order, and that empty text brings back the full list. The contact test reads the adapter's
 * contacts list and item count; the home test reads its groups list.
 */
package com.mobile.android.grptalk.adapters;

import static org.junit.Assert.assertEquals;

import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.creategroup.AddContactsFragment;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search boxes of the contact picker and of the home list, through their adapters. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {

    /**
     * Builds a contact with one number, which is the value the number search has to find.
     */
    private static Contact contact(String name, String number) {
        Contact contact = new Contact();
        contact.name = name;
        PhoneNumber phone = new PhoneNumber();
        phone.number = number;
        contact.numbers.add(phone);
        return contact;
    }

    private static List<String> names(List<Contact> contacts) {
        List<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.name);
        }
        return names;
    }

    @Test
    public void contactSearchMatchesNameOrNumberAndEmptyTextRestoresAll() {
        AddContactsFragment fragment = new AddContactsFragment();
        // The fragment's list is the full set; the adapter gets a separate copy, so filtering
        // never shrinks the full set.
        fragment.allContacts = new ArrayList<>(Arrays.asList(contact("John Smith", "9876500001"),
                contact("Anna Jones", "9123400002"), contact("Major Tom", "9000012345"), contact("Bob", "9870012345")));
        ContactsAdapter adapter = new ContactsAdapter(new ArrayList<>(fragment.allContacts), null, fragment);

        // Matching ignores case and looks anywhere in the name: "JO" hits John, Jones and the "jo"
        // inside Major, but not Bob.
        adapter.filter("JO");
        assertEquals(Arrays.asList("John Smith", "Anna Jones", "Major Tom"), names(adapter.contacts));
        // The count is one more than the three matches, so the adapter shows one row beyond its
        // contacts.
        assertEquals(4, adapter.getItemCount());

        // "987" is found in 9876500001 and 9870012345 but in neither 9123400002 nor 9000012345.
        adapter.filter("987");
        assertEquals(Arrays.asList("John Smith", "Bob"), names(adapter.contacts));

        // With no match, the adapter shows a single row of view type 1 in place of contacts.
        adapter.filter("zz");
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));

        adapter.filter("");
        assertEquals(4, adapter.contacts.size());
    }

    @Test
    public void homeSearchKeepsGroupsWhoseNameContainsTheText() {
        // The activity is only built, not created, because the test needs nothing but its allCalls
        // field.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        GroupCall groupCall = new GroupCall();
        home.allCalls = new ArrayList<>();
        for (String name : new String[]{"Family Call", "Office team", "family reunion"}) {
            GroupCall.GroupCallDetails details = groupCall.new GroupCallDetails();
            details.groupName = name;
            home.allCalls.add(details);
        }
        HomeAdapter adapter = new HomeAdapter(new ArrayList<>(home.allCalls), null, home);

        // Matching ignores case and keeps list order, so "family reunion" stays second. Here the
        // count equals the two matches, with no extra row.
        adapter.filter("FAMILY");
        assertEquals(2, adapter.getItemCount());
        assertEquals("family reunion", adapter.groups.get(1).groupName);

        // Empty text brings the count back to all three groups.
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());
    }
}
