package com.welvelia.android.tv.data.guide;

/**
 * The error a guide service answered instead of a result.
 */
public class ItemRef {

    public final Integer code;
    public final String explanation;
    public final String message;

    public ItemRef(Integer code, String explanation, String message) {
        this.code = code;
        this.explanation = explanation;
        this.message = message;
    }
}
