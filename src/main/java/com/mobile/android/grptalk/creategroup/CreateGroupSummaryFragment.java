/*
 * Shows the group about to be created and starts it. refresh copies the typed name and the picked
 * contacts from CreateGroupActivity's fragments into one row per contact; it takes a snapshot, so
 * it must run again whenever the name or the picks change. The Call button checks the name, then
 * AppUtils' balance gate, before asking the activity to create the group.
 */
package com.mobile.android.grptalk.creategroup;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.PhoneNumber;
import com.mobile.android.grptalk.utils.AppUtils;

import java.util.ArrayList;

/**
 * Last page of CreateGroupActivity: the name and the contacts picked on AddContactsFragment.
 * "Call" creates the group and starts its call, once the balance gate lets it.
 */
public class CreateGroupSummaryFragment extends Fragment {

    TextView groupNameText, membersCountText;
    ListView membersList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_group_summary, container, false);
        groupNameText = rootView.findViewById(R.id.txtSummaryGroupName);
        membersCountText = rootView.findViewById(R.id.txtSummaryMembers);
        membersList = rootView.findViewById(R.id.lstSummaryMembers);
        rootView.findViewById(R.id.btnSummaryCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateGroupActivity activity = (CreateGroupActivity) getActivity();
                // A name of only spaces counts as missing.
                if (activity.summaryFragment.groupNameInput.getText().toString().trim().equals("")) {
                    activity.summaryFragment.groupNameLayout.setError("Please enter group name");
                } else {
                    // The same balance gate as every other call start.
                    Pair<Boolean, String> eligibility = AppUtils.checkCallEligibility(null, activity.userProfile);
                    if (eligibility.first) {
                        // The gate's second value is passed on as createGroup's first argument.
                        activity.createGroup(eligibility.second, "Call", "0");
                    } else {
                        // When the gate refuses, nothing is created.
                        AppUtils.showInsufficientFundsDialog(activity, activity.rootLayout);
                    }
                }
            }
        });
        // Fills the page with the picks made so far.
        refresh();
        return rootView;
    }

    /**
     * Shows the current name and one row per picked contact with the number that will be sent.
     */
    public void refresh() {
        CreateGroupActivity activity = (CreateGroupActivity) getActivity();
        // Returns early if called before the views exist or while the fragment is detached; the
        // refresh in onCreateView fills the page later.
        if (membersList == null || activity == null || activity.nameFragment.selectedContacts == null) {
            return;
        }
        groupNameText.setText(activity.summaryFragment.groupNameInput.getText().toString().trim());
        ArrayList<String> rows = new ArrayList<>();
        for (Contact contact : activity.nameFragment.selectedContacts) {
            String shown = null;
            // A selected number wins over the primary one. For example, with a primary A and a
            // selected B, in either order, B is shown; the primary is used only when no number is
            // selected.
            for (PhoneNumber number : contact.numbers) {
                if (number.selected || (shown == null && number.primary)) {
                    shown = number.number;
                }
            }
            // The number is left out when there is none or it equals the name, as for a contact
            // saved under its number.
            rows.add(contact.name + (shown == null || shown.equals(contact.name) ? "" : "  " + shown));
        }
        membersCountText.setText(rows.size() + " members");
        membersList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
    }
}
