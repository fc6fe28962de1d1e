package com.mobile.android.grptalk.model;

/**
 * One entry of a popup option list: its label, icon and the action number the listener switches
 * on.
 */
public class FilterItem {
    private String label;
    private int iconRes;
    private int action;

    public FilterItem(String label, int iconRes, int action) {
        this.label = label;
        this.iconRes = iconRes;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getAction() {
        return action;
    }
}
