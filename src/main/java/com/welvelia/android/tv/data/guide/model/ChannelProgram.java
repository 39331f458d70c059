/*
 * Holds one bundle of the guide catalogue as a plain value: the ten catalogue fields are passed to
 * the constructor and fixed, while the rights, remote and action data, the subscription
 * information and the skin stay null until their setters are called. Nothing here checks or
 * combines the values; each getter returns its field as stored.
 */
package com.welvelia.android.tv.data.guide.model;

/**
 * A bundle (channel package) of the guide catalogue.
 */
public class ChannelProgram {

    private final String id;
    private final String title;
    private final String description;
    private final int order;
    private final String bundleType;
    private final String logoUri;
    private final String legalMentions;
    private final boolean mainDisplay;
    /** Validity period, in milliseconds */
    private final long validityStart;
    private final long validityEnd;

    /**
     * Kept as raw JSON text; nothing in this class parses it, so its form is whatever the caller
     * stores.
     */
    private String diffusionRightsJson;
    private String remoteJson;
    private String actionJson;
    /**
     * Null until set; TextLabels.isEmpty then tells a blank value, with neither text nor link,
     * from a filled one.
     */
    private TextLabels subscriptionInfo;
    /**
     * A map from type to image or colour value; null until setSkin is called, so readers must
     * handle both null and an empty map.
     */
    private ThemeColors skin;

    /**
     * Stores the validity bounds as given, without checking that validityStart comes before
     * validityEnd.
     */
    public ChannelProgram(String id, String title, String description, int order, String bundleType,
                          String logoUri, String legalMentions, boolean mainDisplay,
                          long validityStart, long validityEnd) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.order = order;
        this.bundleType = bundleType;
        this.logoUri = logoUri;
        this.legalMentions = legalMentions;
        this.mainDisplay = mainDisplay;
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

    public String getBundleType() {
        return bundleType;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public String getLegalMentions() {
        return legalMentions;
    }

    public boolean isMainDisplay() {
        return mainDisplay;
    }

    public long getValidityStart() {
        return validityStart;
    }

    public long getValidityEnd() {
        return validityEnd;
    }

    public String getDiffusionRightsJson() {
        return diffusionRightsJson;
    }

    public void setDiffusionRightsJson(String diffusionRightsJson) {
        this.diffusionRightsJson = diffusionRightsJson;
    }

    public String getRemoteJson() {
        return remoteJson;
    }

    public void setRemoteJson(String remoteJson) {
        this.remoteJson = remoteJson;
    }

    public String getActionJson() {
        return actionJson;
    }

    public void setActionJson(String actionJson) {
        this.actionJson = actionJson;
    }

    public TextLabels getSubscriptionInfo() {
        return subscriptionInfo;
    }

    public void setSubscriptionInfo(TextLabels subscriptionInfo) {
        this.subscriptionInfo = subscriptionInfo;
    }

    public ThemeColors getSkin() {
        return skin;
    }

    public void setSkin(ThemeColors skin) {
        this.skin = skin;
    }
}
