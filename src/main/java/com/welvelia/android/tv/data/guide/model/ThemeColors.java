package com.welvelia.android.tv.data.guide.model;

import java.util.HashMap;

/**
 * The skin of a bundle: image or colour values by type.
 */
public class ThemeColors extends HashMap<String, String> {

    private static final long serialVersionUID = 2912054388127536101L;
}
