/*
 * Holds one genre of the guide catalogue as an immutable value: all nine fields are set by the
 * constructor and only read back through getters. The two subgenre strings are separate fields
 * rather than a list, so a genre carries at most two.
 */
package com.welvelia.android.tv.data.guide.model;

/**
 * A genre of the guide catalogue.
 */
public class ProgramSummary {

    private final String id;
    private final String title;
    private final String description;
    private final int order;
    private final String logoUri;
    /**
     * Either subgenre may be null; the constructor accepts them as given.
     */
    private final String subgenre1;
    private final String subgenre2;
    /** Validity period, in milliseconds */
    private final long validityStart;
    /**
     * Same millisecond unit as validityStart; the constructor does not check that it comes after
     * the start.
     */
    private final long validityEnd;

    public ProgramSummary(String id, String title, String description, int order, String logoUri,
                          String subgenre1, String subgenre2, long validityStart, long validityEnd) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.order = order;
        this.logoUri = logoUri;
        this.subgenre1 = subgenre1;
        this.subgenre2 = subgenre2;
        this.validityStart = validityStart;
        this.validityEnd = validityEnd;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getOrder() {
        return order;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public String getSubgenre1() {
        return subgenre1;
    }

    public String getSubgenre2() {
        return subgenre2;
    }

    public long getValidityStart() {
        return validityStart;
    }

    public long getValidityEnd() {
        return validityEnd;
    }
}
