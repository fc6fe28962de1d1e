/*
 * Shows each participant of a running group call as a RecyclerView row and lets the user hang up,
 * redial, mute or unmute that participant. The adapter inflates one row layout per holder and
 * passes each member to MemberViewHolder.bind. bind fills the name, join time, status, host marker
 * and avatar, then calls updateButtons, which picks the visible icons from the adapter-wide
 * callState, the member's own status and the plan status. Taps on the icons go to dial, hangUp or
 * muteOrUnmute; each posts a JSON request through the app's API service and shows a progress
 * dialog until the response or failure callback dismisses it. All holders share the host
 * InProgressActivity (user, groupCall, contacts permission), the callState set through
 * setCallState, and the status and responseMessage fields that every response callback overwrites.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.model.CallStatusResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each row's icons depend on three inputs read at bind time: callState, the member's call, mute
 * and hold flags, and the plan status of the activity's groupCall.
 */
public class OnCallMembersAdapter extends RecyclerView.Adapter<OnCallMembersAdapter.MemberViewHolder> {
    /**
     * The list given to the constructor is used as is, so getItemCount and bindMember see later
     * changes to it once the RecyclerView is told to rebind.
     */
    public List<CallStatusResponse.CallStatusResult.CallMember> members;
    private Activity hostActivity;
    /**
     * The same object as hostActivity, seen as InProgressActivity so holders can read its user,
     * groupCall, isForeground and hasContactsPermission fields.
     */
    InProgressActivity activity;
    /**
     * Holds 0 until setCallState is called; a value outside 1 to 5 matches no switch case in
     * updateButtons, so rows then show neither icon.
     */
    int callState;
    /**
     * Shared by every holder's response callbacks, so it holds whatever the most recent dial, mute
     * or hangup response wrote, as "1" or "0".
     */
    String status;
    String responseMessage;
    /**
     * Passed to each ConfirmAlertDialog that reports a failed request.
     */
    ConstraintLayout rootLayout;

    public OnCallMembersAdapter(List<CallStatusResponse.CallStatusResult.CallMember> members, Activity hostActivity, ConstraintLayout rootLayout) {
        this.members = members;
        this.hostActivity = hostActivity;
        // The cast throws ClassCastException unless the host is an InProgressActivity, so only
        // that activity can create this adapter.
        this.activity = (InProgressActivity) hostActivity;
        this.rootLayout = rootLayout;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMemberHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        // Binding goes through bindMember, which reads the member at this position and passes it
        // to the holder.
        bindMember(holder, position);
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list on every call, so an empty list gives no rows.
        return members.size();
    }

    public void bindMember(MemberViewHolder holder, int pos) {
        holder.bind(members.get(pos));
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; the parent is still
     * passed so the layout's size parameters apply.
     */
    public MemberViewHolder createMemberHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.on_call_member_item, parent, false);
        return new MemberViewHolder(view);
    }


    /**
     * Only stores the value; rows already on screen keep their icons until they are bound again,
     * so the adapter must be notified after a state change.
     */
    public void setCallState(int state){
         this.callState = state;
    }


    /**
     * One holder per visible row; RecyclerView reuses it for other members, so every bind must
     * reset anything an earlier member may have set.
     */
    class MemberViewHolder extends
            RecyclerView.ViewHolder {
        ImageView callIcon;
        ImageView muteIcon;
        ImageView avatarView;
        TextView nameView;
        TextView joinTimeView;
        TextView statusView;
        /**
         * Captured once from the inflated layout, before any bind changes the colour, so statuses
         * that bind does not recognise can go back to the layout's colour.
         */
        ColorStateList defaultStatusColors;
        /**
         * The member this holder currently shows; the dial callback compares against it to tell
         * whether the row was rebound while the request was pending.
         */
        CallStatusResponse.CallStatusResult.CallMember member;

        MemberViewHolder(View view) {
            super(view);
            callIcon = view.findViewById(R.id.img_call);
            // Both icons get press feedback once here, not on every bind, since the views outlive
            // each binding.
            ViewPressEffect.attachPressFeedback(callIcon);
            muteIcon = view.findViewById(R.id.img_mute);
            ViewPressEffect.attachPressFeedback(muteIcon);
            avatarView = view.findViewById(R.id.tv_member_image);
            nameView = view.findViewById(R.id.tv_member_name);
            joinTimeView = view.findViewById(R.id.tv_join_time);
            statusView = view.findViewById(R.id.tv_status);
            // Must be read before any bind call sets a colour, or a recycled row's colour would be
            // taken as the default.
            defaultStatusColors = statusView.getTextColors();
        }

        /**
         * Removing the backgrounds drops the drawable left from the previous binding, so a row
         * whose branch sets no icon shows none.
         */
        void clearIcons() {
            callIcon.setBackground(null);
            muteIcon.setBackground(null);
        }

        /**
         * Chooses icons and, for in-progress members, the status label and colour, overriding the
         * text bind set just before. For example, callState 1 with a member whose status is
         * "inprogress", mute "true" and onHold "false" ends with a hangup icon, the ic_mute_call
         * drawable shown, and the label "In Progress".
         */
        void updateButtons(int callStatus, CallStatusResponse.CallStatusResult.CallMember member) {
            // Both icons start hidden, so a recycled row shows only what a branch below sets.
            clearIcons();
            callIcon.setVisibility(View.GONE);
            muteIcon.setVisibility(View.GONE);

            // Any plan status other than "0" takes this branch, where the user can act on every
            // member's row; "0" takes the else branch further down.
            if (!AppUtils.getPlanStatus(activity.groupCall).equals("0")) {
                // Each callState allows a different set of member statuses: 1 handles dialing,
                // inprogress and completed; 2 handles dialing and inprogress; 3 only completed; 4
                // and 5 only inprogress. A member whose status has no match for the current state
                // keeps both icons hidden.
                switch (callStatus) {

                    case 1:
                        if (member.getCallStatus().equalsIgnoreCase("dialing")) {
                            clearIcons();
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                        }
                        // The mute drawable shows the member's current state: ic_mute_call when
                        // muted, ic_mute when not.
                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            if (member.getMute().equalsIgnoreCase("true")) {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute_call);
                            } else {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute);
                            }
                            // The hold check runs after the mute drawable is chosen and can hide
                            // the icon again; a muted member on hold ends with ic_mute_call set
                            // but the mute icon gone.
                            if (member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            } else {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            }
                        }
                        // A finished call gets the redial drawable; the click listener below dials
                        // for any status outside its hangup list, "completed" included.
                        if (member.getCallStatus().equalsIgnoreCase("completed")) {
                            clearIcons();
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_redial);
                        }
                        break;

                    // Same as case 1 without the completed branch, so in this state a finished
                    // call shows no redial icon.
                    case 2:
                        if (member.getCallStatus().equalsIgnoreCase("dialing")) {
                            clearIcons();
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                        }
                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            if (member.getMute().equalsIgnoreCase("true")) {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute_call);
                            } else {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute);
                            }
                            if (!member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            }else{
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            }
                        }
                        break;


                    // Only finished calls get an icon here; dialing or in-progress members show
                    // nothing in this state.
                    case 3:
                        if (member.getCallStatus().equalsIgnoreCase("completed")) {
                            clearIcons();
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_redial);
                        }
                        break;


                    // Only in-progress members get icons in this state; the hold check is written
                    // negated, but it gives the same labels as case 1.
                    case 4:

                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            if (member.getMute().equalsIgnoreCase("true")) {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute_call);
                            } else {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute);
                            }
                            if (!member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            }else{
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            }
                        }
                        break;

                    case 5:
                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            // As in cases 1, 2 and 4, the mute drawable follows the member's mute
                            // state.
                            if (member.getMute().equalsIgnoreCase("true")) {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute_call);
                            } else {
                                muteIcon.setVisibility(View.VISIBLE);
                                muteIcon.setBackgroundResource(R.drawable.ic_mute);
                            }
                            if (!member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            }else{
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            }
                        }
                        break;
                }
                // The user's own row and the call creator's row never get a mute icon. The user's
                // number has its spaces removed and the member's number is trimmed, so "98 765"
                // matches "98765 " but not "98-765".
                if (activity.user.getMobileNumber().replace(" ","").equals(member.getToNum().trim())||(member.getToNum().trim().equals(activity.groupCall.createdByMobile))) {
                    muteIcon.setVisibility(View.GONE);
                }
                // The listener captures this binding's member, and updateButtons runs again on
                // every bind, so a recycled row always acts on the member it shows. The listener
                // is set even when the icon stays hidden.
                callIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any active or ringing status, including "redial" and "redialing", means
                        // the button hangs up; any other status, such as "completed", dials the
                        // member again.
                        if (member.getCallStatus().equalsIgnoreCase("inprogress") || member.getCallStatus().equalsIgnoreCase("dialing")
                                || member.getCallStatus().equalsIgnoreCase("redial") || member.getCallStatus().equalsIgnoreCase("redialing")) {

                            hangUp("outboundHangup", member);
                        } else {
                            dial("outboundUnMuteDial", member);
                        }

                    }
                });
                // Toggles against the member's mute flag as of this binding; the request does not
                // change the flag here, so the drawable only updates on a later bind with new
                // data.
                muteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (member.getMute().equalsIgnoreCase("true")) {
                            muteOrUnmute("outboundUnMute", member);
                        } else {
                            muteOrUnmute("outboundMute", member);
                        }
                    }
                });

            } else {
                // Otherwise only the user's own row gets a call button
                if(!activity.user.getMobileNumber().replace(" ","").equals(member.getToNum().trim())){
                    // Returning here leaves both icons hidden. Click listeners from this holder's
                    // previous binding stay but cannot be tapped.
                    return;
                }
                // Only the user's own row gets here. The cases match the other branch's member
                // statuses, but no mute drawable or mute listener is set.
                switch (callStatus) {

                    // clearIcons runs again per case; together with the earlier reset, the row
                    // starts each case with no icon drawables.
                    case 1:
                        clearIcons();
                        if (member.getCallStatus().equalsIgnoreCase("dialing")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                        }
                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            if (member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            } else {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            }
                        }
                        // In this branch a completed call also gets the redial icon, but only in
                        // callState 1 and 3.
                        if (member.getCallStatus().equalsIgnoreCase("completed")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_redial);
                        }
                        break;

                    case 2:
                        clearIcons();
                        if (member.getCallStatus().equalsIgnoreCase("dialing")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                        }
                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            if (!member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            } else {
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            }
                        }
                        break;

                    case 3:
                        clearIcons();
                        if (member.getCallStatus().equalsIgnoreCase("completed")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_redial);
                        }
                        break;

                    case 4:

                        clearIcons();
                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            if (!member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            } else {
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            }
                        }
                        break;

                    case 5:

                        clearIcons();
                        if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                            callIcon.setVisibility(View.VISIBLE);
                            callIcon.setBackgroundResource(R.drawable.ic_hangup);
                            if (!member.getOnHold().equalsIgnoreCase("true")) {
                                statusView.setText("In Progress");
                                statusView.setTextColor(Color.parseColor("#DB7D3E"));
                                muteIcon.setVisibility(View.VISIBLE);
                            } else {
                                statusView.setText("On Hold");
                                statusView.setTextColor(Color.parseColor("#DB423E"));
                                muteIcon.setVisibility(View.GONE);
                            }
                        }
                        break;
                }
                // The early return above means this row is always the user's own, so this
                // condition always holds and the mute icon always ends hidden in this branch.
                if (activity.user.getMobileNumber().replace(" ", "").equals(member.getToNum().trim())||(member.getToNum().trim().equals(activity.groupCall.createdByMobile))) {
                    muteIcon.setVisibility(View.GONE);
                }
                // Same hangup-or-dial rule as the other branch; the user can hang up or redial
                // only their own line here.
                callIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (member.getCallStatus().equalsIgnoreCase("inprogress") || member.getCallStatus().equalsIgnoreCase("dialing")
                                || member.getCallStatus().equalsIgnoreCase("redial") || member.getCallStatus().equalsIgnoreCase("redialing")) {

                            hangUp("outboundHangup", member);
                        } else {
                            dial("outboundUnMuteDial", member);
                        }
                    }
                });


            }
        }

        /**
         * Fills the row in a fixed order: name, join time, status text and colour, host marker,
         * then updateButtons, then the avatar. updateButtons has to run after the status text
         * because it replaces that text for in-progress members.
         */
        void bind(CallStatusResponse.CallStatusResult.CallMember member) {
            this.member = member;
            // A trailing space is added after the name, which also separates it from the host
            // drawable set below.
            nameView.setText(member.getMember() + " ");
            // A positive count gives text such as "Joined 5 min ago"; zero or a negative count
            // gives "Joined just now".
            if(member.getJoinedMinutes()>0){
                joinTimeView.setText("Joined " + member.getJoinedMinutes() + " min ago");
            }
            else{
                joinTimeView.setText("Joined " + "just now");
            }
            // A dialing member's join time is replaced with "Waiting to join", since there is no
            // join time to show yet.
            if (member.getCallStatus().equalsIgnoreCase("dialing")) {
                statusView.setText(member.getCallStatus());
                statusView.setTextColor(Color.parseColor("#79c527"));
                joinTimeView.setText("Waiting to join");
            } else if (member.getCallStatus().equalsIgnoreCase("inprogress")) {
                statusView.setText(member.getCallStatus());
                statusView.setTextColor(Color.parseColor("#DB7D3E"));
            } else if (member.getCallStatus().equalsIgnoreCase("completed")) {
                statusView.setText(member.getCallStatus());
                statusView.setTextColor(Color.parseColor("#3067DE"));
            } else {
                // Any other status shows its raw text in the layout's default colour, so a colour
                // left by an earlier member does not carry over.
                statusView.setText(member.getCallStatus());
                statusView.setTextColor(defaultStatusColors);
            }

            // Null or empty type clears the compound drawables, so a recycled row does not keep an
            // earlier moderator's host icon.
            if (member.getType() == null || member.getType().equals("")) {
                nameView.setCompoundDrawables(null, null, null, null);
                nameView.setText(member.getMember() + " ");
            } else {
                // The moderator check ignores case; any other non-empty type is treated like no
                // type.
                if (member.getType().equalsIgnoreCase("moderator")) {
                    Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_host);
                    // setCompoundDrawables draws nothing unless the drawable's bounds are set, so
                    // it is given a 30 by 30 pixel box at the origin.
                    drawable.setBounds(0, 0, 30, 30);
                    nameView.setCompoundDrawables(null, null, drawable, null);
                } else {
                    nameView.setCompoundDrawables(null, null, null, null);
                    nameView.setText(member.getMember() + " ");
                }
            }
            // Reads the adapter's callState at bind time, so a state change reaches a row only
            // when it is bound again.
            updateButtons(callState, member);
            // Without contacts permission or a number, the avatar comes from the server URL or
            // falls back to the placeholder.
            if (!activity.hasContactsPermission || member.getToNum() == null || member.getToNum().equals("")) {
                if (member.getImageUrl() != null && !member.getImageUrl().equals("")) {
                    Picasso.get()
                            .load(member.getImageUrl())
                            .placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(avatarView);
                } else {

                    Picasso.get()
                            .load(R.drawable.ic_profile_pre_loader)
                            .placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(avatarView);
                }

            } else {
                // Rows without a number take the branch above, so a number is present here.
                if (member.getToNum() == null || member.getToNum().equalsIgnoreCase("")) {
                    return;
                }
                // Looks the member's number up in the device contacts to find a contact photo to
                // use when the server gives no image URL.
                String phoneNumber = member.getToNum();
                ContentResolver cr = activity.getContentResolver();
                // The number is URI-encoded before it is appended, so characters such as "+" or
                // spaces in it do not break the filter path.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                Cursor cursor = cr.query(uri,
                        new String[]{ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI},
                        null, null, null);

                // A null cursor or an empty result means no matching contact; that case goes to
                // the else branch, which uses the server image or the placeholder.
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the thumbnail column was requested, so this index refers to it; the
                    // value is null for a contact without a photo.
                    int index = cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI);
                    String uriString = cursor.getString(index);
                    // A server image URL comes first, then the contact thumbnail, then the
                    // placeholder; for example, a member with no URL but a saved contact photo
                    // shows the photo.
                    if (member.getImageUrl() != null && !member.getImageUrl().equals("")) {
                        Picasso.get()
                                .load(member.getImageUrl())
                                .placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(avatarView);
                    } else if (uriString != null) {
                        Picasso.get()
                                .load(uriString)
                                .placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(avatarView);
                    } else {
                        Picasso.get()
                                .load(R.drawable.ic_profile_pre_loader)
                                .placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(avatarView);
                    }
                    // The cursor is closed on both paths once the thumbnail has been read, so each
                    // bind closes the cursor it opened.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } else {
                    // Closed before Picasso is called so the cursor is released on this path too.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (member.getImageUrl() != null && !member.getImageUrl().equals("")) {
                        Picasso.get()
                                .load(member.getImageUrl())
                                .placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(avatarView);


                    } else {
                        // Loading the placeholder through Picasso, instead of leaving the view
                        // alone, replaces any avatar left from this view's previous binding.
                        Picasso.get()
                                .load(R.drawable.ic_profile_pre_loader)
                                .placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(avatarView);
                    }
                }
            }

        }

        /**
         * Sends a Dial request for one member; the only caller passes "outboundUnMuteDial". A
         * successful reply marks the member as dialing and redraws the row if the holder still
         * shows that member; a failed reply shows the server's message in a dialog.
         */
        public void dial(String callType, CallStatusResponse.CallStatusResult.CallMember member) {
            // dial, muteOrUnmute and hangUp all clear this activity flag before sending their
            // request.
            activity.isForeground = false;
            // Any open progress dialog is dismissed before a new one is shown, so two quick taps
            // leave one "Dialing" dialog.
            if (callType.equalsIgnoreCase("outboundMuteDial")) {
                AppUtils.dismissProgress();
                AppUtils.showProgress(activity, "Dialing");
            } else if (callType.equalsIgnoreCase("outboundUnMuteDial")) {
                AppUtils.dismissProgress();
                AppUtils.showProgress(activity, "Dialing");
            }
            // Whitespace runs would become %20; "Dial" has none, so the suffix sent is "Dial".
            String memberCommand = "Dial";
            memberCommand = memberCommand.replaceAll("\\s+", "%20");

            // The body names the conference, call and member by number and sequence number; IsAll
            // "False" limits the request to this one member.
            JsonObject params = new JsonObject();
            params.addProperty("ConferenceID", activity.groupCall.getGroupId());
            params.addProperty("IsAll", "False");
            params.addProperty("MobileNumber", member.getToNum());
            params.addProperty("IsCallFromBonus", "");
            params.addProperty("CallUUID", activity.groupCall.getCallUuid());
            params.addProperty("SequenceNumber", member.getSeqNo());
            params.addProperty("IsRedialAll", "false");

            if (callType.equalsIgnoreCase("outboundMuteDial")) {
                params.addProperty("IsMute", "True");
            } else if (callType.equalsIgnoreCase("outboundUnMuteDial")) {
                // For an unmuted redial, IsMute follows the group call's mute-dial setting: "1"
                // sends "True", any other value sends "False".
                if (activity.groupCall.getIsMuteDial().equals("1")) {
                    params.addProperty("IsMute", "True");
                } else {
                    params.addProperty("IsMute", "False");
                }
            }

            TelebuTalkApplication.getApiService().postWithSuffix(activity.user.getAccessToken(), params, memberCommand).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    AppUtils.dismissProgress();
                    // Retrofit gives a null body for an unsuccessful HTTP response; reading from
                    // it then throws, which the catch below prints, and no dialog is shown.
                    JsonObject results = response.body();
                    try {
                        // getAsBoolean gives "true" or "false", which the case-insensitive checks
                        // map to "1" or "0"; for example, {"Success":true} becomes "1". A missing
                        // Success or Message key throws and goes to the catch.
                        status = "" + results.get("Success").getAsBoolean();
                        if (status.equalsIgnoreCase("True")) {
                            status = "1";
                        } else if (status.equalsIgnoreCase("False")) {
                            status = "0";
                        }
                        if (status.equalsIgnoreCase("1")) {
                            responseMessage = results.get("Message").getAsString();
                        } else if (status.equalsIgnoreCase("0")) {
                            responseMessage = results.get("Message").getAsString();
                        }
                        if (status != null) {
                            if (status.equalsIgnoreCase("1")) {
                                // Changes the status on the member object itself, so later binds
                                // of this row also show it as dialing.
                                member.setCallStatus("dialing");
                                // Compares against the holder's current member, which may differ
                                // from the dialed one if the row was rebound while the request was
                                // pending.
                                if (MemberViewHolder.this.member.getCallStatus().equalsIgnoreCase("dialing")) {
                                    statusView.setText(MemberViewHolder.this.member.getCallStatus());
                                    statusView.setTextColor(Color.parseColor("#79c527"));
                                    joinTimeView.setText("Waiting to join");
                                }
                                // Redraws the buttons only if this holder still shows the member
                                // that was dialed.
                                if (MemberViewHolder.this.member == member) {
                                    updateButtons(callState, member);
                                }
                            } else {

                                // Any "0" reply shows the server's message with one OK button that
                                // only dismisses the dialog.
                                new ConfirmAlertDialog(activity, 1, rootLayout)
                                        .setTitle(responseMessage)
                                        .setOkText("ok")
                                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                            @Override
                                            public void onAction(ConfirmAlertDialog confirm) {
                                                confirm.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Network failures only dismiss the progress dialog; the row stays as it was and
                // no message is shown.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    AppUtils.dismissProgress();
                }
            });
        }

        /**
         * Sends a MuteUnMute request for one member with IsMute taken from the action name:
         * "outboundMute" sends "True", "outboundUnMute" sends "False". Success changes nothing on
         * screen; failure shows the server message.
         */
        public void muteOrUnmute(String callStatus, CallStatusResponse.CallStatusResult.CallMember member) {
            activity.isForeground = false;
            if (callStatus.equalsIgnoreCase("outboundMute")) {
                AppUtils.dismissProgress();
                AppUtils.showProgress(activity, "Muting");
            } else if (callStatus.equalsIgnoreCase("outboundUnMute")) {
                AppUtils.dismissProgress();
                AppUtils.showProgress(activity, "Unmuting");
            }
            // The suffix keeps its trailing "?", and with no whitespace in it the replacement
            // leaves it unchanged.
            String memberCommand = "MuteUnMute?";
            memberCommand = memberCommand.replaceAll("\\s+", "%20");
            JsonObject params = new JsonObject();
            params.addProperty("ConferenceID", activity.groupCall.getGroupId());
            params.addProperty("IsAll", "False");
            params.addProperty("MobileNumber", member.getToNum());
            params.addProperty("IsCallFromBonus", "");
            params.addProperty("CallUUID", activity.groupCall.getCallUuid());
            params.addProperty("SequenceNumber", member.getSeqNo());
            // An action name other than these two sends no IsMute property.
            if (callStatus.equalsIgnoreCase("outboundMute")) {
                params.addProperty("IsMute", "True");
            } else if (callStatus.equalsIgnoreCase("outboundUnMute")) {
                params.addProperty("IsMute", "False");
            }

            TelebuTalkApplication.getApiService().postWithSuffix(activity.user.getAccessToken(), params, memberCommand).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    AppUtils.dismissProgress();
                    JsonObject results = response.body();
                    try {
                        // The reply is parsed the same way as in dial, into the shared status and
                        // responseMessage fields.
                        status = "" + results.get("Success").getAsBoolean();
                        if (status.equalsIgnoreCase("True")) {
                            status = "1";
                        } else if (status.equalsIgnoreCase("False")) {
                            status = "0";
                        }
                        if (status.equalsIgnoreCase("1")) {
                            responseMessage = results.get("Message").getAsString();
                        } else if (status.equalsIgnoreCase("0")) {
                            responseMessage = results.get("Message").getAsString();
                        }
                        if (status != null) {
                            // Only a failure shows a dialog; the mute drawable and the member's
                            // mute flag stay as they were.
                            if (!status.equalsIgnoreCase("1")) {

                                new ConfirmAlertDialog(activity, 1, rootLayout)
                                        .setTitle(responseMessage)
                                        .setOkText("ok")
                                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                            @Override
                                            public void onAction(ConfirmAlertDialog confirm) {
                                                confirm.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A network failure only dismisses the progress dialog.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    AppUtils.dismissProgress();
                }
            });
        }

        /**
         * Sends a Hangup request for one member using the same identifying fields as dial, without
         * IsMute or IsRedialAll. A success leaves the row unchanged; a failed reply shows the
         * server's message.
         */
        public void hangUp(String callStatus, CallStatusResponse.CallStatusResult.CallMember member) {
            activity.isForeground = false;
            // The only caller passes "outboundHangup"; any other value would send the request
            // without a progress dialog.
            if (callStatus.equalsIgnoreCase("outboundHangup")) {
                AppUtils.dismissProgress();
                AppUtils.showProgress(activity, "Hanging");
            }
            // The suffix keeps its trailing "?"; with no whitespace in it, the replacement changes
            // nothing.
            String memberCommand = "Hangup?";
            memberCommand = memberCommand.replaceAll("\\s+", "%20");
            JsonObject params = new JsonObject();
            params.addProperty("ConferenceID", activity.groupCall.getGroupId());
            params.addProperty("IsAll", "False");
            params.addProperty("MobileNumber", member.getToNum());
            params.addProperty("IsCallFromBonus", "");
            params.addProperty("CallUUID", activity.groupCall.getCallUuid());
            params.addProperty("SequenceNumber", member.getSeqNo());

            TelebuTalkApplication.getApiService().postWithSuffix(activity.user.getAccessToken(), params, memberCommand).enqueue(

                    new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            AppUtils.dismissProgress();
                            JsonObject results = response.body();
                            try {

                                // Same parsing as in dial; a null body or a missing key throws
                                // into the catch below, so no dialog appears.
                                status = "" + results.get("Success").getAsBoolean();

                                if (status.equalsIgnoreCase("True")) {
                                    status = "1";
                                } else if (status.equalsIgnoreCase("False")) {
                                    status = "0";
                                }
                                if (status.equalsIgnoreCase("1")) {

                                    responseMessage = results.get("Message").getAsString();
                                } else if (status.equalsIgnoreCase("0")) {
                                    responseMessage = results.get("Message").getAsString();
                                }
                                if (status != null) {
                                    // Success is silent here, so the member's status and icons
                                    // change only when the row is bound again with new data.
                                    if (!status.equalsIgnoreCase("1")) {

                                        new ConfirmAlertDialog(activity, 1, rootLayout)
                                                .setTitle(responseMessage)
                                                .setOkText("ok")
                                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                    @Override
                                                    public void onAction(ConfirmAlertDialog confirm) {
                                                        confirm.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A network failure only dismisses the progress dialog, with no message
                        // shown.
                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            AppUtils.dismissProgress();
                        }

                    });
        }
    }
}
