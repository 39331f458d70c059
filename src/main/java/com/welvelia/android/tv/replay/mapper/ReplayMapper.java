/*
 * Converts replay data objects into model builders: a category becomes a category builder whose
 * subcategories and items are mapped recursively and added already built, and an item becomes an
 * item builder with its fields, images, people and tags. The data classes are used as slots whose
 * getter names do not match the model setters they feed, so each getter is copied into the setter
 * written next to it. Optional values are copied only when non-empty or non-null, leaving the
 * builder's defaults otherwise. Callers get unbuilt builders, so they can check hasId or add
 * fields before build.
 */
package com.welvelia.android.tv.replay.mapper;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.util.AgeRatingMapper;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.replay.ReplayPerson;
import com.welvelia.android.tv.model.replay.ReplayPersonList;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.replay.data.ReplayCategoryData;
import com.welvelia.android.tv.replay.data.ReplayItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapper permettant de convertir les données de replay en objets du modèle.
 */
public class ReplayMapper
{

	/**
	 * Builds the whole tree under pCategoryData; pPersonList can only reach the top call, since
	 * nested categories are mapped with null, and even there it is applied only when the category
	 * is live.
	 */
	public static SFRReplayCategory.CategoryBuilder toReplayCategory(final ReplayCategoryData pCategoryData, final ReplayPersonList pPersonList)
	{
		SFRReplayCategory.CategoryBuilder builder = SFRReplayCategory.builder();
		
		// The data's title holds the category id and its id the bundle id (see ReplayDatabaseRepository's
		// cursorToCategory): a null category id falls back to the bundle id. An empty one is kept as it is.
		if (pCategoryData.getTitle() != null) {
			builder.setId(pCategoryData.getTitle());
		} else {
			builder.setId(pCategoryData.getId());
		}
		builder.setTitle(pCategoryData.getSubtitle());
		builder.setActive(pCategoryData.isPlayable());
		// The bundle id is set only when non-empty; otherwise the builder keeps its own default.
		if (!TextUtils.isEmpty(pCategoryData.getId()))
		{
			builder.setBundleId(pCategoryData.getId());
		}

		// The bundle's legal mentions (as the link), rights, remote and action JSON and the person list
		// are copied only for live (top-level) categories, while non-live ones get only their parent id.
		// Since isLive requires an empty parent, a live category never carries one.
		if (pCategoryData.isLive())
		{
			if (!TextUtils.isEmpty(pCategoryData.getDirector()))
			{
				builder.setLink(pCategoryData.getDirector());
			}
			if (!TextUtils.isEmpty(pCategoryData.getWriter()))
			{
				builder.setDiffusionRightsJson(pCategoryData.getWriter());
			}
			if (!TextUtils.isEmpty(pCategoryData.getProducer()))
			{
				builder.setRemoteJson(pCategoryData.getProducer());
			}
			if (!TextUtils.isEmpty(pCategoryData.getCast()))
			{
				builder.setActionJson(pCategoryData.getCast());
			}
			if (pPersonList != null)
			{
				builder.setSkin(pPersonList);
			}
		}
		else {
			if (!TextUtils.isEmpty(pCategoryData.getLink()))
			{
				builder.setParentId(pCategoryData.getLink());
			}
		}
		
		// Category images take credits as the path, in the LIVE section when isLive holds and
		// BARAKA otherwise, so the same credits value gives a different URL depending on whether
		// link is empty.
		String image = pCategoryData.getImageUrl(ReplayCategoryData.ImageSize.ORIGINAL);
		if (!TextUtils.isEmpty(image))
		{
			builder.setImage(
					SFRImageInfo.builder()
					.setUri(image)
					.build());
		}
		
		// The SMALL variant, width 165, becomes the logo and ORIGINAL the image; each is set only
		// if UrlBuilder returns a non-empty string.
		String imageSmall = pCategoryData.getImageUrl(ReplayCategoryData.ImageSize.SMALL);
		if (!TextUtils.isEmpty(imageSmall))
		{
			builder.setLogo(
					SFRImageInfo.builder()
					.setUri(imageSmall)
					.build());
		}
		
		
		if (!TextUtils.isEmpty(pCategoryData.getDescription()))
		{
			builder.setDescription(pCategoryData.getDescription());
		}
		if (!TextUtils.isEmpty(pCategoryData.getSynopsis()))
		{
			builder.setSummary(pCategoryData.getSynopsis());
		}
		if (!TextUtils.isEmpty(pCategoryData.getGenre()))
		{
			builder.setGenre(pCategoryData.getGenre());
		}
		
		// Recursion has no depth limit; each subcategory is fully mapped with its own items before
		// the hasId check, and one without an id is dropped together with its contents.
		List<ReplayCategoryData> subCats = pCategoryData.getSubcategories();
		if (subCats != null && !subCats.isEmpty())
		{
			for (ReplayCategoryData subCat : subCats)
			{
				SFRReplayCategory.CategoryBuilder subCatBuilder = toReplayCategory(subCat, null);
				if (subCatBuilder.hasId())
				{
					builder.addSubcategory(subCatBuilder.build());
				}
			}
		}
		
		// Items whose builder has no id are skipped; the rest keep the order of the data list.
		List<ReplayItemData> items = pCategoryData.getItems();
		if (items != null && !items.isEmpty())
		{
			for (ReplayItemData item : items)
			{
				SFRReplayItem.ItemBuilder itemBuilder = toReplayItem(item);
				if (itemBuilder.hasId())
				{
					builder.addItem(itemBuilder.build());
				}
			}
		}
		
		return builder;
		
	}
	
    /**
     * A null argument throws NullPointerException at the first getter.
     */
    public static SFRReplayItem.ItemBuilder toReplayItem(final ReplayItemData replayItemData) {

        // Item slots: title is the id, subtitle the bundle id, description the parent id and
        // shortDescription the displayed title; unlike the fields below, these four are copied
        // even when null or empty.
        SFRReplayItem.ItemBuilder replayItemBuilder = SFRReplayItem.builder()
                                                                   .setId(replayItemData.getTitle())
                                                                   .setBundleId(replayItemData.getSubtitle())

                                                                   .setParentId(replayItemData.getDescription())
                                                                   .setTitle(replayItemData.getShortDescription());
        if (!TextUtils.isEmpty(replayItemData.getEpisodeTitle())) {
                replayItemBuilder.setDescription(replayItemData.getEpisodeTitle());
        }
        if (!TextUtils.isEmpty(replayItemData.getSeriesTitle())) {
            replayItemBuilder.setLongDescription(replayItemData.getSeriesTitle());
        }
        
        // Summary
        if (!TextUtils.isEmpty(replayItemData.getSummary())) {
            replayItemBuilder.setGenre(replayItemData.getSummary());
        }
        
        // Images
        final String bigImgUrl = replayItemData.getImageUrl(ReplayItemData.ImageSize.ORIGINAL);
        // Both image URLs come from imagePath in the BARAKA section, an empty string unless
        // setImagePath was called, and each is kept only if UrlBuilder returns a non-empty string.
        if (!TextUtils.isEmpty(bigImgUrl)) {
            replayItemBuilder.setImage(SFRImageInfo.builder().setUri(bigImgUrl).build());
        }

        final String smallImgUrl = replayItemData.getImageUrl(ReplayItemData.ImageSize.SMALL);
        if (!TextUtils.isEmpty(smallImgUrl)) {
            replayItemBuilder.setThumbnail(SFRImageInfo.builder().setUri(smallImgUrl).build());
        }
        
        // Le rang de l'item
        if (replayItemData.getRank() != null) {
            replayItemBuilder.setDurationInSeconds(replayItemData.getRank());
        }
        
        // The category string is used twice under the same non-empty check: stored as the
        // broadcast date text here, and parsed by DateUtils.parseDateTime into milliseconds just
        // below.
        if (!TextUtils.isEmpty(replayItemData.getCategory())) {
        	replayItemBuilder.setBroadcastDate(replayItemData.getCategory());
        }

        // Date du programme
        if (!TextUtils.isEmpty(replayItemData.getCategory())) {
            replayItemBuilder.setBroadcastDateInMs(DateUtils.parseDateTime(replayItemData.getCategory()));
        }
        
        if (!TextUtils.isEmpty(replayItemData.getLanguage())) {
        	replayItemBuilder.setEndDiffusionDate(replayItemData.getLanguage());
        }
        
        // intValue runs only after the null check, so a missing value is skipped instead of
        // throwing on unboxing.
        if (replayItemData.getContentType() !=  null) {
        	replayItemBuilder.setAgeRating(replayItemData.getContentType().intValue());
        }
        
        
        // Classification d'age
        if (replayItemData.getEpisode() != null) {

            // The episode value is read as an age level index; if AgeRatingMapper.fromLevelIndex
            // gives null for it, no kind is set.
            SFRCommonType.AgeRating age = AgeRatingMapper.fromLevelIndex(replayItemData.getEpisode().intValue());
            if (age != null) {
                replayItemBuilder.setKind(age);
            }
        }
        
        // Année de création
        if (replayItemData.getYear() != null) {
        	replayItemBuilder.setEpisodeNumber(replayItemData.getYear().intValue());
        }
        
        if (!TextUtils.isEmpty(replayItemData.getAuthor())) {
            replayItemBuilder.setProvider(replayItemData.getAuthor());
        }
        
        if (!TextUtils.isEmpty(replayItemData.getOriginalTitle())) {
            replayItemBuilder.setSourceId(replayItemData.getOriginalTitle());
        }
        
        if (replayItemData.getViewCount() != null) {
            replayItemBuilder.setSeasonNumber(replayItemData.getViewCount().intValue());
        }
        
        if (replayItemData.getLikeCount() != null) {
            replayItemBuilder.setPosition(replayItemData.getLikeCount().intValue());
        }

        if (!TextUtils.isEmpty(replayItemData.getStreamUrl())) {
        	replayItemBuilder.setEpisodeLabel(replayItemData.getStreamUrl());
        }
        
        if (replayItemData.getRating() != null) {
        	replayItemBuilder.setSortIndex(replayItemData.getRating().intValue());
        }

        if (replayItemData.getMinAge() != null) {
        	replayItemBuilder.setPriority(replayItemData.getMinAge().intValue());
        }
        
        if (!TextUtils.isEmpty(replayItemData.getKeywords())) {
        	replayItemBuilder.setProviderId(replayItemData.getKeywords());
        }
        
        if (!TextUtils.isEmpty(replayItemData.getCopyright())) {
        	replayItemBuilder.setCuid(replayItemData.getCopyright());
        }
        
        // Réalisateurs
        String[] directors = replayItemData.getDirectors();
        // Each director becomes a CREW person with function REALISATEUR, added before any actor,
        // so all directors precede all actors in the person list in their raw order; an empty raw
        // string still adds one person with an empty name.
        if (directors != null) {
        	for (String director : directors) {
        		replayItemBuilder.addPerson(ReplayPerson.builder()
        										.setRole(ReplayPerson.PersonRole.CREW)
        										.setPerson(ServiceInfo2.builder()
        												.setRealName(director)
        												.setFunction("REALISATEUR")
        												.build())
        										.build());
        	}
        }
        
        // Acteurs
        String[] actors = replayItemData.getActors();
        // Actors follow the same rules as directors, as CAST persons with function ACTEUR.
        if (actors != null) {
        	for (String actor : actors) {
        		replayItemBuilder.addPerson(ReplayPerson.builder()
        										.setRole(ReplayPerson.PersonRole.CAST)
        										.setPerson(ServiceInfo2.builder()
        												.setRealName(actor)
        												.setFunction("ACTEUR")
        												.build())
        										.build());
        	}
        }
        
        // Tags
        String[] tags = replayItemData.getTags();
        // Tags are collected into one list and set once, so a null tagsRaw leaves tags unset while
        // an empty one gives a single empty label.
        if (tags != null) {
        	List<LabeledItem> labeledTags = new ArrayList<LabeledItem>();
        	for (String tag : tags) {
        		labeledTags.add(LabeledItem.builder().setLabel(tag).build());
        	}
        	replayItemBuilder.setTags(labeledTags);
        }
        
        // Returned unbuilt so toReplayCategory can test hasId before building.
        return replayItemBuilder;
    }

}
