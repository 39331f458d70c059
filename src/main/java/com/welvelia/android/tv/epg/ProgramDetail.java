/*
 * Gson model of one program's detail, filled from the "Data" key of the DetailResponse that
 * DiffusionDetailApi returns. Each field is bound to a capitalized JSON key through
 * SerializedName, and each getter returns its field as stored. Fields missing from the JSON keep
 * Java defaults: 0 for numbers, false for the boolean, and null for strings and lists.
 */
package com.welvelia.android.tv.epg;

import java.util.List;

public class ProgramDetail {

    @com.google.gson.annotations.SerializedName("Id")
    private int Id;

    @com.google.gson.annotations.SerializedName("Picture")
    private String Picture;

    @com.google.gson.annotations.SerializedName("Title")
    private String Title;

    @com.google.gson.annotations.SerializedName("Category")
    private String Category;

    /**
     * Start and end stamps are kept as received; no unit conversion happens here.
     */
    @com.google.gson.annotations.SerializedName("EndTimeStamp")
    private long EndTimeStamp;

    @com.google.gson.annotations.SerializedName("IsStartoverable")
    private boolean IsStartoverable;

    @com.google.gson.annotations.SerializedName("StartTimeStamp")
    private long StartTimeStamp;

    @com.google.gson.annotations.SerializedName("CSA")
    private String CSA;

    @com.google.gson.annotations.SerializedName("Critic")
    private String Critic;

    @com.google.gson.annotations.SerializedName("Definition")
    private String Definition;

    /**
     * The director and actor lists are null when their key is absent, not empty.
     */
    @com.google.gson.annotations.SerializedName("Directors")
    private List<String> Directors;

    @com.google.gson.annotations.SerializedName("Actors")
    private List<String> Actors;

    /**
     * Duration, Rating, Year and the other int fields are 0 when missing, which callers cannot
     * tell apart from a real zero.
     */
    @com.google.gson.annotations.SerializedName("Duration")
    private int Duration;

    @com.google.gson.annotations.SerializedName("EpisodeNumber")
    private int EpisodeNumber;

    @com.google.gson.annotations.SerializedName("Rating")
    private int Rating;

    @com.google.gson.annotations.SerializedName("SeasonNumber")
    private int SeasonNumber;

    @com.google.gson.annotations.SerializedName("Synopsis")
    private String Synopsis;

    @com.google.gson.annotations.SerializedName("Version")
    private String Version;

    @com.google.gson.annotations.SerializedName("Year")
    private int Year;

    public int getId() {
        return Id;
    }

    public String getPicture() {
        return Picture;
    }

    public String getTitle() {
        return Title;
    }

    public String getCategory() {
        return Category;
    }

    public long getEndTimeStamp() {
        return EndTimeStamp;
    }

    public boolean isStartoverable() {
        return IsStartoverable;
    }

    public long getStartTimeStamp() {
        return StartTimeStamp;
    }

    public String getCsa() {
        return CSA;
    }

    public String getCritic() {
        return Critic;
    }

    public String getDefinition() {
        return Definition;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this object.
     */
    public List<String> getDirectors() {
        return Directors;
    }

    public List<String> getActors() {
        return Actors;
    }

    public int getDuration() {
        return Duration;
    }

    public int getEpisodeNumber() {
        return EpisodeNumber;
    }

    public int getRating() {
        return Rating;
    }

    public int getSeasonNumber() {
        return SeasonNumber;
    }

    public String getSynopsis() {
        return Synopsis;
    }

    public String getVersion() {
        return Version;
    }

    public int getYear() {
        return Year;
    }

    /**
     * Returns empty text, so logging this object shows none of its fields.
     */
    @Override
    public String toString() {
        return "";
    }
}
