package com.welvelia.android.tv.root.subscription;

/**
 * The check an SFRAutoCheckEditText applies to its whole text after each edit.
 */
public interface StringEvaluator {

    boolean evaluate(String value);
}
