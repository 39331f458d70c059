package com.welvelia.android.tv.replay.data;

import android.text.TextUtils;

import com.welvelia.android.tv.e.api.urls.TvServiceClient.ProductSection;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>Category information object to get from replay services.</p>
 */
public class ReplayCategoryData
{

	private String id;
	private String link;
	private String title;
	private String subtitle;
	private String description;
	private String synopsis;
	private String credits;
	private String genre;
	private int position;
	private boolean hidden;
	private boolean playable;
	private List<ReplayCategoryData> subcategories;
	private List<ReplayItemData> items;
	private String director;
	private String writer;
	private String producer;
	private String cast;

	/**
	 * Builds a category with empty subcategory and item lists, so getSubcategories and getItems
	 * return non-null lists until setSubcategories replaces one.
	 */
	public ReplayCategoryData(final String pTitle, final String pSubtitle, final String pDescription, final String pSynopsis, final String pCredits,
	    final String pGenre, final int pPosition, final boolean pHidden, final boolean pPlayable)
	{
		title = pTitle;
		subtitle = pSubtitle;
		description = pDescription;
		synopsis = pSynopsis;
		credits = pCredits;
		genre = pGenre;
		position = pPosition;
		hidden = pHidden;
		playable = pPlayable;

		subcategories = new LinkedList<ReplayCategoryData>();
		items = new LinkedList<ReplayItemData>();
	}

	/**
	 * This constructor leaves subcategories and items null and stores pType as the genre. Readers
	 * of either list must handle null, as ReplayMapper does.
	 */
	public ReplayCategoryData(final String pLabel, final String pObjectId, final String pUrl, final String pType, final boolean pHidden,
	    final boolean pPlayable)
	{
		title = pLabel;
		id = pObjectId;
		link = pUrl;
		genre = pType;
		hidden = pHidden;
		playable = pPlayable;
	}

	@Override
	public String toString()
	{
		return "";
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public void setSubtitle(final String pSubtitle)
	{
		this.subtitle = pSubtitle;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String pDescription)
	{
		this.description = pDescription;
	}

	public String getSynopsis()
	{
		return synopsis;
	}

	public void setSynopsis(final String pSynopsis)
	{
		this.synopsis = pSynopsis;
	}

	public String getCredits()
	{
		return credits;
	}

	public void setCredits(final String pCredits)
	{
		this.credits = pCredits;
	}

	public String getGenre()
	{
		return genre;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(final int pPosition)
	{
		this.position = pPosition;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public boolean isPlayable()
	{
		return playable;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(final String pUrl)
	{
		this.link = pUrl;
	}

	public String getId()
	{
		return id;
	}

	public void setId(final String pId)
	{
		this.id = pId;
	}

	public List<ReplayCategoryData> getSubcategories()
	{
		return subcategories;
	}

	public void setSubcategories(final List<ReplayCategoryData> pSubcategories)
	{
		this.subcategories = pSubcategories;
	}

	public List<ReplayItemData> getItems()
	{
		return items;
	}

	public void setDirector(final String pDirector)
	{
		this.director = pDirector;
	}

	public String getDirector()
	{
		return director;
	}

	public void setWriter(final String pWriter)
	{
		this.writer = pWriter;
	}

	public String getWriter()
	{
		return writer;
	}

	public void setProducer(final String pProducer)
	{
		this.producer = pProducer;
	}

	public String getProducer()
	{
		return producer;
	}

	public void setCast(final String pCast)
	{
		this.cast = pCast;
	}

	public String getCast()
	{
		return cast;
	}

	// METHODES

	/**
	 * Quelle que soit la source des donn√©es, determine correctement si le contenant
	 * est de type live.
	 * @return <code>true</code> si live sinon <code>false</code>
	 */
	public boolean isLive()
	{
		// Live means a non-empty id and no link. Id "42" with a null link gives true; any
		// non-empty link gives false whatever the id.
		return !TextUtils.isEmpty(id) && TextUtils.isEmpty(link);
	}

	/**
	 * Formate l'url de l'image suivant un conteneur de type live ou VOD
	 * @param pSize
	 * Taille souhaitee de l'image
	 * @return URL de l'image
	 */
	public String getImageUrl(final ImageSize pSize)
	{
		// The image path is taken from credits. Only the section depends on isLive.
		return formatImageUrl(pSize, isLive() ? ProductSection.LIVE : ProductSection.BARAKA, credits);
	}

	/**
	 * Formate l'url de l'image suivant un conteneur de type live ou VOD
	 * @param pSize
	 * Taille souhaitee de l'image
	 * @param pSection
	 * Section du produit (live ou baraka)
	 * @param pUrl
	 * Path de l'image
	 * @return URL de l'image
	 */
	public static String formatImageUrl(final ImageSize pSize, final ProductSection pSection, final String pUrl)
	{
		String imageUrl;
		switch (pSize)
		{
			case SMALL:
				// SMALL requests a 165-wide image in the given section.
				imageUrl = UrlBuilder.imageUrl(true, pSection, pUrl, 165, -1);
				break;
			case ORIGINAL:
			// Any other size falls through to the original-size request with the given section.
			default:
				imageUrl = UrlBuilder.imageUrl(false, pSection, pUrl, -1, -1);
		}
		return imageUrl;
	}

	// ENUMS

	public enum ImageSize
	{
		ORIGINAL,
		SMALL
	}
}
