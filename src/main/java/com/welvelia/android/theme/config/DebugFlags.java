/*
 * Exposes one static debug switch, parsed from a string literal when the class loads.
 */
package com.welvelia.android.theme.config;

public class DebugFlags {

    public static final boolean ENABLED = Boolean.parseBoolean("false");

}
