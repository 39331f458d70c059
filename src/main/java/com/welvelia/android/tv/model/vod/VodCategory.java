package com.welvelia.android.tv.model.vod;

import com.welvelia.android.tv.model.common.SFRImageInfo;

import java.io.Serializable;

/**
 * POJO des catégories VOD
 */
public class VodCategory implements Serializable
{
    /**
     * Le numéro de version Java pour la sérialisation
     */
    static final long serialVersionUID = 1L;

    /**
     * L'identifiant de la catégorie
     */
    protected String id;

    /**
     * L'identifiant de la catégorie parent
     */
    protected String parentId;

    /**
     * Le titre de la catégorie
     */
    protected String title;

    /**
     * Les informations de l'image de la catégorie VOD
     */
    protected SFRImageInfo imageInfo;

    /**
     * Ordre d'affichage associé
     */
    protected int order;

    /**
     * Indicateur pour catégorie "pour adultes"
     */
    protected boolean isAdult;

    /**
     * Indicateur de catégorie terminale
     */
    protected boolean isLast;

    /**
     * Nombre de produits potentiellement associés à cette catégorie
     */
    protected int productsCount;
    
    /**
     * Le catalogue auquel appartient la catégorie
     */
    protected VodTypes.Provider catalog;

    protected boolean isPack;

    protected int maxItems;


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( this.getClass().getSimpleName()).append( "={");
        sb.append( " id=").append( this.id);
        sb.append( " parentId=").append( this.parentId);
        sb.append( " title=").append( this.title);
        // Only the image URI is printed. A null image prints as null instead of throwing.
        sb.append( " imageUrl=").append( this.imageInfo == null ? null : imageInfo.getUri() );
        sb.append( " order=").append( this.order);
        sb.append( " isAdult=").append( this.isAdult);
        sb.append( " isLast=").append( this.isLast);
        sb.append( " productsCount=").append( this.productsCount);
        sb.append( " catalog=").append( this.catalog);
        sb.append( "}");

        return sb.toString();
    }

    /**
     * Hashcode basé sur l'identifiant de la catégorie, son identifiant parent, le nombre de produits et le catalogue
     */
    @Override
    public int hashCode()
    {
        // The hash mixes the same four fields that equals compares. Title, image, order and flags
        // are left out, so objects that are equal always share a hash. For example, with null
        // parentId and id and productsCount 2: 37 becomes 1369, then 50653, then (50653 + 2) * 37
        // = 1874235, and the catalog's hash is added last. int arithmetic wraps silently on
        // overflow.
        int result = 37;
        
        result += ( parentId != null ? parentId.hashCode() : 0);
        result *= 37;
        
        result += ( id != null ? id.hashCode() : 0);
        result *= 37;
        
        result += productsCount;
        result *= 37;

        result += ( catalog != null ? catalog.hashCode() : 0);
        
        return result;
    }
    
    /**
     * {@inheritDoc}<br/>
     * Uniquement capable de tester un VodCategory
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean comparison = false;
        
        // The instanceof test also rejects null, so equals(null) is false.
        if( obj instanceof VodCategory)
        {
            VodCategory obj2 = (VodCategory) obj;
            
            // Each id pair counts as equal when both values are null or both are equal strings.
            // The catalog, an enum, is compared by reference. Title, image, order and flags are
            // ignored, which matches hashCode.
            comparison =
                (parentId != null && parentId.equals( obj2.parentId) || obj2.parentId == null && parentId == null) &&
                (id != null && id.equals( obj2.id) || obj2.id == null && id == null) &&
                
                productsCount == obj2.productsCount &&
                catalog == obj2.catalog;
        }
        
        return comparison;
    }
    
    /**
     * L'identifiant de la catégorie
     * @return L'identifiant
     */
    public String getId()
    {
        return id;
    }

    /**
     * L'identifiant de la catégorie parent
     * @return L'identifiant du parent, peut être nul
     */
    public String getParentId()
    {
        return parentId;
    }

    /**
     * Le titre de la catégorie
     * @return Le titre
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Les informations de l'image de la catégorie VOD
     * @return Les informations de l'image, peut être nul
     */
    public SFRImageInfo getImageInfo()
    {
        return imageInfo;
    }

    /**
     * Ordre d'affichage associé
     * @return L'ordre
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * Indicateur pour catégorie "pour adultes"
     * @return Vrai pour une catégorie pour adulte
     */
    public boolean isAdult()
    {
        return isAdult;
    }

    /**
     * Indicateur de catégorie terminale
     * @return Vrai pour une catégorie terminale
     */
    public boolean isLast()
    {
        return isLast;
    }

    /**
     * Nombre de produits potentiellement associés à cette catégorie
     * (pour les catégories vers programmes, nombre de programmes)
     * @return Le nombre de produits
     */
    public int getProductsCount()
    {
        return productsCount;
    }

    /**
     * Le catalogue auquel appartient la catégorie
     * @return Le catalogue
     */
    public VodTypes.Provider getCatalog()
    {
        return catalog;
    }


    /**
     * Raccourcis vers un builder pour cette classe
     * @return L'instance du builder
     */
    public static VodCategoryBuilder newBuilder()
    {
        // Each call returns a builder wrapping a new, empty category.
        return new VodCategoryBuilder();
    }

    /**
     * Découpage du contenu d'une catégorie VOD
     */
    public static class VodCategoryBuilder
    {
        /**
         * La catégorie VOD en cours de construction
         */
        private VodCategory category;

        /**
         * Construteur du builder, pour favoriser la méthode {@link VodCategory#newBuilder()}
         */
        protected VodCategoryBuilder()
        {
            category = new VodCategory();
        }

        /**
         * Retourne la catégorie actuellement en cours de construction
         * @return L'instance en cours de construction
         */
        public VodCategory build()
        {
            // Every call returns the same instance. Any with* call made after build still changes
            // the object already handed out.
            return category;
        }

        /**
         * @param id
         *         L'identifiant de la catégorie
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withId( String id)
        {
            category.id = id;
            return this;
        }

        /**
         * @param parentId
         *         L'identifiant de la catégorie parent
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withParentId( String parentId)
        {
            category.parentId = parentId;
            return this;
        }
        
        /**
         * @param title
         *         Le titre de la catégorie fournisseur
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withTitle( String title)
        {
            category.title = title;
            return this;
        }
        
        /**
         * @param imageInfo
         *         Les informations d'image associée à la catégorie
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withImageInfo(SFRImageInfo imageInfo)
        {
            category.imageInfo = imageInfo;
            return this;
        }
        
        /**
         * @param order
         *         Ordre d'affichage associé
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withOrder( int order)
        {
            category.order = order;
            return this;
        }
        
        /**
         * @param isAdult
         *         Indicateur pour catégorie "pour adultes"
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withAdult( boolean isAdult)
        {
            category.isAdult = isAdult;
            return this;
        }
        
        /**
         * @param isLast
         *         Indicateur de catégorie terminale
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withLast( boolean isLast)
        {
            category.isLast = isLast;
            return this;
        }
        
        /**
         * @param productsCount
         *         Nombre de produits potentiellement associés à cette catégorie (nombre de programme pour des catégories vers contenus, sinon nombre de sous-catégorie)
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withProductsCount( int productsCount)
        {
            // productsCount is part of equals and hashCode, as are id, parentId and catalog.
            // Changing any of them on a category already held in a hash-based set or map hides it
            // from later lookups.
            category.productsCount = productsCount;
            return this;
        }
        
        /**
         * @param catalog
         *         Le catalogue auquel appartient la catégorie
         * @return VodCategoryBuilder
         */
        public VodCategoryBuilder withCatalog( VodTypes.Provider catalog)
        {
            category.catalog = catalog;
            return this;
        }

        public VodCategoryBuilder withPack( boolean isPack)
        {
            category.isPack = isPack;
            return this;
        }

        public VodCategoryBuilder withMaxItems( int maxItems)
        {
            category.maxItems = maxItems;
            return this;
        }
    }
}
