package com.welvelia.android.tv.model.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;

/**
 * Information complémentaire autour d'un contenu
 */
public class SFRVodBonus extends SFRVodItem
{
    /**
     * Interface sur capable de traiter les données Parcel de cette classe
     */
    public static final Parcelable.Creator<SFRVodBonus> CREATOR = new Parcelable.Creator<SFRVodBonus>() {
        @Override
        public SFRVodBonus createFromParcel(Parcel in) {
            // Android locates a parcelable's creator through the static field named CREATOR. This
            // one has to read the layout written by this class's writeToParcel, which is not the
            // same as SFRVodItem's.
            return new SFRVodBonus( in);
        }

        @Override
        public SFRVodBonus[] newArray(int size) {
            return new SFRVodBonus[size];
        }
    };

    /**
     * Construteur par défaut
     */
    public SFRVodBonus()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Only the fields below are printed. Rank, imageInfo3 and the purchasable flag are left
        // out of the text.
        StringBuffer sb = new StringBuffer();
        sb.append( this.getClass().getSimpleName()).append( "={");
        sb.append( " id=").append( this.id);
        sb.append( " imageInfo=").append( this.imageInfo);
        sb.append( " title=").append( this.title);
        sb.append( " description=").append( this.description);
        sb.append( " csa=").append( this.csa);
        sb.append( " type=").append( this.type);
        sb.append( " catalog=").append( this.catalog);
        sb.append( "}");

        return sb.toString();
    }

    /**
     * L'identifiant du bonus, unique dans un catalogue
     * @return L'identifiant
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Le titre du bonus
     * @return Le titre
     */
    @Override
    public String getTitle()
    {
        return title;
    }

    /**
     * Les informations de l'image de la VOD
     * @return Les informations de l'image
     */
    @Override
    public SFRImageInfo getImageInfo()
    {
        return imageInfo;
    }

    /**
     * La description du bonus, peut être nul
     * @return La dewcription
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * La classification d'âge du film
     * @return La classification, peut être {@code null}
     */
    @Override
    public SFRCommonType.AgeRating getCsa()
    {
        return csa;
    }

    /**
     * Le type de l'offre
     * @return Le type
     */
    @Override
    public VodTypes.OfferType getType()
    {
        return type;
    }

    /**
     * Le Catalogue fournisseur
     * @return Le catalogue
     */
    @Override
    public VodTypes.Provider getCatalog()
    {
        return catalog;
    }

    /**
     * Le rang du contenu
     * @return Le rang
     */
    @Override
    public int getRank()
    {
        return rank;
    }

    /**
     * Les informations de l'image de la VOD
     * @return Les informations de l'image
     */
    @Override
    public SFRImageInfo getJacketImageInfo()
    {
        return imageInfo3;
    }

    /**
     * Indicateur du caractère vendable du contenu VOD
     * @return vrai si le contenu VOD est vendable
     */
    @Override
    public boolean isPurchasable()
    {
        return isPurchasable;
    }

    /**
     * Raccourcis vers un builder pour cette classe
     * @return L'instance du builder
     */
    public static VodBonusBuilder newBonusBuilder()
    {
        // Each call returns a builder wrapping a new, empty bonus, so builders never share an
        // instance.
        return new VodBonusBuilder();
    }

    /**
     * Découpage du contenu d'un bonus VOD
     */
    public static class VodBonusBuilder
    {
        /**
         * Le VOD bonus en cours de construction
         */
        private SFRVodBonus bonus;

        /**
         * Construteur du builder, pour favoriser la méthode {@link SFRVodBonus#newBonusBuilder()}
         */
        protected VodBonusBuilder()
        {
            bonus = new SFRVodBonus();
        }

        /**
         * Retourne le VOD Item actuellement en cours de construction
         * @return L'instance en cours de construction
         */
        public SFRVodBonus build()
        {
            // Every call returns the same instance, not a copy. Any with* call made after build
            // still changes the object already handed out.
            return bonus;
        }

        /**
         * @param id
         *      L'identifiant du bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withId(String id)
        {
            bonus.id = id;
            return this;
        }
        /**
         * @param title
         *      Le titre du bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withTitle(String title)
        {
            bonus.title = title;
            return this;
        }
        /**
         * @param imageInfo
         *      L'url de l'image associé au bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withImageInfo(SFRImageInfo imageInfo)
        {
            bonus.imageInfo = imageInfo;
            return this;
        }
        /**
         * @param description
         *      La description détaillé du bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withDescription(String description)
        {
            bonus.description = description;
            return this;
        }
        /**
         * @param csa
         *      La classification du contenu associé au bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withCsa(SFRCommonType.AgeRating csa)
        {
            bonus.csa = csa;
            return this;
        }
        /**
         * @param type
         *      Le type de l'offre associé au bonux
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withType(VodTypes.OfferType type)
        {
            bonus.type = type;
            return this;
        }
        /**
         * @param catalog
         *      Le fournisseur associé au bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withCatalog(VodTypes.Provider catalog)
        {
            bonus.catalog = catalog;
            return this;
        }
        /**
         * @param rank
         *      le rang du bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withRank(int rank)
        {
            bonus.rank = rank;
            return this;
        }

        /**
         * @param image
         *           Les informations de l'image associé au bonus
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withImage(SFRImageInfo image)
        {
            bonus.imageInfo3 = image;
            return this;
        }

        /**
         * @param exclusive
         *          Si le bonus est vendable
         * @return VodBonusBuilder
         */
        public VodBonusBuilder withExclusive(boolean exclusive)
        {
            // The value given here is exactly what isPurchasable returns for the built bonus.
            bonus.isPurchasable = exclusive;
            return this;
        }
    }

    /**
     * Contructeur avec initialisation à partir d'un Parcel
     * @param in le parcel contenant les données
     */
    public SFRVodBonus( final Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them. Adding, removing or
        // moving one on either side shifts every later read and corrupts the rest of the object.
        // This layout has no parentId or category, unlike SFRVodItem's, so a bonus can only
        // be rebuilt through its own CREATOR.
        id = in.readString();
        title = in.readString();
        String sImageInfo = in.readString();
        // Only the URI travels in the parcel. The image comes back as a builder-made object
        // holding just that URI, and any other detail it carried is lost. A null URI gives a null
        // image.
        imageInfo = sImageInfo != null ? SFRImageInfo.builder().setUri( sImageInfo).build() : null;
        description = in.readString();
        String sCatalog = in.readString();
        // The catalog travels as its enum name. valueOf throws IllegalArgumentException if the
        // name no longer matches a constant of VodTypes.Provider.
        catalog = sCatalog != null ? VodTypes.Provider.valueOf( sCatalog) : null;
        String sCsa = in.readString();
        csa = sCsa != null ? SFRCommonType.AgeRating.valueOf( sCsa) : null;
        String sType = in.readString();
        type = sType != null ? VodTypes.OfferType.valueOf( sType) : null;
        rank = in.readInt();
        String sImage3Info = in.readString();
        imageInfo3 = sImage3Info != null ? SFRImageInfo.builder().setUri( sImage3Info).build() : null;
        // Booleans travel as 1 or 0, and any value other than 1 reads back as false.
        isPurchasable = in.readInt() == 1;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags)
    {
        dest.writeString( this.id);
        dest.writeString( this.title);
        dest.writeString( imageInfo != null ? imageInfo.getUri() : null);
        dest.writeString( this.description);
        // A null catalog is written as a null string, which the constructor turns back into a null
        // catalog.
        dest.writeString( this.catalog != null ? this.catalog.name() : null);
        dest.writeString( this.csa != null ? this.csa.name() : null);
        dest.writeString( this.type != null ? this.type.name() : null);
        dest.writeInt( this.rank);
        dest.writeString( imageInfo3 != null ? imageInfo3.getUri() : null);
        dest.writeInt( isPurchasable ? 1 : 0);
    }
}
