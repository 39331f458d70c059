/*
 * Holds the resource ids, sort order and kind that describe one login account provider, and
 * flattens them into an Android Parcel so the object can be passed between components. Optional
 * ids are boxed Integers where null means absent. writeToParcel records one presence flag per
 * optional id and then writes every int value, and the private Parcel constructor reads the flags
 * and values back in exactly the same order. After construction only the title id can change,
 * through a setter that returns the instance.
 */
package com.welvelia.android.theme.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginAccountProvider implements Parcelable {
    private final Integer logoResId;
    private final Integer labelResId;
    private final Integer hintResId;
    private final int sortOrder;

    private Integer titleResId;
    private Integer subtitleResId;
    private Integer tintResId;
    private final int kind;
    private final Integer backgroundResId;
    private boolean showHelp;

    /**
     * Same as the full constructor with showHelp set to true, so the help link is shown by
     * default.
     */
    public LoginAccountProvider(Integer logoResId, Integer labelResId, Integer hintResId, int sortOrder, Integer titleResId, Integer subtitleResId, Integer tintResId, int kind, Integer backgroundResId) {
        this(logoResId, labelResId, hintResId, sortOrder, titleResId, subtitleResId, tintResId, kind, backgroundResId, true);
    }

    public LoginAccountProvider(Integer logoResId, Integer labelResId, Integer hintResId, int sortOrder, Integer titleResId, Integer subtitleResId, Integer tintResId, int kind, Integer backgroundResId, boolean showHelp) {
        this.logoResId = logoResId;
        this.labelResId = labelResId;
        this.hintResId = hintResId;
        this.sortOrder = sortOrder;
        this.titleResId = titleResId;
        this.subtitleResId = subtitleResId;
        this.tintResId = tintResId;
        this.kind = kind;
        this.backgroundResId = backgroundResId;
        this.showHelp = showHelp;
    }

    public Integer getLogoResId() {
        return logoResId;
    }

    public Integer getLabelResId() {
        return labelResId;
    }

    public Integer getHintResId() {
        return hintResId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public Integer getTitleResId() {
        return titleResId;
    }

    /**
     * Returns this so the call can be chained inside an expression.
     */
    public LoginAccountProvider setTitleResId(Integer titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public Integer getSubtitleResId() {
        return subtitleResId;
    }

    public Integer getTintResId() {
        return tintResId;
    }

    public int getKind() {
        return kind;
    }

    public Integer getBackgroundResId() {
        return backgroundResId;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eight flags: the first seven say whether each nullable id is set, and the last carries
        // showHelp itself, so that boolean needs no separate write.
        boolean[] pres = new boolean[8];
        pres[0] = logoResId != null;
        pres[1] = labelResId != null;
        pres[2] = hintResId != null;
        pres[3] = backgroundResId != null;
        pres[4] = titleResId != null;
        pres[5] = subtitleResId != null;
        pres[6] = tintResId != null;
        pres[7] = showHelp;
        dest.writeBooleanArray(pres);

        // An absent id is written as 0 only to fill its slot; the flags decide on read whether
        // that 0 means null. The nine ints must keep this order, which the Parcel constructor
        // mirrors field by field.
        dest.writeInt(logoResId != null? logoResId : 0);
        dest.writeInt(labelResId != null? labelResId : 0);
        dest.writeInt(hintResId != null? hintResId : 0);
        dest.writeInt(sortOrder);
        dest.writeInt(kind);
        dest.writeInt(backgroundResId != null? backgroundResId : 0);
        dest.writeInt(titleResId != null? titleResId : 0);
        dest.writeInt(subtitleResId != null? subtitleResId : 0);
        dest.writeInt(tintResId != null? tintResId : 0);
    }

    /**
     * Reads the flag array first because writeToParcel wrote it first; its length of 8 must match
     * what was written.
     */
    private LoginAccountProvider(Parcel in) {
        boolean[] pres = new boolean[8];
        in.readBooleanArray(pres);

        int logoRes = in.readInt();
        // A value is kept only when its flag is set: a null title is written as flag false plus
        // int 0 and reads back as null, not 0.
        logoResId = pres[0] ? logoRes : null;

        int labelRes = in.readInt();
        labelResId = pres[1] ? labelRes : null;

        int hintRes = in.readInt();
        hintResId = pres[2] ? hintRes : null;

        sortOrder = in.readInt();
        kind = in.readInt();

        int backgroundRes = in.readInt();
        backgroundResId = pres[3] ? backgroundRes : null;

        int titleRes = in.readInt();
        titleResId = pres[4] ? titleRes : null;

        int stitleRes = in.readInt();
        subtitleResId = pres[5] ? stitleRes : null;

        int tintRes = in.readInt();
        tintResId = pres[6] ? tintRes : null;

        // showHelp comes only from the flag array; no int was written for it.
        showHelp = pres[7];
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Required by the Parcelable contract; createFromParcel hands the parcel to the private
     * constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<LoginAccountProvider> CREATOR =
            new Parcelable.Creator<LoginAccountProvider>() {
                @Override
                public LoginAccountProvider createFromParcel(Parcel source) {
                    return new LoginAccountProvider(source);
                }
                @Override
                public LoginAccountProvider[] newArray(int size) {
                    return new LoginAccountProvider[size];
                }
            };
}
