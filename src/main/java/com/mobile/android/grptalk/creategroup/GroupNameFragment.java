package com.mobile.android.grptalk.creategroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.CreateGroupActivity;

/**
 * First page of CreateGroupActivity: the group's name. The activity reads groupNameInput when it
 * saves and shows a missing name on groupNameLayout.
 */
public class GroupNameFragment extends Fragment {

    public EditText groupNameInput;
    public TextInputLayout groupNameLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_name, container, false);
        groupNameInput = rootView.findViewById(R.id.edtGroupName);
        groupNameLayout = rootView.findViewById(R.id.tilGroupName);
        rootView.findViewById(R.id.btnNameNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rule as the activity's save: the error shows here, where the name is.
                if (groupNameInput.getText().toString().trim().equals("")) {
                    groupNameLayout.setError("Please enter group name");
                    return;
                }
                groupNameLayout.setError(null);
                CreateGroupActivity activity = (CreateGroupActivity) getActivity();
                activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1);
            }
        });
        return rootView;
    }
}
