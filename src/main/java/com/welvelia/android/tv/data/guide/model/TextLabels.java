package com.welvelia.android.tv.data.guide.model;

import android.text.TextUtils;

/**
 * The subscription information of a bundle: a text, a link and its type.
 */
public class TextLabels {

    private String text;
    private String url;
    private String type;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** True when neither text nor link is set */
    public boolean isEmpty() {
        return TextUtils.isEmpty(text) && TextUtils.isEmpty(url);
    }
}
