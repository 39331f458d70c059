package com.welvelia.android.accounts.v3.api;

import java.util.HashMap;

/**
 * A simple alias for a String hashtable.
 */
public class ParamMap extends HashMap<String, String> {

}
