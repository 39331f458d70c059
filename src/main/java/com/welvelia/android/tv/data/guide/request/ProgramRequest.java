/*
 * Holds the details of one guide programme: channel, ids, title, image name and start and end
 * times are fixed at construction, and the remaining descriptive values are filled in through
 * setters. The boxed Integer fields stay null until set, while the four boolean flags default to
 * false. serialize turns the attached RequestParams list into a JSON array string, reading only
 * the names, function and role of each person.
 */
package com.welvelia.android.tv.data.guide.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The details of one programme of the guide, as the programme details service sends them.
 */
public class ProgramRequest {

    private final int channelId;
    private final String programId;
    private final String title;
    private final String imageName;
    /** Start and end, in milliseconds */
    private final long startTime;
    private final long endTime;

    private String uniqueId;
    private String genre;
    private String review;
    private String subTitle;
    private String summary;
    /**
     * Boxed counters and ratings stay null when never set, unlike the boolean flags below.
     */
    private Integer episodeNumber;
    private Integer episodeQuantity;
    private Integer seasonNumber;
    private Integer csa;
    private Integer year;
    private Integer movieRating;
    private Integer primeTime;
    /**
     * Primitive flags default to false until their setters run, so a false value cannot be told
     * apart from one never set.
     */
    private boolean hd;
    private boolean vm;
    private boolean startOverActive;
    private boolean startOverControls;
    /**
     * Stored as given by setPeoples; serialize reads it at call time, so later changes to the list
     * show in its output.
     */
    private List<RequestParams> peoples;

    public ProgramRequest(int channelId, String programId, String title, String imageName, long startTime, long endTime) {
        this.channelId = channelId;
        this.programId = programId;
        this.title = title;
        this.imageName = imageName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getProgramId() {
        return programId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageName() {
        return imageName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(Integer episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public Integer getEpisodeQuantity() {
        return episodeQuantity;
    }

    public void setEpisodeQuantity(Integer episodeQuantity) {
        this.episodeQuantity = episodeQuantity;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public Integer getCsa() {
        return csa;
    }

    public void setCsa(Integer csa) {
        this.csa = csa;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getMovieRating() {
        return movieRating;
    }

    public void setMovieRating(Integer movieRating) {
        this.movieRating = movieRating;
    }

    public Integer getPrimeTime() {
        return primeTime;
    }

    public void setPrimeTime(Integer primeTime) {
        this.primeTime = primeTime;
    }

    public boolean isHd() {
        return hd;
    }

    public void setHd(boolean hd) {
        this.hd = hd;
    }

    public boolean isVm() {
        return vm;
    }

    public void setVm(boolean vm) {
        this.vm = vm;
    }

    public boolean isStartOverActive() {
        return startOverActive;
    }

    public void setStartOverActive(boolean startOverActive) {
        this.startOverActive = startOverActive;
    }

    public boolean isStartOverControls() {
        return startOverControls;
    }

    public void setStartOverControls(boolean startOverControls) {
        this.startOverControls = startOverControls;
    }

    public List<RequestParams> getPeoples() {
        return peoples;
    }

    public void setPeoples(List<RequestParams> peoples) {
        this.peoples = peoples;
    }

    /**
     * @return the people as a JSON array of their names, function and role; null without people
     */
    public String serialize() {
        // No list gives null, while an empty list goes on to produce the string [].
        if (peoples == null) {
            return null;
        }
        final JSONArray array = new JSONArray();
        try {
            // Each person becomes one object, in list order, with the keys first_name, last_name,
            // function and role; programId is left out, so a list of one person gives a
            // one-element array.
            for (RequestParams person : peoples) {
                array.put(new JSONObject()
                        .put("first_name", person.getFirstName())
                        .put("last_name", person.getLastName())
                        .put("function", person.getFunction())
                        .put("role", person.getRole()));
            }
        } catch (JSONException e) {
            // A JSONException drops the whole result to null rather than returning a partial
            // array.
            return null;
        }
        // Compact JSON text with no whitespace between elements.
        return array.toString();
    }
}
