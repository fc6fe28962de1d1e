/*
 * Lists contacts for AddContactsFragment and appends one footer row after them that shows a "no
 * contacts" message only when the list is empty. The contacts field is the shown list;
 * filterByPrefix and filter clear it and refill it from the fragment's allContacts, so the two
 * must be different list objects. Contacts with several numbers get a popup menu that picks the
 * selected number and writes the choice into both lists. Tapping a row passes its contact to the
 * OnContactClickListener.
 */
package com.mobile.android.grptalk.adapters;

import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.creategroup.AddContactsFragment;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.PhoneNumber;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<Contact> contacts;
    private OnContactClickListener listener;

    public interface OnContactClickListener {
        void onContactClick(Contact ent);
    }
    AddContactsFragment activity;


    /**
     * The fragment cast throws ClassCastException if the fragment is not an AddContactsFragment.
     */
    public ContactsAdapter(List<Contact> contacts, OnContactClickListener listener, Fragment activity) {
        this.contacts = contacts;
        this.listener = listener;
        this.activity=(AddContactsFragment) activity;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, an empty list shows only the footer, and n contacts give n +
        // 1 rows, e.g. 3 contacts give 4 rows with the footer at position 3.
        if (this.contacts == null) {
            return 0;
        } else if (this.contacts.size() == 0) {
            return 1;
        } else
            return this.contacts.size() + 1;

    }

    // the position after the last contact is the footer
    @Override
    public int getItemViewType(int position) {
        // View type 1 marks the footer at index contacts.size(); every other position uses the
        // default contact row type.
        if (position == contacts.size()) {
            return 1;
        } else
            return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try{
        // NoContactsViewHolder extends ContactViewHolder, so footer holders also enter this
        // branch, and positions at or past the end of contacts are treated as the footer.
        if (holder instanceof ContactViewHolder) {
            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            if (position < contacts.size())
                viewHolder.bind(contacts.get(position));
            else {
                NoContactsViewHolder viewHolder1 = (NoContactsViewHolder) holder;
                viewHolder1.updateEmptyState();
            }
        } else if (holder instanceof NoContactsViewHolder) {
            NoContactsViewHolder viewHolder = (NoContactsViewHolder) holder;
            if (position == 1) {
                viewHolder.updateEmptyState();
            }

        }
        }catch (Exception e){
            // A failed bind is only printed, so the row keeps whatever its recycled holder showed
            // before.
            e.printStackTrace();
        }

    }


     // Filters contacts by name
    public void filterByPrefix(String charText) {
        // Every contact in allContacts is tested, in order, and added at most once: when its first
        // or second whitespace-separated word starts with the query, or its lower-cased name
        // contains it. For example, "jo" matches "Mary Jones" through the second word and "Bjorn"
        // through the substring test.
        charText = charText.toLowerCase(Locale.getDefault());
        Log.e("charTextcharText",""+charText);
        // An empty query refills the list with every contact from allContacts.
        contacts.clear();

        if (charText.length() == 0) {
            contacts.addAll(activity.allContacts);
        }
        else
        {
            for (Contact ent : activity.allContacts)
            {
                // A name with leading whitespace splits into an empty first word, which passes
                // only for an empty query.
                String competitors[] = ent.name.split("\\s+");
                if(((competitors.length!=0) && ((competitors[0].length())>=charText.length()) && competitors[0].substring(0, charText.length()).equalsIgnoreCase(charText) && !contacts.contains(ent)))
                {
                    contacts.add(ent);
                }
                if(((competitors.length>1) && ((competitors[1].length())>=charText.length()) && competitors[1].substring(0, charText.length()).equalsIgnoreCase(charText) && !contacts.contains(ent)))
                {
                    contacts.add(ent);
                }
                String textdata=ent.name.toLowerCase(Locale.getDefault());
                if ((textdata).contains(charText) && !contacts.contains(ent)) {
                    contacts.add(ent);

                }




            }
        }
        // The whole list, footer included, is rebound so that the footer's empty message follows
        // the new size.
        notifyDataSetChanged();


    }
    // Filters contacts by name or number
    public void filter(String charText) {
        // Matches like filterByPrefix, and also adds a contact when any of its numbers contains
        // the query, e.g. "98" matches a contact holding "9876543210".
        charText = charText.toLowerCase(Locale.getDefault());
        contacts.clear();


        if (charText.length() == 0) {
            contacts.addAll(activity.allContacts);
        }
        else
        {
            for (Contact ent : activity.allContacts)
            {
                String competitors[] = ent.name.split("\\s+");
                    if(((competitors.length!=0) && ((competitors[0].length())>=charText.length()) && competitors[0].substring(0, charText.length()).equalsIgnoreCase(charText) && !contacts.contains(ent)))
                {
                        contacts.add(ent);
                    }
                    if(((competitors.length>1) && ((competitors[1].length())>=charText.length()) && competitors[1].substring(0, charText.length()).equalsIgnoreCase(charText) && !contacts.contains(ent)))
                    {
                        contacts.add(ent);
                    }
                    String textdata=ent.name.toLowerCase(Locale.getDefault());
                    if ((textdata).contains(charText)) {
                Log.e("charTextcharText",""+charText+","+""+textdata);
                if (!contacts.contains(ent)) {
                    contacts.add(ent);
                }

            }
                for(PhoneNumber entNumber:ent.numbers){
                            String textdata1=entNumber.number.toLowerCase(Locale.getDefault());
                            if ((textdata1).contains(charText) && !contacts.contains(ent)) {
                        contacts.add(ent);
                            }
                        }

            }
        }
        notifyDataSetChanged();


    }

    /**
     * Footer holder; it reuses ContactViewHolder's constructor, so contact-row views missing from
     * the footer layout are left null.
     */
    public class NoContactsViewHolder extends ContactViewHolder {
        TextView emptyText;

        public NoContactsViewHolder(View itemView) {
            super(itemView);
            emptyText = (TextView) itemView.findViewById(R.id.txtContactsnoFound);

        }

        /**
         * The message shows only when the filtered list is empty, e.g. when a query matches
         * nothing and the footer is the only row.
         */
        void updateEmptyState() {
            if (contacts != null)
                emptyText.setVisibility((contacts.size() == 0) ? View.VISIBLE : View.GONE);

        }

    }

    class ContactViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView avatar, selectedIcon,dummyImage, menuButton;
        TextView nameText, numberText;
        LinearLayout selectedLayout;

        Contact contact;


        ContactViewHolder(View v) {
            super(v);
            // A tap anywhere on the row reports the contact most recently bound to this holder.
            v.setOnClickListener(this);
            avatar = (ImageView) v.findViewById(R.id.imgContact);
            menuButton = (ImageView) v.findViewById(R.id.imgContactMenu);
            // The footer layout passes through this constructor too, so the menu button may be
            // missing.
            if (menuButton!=null){
                ViewPressEffect.attachPressFeedback(menuButton);
            }
            nameText = (TextView) v.findViewById(R.id.txtContactName);
            numberText = (TextView) v.findViewById(R.id.txtContactNumber);
            selectedIcon = (ImageView) v.findViewById(R.id.imgContactSelected);
            selectedLayout = (LinearLayout) v.findViewById(R.id.rlytSelected);
            dummyImage = (ImageView) v.findViewById(R.id.imgdummy);
        }

        void bind(Contact contact) {
            boolean np = false;
            this.contact = contact;
            // Picasso shows a placeholder while the image loads and then crops it to a circle.
            Picasso.get().load(contact.imagePath)
                    .placeholder(R.drawable.ic_profile_pre_loader)
                    .transform(new CircleTransform())
                    .into(avatar);
            nameText.setText(contact.name);

            // When several numbers are flagged, the last one wins; with none flagged the first
            // number is shown, and an empty numbers list throws, which onBindViewHolder catches.
            for (PhoneNumber n : contact.numbers) {
                if (n.selected) {
                    numberText.setText(n.number);
                    np = true;
                }
            }
            if (!np) {
                numberText.setText(contact.numbers.get(0).number);

            }
            // the number menu is only needed for contacts with several numbers
            np = false;
            if (contact.numbers.size() > 1) {
                np = true;
            }
            if (np){
                // The tag ties the button to the contact bound now, so a click on a recycled
                // holder reads its current contact.
                menuButton.setTag(contact);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Contact e = (Contact) menuButton.getTag();
                        ContextThemeWrapper ctw = new ContextThemeWrapper(activity.getActivity(), R.style.PopupMenuMembers);
                        MenuBuilder pop = new MenuBuilder(ctw);
                        int i = 0;
                        for (PhoneNumber n : e.numbers) {

                            // Each item id equals the number's index in e.numbers, which is how
                            // the callback below finds the chosen number.
                            pop.add(0, i, 0, "    "+n.number).setIcon(R.drawable.ic_checkmark).setActionView(android.R.layout.simple_spinner_dropdown_item).setShowAsAction(2);
                            i++;
                        }
                        pop.setCallback(new MenuBuilder.Callback() {
                            @Override
                            public void onMenuModeChange(MenuBuilder menu) {

                            }

                            @Override
                            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                                int i = item.getItemId();
                                // The chosen index becomes the only selected number, e.g. picking
                                // the second of three numbers gives flags false, true, false; the
                                // contact is found by indexOf in the shown list and then in
                                // allContacts, so a new filter keeps the choice.
                                for (int j = 0; j < contacts.get(contacts.indexOf(e)).numbers.size(); j++) {
                                    if(i==j){
                                        contacts.get(contacts.indexOf(e)).numbers.get(j).selected = true;
                                    }else {
                                        contacts.get(contacts.indexOf(e)).numbers.get(j).selected = false;

                                    }

                                }
                                for (int j = 0; j < activity.allContacts.get(activity.allContacts.indexOf(e)).numbers.size(); j++) {
                                    if(i==j){
                                        activity.allContacts.get(activity.allContacts.indexOf(e)).numbers.get(j).selected = true;
                                    }else {
                                        activity.allContacts.get(activity.allContacts.indexOf(e)).numbers.get(j).selected = false;

                                    }
                                }
                                // Rebinding makes numberText show the newly selected number.
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        MenuPopupHelper popup = new MenuPopupHelper(activity.getActivity(), pop, menuButton, false, 0, R.style.PopupMenuMoreCentralized);
                        popup.show();
                        popup.setGravity(Gravity.LEFT);
                        popup.setAnchorView(menuButton);
                    }
                });
                menuButton.setVisibility(View.VISIBLE);
            }
            else{
                menuButton.setVisibility(View.GONE);
            }

            // A selected contact shows the check icon and hides the number menu, so its number
            // cannot be changed while it is selected; deselecting brings the menu back when the
            // contact has several numbers.
            if(contact.selected){
                selectedIcon.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.GONE);
            }
            else{
                selectedIcon.setVisibility(View.GONE);
                if (np) {
                    menuButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onContactClick(contact);
            }

        }
    }

    public ContactViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View v;

        // View type 1 inflates the footer layout, and any other type inflates a normal contact
        // row.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactsfooter, parent, false);
            return new NoContactsViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_contact_item, parent, false);
            return new ContactViewHolder(v);
        }
    }
}
