package com.mobile.android.grptalk.model;

import java.io.Serializable;

/**
 * One number of a Contact.
 */
public class PhoneNumber implements Serializable {
    public String number;
    public String type;
    public boolean primary;
    public boolean selected;
}
