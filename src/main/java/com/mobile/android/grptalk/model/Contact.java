package com.mobile.android.grptalk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One contact: a device contact, a row of the phonecontacts table, a picker row and a group
 * member. Gson fills it from GroupCall.contactsVos under the field names.
 */
public class Contact implements Serializable {
    public String name;
    public String contactId;
    public int localContactId;
    public String mobileNumber;
    public String emailId;
    public String mobileType;
    /** "0" not uploaded yet, "1" uploaded. */
    public String syncStatus;
    public int version;
    public String imagePath;
    public int color;
    public boolean selected;
    public String dndFlag;
    /** "true" or "false". */
    public String isLogged;
    public String addFlag;
    /** "0" active member, "1" left. */
    public String memberStatus;
    /** "1" for a call manager. */
    public String adminFlag;
    public String leftOn;
    public ArrayList<PhoneNumber> numbers = new ArrayList<>();
    /** A member's other numbers as text. */
    public ArrayList<String> subItems = new ArrayList<>();
}
