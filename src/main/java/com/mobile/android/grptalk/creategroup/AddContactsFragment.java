/*
 * Lets the user pick group call members from device contacts or typed numbers. loadContacts reads
 * member limits from preferences, loads and sorts contacts once permission is granted, and drops
 * those without numbers. It then binds views, builds the alphabet index and contacts adapter, and
 * attaches the search watcher. Taps on the contact list, the selected strip, the dial pad and the
 * buttons edit selectedContacts, the selected flags on shared Contact objects and selectedCount,
 * and updateSelectedList keeps these in step. Next hands over to the activity's pager once the
 * minimum is met.
 */
package com.mobile.android.grptalk.creategroup;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.ContactsAdapter;
import com.mobile.android.grptalk.adapters.SelectedContactsAdapter;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupContact;
import com.mobile.android.grptalk.model.PhoneNumber;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ContactLoader;
import com.mobile.android.grptalk.utils.DialPadHelper;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.StickyHeaderDecoration;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AddContactsFragment extends Fragment implements View.OnClickListener {

    View rootView;
    public RecyclerView contactsList;
    ContactsAdapter adapter;
    ListView alphabetList;

    public RecyclerView selectedList;
    SelectedContactsAdapter selectedAdapter;
    /**
     * Sorted contacts that have at least one number, plus members added at the front from pending
     * members or the dial pad.
     */
    public ArrayList<Contact> allContacts;

    /**
     * Copy of allContacts taken at load time, holding the same Contact objects; it is the list
     * given to ContactsAdapter and searched by the alphabet index.
     */
    ArrayList<Contact> filteredContacts;
    public ArrayList<Contact> selectedContacts;
    /**
     * Source for sticky header titles: one entry per contact with numbers, in sorted order, with
     * "#" standing in for a null name.
     */
    ArrayList<String> sectionTitles;
    TextView bubbleText;
    public EditText searchField;
    CreateGroupActivity activity;
    /**
     * Orders by name ignoring case and breaks ties case-sensitively: "anna" and "Anna" tie
     * ignoring case, and compareTo then puts "Anna" first because 'A' sorts before 'a'.
     */
    Comparator<Contact> nameComparator = new Comparator<Contact>() {
        public int compareNames(Contact name1, Contact name2) {
            if (name1.name == null || name2.name == null)
                return name1.name == null ? (name2.name == null ? 0 : -1) : 1;
            int impRes = String.CASE_INSENSITIVE_ORDER.compare(name1.name, name2.name);
            return impRes == 0 ? name1.name.compareTo(name2.name) : impRes;
        }

        @Override
        public int compare(Contact o1, Contact o2) {
            return compareNames(o1, o2);
        }
    };
    /**
     * True until updateSelectedList creates the selected-strip adapter; loadContacts sets it back
     * so that a reload builds a new one.
     */
    boolean firstLoad = true;
    /**
     * Set by loadContacts to the MaxConcurrency preference minus one, so the default "20" gives
     * 19; selection stops once selectedCount reaches it.
     */
    public int maxMembers = 0;
    public int minMembers = 2;
    /**
     * Mirror of selectedContacts.size(), refreshed by updateSelectedList, removeListener and
     * delete-all; the limit checks read this rather than the list.
     */
    public int selectedCount = 0;
    LinearLayout footerLayout;
    TextView nextButton;
    public TextView deleteAllButton;
    ImageButton clearButton;
    ImageView keypadButton;
    /**
     * Exact digit count the dial pad entry must have; it is re-read from preferences each time the
     * keypad opens.
     */
    int maxNumberLength = 10;
    ArrayList<GroupContact> pendingMembers;
    public ArrayList<Contact> newContacts;
    StickyHeaderDecoration headerDecoration;
    TextWatcher searchWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_contacts, container, false);
        // loadContacts must run before the analytics calls below, because it is what assigns
        // activity from getActivity().
        loadContacts();
        Bundle bundleAnalitics = new Bundle();
        activity.analytics.logEvent("CreateGroup_AddContacts", bundleAnalitics);
        activity.appEvents.logEvent("CreateGroup_AddContacts");

        // Members carried over from the quick call history screen start out selected; this needs
        // the adapter that loadContacts has just created.
        if (activity.fromScreen.equals("quickcallhistory")) {
            loadPendingMembers();
        }
        return rootView;
    }

    /**
     * Tells the sticky header decoration where a new first letter begins in itemList, whose
     * entries must be non-empty since charAt(0) is read.
     */
    private StickyHeaderDecoration.SectionCallback sectionCallbacks(final List<String> itemList) {
        return new StickyHeaderDecoration.SectionCallback() {
            @Override
            public boolean isSectionStart(int itemPosition) {

                // Positions beyond the title list never start a section.
                if (itemPosition >= itemList.size()) {
                    return false;
                }
                // The first-character comparison ignores case, so "adam" after "Anna" stays in the
                // same section.
                if (itemPosition == 0 || (Character.toUpperCase(itemList.get(itemPosition).charAt(0)) != Character.toUpperCase(itemList.get(itemPosition - 1).charAt(0)))) {
                    return true;
                }
                return false;
            }

            @Override
            public CharSequence getSectionTitle(int itemPosition) {
                // The title keeps the first character as typed, so "adam" shows "a".
                return itemList.get(itemPosition).subSequence(0, 1);
            }
        };
    }

    /**
     * Maps each upper-cased first character to the index of its first entry, and LinkedHashMap
     * keeps letters in first-seen order. For ["Bob", "anna", "Amy"] it gives {B=0, A=1}.
     */
    private HashMap<String, Integer> buildSectionIndex(ArrayList<String> contacts) {
        HashMap<String, Integer> indexer = new LinkedHashMap<>();
        for (int i = 0; i < contacts.size(); i++) {
            String alphabet = contacts.get(i).substring(0, 1).toUpperCase();
            if (!indexer.containsKey(alphabet))
                indexer.put(alphabet, i);
        }
        return indexer;
    }

    // Returns the list index of the first contact starting with the letter, 1 for "#", -1 when nothing matches
    private int positionForLetter(String l) {
        int position = -1;
        for (Contact contact : filteredContacts) {
            // Every filtered contact needs a non-empty name here. The "#" check sits inside the
            // loop, so with no contacts even "#" yields -1.
            if (l.equalsIgnoreCase(String.valueOf(contact.name.charAt(0)))) {
                Log.i("View: ", l + contact.name);
                return filteredContacts.indexOf(contact);
            } else if("#".equalsIgnoreCase(l)){
                return 1;
            }
        }
        return position;
    }

    public void loadContacts() {
        firstLoad = true;
        // Integer.parseInt throws NumberFormatException if a stored limit is not a plain integer.
        minMembers = Integer.parseInt(TelebuTalkApplication.getPreferences().getString("MinMemberCount", "2"));
        maxMembers = (Integer.parseInt(TelebuTalkApplication.getPreferences().getString("MaxConcurrency", "20"))) - 1;
        // activity is assigned here and every later method reads it, so nothing that touches
        // activity may run before this line.
        activity = (CreateGroupActivity) getActivity();
        // A fresh selection list on every load, so any earlier picks are dropped.
        selectedContacts = new ArrayList<>();
        // Request code 3 is the one onRequestPermissionsResult checks. Without permission the
        // lists stay empty and the views below still bind.
        if (!PermissionUtils.requestContactsPermission(activity, 3, activity.rootLayout)) {
            filteredContacts = new ArrayList<>();
            allContacts = new ArrayList<>();
            sectionTitles = new ArrayList<>();
        } else {
            ContactLoader contacts = new ContactLoader(getActivity().getApplicationContext(), activity.userProfile);
            allContacts = contacts.loadContacts();
            // Sorting first keeps sectionTitles and the list order in step with the alphabet.
            Collections.sort(allContacts, nameComparator);
            try {
                ArrayList<Contact> list = new ArrayList<>();

                // Titles are collected only for contacts that have numbers, so their positions
                // match the list shown.
                sectionTitles = new ArrayList<>();
                for (Contact contact : allContacts) {
                    if (contact.numbers.size() == 0) {
                        list.add(contact);
                    } else {
                        sectionTitles.add(contact.name == null ? "#" : contact.name);
                    }
                }
                // Removal happens in a second pass because removing from allContacts inside the
                // loop above would throw ConcurrentModificationException.
                for (Contact contact : list) {
                    allContacts.remove(contact);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // filteredContacts is a separate list holding the same Contact objects, so selected
            // flags set through one are seen through the other.
            filteredContacts = new ArrayList<>();
            filteredContacts.addAll(allContacts);
        }
        // bindViews needs sectionTitles for the header decoration and setupAlphabetIndex needs
        // filteredContacts for the adapter, so both follow the load.
        bindViews();
        setupAlphabetIndex();

        // A reload after permission is granted would otherwise add a second watcher to the same
        // field.
        if (searchWatcher != null) {
            searchField.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (searchField.getText().toString().length() != 0) {
                    // A leading digit selects number search and anything else name-prefix search:
                    // "98" goes to filter, "An" to filterByPrefix.
                    if (Character.isDigit(searchField.getText().toString().charAt(0))) {
                        adapter.filter(searchField.getText().toString());
                    } else {
                        adapter.filterByPrefix(searchField.getText().toString());
                    }
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    // Empty text passes "" to filterByPrefix and hides the clear button.
                    clearButton.setVisibility(View.GONE);
                    adapter.filterByPrefix(searchField.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
        searchField.addTextChangedListener(searchWatcher);
        // Resets the strip and selectedCount for the new, empty selection.
        updateSelectedList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission check is repeated on the result, and contacts reload only when it now
        // returns true.
        if (requestCode == 3 && PermissionUtils.requestContactsPermission(activity, 3, activity.rootLayout)) {
            loadContacts();
        }
    }

    /**
     * Handles taps on a contact row: a selected contact is unselected; otherwise it is added at
     * the front if the limit allows and its primary number is not already chosen.
     */
    ContactsAdapter.OnContactClickListener selectionListener = new ContactsAdapter.OnContactClickListener() {
        @Override
        public void onContactClick(Contact contact) {
            if (contact != null) {
                if (contact.selected) {
                    // Both indexOf calls must find the contact, since a -1 here would make get
                    // throw.
                    adapter.contacts.get(adapter.contacts.indexOf(contact)).selected = false;
                    allContacts.get(allContacts.indexOf(contact)).selected = false;
                    adapter.notifyDataSetChanged();
                    selectedContacts.remove(contact);
                    updateSelectedList();

                } else {
                    // With the default limit of 19, the twentieth pick is refused here;
                    // unselecting is never limited.
                    if (selectedCount < maxMembers) {
                        PhoneNumber member = new PhoneNumber();
                        // The last number marked primary is used; with none, member stays a blank
                        // PhoneNumber.
                        for (PhoneNumber pNumber : contact.numbers) {
                            if (pNumber.primary) {
                                member = pNumber;
                            }
                        }
                        if (isAlreadySelected(member)) {
                            Toast.makeText(getActivity(), member.number + " already selected", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        adapter.contacts.get(adapter.contacts.indexOf(contact)).selected = true;
                        allContacts.get(allContacts.indexOf(contact)).selected = true;
                        // New picks go to index 0, which is why updateSelectedList scrolls the
                        // strip to position 0.
                        selectedContacts.add(0, contact);
                        updateSelectedList();
                        adapter.notifyDataSetChanged();
                        // Clearing the search fires the watcher, which runs filterByPrefix with an
                        // empty string.
                        searchField.setText("");
                    } else {
                        Toast.makeText(getActivity(), "You can't select more than " + maxMembers + " members", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    };

    /**
     * Compares the candidate with the primary numbers of each selected contact after both pass
     * through AppUtils.normalizePhoneNumber. Any exception is printed and the method returns
     * false, so the candidate counts as new.
     */
    boolean isAlreadySelected(PhoneNumber newPhoneNumber) {
        try {
            for (Contact contact : selectedContacts) {
                for (PhoneNumber phoneNumber : contact.numbers) {
                    if (phoneNumber.primary) {
                        if (AppUtils.normalizePhoneNumber(newPhoneNumber.number).equals(AppUtils.normalizePhoneNumber(phoneNumber.number))) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Removes a contact tapped in the selected strip. Unlike the list tap handler, each indexOf
     * result is checked, so a contact missing from a list is simply skipped.
     */
    SelectedContactsAdapter.ContactClickListener removeListener = new SelectedContactsAdapter.ContactClickListener() {
        @Override
        public void onContactSelected(Contact contact) {
            int index = selectedContacts.indexOf(contact);
            if (index >= 0) {
                selectedContacts.remove(contact);
                selectedAdapter.notifyItemRemoved(index);
                // Rebinding from index onward updates the positions of the items that moved up.
                selectedAdapter.notifyItemRangeChanged(index, selectedContacts.size());
            }
            if (selectedContacts.size() == 0) {
                selectedList.setVisibility(View.GONE);
                deleteAllButton.setVisibility(View.GONE);
            }
            int indexInContacts = adapter.contacts.indexOf(contact);
            if (indexInContacts >= 0) {
                adapter.contacts.get(indexInContacts).selected = false;
            }
            int indexInAllContacts = allContacts.indexOf(contact);
            if (indexInAllContacts >= 0) {
                allContacts.get(indexInAllContacts).selected = false;
            }
            selectedCount = selectedContacts.size();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Keeps the strip, the delete-all button and selectedCount in line with selectedContacts;
     * callers change the list first and call this afterwards.
     */
    void updateSelectedList() {
        // The strip adapter is built on the first call that has something to show; before that,
        // selectedAdapter is null or the one from an earlier load.
        if (firstLoad && selectedContacts.size() > 0) {
            selectedAdapter = new SelectedContactsAdapter(selectedContacts, removeListener, getActivity().getApplicationContext());
            firstLoad = false;
            selectedList.setAdapter(selectedAdapter);
        }
        if (selectedAdapter != null) {
            selectedAdapter.notifyDataSetChanged();
        }
        if (selectedContacts.size() == 0) {
            selectedList.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);

        } else {
            selectedList.smoothScrollToPosition(0);
            selectedList.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }
        selectedCount = selectedContacts.size();
    }

    /**
     * Turns the activity's members into selected contacts with one primary number each. Each is
     * put at index 0, so members [A, B] end up as B, A at the top of the lists while newContacts
     * keeps A, B.
     */
    void loadPendingMembers() {
        pendingMembers = activity.members;
        newContacts = new ArrayList<>();
        for (GroupContact groupContact : pendingMembers) {
            Contact contact = new Contact();
            contact.name = groupContact.getName();
            contact.selected = true;
            PhoneNumber mon = new PhoneNumber();
            mon.primary = true;
            mon.number = groupContact.getMobileNumber();
            contact.numbers.add(mon);
            newContacts.add(contact);
            allContacts.add(0, contact);
            adapter.contacts.add(0, contact);
        }

        adapter.notifyDataSetChanged();
        // loadContacts has just left the selection empty, so firstLoad is still true and
        // updateSelectedList builds the strip adapter on this new list.
        selectedContacts = newContacts;
        updateSelectedList();
    }

    /**
     * Looks up the views and routes their clicks to onClick. It runs on every load, so it swaps
     * the old sticky header decoration for a new one instead of adding a second.
     */
    void bindViews() {
        footerLayout = rootView.findViewById(R.id.lytFooter);
        nextButton = rootView.findViewById(R.id.btnnext);
        ViewPressEffect.attachPressFeedback(nextButton);
        nextButton.setOnClickListener(this);
        searchField = rootView.findViewById(R.id.edtSearch);
        searchField.setOnClickListener(this);
        contactsList = rootView.findViewById(R.id.rcyContacts);
        contactsList.setHasFixedSize(true);
        contactsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The decoration is sized from sectionTitles, so it must be built after loadContacts fills
        // that list.
        StickyHeaderDecoration decoration = new StickyHeaderDecoration(sectionTitles.size(), getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, sectionCallbacks(sectionTitles));
        if (headerDecoration != null) {
            contactsList.removeItemDecoration(headerDecoration);
        }
        headerDecoration = decoration;
        contactsList.addItemDecoration(decoration);

        selectedList = rootView.findViewById(R.id.rcySelectedContacts);
        selectedList.setHasFixedSize(true);
        selectedList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        clearButton = rootView.findViewById(R.id.imgBtnClear);
        clearButton.setOnClickListener(this);

        keypadButton = rootView.findViewById(R.id.btnkeypad);
        keypadButton.setOnClickListener(this);
        alphabetList = rootView.findViewById(R.id.contactalaphbet);
        bubbleText  = rootView.findViewById(R.id.txtbubble);
        deleteAllButton = rootView.findViewById(R.id.tv_delete_all);
        deleteAllButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(deleteAllButton);
    }


    /**
     * Builds the 27-entry side index, "#" followed by A to Z from char codes 65 to 90, and creates
     * the contacts adapter over filteredContacts.
     */
    void setupAlphabetIndex() {
        final ArrayList<String> letters = new ArrayList<>();
        letters.add("#");
        for (int i = 0; i < 26; i++) {
            letters.add(Character.toString((char) (i + 65)));
        }
        buildSectionIndex(letters);

        ArrayAdapter<String> letterAdapter = new ArrayAdapter<>(getContext(), R.layout.list_item_contactlettres, letters);
        alphabetList.setAdapter(letterAdapter);
        adapter = new ContactsAdapter(filteredContacts, selectionListener, this);
        contactsList.setAdapter(adapter);
        alphabetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int letterPosition = positionForLetter(letters.get(position));
                // 1 is the "#" result and scrolls to the top, as does 0. -1 means no match.
                if (letterPosition > 1) {
                    contactsList.scrollToPosition(letterPosition);
                }else if(letterPosition >= 0){
                    contactsList.scrollToPosition(0);
                }
                else {
                    Toast.makeText(getContext(), "No Contact Found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Dragging over the index shows the letter in a bubble and jumps the list as a tap would;
        // lifting the finger hides the bubble.
        alphabetList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        bubbleText.setVisibility(View.VISIBLE);
                        // pointToPosition gives -1 when the finger is not over an item, and then
                        // nothing changes.
                        int position = alphabetList.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                        if (position != -1) {
                            bubbleText.setText(letters.get(position));
                            int letterPosition = positionForLetter(letters.get(position));
                            if (letterPosition > 1) {
                                contactsList.scrollToPosition(letterPosition);
                            }else if(letterPosition >= 0){
                                contactsList.scrollToPosition(0);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                        bubbleText.setVisibility(View.GONE);
                        break;

                }

                // Returning false leaves the event to the ListView, so item clicks still fire.
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        String msg = null;

        switch (view.getId()) {
            case R.id.btnnext:
                Bundle bundleAnaliticsBT = new Bundle();
                // With the default minimum of 2, a single selected contact shows the warning and
                // the user stays on this page.
                if (selectedContacts.size() >= minMembers) {
                    // Which pager page comes next depends on the screen that opened the activity.
                    if (activity.fromScreen.equals("home") || activity.fromScreen.equals("quickcallhistory")) {
                        activity.analytics.logEvent("Creategrp_participants_next", bundleAnaliticsBT);
                        activity.appEvents.logEvent("Creategrp_participants_next");
                        activity.viewPager.setCurrentItem(2);
                    } else {
                        activity.analytics.logEvent("Creategrp_participants_next", bundleAnaliticsBT);
                        activity.appEvents.logEvent("Creategrp_participants_next");
                        activity.viewPager.setCurrentItem(3);
                    }

                    activity.membersFragment.refresh();

                } else {
                    msg = "Please select at least " + minMembers + " contact(s)";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.btnkeypad:
                Bundle bundleAnalitics = new Bundle();

                activity.analytics.logEvent("btn_keypad", bundleAnalitics);
                activity.appEvents.logEvent("btn_keypad");
                // The limit is checked before the pad opens; the txtdone case below does not check
                // it again.
                if (selectedCount < maxMembers) {
                    AppUtils.hideKeyboard(getActivity());
                    activity.bottomSheet.setState(3);
                    activity.headerText = activity.findViewById(R.id.txtCountryPrefix);
                    String selectedCountryPrefix = activity.simCountry;
                    activity.headerText.setText(activity.simCountry);
                    activity.groupNameInput = activity.findViewById(R.id.phone_view);
                    activity.groupNameInput.setText("");
                    // TYPE_NULL keeps the soft keyboard from opening for this field, so digits
                    // come from the dial pad.
                    activity.groupNameInput.setInputType(InputType.TYPE_NULL);
                    activity.groupNameInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    activity.groupNameInput.setTextIsSelectable(true);
                    maxNumberLength = Integer.parseInt(TelebuTalkApplication.getPreferences().getString("SHARED_USER_MAXLENGTH_NUMBER", "10"));
                    // This fragment is passed to DialPadHelper, and the txtdone case below is the
                    // one that reads the entered number.
                    DialPadHelper.setupDialPad(getActivity(), activity.groupNameInput, this, maxNumberLength, TelebuTalkApplication.getPreferences()
                            .getString("SHARED_USER_PREFIX", "91"));
                } else {
                    msg = "You can't select more than " + maxMembers + " members";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.txtdone:
                Bundle bundleAnalitics1 = new Bundle();
                activity.analytics.logEvent("grpCallDetails_addmembers_NumberPad", bundleAnalitics1);
                activity.appEvents.logEvent("grpCallDetails_addmembers_NumberPad");
                // The entry must be exactly maxNumberLength characters, as set for the dial pad.
                if (!(activity.groupNameInput.getText().length() == maxNumberLength)) {
                    msg = "Please enter valid mobile number";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A typed number becomes a contact named after the number itself, with that number
                // as its only, primary entry.
                Contact contact = new Contact();
                contact.name = activity.groupNameInput.getText().toString();
                contact.selected = true;
                PhoneNumber mon = new PhoneNumber();
                mon.primary = true;
                mon.number = activity.groupNameInput.getText().toString();
                contact.numbers.add(mon);
                String orginalMobileNumber = activity.userProfile.getMobileNumber();
                // Drops the first two characters of the user's own number before comparing: a
                // profile number "919876543210" becomes "9876543210", so entering that is refused.
                // The profile number needs at least two characters.
                if (orginalMobileNumber.substring(2).equalsIgnoreCase(mon.number)) {
                    Toast.makeText(getActivity(), mon.number + " already selected", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A number already in the selection is not added, but the sheet below still
                // changes state.
                if (!isAlreadySelected(mon)) {
                    allContacts.add(0, contact);
                    adapter.contacts.add(0, contact);
                    adapter.notifyDataSetChanged();
                    selectedContacts.add(0, contact);
                    updateSelectedList();
                }
                activity.bottomSheet.setState(4);
                break;

            case R.id.imgBtnClear:
                searchField.setText("");
                clearButton.setVisibility(View.GONE);
                activity.bottomSheet.setState(4);
                break;
            case R.id.edtSearch:
                activity.bottomSheet.setState(4);
                break;
            case R.id.tv_delete_all:
                // Flags are cleared through filteredContacts, then the selection list is emptied
                // in place.
                for (Contact contact2 : filteredContacts) {
                    contact2.selected = false;
                }
                adapter.notifyDataSetChanged();
                selectedContacts.clear();
                // selectedCount is reset by hand because updateSelectedList is not called here.
                selectedCount = 0;
                if (selectedAdapter != null) {
                    selectedAdapter.notifyDataSetChanged();
                }
                selectedList.setVisibility(View.GONE);
                deleteAllButton.setVisibility(View.GONE);
                break;
        }


    }


}
