/*
 * Holds one text value in a public field with plain accessors. It has no Gson annotations and is
 * Serializable.
 */
package com.mobile.android.grptalk.model;

import java.io.Serializable;

public class LoginLogger implements Serializable {
    public String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
