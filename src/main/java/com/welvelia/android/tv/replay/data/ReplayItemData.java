/*
 * Holds one replay item as plain fields filled through setters, with no checks on the values. The
 * three multi-value fields are stored raw with =#= between values, and getDirectors, getActors and
 * getTags split them back into arrays each time they are called. Image URLs are built from
 * imagePath through UrlBuilder, and encodeValues is the static counterpart that URL-encodes each
 * value of such a raw string.
 */
package com.welvelia.android.tv.replay.data;

import android.text.TextUtils;

import com.welvelia.android.tv.e.api.urls.TvServiceClient.ProductSection;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReplayItemData
{

	private String title;
	private String subtitle;
	
	private String description;
	private String shortDescription;
	
	private String episodeTitle;
	private String seriesTitle;
	private String summary;
	
	private String imagePath;
	
	/**
	 * Numeric metadata uses Integer so that null can mean absent; the mapper copies each of these
	 * only when it is non-null.
	 */
	private Integer rank;
	private String category;
	private Integer contentType;
	private Integer episode;
	private Integer year;
	private String author;
	private Integer duration;
	private String copyright;
	
	/**
	 * Unlike the Integer fields this is a primitive, so it reads 0 when never set.
	 */
	private int playbackPosition;
	private String originalTitle;
	private Integer viewCount;
	private Integer likeCount;
	private String streamUrl;
	private Integer rating;
	private Integer minAge;
	private String keywords;
	private String language;
	
	private boolean subtitled;
	private String directorsRaw;
	private String actorsRaw;
	private String tagsRaw;

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);

	/**
	 * This is a separate enum from ReplayCategoryData.ImageSize, so a value of one cannot be
	 * passed where the other is expected.
	 */
	public enum ImageSize { ORIGINAL, SMALL }
	
	/**
	 * Only these three fields come from the constructor; shortDescription and imagePath start as
	 * empty strings rather than null, so getImageUrl hands UrlBuilder an empty path until
	 * setImagePath is called, and every other object field stays null.
	 */
	public ReplayItemData(String pTitle, String pSubtitle, String pDescription)
	{
		this.title        = pTitle;
		this.subtitle     = pSubtitle;
		this.description  = pDescription;
		
		this.shortDescription = "";
		this.imagePath = "";
	}
    
    public String getTitle() {
		return title;
	}
    
	public String getSubtitle() {
		return subtitle;
	}
    
    public String getDescription() {
		return description;
	}
    
    public String getShortDescription() {
		return shortDescription;
	}
    
    public void setShortDescription(final String shortDescription) {
		this.shortDescription = shortDescription;
	}
    
	public String getEpisodeTitle() {
		return episodeTitle;
	}
    
	public void setEpisodeTitle(final String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}
    
	public String getSeriesTitle() {
		return seriesTitle;
	}
    
	public void setSeriesTitle(final String seriesTitle) {
		this.seriesTitle = seriesTitle;
	}
    
	public String getSummary() {
		return summary;
	}
    
	public void setSummary(final String summary) {
		this.summary = summary;
	}
    
    public String getImagePath() {
		return imagePath;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Integer getRank() {
		return rank;
	}
    
    public void setRank(Integer rank) {
		this.rank = rank;
	}
    
	public String getCategory() {
		return category;
	}
    
	public void setCategory(String category) {
		this.category = category;
	}
    
	public String getLanguage() {
		return language;
	}
    
	public Integer getContentType() {
		return contentType;
	}
    
	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}
    
	public Integer getEpisode() {
		return episode;
	}
    
	public void setEpisode(Integer episode) {
		this.episode = episode;
	}
    
	public Integer getYear() {
		return year;
	}
    
	public void setYear(Integer year) {
		this.year = year;
	}
    
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public Integer getDuration() {
		return duration;
	}
    
	public void setDuration(final Integer duration) {
		this.duration = duration;
	}
    
	public String getCopyright() {
		return copyright;
	}
    
	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}
    
	public int getPlaybackPosition() {
		return playbackPosition;
	}
    
	public void setPlaybackPosition(int playbackPosition) {
		this.playbackPosition = playbackPosition;
	}
    
	public String getOriginalTitle() {
		return originalTitle;
	}
    
	public void setOriginalTitle(final String originalTitle) {
		this.originalTitle = originalTitle;
	}
    
	public Integer getViewCount() {
		return viewCount;
	}
    
	public void setViewCount(Integer viewCount) {
		this.viewCount = viewCount;
	}
    
	public Integer getLikeCount() {
		return likeCount;
	}
    
	public void setLikeCount(Integer likeCount) {
		this.likeCount = likeCount;
	}
    
	public String getStreamUrl() {
		return streamUrl;
	}
    
	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}
    
	public Integer getRating() {
		return rating;
	}
    
	public void setRating(Integer rating) {
		this.rating = rating;
	}
    
	public Integer getMinAge() {
		return minAge;
	}
    
	public void setMinAge(Integer minAge) {
		this.minAge = minAge;
	}
    
	public String getDirectorsRaw() {
		return directorsRaw;
	}
    
    /**
     * Returns null when no raw value was set. String.split drops trailing empty strings, so a raw
     * value ending in =#=, as encodeValues produces, gives no empty last element: "a=#=b=#="
     * yields {"a", "b"}, while an empty raw string still yields one empty element.
     */
    public String[] getDirectors() {
		return directorsRaw == null ? null : directorsRaw.split("=#=");
	}
    
	public void setDirectorsRaw(final String directors) {
		this.directorsRaw = directors;
	}
    
	public String getActorsRaw() {
		return actorsRaw;
	}
    
    /**
     * Same splitting and null rule as getDirectors.
     */
    public String[] getActors() {
		return actorsRaw == null ? null : actorsRaw.split("=#=");
	}
    
	public void setActorsRaw(final String actors) {
		this.actorsRaw = actors;
	}
    
	public String getTagsRaw() {
		return tagsRaw;
	}
	
	/**
	 * Same splitting and null rule as getDirectors.
	 */
	public String[] getTags() {
		return tagsRaw == null ? null : tagsRaw.split("=#=");
	}

	public void setTagsRaw(String tagsRaw) {
		this.tagsRaw = tagsRaw;
	}
	
	public String getKeywords() {
		return keywords;
	}
	
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public boolean isSubtitled()
	{
		return subtitled;
	}

    @Override
    public String toString() {
        return "";
    }

    // Methodes
    
    public String getImageUrl( final ImageSize pSize)
    {
    	// A null pSize throws NullPointerException in the switch of formatImageUrl.
    	return formatImageUrl(pSize, imagePath);
    }
   
    public static String formatImageUrl( final ImageSize pSize, String pUrl)
    {
    	String imageUrl;
		// SMALL sends true with width 165 and height -1; ORIGINAL, and anything else through
		// default, sends false with -1 for both, and the section is BARAKA in every case.
		switch (pSize) {
			case SMALL:
		    	imageUrl = UrlBuilder.imageUrl(true, ProductSection.BARAKA, pUrl, 165, -1);
				break;
			case ORIGINAL:
			default:
				imageUrl = UrlBuilder.imageUrl(false, ProductSection.BARAKA, pUrl, -1, -1);
		}
		return imageUrl;
    }
    
    /**
     * Re-encodage les multi-valeurs.
     * @param pValuesString
     * Valeurs multiple separees par <code>=#=</code> a encoder 
     * @return Chaine multi-valeur encodee
     */
    public static String encodeValues(String pValuesString)
    {
    	// Null or empty input is returned unchanged.
    	if (!TextUtils.isEmpty(pValuesString))
    	{
    		// Each value is encoded on its own so the =#= separators stay as they are; the
    		// separator is appended after every value, including the last, so "x=#=y" becomes
    		// encoded x, =#=, encoded y, =#=, and the split in getDirectors and the like drops
    		// that trailing empty piece again.
    		String[] values = pValuesString.split("=#=");
    		StringBuilder sb = new StringBuilder();
    		for (String v : values) {
    			// Encodage HTTP
    			sb.append(StringUtils.urlEncode(v)
    				       + "=#=");
    		}
    		pValuesString = sb.toString();
    	}
    	return pValuesString;
    }
}
