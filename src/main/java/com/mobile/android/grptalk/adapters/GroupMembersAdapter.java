/*
 * Shows a group's members in a RecyclerView, one row each with an avatar, name, number, a host or
 * admin badge and an overflow button. The hosting GroupDetailsActivity supplies the user session,
 * the current group call and the server actions. Each bind uses the plan status, whether the row
 * is the user's own number or the group creator's, and the member status to pick the avatar and
 * decide whether the overflow button shows. Tapping that button builds a popup menu from the same
 * checks. A chosen item calls back into the activity, opens a confirm dialog for leaving, or opens
 * a second popup listing a member's numbers, while row taps go to the MemberClickListener.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.GroupDetailsActivity;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersAdapter.GroupMemberViewHolder> {
    /**
     * Receives row taps; when it is null, taps are ignored.
     */
    private MemberClickListener listener;
    /**
     * The constructor stores the caller's list itself rather than a copy, so changes the caller
     * makes show here after a notify call.
     */
    public List<Contact> members;
    GroupDetailsActivity groupActivity;

    public GroupMembersAdapter(List<Contact> memberList, MemberClickListener memberClickListener, Activity activity) {
        this.members = memberList;
        this.listener = memberClickListener;
        // The cast means the adapter works only inside a GroupDetailsActivity; any other activity
        // throws ClassCastException here.
        this.groupActivity = ((GroupDetailsActivity) activity);
    }

    @Override
    public int getItemCount() {
        return this.members.size();
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createGroupMemberViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder groupMemberViewHolder, int position) {
        bindGroupMemberViewHolder(groupMemberViewHolder, position);
    }

    /**
     * Hands the member at this position to the holder, which does all the view work.
     */
    public void bindGroupMemberViewHolder(GroupMemberViewHolder groupMemberViewHolder, int position) {
        groupMemberViewHolder.bind(this.members.get(position));
    }

    /**
     * Holds one row's views and the last bound member, which the row tap reports.
     */
    class GroupMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView contactImage, menuButton, dummyImage;
        TextView nameView, numberView;
        LinearLayout selectedLayout;
        Contact member;

        GroupMemberViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.contactImage = (ImageView) view.findViewById(R.id.imgContact);
            this.menuButton = (ImageView) view.findViewById(R.id.imgContactMenu);
            ViewPressEffect.attachPressFeedback(menuButton);

            this.nameView = (TextView) view.findViewById(R.id.txtContactName);
            this.numberView = (TextView) view.findViewById(R.id.txtContactNumber);
            this.selectedLayout = (LinearLayout) view.findViewById(R.id.rlytSelected);
            this.dummyImage = (ImageView) view.findViewById(R.id.imgdummy);
        }

        /**
         * Rebuilds every part of the row, since holders are reused and the previous member's
         * badge, colour and button visibility must not carry over.
         */
        void bind(Contact contact) {
            this.member = contact;
            // Strips the listed punctuation and then all whitespace from the user's own number
            // before it is compared with each member's number; for example "+1 (555) 010-2030"
            // becomes "15550102030".
            final String ownNumber = groupActivity.userSession.getMobileNumber().replaceAll("[(\\-+.^:,#*@!&$)]", "").replaceAll("\\s+", "");
            // Clears any badge left from a previous bind; a badge is added again below only for
            // the host or an admin.
            nameView.setCompoundDrawables(null, null, null, null);
            if (contact != null) {

                RequestCreator requestCreator;
                // On the user's own row, the overflow shows only under plan status "0" or "2". The
                // avatar comes from the session's profile image and falls back to the preloader
                // drawable when that path is null or empty.
                if (ownNumber.equals(contact.mobileNumber)) {
                    if (AppUtils.getPlanStatus(groupActivity.groupCall).equals("0") || AppUtils.getPlanStatus(groupActivity.groupCall).equals("2")) {
                        this.menuButton.setVisibility(View.VISIBLE);
                    } else {
                        menuButton.setVisibility(View.GONE);
                    }
                    if (groupActivity.userSession.getProfileImagePath() != null && !groupActivity.userSession.getProfileImagePath().equals("")) {
                        requestCreator = Picasso.get().load(groupActivity.userSession.getProfileImagePath()).placeholder(R.drawable.ic_profile_pre_loader);
                    } else {
                        requestCreator = Picasso.get().load(R.drawable.ic_profile_pre_loader).placeholder(R.drawable.ic_profile_pre_loader);
                    }
                } else {
                    // On other members' rows, the overflow is hidden under plan status "0" and on
                    // the group creator's row, and shown otherwise.
                    if (AppUtils.getPlanStatus(groupActivity.groupCall).equals("0") || groupActivity.groupCall.createdByMobile.equals(contact.mobileNumber)) {
                        this.menuButton.setVisibility(View.GONE);
                    } else {
                        this.menuButton.setVisibility(View.VISIBLE);
                    }

                    // Member status "2" gets the web icon and no overflow. Status "1" gets the
                    // ic_default_left image, and any other status loads the contact's image path,
                    // or the preloader when it has none.
                    if (!contact.memberStatus.equals("2")) {
                        if (contact.imagePath != null && !contact.imagePath.equals("")) {
                            // Under status "1" the load target is the string form of the
                            // ic_default_left resource id rather than the image path, and the
                            // placeholder is ic_default_left. Other statuses load the image path
                            // with the preloader as placeholder.
                            requestCreator = Picasso.get().load(String.valueOf(contact.memberStatus.equals("1") ? (Object) R.drawable.ic_default_left : (Object) contact.imagePath)).placeholder(!contact.memberStatus.equals("1") ? R.drawable.ic_profile_pre_loader : R.drawable.ic_default_left);
                        } else {
                            int avatar;
                            if (contact.memberStatus.equals("1")) {
                                avatar = R.drawable.ic_default_left;
                            } else {
                                avatar = R.drawable.ic_profile_pre_loader;
                            }
                            requestCreator = Picasso.get().load(avatar).placeholder(!contact.memberStatus.equals("1") ? R.drawable.ic_profile_pre_loader : R.drawable.ic_default_left);
                        }
                    } else {
                        this.menuButton.setVisibility(View.GONE);
                        requestCreator = Picasso.get().load(R.drawable.ic_web).placeholder(R.drawable.ic_web);
                    }
                }
                // Every branch above assigns requestCreator, so the circle crop applies to every
                // avatar.
                requestCreator.transform(new CircleTransform()).into(this.contactImage);

                nameView.setText(contact.name + " ");
                numberView.setText(contact.mobileNumber);
                // The tag carries the member so the click listener can read it back when the
                // button is tapped.
                this.menuButton.setTag(contact);
                this.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Contact selected = (Contact) menuButton.getTag();
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(groupActivity, R.style.PopupMenuMembers);
                        MenuBuilder menuBuilder = new MenuBuilder(contextThemeWrapper);
                        String planStatus = AppUtils.getPlanStatus(groupActivity.groupCall);
                        // c starts outside 0 to 2, so a plan status other than "0", "1" or "2"
                        // matches no branch below and the menu stays empty; status "1", for
                        // example, sets c to 1.
                        char c = 65535;
                        switch (planStatus.hashCode()) {
                            case 48:
                                if (planStatus.equals("0")) {
                                    c = 0;
                                    break;
                                }
                                break;
                            case 49:
                                if (planStatus.equals("1")) {
                                    c = 1;
                                    break;
                                }
                                break;
                            case 50:
                                if (planStatus.equals("2")) {
                                    c = 2;
                                    break;
                                }
                                break;
                        }
                        // Menu item ids are fixed: 1 Make admin, 2 Edit Contact, 3 Remove member,
                        // 4 Remove admin, 5 Leave group. The selection callback below dispatches
                        // on these ids.
                        if (c != 0) {
                            if (c != 1) {
                                if (c == 2) {
                                    // Under plan "2", the user's own row offers only Leave group
                                    // and the creator's row gets nothing. Other rows get Remove
                                    // member, plus Edit Contact when the member's adminFlag is "0"
                                    // and it has sub items.
                                    if (ownNumber.equals(selected.mobileNumber)) {
                                        menuBuilder.add(0, 5, 0, "   Leave group");
                                    } else if (!groupActivity.groupCall.createdByMobile.equals(selected.mobileNumber)) {
                                        if (contact.mobileNumber.equals(selected.mobileNumber) && contact.adminFlag.equals("0") && selected.subItems.size() != 0) {
                                            menuBuilder.add(0, 2, 0, "   Edit Contact");
                                        }
                                        menuBuilder.add(0, 3, 0, "   Remove member");
                                    }
                                }
                            } else if (!ownNumber.equals(selected.mobileNumber)) {
                                // Under plan "1", items are added only on other members' rows. An
                                // admin gets Remove admin, while a non-admin gets Make admin when
                                // groupName equals "1" and Edit Contact when it has sub items;
                                // every such row also gets Remove member.
                                if (contact.mobileNumber.equals(selected.mobileNumber) && contact.adminFlag.equals("1")) {
                                    menuBuilder.add(0, 4, 0, "   Remove admin");
                                } else {
                                    if (groupActivity.groupName.equals("1")) {
                                        menuBuilder.add(0, 1, 0, "   Make admin");
                                    }
                                    if (selected.subItems.size() != 0) {
                                        menuBuilder.add(0, 2, 0, "   Edit Contact");
                                    }
                                }
                                menuBuilder.add(0, 3, 0, "   Remove member");
                            }
                        } else {
                            // Under plan "0", the menu offers only Leave group, whichever row
                            // opened it; the order value 100 sorts it after any other item.
                            menuBuilder.add(0, 5, 100, "   Leave group");
                        }
                        menuBuilder.setCallback(new MenuBuilder.Callback() {
                            @Override
                            public void onMenuModeChange(MenuBuilder menu) {
                            }

                            @Override
                            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case 1:
                                    // Make admin and Remove member send their own id as the action
                                    // code, with the group id and the member's number; the fourth
                                    // argument stays empty here and carries a second number only
                                    // from the Edit Contact popup.
                                    case 3:
                                        GroupDetailsActivity detailsActivity = groupActivity;
                                        String groupId = groupActivity.groupCall.getGroupId();
                                        Contact selectedContact = selected;
                                        detailsActivity.updateParticipantSettings(menuItem.getItemId() + "", groupId, selectedContact.mobileNumber, "");
                                        break;
                                    case 2:
                                        // Edit Contact opens a second popup of the member's
                                        // numbers, anchored on the same button.
                                        GroupMembersAdapter.this.showMembersMenu(selected.subItems, menuButton);
                                        break;
                                    case 4:
                                        GroupDetailsActivity adminActivity = groupActivity;
                                        String adminGroupId = groupActivity.groupCall.getGroupId();
                                        Contact adminContact = selected;
                                        adminActivity.updateParticipantSettings(menuItem.getItemId() + "", adminGroupId, adminContact.mobileNumber, "");
                                        break;
                                    // Leaving asks for confirmation first, with a stronger warning
                                    // when the member's adminFlag is "1". Only the Leave button
                                    // calls leaveGroup, passing the group call's secondary
                                    // moderator flag.
                                    case 5:
                                        new ConfirmAlertDialog(groupActivity, 2, groupActivity.container)
                                                .setTitle(selected.adminFlag.equalsIgnoreCase("1") ? "You are assigned as a call manager of this group. Are you sure you want to leave this group?" : "Are you sure to leave from the grpCall?")
                                                .setOkText("Leave")
                                                .setExtraButtonText("Cancel")
                                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog confirmAlertDialog) {
                                confirmAlertDialog.dismiss();
                                groupActivity.leaveGroup(groupActivity.groupCall.getGroupId(), groupActivity.groupCall.isSecondaryModerator);
                            }
                        }).setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog confirmAlertDialog) {
                                confirmAlertDialog.dismiss();
                            }
                        }).show();
                                        break;
                                }
                                return false;
                            }
                        });
                        MenuPopupHelper popupHelper = new MenuPopupHelper(groupActivity, menuBuilder, menuButton, false, 0, R.style.PopupMenuMoreCentralized);
                        popupHelper.show();
                        popupHelper.setGravity(Gravity.CENTER);
                        popupHelper.setAnchorView(menuButton);
                    }
                });

                // The first entry in members gets the host badge; indexOf returns the first equal
                // element's index, so any member equal to the first entry also gets it.
                if (members.indexOf(contact) == 0) {
                    Drawable drawable = ContextCompat.getDrawable(groupActivity, R.drawable.ic_host);
                    // setCompoundDrawables draws with the drawable's own bounds, so without these
                    // 30 by 30 bounds the badge would not show.
                    drawable.setBounds(0, 0, 30, 30);
                    nameView.setCompoundDrawables(null, null, drawable, null);
                } else if (contact.adminFlag.equals("1")) {
                    //  Admin
                    Drawable drawable = ContextCompat.getDrawable(groupActivity, R.drawable.ic_admin);
                    drawable.setBounds(0, 0, 30, 30);
                    nameView.setCompoundDrawables(null, null, drawable, null);

                }
                // Status "1" members get grey text with leftOn appended in small grey type, and
                // the overflow is hidden whatever was decided above. The name is HTML-escaped so
                // its characters show as text rather than markup.
                if (contact.memberStatus.equals("1")) {
                    nameView.setTextColor(Color.parseColor("#d2d2d2"));
                    String str = TextUtils.htmlEncode(contact.name) + " | <font color='grey'><small>" + contact.leftOn + "</small></font>";
                    nameView.setText(Html.fromHtml(str));
                    nameView.setTypeface(null, Typeface.NORMAL);
                    menuButton.setVisibility(View.GONE);
                } else {
                    // Other statuses restore the normal name colour, since this holder may last
                    // have shown a status "1" member.
                    nameView.setTextColor(ContextCompat.getColor(groupActivity, R.color.colorcontactname));
                    nameView.setTypeface(null, Typeface.NORMAL);
                }
            }
        }

        /**
         * Reports the last bound member, which is null when bind received a null contact.
         */
        @Override
        public void onClick(View view) {
            if (GroupMembersAdapter.this.listener != null) {
                GroupMembersAdapter.this.listener.onMemberClick(this.member);
            }
        }
    }

    /**
     * Inflates without attaching, because RecyclerView attaches the row itself.
     */
    public GroupMemberViewHolder createGroupMemberViewHolder(ViewGroup viewGroup, int viewType) {
        return new GroupMemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_members, viewGroup, false));
    }

    /**
     * Lists the given numbers with ids starting at 1 in list order, and marks the first with a
     * checkmark.
     */
    void showMembersMenu(final ArrayList<String> numbers, View view) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(groupActivity, R.style.PopupMenuMembers);
        MenuBuilder menuBuilder = new MenuBuilder(contextThemeWrapper);
        int menuId = 1;
        for (String number : numbers) {
            if (menuId == 1) {
                menuBuilder.add(0, menuId, 0, number).setIcon(R.drawable.ic_checkmark);
            } else {
                menuBuilder.add(0, menuId, 0, number);
            }
            menuId++;
        }
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
                // Choosing the first number does nothing. Choosing item n sends action "2" with
                // the first number and number n, so with numbers [A, B, C], picking item 3 sends A
                // and C; an empty list gives an empty menu.
                int itemId = menuItem.getItemId();
                if (itemId != 1) {
                    groupActivity.updateParticipantSettings("2", groupActivity.groupCall.getGroupId(), numbers.get(0), numbers.get(itemId - 1));
                }
                return false;
            }
        });
        MenuPopupHelper popupHelper = new MenuPopupHelper(groupActivity, menuBuilder, view);
        // Popup menus hide item icons unless forced, and the checkmark would not show.
        popupHelper.setForceShowIcon(true);
        popupHelper.show();
    }

    /**
     * Implemented by whoever wants row taps; it receives the bound member, which may be null.
     */
    public interface MemberClickListener {
        void onMemberClick(Contact contact);
    }
}
