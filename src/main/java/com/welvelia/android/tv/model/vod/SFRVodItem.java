package com.welvelia.android.tv.model.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO de tout ou partie d'une offre VOD
 */
public class SFRVodItem extends SFRContent implements Parcelable
{
    /**
     * Interface sur capable de traiter les données Parcel de cette classe
     */
    public static final Parcelable.Creator<SFRVodItem> CREATOR = new Parcelable.Creator<SFRVodItem>() {
        @Override
        public SFRVodItem createFromParcel(Parcel in) {
            // Android locates a parcelable's creator through the static field named CREATOR. This
            // one must match the field order of writeToParcel in this class.
            return new SFRVodItem( in);
        }

        @Override
        public SFRVodItem[] newArray(int size) {
            return new SFRVodItem[size];
        }
    };

    /**
     * L'identifiant du parent (si différent de id, l'item est de granularité inférieur au conteneur)
     */
    protected String parentId;

    protected VodTypes.Provider catalog;

    protected String streamUrl;

    /**
     * Purchase details set on the item by the screens' data source (not parcelled).
     */
    protected transient PurchaseInfo purchaseInfo;

    public PurchaseInfo getPurchaseInfo()
    {
        if (purchaseInfo == null) {
            purchaseInfo = new PurchaseInfo();
        }
        return purchaseInfo;
    }

    public static class PurchaseInfo
    {
        private String priceId;

        public void setPriceId(String priceId)
        {
            this.priceId = priceId;
        }
    }

    public String getDownloadUrl()
    {
        return streamUrl;
    }

    /**
     * Le titre de l'item (si différent du titre du conteneur, le titre est de granularité inférieur au
     * conteneur)
     */
    protected String title3;

    /**
     * Le rang de l'item dans la liste globale des items (si différent de order, l'item est de
     * granularité inférieur au conteneur)
     */
    protected int rank;

    /**
     * Le type d'offre associé au conteneur
     */
    protected VodTypes.OfferType type;

    /**
     * Indicateur d'un contenu disponible (relatif à la plateforme et au type de l'item)
     */
    protected boolean isAvailable;

    /**
     * Les informations de l'image de la VOD
     */
    protected SFRImageInfo imageInfo3;

    /**
     * Indicateur du caractère vendable du contenu VOD
     */
    protected boolean isPurchasable;

    /**
     * La catégorie du produit VOD
     */
    protected VodTypes.SeriesLevel category;

    /**
     * Indicateur du fait que la certification du contenu est gelée
     */
    protected boolean isFrozen;
    
    /**
     * Indicateur d'un contenu loué
     */
    protected boolean isRented;

    /**
     * Indicateur d'un contenu téléchargeable
     */
    protected boolean isDownloadable;

    /**
     * Indicateur d'un contenu récemment ajouté
     */
    protected boolean isNew;

    /**
     * La description du genre du contenu
     */
    protected String genre2;

    /**
     * Indicateur d'un contenu en HD
     */
    protected boolean isHd;

    /**
     * Le sigle de classification du contenu
     */
    protected String rating2;

    /**
     * Indicateur d'un contenu accessible depuis une offre live associée
     */
    protected boolean isLive;

    /**
     * La description de la durée du média
     */
    protected String duration;

    /**
     * Indicateur d'un contenu souscrit
     */
    protected boolean isSubscribed;

    /**
     * Indicateur d'un contenu suivi
     */
    protected boolean isFavorite;

    /**
     * Le sous-titre
     */
    protected String subtitle2;

    /**
     * L'année de production du média
     */
    protected String releaseYear;

    /**
     * Un court résumé du média
     */
    protected String summary;

    /**
     * L'indicateur premium
     */
    protected boolean isPremium;

    /**
     * Les noms des réalisateurs du média
     */
    protected String directors;

    /**
     * Le casting
     */
    protected String cast;

    /**
     * Indicateur du format série du contenu
     */
    protected boolean isSeries;

    /**
     * Eventuelle indication d'une durée
     */
    protected Integer durationSeconds;

    /**
     * Eventuelle indication du nombre de saisons
     */
    protected Integer seasonCount;

    /**
     * Liste éventuelle des offres associées
     */
    protected List<VodDetails> options;

    /**
     * Liste éventuelle d'épisodes associés
     */
    protected List<SFRVodItem> episodes;

    /**
     * L'identifiant du contenu
     */
    protected String contentId;

    /**
     * Le ou les réalisateur(s)
     */
    protected String director;

    /**
     * Indicateur % de visionnage
     */
    protected Integer position;
    
    /**
     * Indicateur du caractère adulte d'un film
     */
    protected boolean isAdult;
    
    /**
     * Indicateur l'année de production
     */
    protected Integer year2;
    
    /**
     * La classifications spécifique à la consultation des contenus.
     */
    protected String csaLabel;

    /**
     * Liste éventuelle des VOD associés
     */
    protected List<VodAsset> tags2;

    /**
     * Liste éventuelle des bonus associés
     */
    protected List<SFRVodBonus> bonuses;

    /**
     * Identifiant du bundle associé
     */
    protected String bundleId;

    /**
     * Liste éventuelle des proposition reliées
     */
    protected List<SFRVodItem> related;

    /**
     * L'identifiant du parent (si différent de {@link #id}, l'item est de granularité inférieur au conteneur)
     * @return L'identifiant du parent
     */
    public String getParentId()
    {
        return parentId;
    }

    /**
     * Le titre de l'item (si différent du titre du conteneur, le titre est de granularité inférieur au
     * conteneur)
     * @return Le titre de l'item
     */
    public String getTitle3()
    {
        return title3;
    }

    /**
     * Le rang de l'item dans la liste globale des items (si différent de order, l'item est de
     * granularité inférieur au conteneur)
     * @return Le rang de l'item
     */
    public int getRank()
    {
        return rank;
    }

    /**
     * Le type d'offre associé au conteneur
     * @return Le type d'offre
     */
    public VodTypes.OfferType getType()
    {
        return type;
    }

    /**
     * Indicateur d'un contenu disponible (relatif à la plateforme et au type de l'item)
     * @return Vrai si le contenu est disponible
     */
    public boolean isAvailable()
    {
        return isAvailable;
    }

    /**
     * Indique la description de l'item
     * @return La description de l'item
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Le catalogue associé au produit VOD
     * @return Le catalogue associé, peut être {@code null}
     */
    public VodTypes.Provider getCatalog()
    {
        return catalog;
    }

    /**
     * Les informations de l'image de la VOD
     * @return Les informations de l'image
     */
    public SFRImageInfo getJacketImageInfo()
    {
        return imageInfo3;
    }

    /**
     * Indicateur du caractère vendable du contenu VOD
     * @return vrai si le contenu VOD est vendable
     */
    public boolean isPurchasable()
    {
        return isPurchasable;
    }
    
    /**
     * La catégorie du produit VOD
     * @return La catégorie, peut être {@code null}
     */
    public VodTypes.SeriesLevel getCategory()
    {
        return category;
    }

    /**
     * Indicateur d'un contenu loué
     * @return Vrai si le contenu loué
     */
    public boolean isRented()
    {
        return isRented;
    }

    /**
     * Indicateur d'un contenu téléchargeable
     * @return Vrai si le contenu téléchargeable
     */
    public boolean isDownloadable()
    {
        return isDownloadable;
    }

    /**
     * Indicateur d'un contenu récemment ajouté
     * @return Vrai si le contenu a été récement ajouté
     */
    public boolean isNew()
    {
        return isNew;
    }

    /**
     * La description du genre du contenu
     * @return Description du genre
     */
    public String getGenre2()
    {
        return genre2;
    }

    /**
     * Indicateur d'un contenu en HD
     * @return Vrai si le contenu est en HD
     */
    public boolean isHd()
    {
        return isHd;
    }

    /**
     * Indicateur d'un contenu accessible depuis une offre live associée
     * @return Vrai si le contenu est accessible depuis une offre live
     */
    public boolean isLive()
    {
        return isLive;
    }

    /**
     * La description de la durée du média
     * @return Description de la durée
     */
    public String getDuration()
    {
        return duration;
    }

    /**
     * Indicateur d'un contenu souscrit
     * @return Vrai si le contenu a été souscrit
     */
    public boolean isSubscribed()
    {
        return isSubscribed;
    }

    /**
     * Indicateur d'un contenu suivi
     * @return Vrai si le contenu est suivi
     */
    public boolean isFavorite()
    {
        return isFavorite;
    }

    /**
     * L'année de production du média
     * @return L'année de production du contenu
     */
    public String getReleaseYear()
    {
        return releaseYear;
    }

    /**
     * L'année de production du média
     * @return L'année de production du contenu
     */
    public Integer getYear2()
    {
        return year2;
    }

    /**
     * Indicateur du caractère adulte d'un contenu
     * @return Vrai si le contenu est adulte
     */
    public boolean isAdult()
    {
        return isAdult;
    }
    
    /**
     * La classifications spécifique à la consultation des contenus.
     * @return La classifications spécifique à la consultation des contenus.
     */
    public String getCsaLabel()
    {
        return csaLabel;
    }
    

    /**
     * Un court résumé du média
     * @return Le résumé du média
     */
    public String getSummary()
    {
        return summary;
    }

    /**
     * Les noms des réalisateurs du média
     * @return La description des réalisateurs
     */
    public String getDirectors()
    {
        return directors;
    }

    /**
     * Indicateur du format série du contenu
     * @return Vrai si le contenu est au format série
     */
    public boolean isSeries()
    {
        return isSeries;
    }

    /**
     * Eventuelle indication d'une durée
     * @return Le nombre de secondes du média
     */
    public Integer getDurationSeconds()
    {
        return durationSeconds;
    }

    /**
     * Eventuelle indication d'una offre groupée associée
     * @return L'identifiant du bundle, {@code null} si le produit VOD ne fait pas partie d'un bundle
     */
    public String getBundleId()
    {
        return bundleId;
    }

    /**
     * Eventuelle indication du nombre de saisons
     * @return Le nombre de saisons
     */
    public Integer getSeasonCount()
    {
        return seasonCount;
    }

    /**
     * Liste éventuelle des offres associées
     * @return Les offres associées, peut être {@code null}
     */
    public List<VodDetails> getOptions()
    {
        return options;
    }

    /**
     * Indicateur de la présence d'offres dans le contexte de consultation
     * @return vrai si des offres sont associées au média consulté
     */
    public boolean hasOptions()
    {
        // Only the first option is checked for an offer. A non-empty list whose first entry has no
        // offer counts as having no options, even if later entries have one.
        return options != null && !options.isEmpty() && options.get(0).getTitle() != null;
    }

    /**
     * Liste éventuelle d'épisodes associés
     * @return Les épisodes associés, peut être {@code null}
     */
    public List<SFRVodItem> getEpisodes()
    {
        return episodes;
    }

    /**
     * Indicateur de la présence d'épisodes dans le contexte de consultation
     * @return vrai si le média consulté contient des épisodes
     */
    public boolean hasEpisodes()
    {
        // Null and empty lists both count as having no episodes. hasBonuses and hasRelated follow
        // the same rule for their lists.
        return episodes != null && !episodes.isEmpty();
    }

    /**
     * Liste éventuelle des VOD associés
     * @return Les VOD associés, peut être {@code null}
     */
    public List<VodAsset> getOffers()
    {
        return tags2;
    }

    /**
     * Liste éventuelle des bonus associés
     * @return Les bonus associés, peut être {@code null}
     */
    public List<SFRVodBonus> getBonuses()
    {
        return bonuses;
    }

    /**
     * Indicateur de la présence de bonus dans le contexte de consultation
     * @return vrai si le média consulté contient des bonus
     */
    public boolean hasBonuses()
    {
        return bonuses != null && !bonuses.isEmpty();
    }

    /**
     * Liste éventuelle des propositions reliées
     * @return Les propositions reliées, peut être {@code null}
     */
    public List<SFRVodItem> getRelated()
    {
        return related;
    }

    /**
     * Indicateur de la présence de propositions associés dans le contexte de consultation
     * @return vrai si la consultation en cours propose des médias reliés
     */
    public boolean hasRelated()
    {
        return related != null && !related.isEmpty();
    }

    /**
     * Raccourcis vers un builder pour cette classe
     * @return L'instance du builder
     */
    public static VodItemBuilder newBuilder()
    {
        // Each call returns a builder wrapping a new, empty item.
        return new VodItemBuilder();
    }

    /**
     * Raccourcis vers un builder pour cette classe et initaliser avec les valeurs de l'item de départ
     * @return L'instance du builder
     */
    public VodItemBuilder toBuilder()
    {
        // The builder wraps this very instance rather than a copy, so every with* call on it
        // changes this item in place.
        return new VodItemBuilder( this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // TODO Générer la chaine de retour
        return "";
    }

    /**
     * {@inheritDoc}<br/>
     * Par défaut, 2 SFRVodItem sont égaux s'ils partagent le même catalogue, identifiant et identifiant parent
     */
    @Override
    public boolean equals( Object obj)
    {
        boolean isEquals = false;

        // The instanceof test already rejects null. A SFRVodBonus with the same keys also matches,
        // because it is a SFRVodItem.
        if( obj != null && obj instanceof SFRVodItem)
        {
            SFRVodItem obj2 = ((SFRVodItem) obj);
            // Catalog, id and parentId are the whole identity. Titles, flags and lists play no
            // part. Catalogs are enum constants compared by reference, and TextUtils.equals treats
            // two nulls as equal. So two items in the same catalog with null ids and null
            // parentIds are equal.
            isEquals = catalog == obj2.getCatalog() && TextUtils.equals( id, obj2.getId()) &&
                TextUtils.equals( parentId, obj2.getParentId());
        }
        
        return isEquals;
    }

    /**
     * Découpage du contenu d'un VOD Item
     */
    public static class VodItemBuilder
    {
        /**
         * Le VOD item en cours de construction
         */
        private SFRVodItem item;

        /**
         * Construteur du builder, pour favoriser la méthode {@link SFRVodItem#newBuilder()}
         */
        protected VodItemBuilder()
        {
            item = new SFRVodItem();
        }

        /**
         * Construteur du builder, pour favoriser la méthode {@link SFRVodItem#toBuilder()}
         */
        protected VodItemBuilder( SFRVodItem source)
        {
            // No copy is made. The builder and the source share one object, and build later
            // returns that same source.
            item = source;
        }

        /**
         * Retourne le VOD Item actuellement en cours de construction
         * @return L'instance en cours de construction
         */
        public SFRVodItem build()
        {
            // Every call returns the same instance. Any with* call made after build still changes
            // the object already handed out.
            return item;
        }

        /**
         * @param id
         *      L'item ID
         * @return VodItemBuilder
         */
        public VodItemBuilder withId( String id)
        {
            item.id = id;
            return this;
        }

        /**
         * @param parentId
         *      L'identifiant du conteneur
         * @return VodItemBuilder
         */
        public VodItemBuilder withParentId( String parentId)
        {
            item.parentId = parentId;
            return this;
        }

        /**
         * @param title
         *      Le titre de l'item ou du conteneur
         * @return VodItemBuilder
         */
        public VodItemBuilder withTitle( String title)
        {
            // withTitle fills title3. withName fills the inherited title, which is the one carried
            // by the parcel and serial forms.
            item.title3 = title;
            return this;
        }

        /**
         * @param title
         *      Le titre de l'item ou du conteneur
         * @return VodItemBuilder
         */
        public VodItemBuilder withName( String title)
        {
            item.title = title;
            return this;
        }

        /**
         * @param imageInfo 
         *      L'imagge de la VOD
         * @return VodItemBuilder
         */
        public VodItemBuilder withImageInfo(SFRImageInfo imageInfo)
        {
            item.imageInfo = imageInfo;
            return this;
        }

        /**
         * @param rank
         *      Le rang de l'item
         * @return VodItemBuilder
         */
        public VodItemBuilder withRank( int rank)
        {
            item.rank = rank;
            return this;
        }

        /**
         * @param type
         *      Le type d'offre du conteneur
         * @return VodItemBuilder
         */
        public VodItemBuilder withType( VodTypes.OfferType type)
        {
            item.type = type;
            return this;
        }

        /**
         * @param category
         *      La catégorie du produit VOD
         * @return VodItemBuilder
         */
        public VodItemBuilder withCategory( VodTypes.SeriesLevel category)
        {
            item.category = category;
            return this;
        }
        
        /**
         * @param isAvailable
         *      Indicateur d'un contenu disponible
         * @return VodItemBuilder
         */
        public VodItemBuilder withAvailable( boolean isAvailable)
        {
            item.isAvailable = isAvailable;
            return this;
        }

        /**
         * @param isFrozen
         *      Indicateur du fait que la certification du contenu est gelée
         * @return VodItemBuilder
         */
        public VodItemBuilder withFrozen( boolean isFrozen)
        {
            item.isFrozen = isFrozen;
            return this;
        }

        /**
         * @param order
         *      Rang d'affichage en seconde
         * @return VodItemBuilder
         */
        public VodItemBuilder withOrder(Integer order)
        {
            item.durationInSeconds = order;
            return this;
        }

        /**
         * @param description
         *      Une description de l'item
         * @return VodItemBuilder
         */
        public VodItemBuilder withDescription( String description)
        {
            item.description = description;
            return this;
        }

        /**
         * @param csa
         *      La classification d'âge du film
         * @return VodItemBuilder
         */
        public VodItemBuilder withCsa(SFRCommonType.AgeRating csa)
        {
            item.csa = csa;
            return this;
        }
        
        /**
         * @param catalog
         *      Les catalogue fournisseur associé avec le produit VOD
         * @return VodItemBuilder
         */
        public VodItemBuilder withCatalog( VodTypes.Provider catalog)
        {
            item.catalog = catalog;
            return this;
        }

        /**
         * @param imageInfo3
         *      Les informations de l'image associé au VOD
         * @return VodItemBuilder
         */
        public VodItemBuilder withImage(SFRImageInfo imageInfo3)
        {
            item.imageInfo3 = imageInfo3;
            return this;
        }

        /**
         * @param isPurchasable
         *      Si la VOD est à vendre
         * @return VodItemBuilder
         */
        public VodItemBuilder withPurchasable(boolean isPurchasable)
        {
            item.isPurchasable = isPurchasable;
            return this;
        }
        
        /**
         * @param subtitle2
         *      Le sous-titre
         * @return VodItemBuilder
         */
        public VodItemBuilder withSubtitle(String subtitle2)
        {
            item.subtitle2 = subtitle2;
            return this;
        }

        /**
         * @param count
         *      Le décompte de contenu associé
         * @return VodItemBuilder
         */
        public VodItemBuilder withCount( Integer count)
        {
            item.year = count;
            return this;
        }
        
        /**
         * @param sortOrder
         *      Ordre de tri
         * @return VodItemBuilder
         */
        public VodItemBuilder withSortOrder(Integer sortOrder)
        {
            item.rating = sortOrder;
            return this;
        }
        
        /**
         * @param isRented
         *      Indicateur d'un contenu loué
         * @return VodItemBuilder
         */
        public VodItemBuilder withRented( boolean isRented)
        {
            item.isRented = isRented;
            return this;
        }

        /**
         * @param isDownloadable
         *      Indicateur d'un contenu téléchargeable
         * @return VodItemBuilder
         */
        public VodItemBuilder withDownloadable( boolean isDownloadable)
        {
            item.isDownloadable = isDownloadable;
            return this;
        }
        
        /**
         * @param isNew
         *      Indicateur d'un contenu récemment ajouté
         * @return VodItemBuilder
         */
        public VodItemBuilder withNew( boolean isNew)
        {
            item.isNew = isNew;
            return this;
        }

        /**
         * @param genre
         *      La description du genre du contenu
         * @return VodItemBuilder
         */
        public VodItemBuilder withGenre( String genre)
        {
            item.genre2 = genre;
            return this;
        }

        /**
         * @param isHd
         *      Indicateur d'un contenu en HD
         * @return VodItemBuilder
         */
        public VodItemBuilder withHd( boolean isHd)
        {
            item.isHd = isHd;
            return this;
        }
        
        /**
         * @param rating
         *      Le sigle de classification du contenu
         * @return VodItemBuilder
         */
        public VodItemBuilder withRating( String rating)
        {
            item.rating2 = rating;
            return this;
        }

        /**
         * @param isLive
         * Indicateur d'un contenu accessible depuis une offre live associée
         * @return VodItemBuilder
         */
        public VodItemBuilder withLive( boolean isLive)
        {
            item.isLive = isLive;
            return this;
        }

        /**
         * @param duration
         *      La description de la durée du média
         * @return VodItemBuilder
         */
        public VodItemBuilder withDuration( String duration)
        {
            item.duration = duration;
            return this;
        }
        
        /**
         * @param isSubscribed
         *      Indicateur d'un contenu souscrit
         * @return VodItemBuilder
         */
        public VodItemBuilder withSubscribed( boolean isSubscribed)
        {
            item.isSubscribed = isSubscribed;
            return this;
        }

        /**
         * @param isFavorite
         *      Indicateur d'un contenu suivi
         * @return VodItemBuilder
         */
        public VodItemBuilder withFavorite( boolean isFavorite)
        {
            item.isFavorite = isFavorite;
            return this;
        }

        /**
         * @param releaseYear
         *      L'année de production du média
         * @return VodItemBuilder
         */
        public VodItemBuilder withReleaseYear( String releaseYear)
        {
            item.releaseYear = releaseYear;
            return this;
        }

        /**
         * @param summary
         *      Un court résumé du média
         * @return VodItemBuilder
         */
        public VodItemBuilder withSummary( String summary)
        {
            item.summary = summary;
            return this;
        }

        /**
         * @param isPremium
         *      L'indicateur premium
         * @return VodItemBuilder
         */
        public VodItemBuilder withPremium( boolean isPremium)
        {
            item.isPremium = isPremium;
            return this;
        }

        /**
         * @param directors
         *      Le(s) réalisateur(s)
         * @return VodItemBuilder
         */
        public VodItemBuilder withDirectors( String directors)
        {
            item.directors = directors;
            return this;
        }

        /**
         * @param isSeries
         *      L'indicateur de format série
         * @return VodItemBuilder
         */
        public VodItemBuilder withSeries(boolean isSeries)
        {
            item.isSeries = isSeries;
            return this;
        }

        /**
         * @param cast
         *      Le casting
         * @return VodItemBuilder
         */
        public VodItemBuilder withCast( String cast)
        {
            item.cast = cast;
            return this;
        }

        /**
         * @param isAdult
         *      L'indicateur d'un contenu adulte
         * @return VodItemBuilder
         */
        public VodItemBuilder withAdult(boolean isAdult)
        {
            item.isAdult = isAdult;
            return this;
        }

        /**
         * @param csaLabel
         *          La classification spécifique à la consultation des contenus.
         * @return VodItemBuilder
         */
        public VodItemBuilder withCsaLabel(String csaLabel)
        {
            item.csaLabel = csaLabel;
            return this;
        }

        /**
         * @param director
         *      Le(s) réalisateur(s)
         * @return VodItemBuilder
         */
        public VodItemBuilder withDirector( String director)
        {
            item.director = director;
            return this;
        }

        /**
         * @param subItems
         *      Les informations générales associées
         * @return VodItemBuilder
         */
        public VodItemBuilder withSubItems( List<LabeledItem> subItems)
        {
            // The list is stored as given, not copied, so later changes to it by the caller show
            // through this item. The other list setters behave the same way.
            item.tags = subItems;
            return this;
        }

        /**
         * @param options
         *      Les offres associées
         * @return VodItemBuilder
         */
        public VodItemBuilder withOptions( List<VodDetails> options)
        {
            item.options = options;
            return this;
        }

        /**
         * @param extras
         *      Autres informations associées au contenu
         * @return VodItemBuilder
         */
        public VodItemBuilder withExtras( List<ServiceInfo2> extras)
        {
            // These entries are the ones writeObject serializes as people, preceded by their
            // count.
            item.people = extras;
            return this;
        }

        /**
         * @param episodes
         *      Les épisodes associés
         * @return VodItemBuilder
         */
        public VodItemBuilder withEpisodes( List<SFRVodItem> episodes)
        {
            item.episodes = episodes;
            return this;
        }
        
        /**
         * @param quality
         *      La qualité vidéo du contenu
         * @return VodItemBuilder
         */
        public VodItemBuilder withQuality( SFRCommonType.VIDEO_QUALITY quality)
        {
            item.videoQuality = quality;
            return this;
        }

        /**
         * @param audioVersion
         *      La version audio du média
         * @return VodItemBuilder
         */
        public VodItemBuilder withAudioVersion(SFRCommonType.AudioVersion audioVersion)
        {
            item.audioVersion = audioVersion;
            return this;
        }

        /**
         * @param tags
         *      Les VOD associés
         * @return VodItemBuilder
         */
        public VodItemBuilder withTags(List<VodAsset> tags)
        {
            item.tags2 = tags;
            return this;
        }
        
        /**
         * @param bonuses
         *      Les bonuses associés
         * @return VodItemBuilder
         */
        public VodItemBuilder withBonuses( List<SFRVodBonus> bonuses)
        {
            item.bonuses = bonuses;
            return this;
        }
        
        /**
         * Donne le nombre de saisons disponibles
         * @param seasonCount 
         *          Le nombre de saisons
         * @return VodItemBuilder
         */
        public VodItemBuilder withSeasonCount(Integer seasonCount)
        {
            item.seasonCount = seasonCount;
            return this;
        }
        
        /**
         * Donne l'anné de production du média
         * @param year 
         *          L'année de production
         * @return VodItemBuilder
         */
        public VodItemBuilder withYear(Integer year)
        {
            item.year2 = year;
            return this;
        }

        /**
         * Donne la position du média
         * @param position
         *          La position du média en pourcentage
         * @return VodItemBuilder
         */
        public VodItemBuilder withPosition(Integer position)
        {
            item.position = position;
            return this;
        }

        /**
         * Donne la durée du média
         * @param durationSeconds
         *          La durée du média en secondes
         * @return VodItemBuilder
         */
        public VodItemBuilder withDurationSeconds(Integer durationSeconds)
        {
            item.durationSeconds = durationSeconds;
            return this;
        }

        /**
         * Fournis l'identifiant du média
         * @param contentId
         *          L'identifiant du média si disponible
         * @return VodItemBuilder
         */
        public VodItemBuilder withContentId(String contentId)
        {
            item.contentId = contentId;
            return this;
        }

        /**
         * Donne l'identifiant du bundle associé
         * @param bundleId  L'identifiant du bundle associé, peut être {@code null}
         * @return VodItemBuilder
         */
        public VodItemBuilder withBundleId( String bundleId)
        {
            item.bundleId = bundleId;
            return this;
        }

        public VodItemBuilder withStreamUrl(String streamUrl)
        {
            item.streamUrl = streamUrl;
            return this;
        }

        /**
         * Fournis les produits associés
         * @param related
         *          Les produits associés
         * @return VodItemBuilder
         */
        public VodItemBuilder withRelated( List<SFRVodItem> related)
        {
            item.related = related;
            return this;
        }
    }

    /**
     * Constructeur par défaut
     */
    public SFRVodItem() {
        super();
    }

    /**
     * Contructeur avec initialisation à partir d'un Parcel
     * @param in le parcel contenant les données
     */
    public SFRVodItem( final Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them, and any change must be
        // made on both sides. Only id, parentId, title, the two image URIs, description, type,
        // category, catalog, the adult flag, csaLabel, the purchasable flag and bundleId travel.
        // Every other field comes back at its default.
        id = in.readString();
        parentId = in.readString();
        title = in.readString();
        String sImageInfo = in.readString();
        // Only the image URI is carried. The image is rebuilt holding just that URI, and a null
        // URI gives a null image.
        imageInfo = sImageInfo != null ? SFRImageInfo.builder().setUri( sImageInfo).build() : null;
        description = in.readString();

        String sType = in.readString();
        // Each enum is written with name(). Reading it back depends on the matching from* method
        // accepting that name. A null string always gives a null field.
        type = sType != null ? VodTypes.OfferType.fromName( sType) : null;

        String sCategory = in.readString();
        category = sCategory != null ? VodTypes.SeriesLevel.fromLabel( sCategory) : null;

        String sCatalog = in.readString();
        catalog = sCatalog != null ? VodTypes.Provider.fromName( sCatalog) : null;

        String sImage3Info = in.readString();
        imageInfo3 = sImage3Info != null ? SFRImageInfo.builder().setUri( sImage3Info).build() : null;

        // Booleans travel as 1 or 0, and any value other than 1 reads back as false.
        isAdult = in.readInt() == 1;
        csaLabel = in.readString();
        isPurchasable = in.readInt() == 1;

        bundleId = in.readString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must mirror the Parcel constructor field for field. Nulls are written as
        // null strings rather than skipped, so positions never shift.
        dest.writeString( this.id);
        dest.writeString( this.parentId);
        dest.writeString( this.title);
        dest.writeString( imageInfo != null ? imageInfo.getUri() : null);
        dest.writeString( this.description);
        dest.writeString( this.type != null ? this.type.name() : null);
        dest.writeString( this.category != null ? this.category.name() : null);
        dest.writeString( this.catalog != null ? this.catalog.name() : null);
        dest.writeString( imageInfo3 != null ? imageInfo3.getUri() : null);
        dest.writeInt( isAdult ? 1 : 0);
        dest.writeString( this.csaLabel);
        dest.writeInt( this.isPurchasable ? 1 : 0);
        dest.writeString( bundleId);
    }

    /**
     * Méthode appelée par la méthode d'écriture naturelle pour écrire les élements de la classe dans un flux d'écriture
     * @param out         Le flux de données de sortie
     * @throws IOException en cas d'erreur d'entrée/sortie
     */
    private void writeObject( ObjectOutputStream out) throws IOException {

        // Java serialization calls this private method instead of writing fields by default.
        // readObject must read the same values in the same order and with the same kind of call:
        // readObject for every writeObject, readInt for every writeInt.
        out.writeObject( this.id);
        out.writeObject( this.parentId);
        out.writeObject( this.title);
        out.writeObject( imageInfo != null ? imageInfo.getUri() : null);
        out.writeObject( this.description);
        out.writeObject( this.type != null ? this.type.name() : null);
        out.writeObject( this.category != null ? this.category.name() : null);
        out.writeObject( this.catalog != null ? this.catalog.name() : null);
        out.writeObject( imageInfo3 != null ? imageInfo3.getUri() : null);
        out.writeInt( isAdult ? 1 : 0);
        out.writeObject( this.csaLabel);

        // Null genre and review are written as empty strings. After a round trip they therefore
        // read back as "" rather than null.
        out.writeObject( this.genre != null ? this.genre : "");
        out.writeObject( this.review != null ? this.review : "");
        // A null rating is written as TOUS_PUBLIC, so readObject's valueOf always receives a
        // constant name.
        out.writeObject( this.csa != null ? this.csa.name() : SFRCommonType.AgeRating.TOUS_PUBLIC.name());

        out.writeInt( this.isPurchasable ? 1 : 0);
        out.writeInt( this.isPremium ? 1 : 0);

        // Null numbers are written as fixed values: -1 for durationInSeconds and year, and 2 for
        // rating. readObject stores whatever int it reads, so a null here comes back as -1 or 2,
        // never as null.
        out.writeInt( this.durationInSeconds != null ? this.durationInSeconds : -1);
        out.writeInt( this.rating != null ? this.rating : 2);
        out.writeInt( this.year != null ? this.year : -1);
        out.writeObject( this.bundleId);


        // Each list goes out as a count followed by that many objects. A null list is written as a
        // count of 0 with no elements. Every element must itself be serializable.
        int peopleCount = this.people == null ? 0 : this.people.size();
        out.writeInt( peopleCount);
        if( peopleCount > 0) {
            for (ServiceInfo2 p : this.people) {
                out.writeObject( p);
            }
        }

        int acCount = this.tags == null ? 0 : this.tags.size();
        out.writeInt( acCount);
        if( acCount > 0) {
            for (LabeledItem a : this.tags) {
                out.writeObject( a);
            }
        }
    }

    /**
     * Méthode appelée par la méthode de lecture naturelle pour lire les élements de la classe depuis un flux de lecture
     * @param in        Flux de lecture
     * @throws IOException            En cas d'erreur d'entrée/sortie
     * @throws ClassNotFoundException En cas d'erreur de class
     */
    private void readObject( ObjectInputStream in) throws ClassNotFoundException, IOException {

        // Values are read back in the order writeObject wrote them. A mismatch in order or in kind
        // corrupts every later value or throws.
        id = (String) in.readObject();
        parentId = (String) in.readObject();
        title = (String) in.readObject();
        String sImageInfo = (String) in.readObject();
        imageInfo = sImageInfo != null ? SFRImageInfo.builder().setUri( sImageInfo).build() : null;
        description = (String) in.readObject();

        String sType = (String) in.readObject();
        type = sType != null ? VodTypes.OfferType.fromName( sType) : null;

        String sCategory = (String) in.readObject();
        category = sCategory != null ? VodTypes.SeriesLevel.fromLabel( sCategory) : null;

        String sCatalog = (String) in.readObject();
        catalog = sCatalog != null ? VodTypes.Provider.fromName( sCatalog) : null;

        String sImage3Info = (String) in.readObject();
        imageInfo3 = sImage3Info != null ? SFRImageInfo.builder().setUri( sImage3Info).build() : null;

        isAdult = in.readInt() == 1;
        csaLabel = (String) in.readObject();

        genre = (String) in.readObject();
        review = (String) in.readObject();
        // valueOf throws IllegalArgumentException if the stored name no longer matches a constant.
        // The writer always supplies a name, never null.
        csa = SFRCommonType.AgeRating.valueOf( (String) in.readObject());

        isPurchasable = in.readInt() == 1;
        isPremium = in.readInt() == 1;

        // Sentinel values such as -1 are kept as they are read. They are not turned back into
        // null.
        durationInSeconds = in.readInt();
        rating = in.readInt();
        year = in.readInt();
        bundleId = (String) in.readObject();

        int peopleCount = in.readInt();

        // Lists are always rebuilt, so a list that was null before serialization comes back empty,
        // never null. A negative count makes the ArrayList constructor throw
        // IllegalArgumentException.
        this.people = new ArrayList<ServiceInfo2>( peopleCount);
        for (int i = 0; i < peopleCount; i++) {
            // An element of any other type in the stream throws ClassCastException.
            this.people.add(( ServiceInfo2) in.readObject());
        }

        int acCount = in.readInt();

        this.tags = new ArrayList<LabeledItem>( acCount);
        for (int i = 0; i < acCount; i++) {
            this.tags.add(( LabeledItem) in.readObject());
        }
    }
}
