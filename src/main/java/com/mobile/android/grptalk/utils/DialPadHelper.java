/*
 * Wires an activity's on-screen dial pad to a phone number field and edits that field at its
 * cursor. setupDialPad finds the done button, country prefix label, delete button and ten digit
 * views, and uses each one without a null check, so the layout must contain them all. Digits come
 * from each view's tag and are inserted by insertAtCursor up to a length limit. Delete removes the
 * character before the cursor through deleteLastChar, and a long press clears the field.
 */
package com.mobile.android.grptalk.utils;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.android.grptalk.R;

public class DialPadHelper {

    public static void setupDialPad(Activity act, final EditText phnumb, View.OnClickListener viewLis, int size, String countryCode2) {
        ImageButton txtdone2 = (ImageButton) act.findViewById(R.id.txtdone);
        // The done button goes to the caller's listener, not to the dial pad's own.
        txtdone2.setOnClickListener(viewLis);

        TextView txtCountryPrefix1 = (TextView) act.findViewById(R.id.txtCountryPrefix);
        // A country code of "44" is shown as "+44". The prefix is only displayed and is never
        // added to the number field.
        txtCountryPrefix1.setText("+" + countryCode2);
        View.OnClickListener clik = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //When a button is clicked add the text to the edit text field
                switch (v.getId()) {
                    case R.id.delete:
                        DialPadHelper.deleteLastChar(phnumb);
                        break;
                    case R.id.dialNum0:
                    case R.id.dialNum1:
                    case R.id.dialNum2:
                    case R.id.dialNum3:
                    case R.id.dialNum4:
                    case R.id.dialNum5:
                    case R.id.dialNum6:
                    case R.id.dialNum7:
                    case R.id.dialNum8:
                    case R.id.dialNum9:
                        // size caps the field length: with size 10 and ten digits already typed,
                        // further digit presses are ignored. The digit is read from the view's
                        // tag, so every digit view needs a tag.
                        if (phnumb.getText().length() < size) {
                            String value = v.getTag().toString();
                            insertAtCursor(value, phnumb);
                        }
                        break;
                }
            }
        };


        ImageButton buttonDelete = (ImageButton) act.findViewById(R.id.delete);
        buttonDelete.setOnClickListener(clik);
        buttonDelete.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                //The user has long clicked the button, reset the number
                phnumb.setText("");
                // Returning false leaves the long press unconsumed, so an ordinary click may still
                // follow on release. deleteLastChar then finds the field empty and only sets the
                // cursor to 0.
                return false;
            }
        });
        ((LinearLayout) act.findViewById(R.id.dialNum0)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum1)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum2)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum3)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum4)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum5)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum6)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum7)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum8)).setOnClickListener(clik);
        ((LinearLayout) act.findViewById(R.id.dialNum9)).setOnClickListener(clik);

        LinearLayout dialj = (LinearLayout) act.findViewById(R.id.dialj);
        LinearLayout dialx = (LinearLayout) act.findViewById(R.id.dialx);
    }

    /**
     * Insert the selected text into the main text field
     */
    public static void insertAtCursor(String value, EditText phnumb) {
        // Splices value in at the selection start and moves the cursor just past it. For example,
        // "1234" with the cursor at 2 and value "9" becomes "12934" with the cursor at 3. A cursor
        // beyond the text length appends instead and moves the cursor to the end.
        String oldlen = phnumb.getText().toString();
        int lenedit = phnumb.getText().toString().length();
        int cursurpos = phnumb.getSelectionStart();
        if (cursurpos > lenedit) {
            phnumb.setText(oldlen + value);
            phnumb.setSelection(phnumb.getText().length());
        } else {
            phnumb.setText(oldlen.substring(0, cursurpos) + value + oldlen.substring(cursurpos, lenedit));
            phnumb.setSelection(cursurpos + 1);
        }
    }

    /**
     * Delete the character before the cursor from the main text field
     */
    public static void deleteLastChar(EditText phnumb) {
        // Removes the character left of the cursor and moves the cursor back one. "12345" with the
        // cursor at 3 becomes "1245" with the cursor at 2; with the cursor at the end, 5, it
        // becomes "1234". At cursor 0 nothing changes.
        String oldlen = phnumb.getText().toString();
        int lenedit = phnumb.getText().toString().length();
        int cursurpos = phnumb.getSelectionStart();
        if (oldlen.length() > 0) {
            if (cursurpos > 0) {
                if (lenedit > cursurpos) {
                    phnumb.setText(oldlen.substring(0, cursurpos - 1) + oldlen.substring(cursurpos, lenedit));
                } else {

                    phnumb.setText(oldlen.substring(0, cursurpos - 1));
                }

                if (cursurpos > 0) {
                    // setSelection throws when the index falls outside the new text, so a failure
                    // is caught and printed rather than escaping the click handler.
                    try {
                        phnumb.setSelection(cursurpos - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            phnumb.setSelection(0);
        }

    }
}
