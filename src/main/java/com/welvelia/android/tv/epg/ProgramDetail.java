package com.welvelia.android.tv.epg;

import java.util.List;

/**
 * Detail of one diffusion, carried inside DetailResponse. No code in this class assigns the
 * fields, so they are only read through the getters. A primitive field left unset stays 0 or
 * false, and an object field stays null. toString always returns an empty string.
 */
public class ProgramDetail {

    @com.google.a.a.c_2(a = "Id")
    private int Id;

    @com.google.a.a.c_2(a = "Picture")
    private String Picture;

    @com.google.a.a.c_2(a = "Title")
    private String Title;

    @com.google.a.a.c_2(a = "Category")
    private String Category;

    @com.google.a.a.c_2(a = "EndTimeStamp")
    private long EndTimeStamp;

    @com.google.a.a.c_2(a = "IsStartoverable")
    private boolean IsStartoverable;

    @com.google.a.a.c_2(a = "StartTimeStamp")
    private long StartTimeStamp;

    @com.google.a.a.c_2(a = "CSA")
    private String CSA;

    @com.google.a.a.c_2(a = "Critic")
    private String Critic;

    @com.google.a.a.c_2(a = "Definition")
    private String Definition;

    @com.google.a.a.c_2(a = "Directors")
    private List<String> Directors;

    @com.google.a.a.c_2(a = "Duration")
    private int Duration;

    @com.google.a.a.c_2(a = "EpisodeNumber")
    private int EpisodeNumber;

    @com.google.a.a.c_2(a = "Rating")
    private int Rating;

    @com.google.a.a.c_2(a = "SeasonNumber")
    private int SeasonNumber;

    @com.google.a.a.c_2(a = "Synopsis")
    private String Synopsis;

    @com.google.a.a.c_2(a = "Version")
    private String Version;

    @com.google.a.a.c_2(a = "Year")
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
     * Returns the held list itself, so a caller's changes show here, and it may be null.
     */
    public List<String> getDirectors() {
        return Directors;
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

    @Override
    public String toString() {
        return "";
    }
}
