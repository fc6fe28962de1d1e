/*
 * Shows a searchable contact list for `QuickEditMembersActivity` with one trailing footer row that
 * shows a "none found" message when nothing is listed. The filter methods rebuild the shared
 * `items` list from `activity.contacts` and refresh the whole adapter. Binding shows each
 * contact's avatar, name and one phone number. A popup lets contacts with several numbers choose
 * which one is flagged selected, writing the flag to both `items` and `activity.contacts`. Taps on
 * a row are forwarded through `OnMemberClickListener`.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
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
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.QuickEditMembersActivity;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.PhoneNumber;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class QuickEditMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Cleared and refilled in place by the filter methods, so other holders of this list reference
     * see the same contents.
     */
    public List<Contact> items;
    /**
     * Its `contacts` list is what the filters rebuild from and the second list the number menu
     * updates.
     */
    QuickEditMembersActivity activity;
    private OnMemberClickListener listener;

    public QuickEditMembersAdapter(List<Contact> items, OnMemberClickListener listener, Activity activity) {
        this.items = items;
        this.listener = listener;
        // Throws `ClassCastException` if the given activity is not a `QuickEditMembersActivity`.
        this.activity = (QuickEditMembersActivity) activity;
    }

    @Override
    public int getItemCount() {

        // Adds one row for the footer. For example, 2 contacts give 3 rows, with the footer at
        // position 2. An empty list still yields the footer alone so the empty message shows, and
        // a null list yields no rows.
        if (items == null) {

            return 0;

        } else if (items.size()==0){

            return 1;

        } else {

            return items.size() + 1;

        }

    }

    @Override
    public int getItemViewType( int position) {

        // The position equal to the list size is the footer, view type 1. Contact rows use the
        // default type 0.
        if (position == items.size()) {

            return 1;

        } else {

            return super.getItemViewType(position);

        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {

            // Footer holders are `ContactViewHolder`s too, so this branch takes both kinds and the
            // position tells them apart.
            if (holder instanceof ContactViewHolder) {

                ContactViewHolder vh = (ContactViewHolder) holder;

                if (position < items.size()) {
                    vh.bind(items.get(position));
                } else {
                    // Only the footer position gets here, and it was inflated as a
                    // `FooterViewHolder` because of its view type.
                    FooterViewHolder footerHolder = (FooterViewHolder) holder;
                    footerHolder.updateEmptyState();
                }

            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;


            }

        } catch (Exception ex) {
            // Binding errors, such as a contact with no numbers, are printed and swallowed so one
            // bad row doesn't stop the list.
            ex.printStackTrace();
        }

    }

    //Filter By Name
    public void filterByName(String charText) {

        // Default-locale lowercasing matches the lowercasing applied to names in the `contains`
        // test below.
        charText = charText.toLowerCase(Locale.getDefault());
        Log.e("charTextcharText",charText+"");
        // Results are appended while walking `activity.contacts`, so they keep that list's order.
        items.clear();

        // An empty query puts every contact back.
        if (charText.length() == 0) {

            items.addAll(activity.contacts);

        } else {

            for (Contact model : activity.contacts) {

                // For example, "Ann Lee Smith" splits into ["Ann", "Lee", "Smith"]. Only the first
                // two words get the prefix test, and "smith" is still found by the substring test
                // below.
                String[] split=model.name.split("\\s+");

                // A name of only whitespace splits into an empty array and is skipped here.
                if(split.length!=0) {
                    // A word shorter than the query is skipped, so `substring` stays in bounds.
                    if (split[0].length()>= charText.length()){
                        String name=split[0].substring(0,charText.length());
                        if (name.equalsIgnoreCase(charText.toLowerCase()) && !items.contains(model)) {
                            items.add(model);

                        }
                    }
                }


                if(split.length>1) {
                    if (split[1].length()>= charText.length()){
                        String name=split[1].substring(0,charText.length());
                        if (name.equalsIgnoreCase(charText.toLowerCase()) && !items.contains(model)) {
                            items.add(model);

                        }
                    }
                }

                // Any substring of the name matches. Because of the `contains` guard, a contact
                // added by an earlier test is not added again.
                if (model.name.toLowerCase(Locale.getDefault()).contains(charText) && !items.contains(model)) {

                    items.add(model);

                }

            }

        }

        // Refreshes every row, including the footer's empty message.
        notifyDataSetChanged();

    }

    //Filter By Name and Members
    public void filterByNameAndMembers(String charText) {

        // Like `filterByName`, but a contact also matches when one of its numbers contains the
        // query.
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();

        if (charText.length() == 0) {

            items.addAll(activity.contacts);

        } else {

            for (Contact model : activity.contacts) {

                String[] split=model.name.split("\\s+");

                if(split.length!=0) {
                    if (split[0].length()>= charText.length()){
                        String name=split[0].substring(0,charText.length());
                        if (name.equalsIgnoreCase(charText.toLowerCase()) && !items.contains(model)) {
                            items.add(model);

                        }
                    }
                }


                if(split.length>1) {
                    if (split[1].length()>= charText.length()){
                        String name=split[1].substring(0,charText.length());
                        if (name.equalsIgnoreCase(charText.toLowerCase()) && !items.contains(model)) {
                            items.add(model);

                        }
                    }
                }

                if (model.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    Log.e("charTextcharText",charText+","+model.name.toLowerCase(Locale.getDefault()));
                    if(!items.contains(model)) {
                        items.add(model);
                    }
                }

                // For example, the query "98" keeps a contact whose number contains "98"
                // regardless of its name.
                for (PhoneNumber lmm : model.numbers) {
                    if (lmm.number.toLowerCase(Locale.getDefault()).contains(charText)) {
                        if (!items.contains(model)) {
                            items.add(model);
                        }
                    }
                }
            }

        }

        notifyDataSetChanged();

    }

    /**
     * Receives the contact of the tapped row.
     */
    public interface OnMemberClickListener {

        void onMemberClick(Contact contact);

    }

    /**
     * Row holder for one contact, also the base of the footer holder.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView avatarView;
        TextView nameView;
        TextView numberView;
        ImageView selectedIcon;
        LinearLayout selectedContainer;
        Contact contact;
        ImageView menuButton;
        ImageView dummyView;

        ContactViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            avatarView = (ImageView) itemView.findViewById(R.id.imgContact);
            menuButton = (ImageView) itemView.findViewById(R.id.imgContactMenu);
            // The footer layout goes through this constructor and need not have a menu button, so
            // the press effect is attached only if one exists.
            if (menuButton != null) {
                ViewPressEffect.attachPressFeedback(menuButton);
            }
            nameView = (TextView) itemView.findViewById(R.id.txtContactName);
            numberView = (TextView) itemView.findViewById(R.id.txtContactNumber);
            selectedIcon = (ImageView) itemView.findViewById(R.id.imgContactSelected);
            selectedContainer = (LinearLayout) itemView.findViewById(R.id.rlytSelected);
            dummyView=(ImageView) itemView.findViewById(R.id.imgdummy);
        }

        void bind(Contact c) {
            this.contact = c;
            // Loads the avatar cropped to a circle, with a placeholder until the image loads.
            Picasso.get()
                    .load(c.imagePath)
                    .placeholder(R.drawable.ic_profile_pre_loader)
                    .transform(new com.mobile.android.grptalk.utils.CircleTransform())
                    .into(avatarView);
            nameView.setText(c.name);
            boolean showMenu;
            boolean selected = false;
            // Every flagged number is written in turn, so the last flagged one is what stays
            // visible.
            for(PhoneNumber lmm:c.numbers){
                if(lmm.selected){
                    numberView.setText(lmm.number);
                    selected = true;
                }
            }
            // Falls back to the first number. A contact with no numbers throws here, and
            // `onBindViewHolder` catches it.
            if(!selected){
                numberView.setText(c.numbers.get(0).number);
            }
            // The chooser appears only for contacts with at least two numbers.
            showMenu=c.numbers.size() > 1;
            if(showMenu) {
                // The tag and click listener are set again on each bind since recycled holders
                // move between contacts.
                menuButton.setTag(c);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Contact contact=(Contact)menuButton.getTag();
                        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.PopupMenuMembers);
                        MenuBuilder popupMenu = new MenuBuilder(ctw);
                        // Menu item ids run 0, 1, 2, … matching indexes in `contact.numbers`.
                        int i=0;
                        for(PhoneNumber lmm:contact.numbers){
                            popupMenu.add(0,i,0,"    "+lmm.number).setIcon(R.drawable.ic_checkmark)
                            .setActionView(android.R.layout.simple_spinner_dropdown_item)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            i++;
                        }
                        popupMenu.setCallback(new MenuBuilder.Callback() {
                            @Override
                            public void onMenuModeChange(MenuBuilder menu) {

                            }

                            @Override
                            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                                // The chosen id is the number's index. For example, id 0 on a
                                // two-number contact sets the flags to true, false.
                                int index=item.getItemId();
                                for(int i=0;i<items.get(items.indexOf(contact)).numbers.size();i++){
                                    if(index==i){
                                        items.get(items.indexOf(contact)).numbers.get(i).selected=true;
                                    }else{
                                        items.get(items.indexOf(contact)).numbers.get(i).selected=false;
                                    }
                                }
                                // Applies the same flags to the entry in `activity.contacts`, so
                                // the choice persists when a filter rebuilds `items` from that
                                // list.
                                for(int i=0;i<activity.contacts.get(activity.contacts.indexOf(contact)).numbers.size();i++){
                                    if(index==i){
                                        activity.contacts.get(activity.contacts.indexOf(contact)).numbers.get(i).selected=true;
                                    }else{
                                        activity.contacts.get(activity.contacts.indexOf(contact)).numbers.get(i).selected=false;
                                    }
                                }
                                // Rebinding makes `numberView` show the newly chosen number.
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        MenuPopupHelper popup = new MenuPopupHelper(activity,
                                popupMenu, menuButton, false, 0, R.style.PopupMenuMoreCentralized);
                        popup.show();
                        // Gravity and anchor are set after `show()` on the popup already created.
                        popup.setGravity(Gravity.CENTER);
                        popup.setAnchorView(menuButton);
                    }
                });
                menuButton.setVisibility(View.VISIBLE);
            }else {
                menuButton.setVisibility(View.GONE);
            }
            // Selected contacts show the tick and never the menu. Otherwise the menu reappears
            // only when there are several numbers.
            if(c.selected){
                selectedIcon.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.GONE);
            }else{
                selectedIcon.setVisibility(View.GONE);
                if(showMenu) {
                    menuButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Taps do nothing when no listener was given.
            if (listener != null)
                listener.onMemberClick(contact);
        }


    }

    /**
     * View type 1 builds the footer and any other type builds a contact row. Both fit the
     * `ContactViewHolder` return type.
     */
    public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contactsfooter, parent, false);
            return new FooterViewHolder(view);

        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_contact_item, parent, false);
            return new ContactViewHolder(view);

        }

    }

    /**
     * Footer holder. It adds the empty-result text to the inherited row views.
     */
    public class FooterViewHolder extends ContactViewHolder {

        TextView emptyText;

        public FooterViewHolder(View itemView) {

            super(itemView);

            emptyText = (TextView) itemView.findViewById(R.id.txtContactsnoFound);

        }

        /**
         * Shows the message only when `items` is empty, and does nothing if `items` is null.
         */
        void updateEmptyState() {

            if (items!=null){

                if (items.size()==0){

                    emptyText.setVisibility(View.VISIBLE);

                } else {

                    emptyText.setVisibility(View.GONE);

                }

            }

        }

    }


}
