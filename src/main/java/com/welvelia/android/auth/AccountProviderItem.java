package com.welvelia.android.auth;

/**
 * A sign-in provider offered on the account screen: its logo, name and title resources, the
 * colour of its button in the list of other providers, the colour behind its sign-in dialog, and
 * whether its help link is shown.
 */
public class AccountProviderItem {

    private final Integer iconRes;
    private final Integer nameRes;
    private final Integer subtitleRes;
    private final int buttonColorRes;
    private final int badgeRes;
    private final boolean enabled;

    public AccountProviderItem(Integer iconRes, Integer nameRes, Integer subtitleRes, int buttonColorRes, int badgeRes) {
        this(iconRes, nameRes, subtitleRes, buttonColorRes, badgeRes, true);
    }

    public AccountProviderItem(Integer iconRes, Integer nameRes, Integer subtitleRes, int buttonColorRes, int badgeRes, boolean enabled) {
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.subtitleRes = subtitleRes;
        this.buttonColorRes = buttonColorRes;
        this.badgeRes = badgeRes;
        this.enabled = enabled;
    }

    public Integer getIconRes() {
        return iconRes;
    }

    public Integer getNameRes() {
        return nameRes;
    }

    public Integer getSubtitleRes() {
        return subtitleRes;
    }

    public int getButtonColorRes() {
        return buttonColorRes;
    }

    public Integer getBadgeRes() {
        return badgeRes;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
