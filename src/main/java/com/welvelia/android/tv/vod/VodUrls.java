package com.welvelia.android.tv.vod;

/**
 * Ensemble d'url générants l'appel aux api VOD/NC
 */
public class VodUrls {

    /**
     * The url fields below are built from VodConfig.endpoints once, when this class is first
     * loaded. VodConfig.endpoints must be set before then, which the VodNCItemLoader constructor
     * does, or loading this class fails. Later changes to VodConfig.endpoints are not seen by
     * these fields.
     */
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VodUrls.class);
    /**
     * Url permettant d'avoir la liste des genres de la VOD
     */
    public static String genreUrl =VodConfig.endpoints.getVodBaseUrl() + "supervod/genre/";

    /**
     * Url permettant d'avoir la liste des thèmes de la VOD
     */
    public static String themeUrl =VodConfig.endpoints.getVodBaseUrl() + "supervod/thematique/";

    /**
     * Préfixe de l'url pour récupérer les images
     */
    public static String imagesUrl = "http://images.example/";

    public static String categoryId48 = "48";

    /**
     * Url du backoffice
     */
    public static String backofficeUrl =VodConfig.endpoints.getVodBaseUrl() + "backoffice/";

    public static String categoryId45 = "45";

    public static String categoryId1 = "1";

    public static String categoryId46 = "46";

    public static String categoryId2 = "2";

    public static String categoryId47 = "47";

    /**
     * clef pour recuperer la recommandation par smart card.
     */
    public static String recommendationKey = "recommendationBySmartCard";

    public static String estParentId = "EST_PARENT_ID";

    public static String tvodParentId = "TVOD_PARENT_ID";

    public static String svodPassParentId = "SVOD_PASS_PARENT_ID";

    /**
     * Url permettant d'avoir le mosaic de la salle des ventes
     */
    public static String shopMosaicUrl =VodConfig.endpoints.getVodBaseUrl() + "supervod/shop/mosaic/";

    public static String categoryId6 = "6";

    /**
     * Read once at class load, like the other endpoint-based fields above.
     */
    public static String fallbackUrl = VodConfig.endpoints.getFallbackUrl();

    public static final Integer maxItems = 5000;

    public static final Integer defaultLimit = 5000;

    /***
     * Génère l'url VOD/NC d'une liste de tiles
     * @param home Identifiant de la tile mère
     * @param param argument supplémentaire (nature de la tile ou param/view/lpm)
     * @param limit le nombre d'élément que l'on souhaite ramener (0 ou moins pour la limite par défaut)
     * @param connectedParam ajoute le segment subscription lorsque limit n'est pas un nombre
     * @return une chaine contenant l'url désirée
     */
    public static String buildTilesUrl(String home, String param, String limit, Boolean connectedParam) {
        //Si on est sur un tile d'achat et que l'on a pas de déco alors il faut ajouter le param Lpm
        if(param.equalsIgnoreCase("tvodShops") && !VodConfig.endpoints.hasDecoder()) {
            // The test ignores case, and the suffix is appended to param itself, so "tvodShops"
            // becomes "tvodShops/lpm". That value no longer equals vodTiles or topSales, so it
            // always takes the catalog branch, with lpm as its own path segment. param must not be
            // null.
            param += "/lpm";
        }
        String listUrl;
        // Exact, case-sensitive match. These two kinds ignore limit and connectedParam, use the
        // tiles host and always end in "/0".
        if(param.equals("vodTiles") || param.equals("topSales")){
            listUrl = VodConfig.endpoints.getTilesUrl() + VodConfig.catalogConfig.servicePath + "/" + param +
                    "/" + defaultIfNullId(home) + "/0" ;
        }else{
            try{
                // A null or non-numeric limit makes parseInt throw and is handled in the catch
                // below. With home "H", a limit of "20" gives .../H/0/20/0/120, and "0" or "-3"
                // gives .../H/0/0/120.
                if(Integer.parseInt(limit) > 0){
                    listUrl = VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/"+ param +
                            "/" + defaultIfNullId(home) + "/0/" + limit + "/0/120";
                } else {
                    listUrl = VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/" + param +
                            "/" + defaultIfNullId(home) + "/0/0/120";
                }

            }catch (Exception e) {
                // Only reached for a non-numeric limit, which is kept as text in the url with a
                // page size of 900. For example, "abc" gives .../H/0/abc/subscription/0/900 or
                // .../H/0/abc/0/900. connectedParam must not be null here, since unboxing it would
                // throw.
                if(connectedParam) {
                    listUrl = VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/"+ param +
                            "/" + defaultIfNullId(home) + "/0/" + limit + "/subscription/0/900";
                }else {
                    listUrl = VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/" + param +
                            "/" + defaultIfNullId(home) + "/0/" + limit + "/0/900";
                }
            }
        }
        return listUrl;
    }

    /**
     * Retourne l'url pour générer une liste de contenu spécifique
     * @param affiliateId le code d'affiliation du user
     * @param genreOrActionor le genre ou l'acteur à récupérer
     * @param vodCategory le type de vod
     * @return l'url générée
     */
    public static String buildListUrl(String affiliateId, String genreOrActionor, String vodCategory) {

        // A null affiliateId or vodCategory falls back to the default id. genreOrActionor is used
        // as is, and the page size is fixed at 30.
        return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/" + genreOrActionor
                + "/" + defaultIfNullId(affiliateId)
                + "/" + defaultIfNullKey(vodCategory) + "/0/0/" + 30;
    }

    /***
     * Retourne l'url du contenu dont l'id est passé en param
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param id l'id du contenu à récupérer
     * @return l'url de l'élément au ContentWrapper
     */
    public static String buildContentDetailsUrl(String affiliateId, String id) {

        // Only affiliateId gets a null fallback; the content id is appended as given. The same
        // holds for the detail, episode and purchase builders below.
        return VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/contentDetails"
                + "/" + defaultIfNullId(affiliateId) + "/" + id;
    }

    /***
     * Retourne l'url du fichier du contenu dont l'id est passé en param
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param id l'id du contenu à récupérer
     * @return l'url de l'élément au ContentWrapper
     */
    public static String buildContentDetailsFileUrl(String affiliateId, String id) {

        return VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/contentDetailsFile"
                + "/" + defaultIfNullId(affiliateId) + "/" + id;
    }

    /***
     * Retourne l'url du contenu dont l'id est passé en param s'il vient du shopping cart
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param id l'id du contenu à récupérer
     * @return l'url de l'élément au ContentWrapper
     */
    public static String buildShoppingCartDetailsUrl(String affiliateId, String id) {
        return VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/contentDetails/shoppingCart"
                + "/" + defaultIfNullId(affiliateId) + "/" + id;
    }

    /***
     * Retourne l'url de la liste d'épisodes du parent passé en param
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param parentId id UNIQUE du parent duquel on veut la liste d'épisode
     * @return l'url générée
     */
    public static String buildEpisodesUrl(String affiliateId, String parentId) {

        return VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/episodes"
                + "/" + defaultIfNullId(affiliateId) + "/" + parentId + "/0/120";
    }

    /***
     * Retourne l'url du détail de l'épisode passé en param
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param episodeId id UNIQUE de l'épisode
     * @return l'url générée
     */
    public static String buildEpisodeDetailsUrl(String affiliateId, String episodeId){
        return VodConfig.endpoints.getCatalogUrl() + VodConfig.catalogConfig.servicePath + "/episodeDetails"
                + "/" + defaultIfNullId(affiliateId) + "/" + episodeId;
    }

    /***
     * Retourne l'url de l'ensemble des achats du user
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param constructor le constructeur au quel rattacher la recherche
     * @return l'url obtenue
     */
    public static String buildPurchasesUrl(String affiliateId, String constructor) {

        // The purchase and cart lists use the account host with a page size of 900, while
        // favorites and episodes use 120.
        return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/purchasesShoppingCart"
                + "/" + defaultIfNullId(affiliateId) + "/" + defaultIfNullKey(constructor) + "/0/0/900";
    }

    /***
     * Retourne l'url des épisodes achetés par le user
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param id l'id du contenu
     * @param constructor le constructeur au quel rattacher la recherche
     * @return l'url obtenue
     */
    public static String buildEpisodesPurchasesUrl(String affiliateId, String id ,String constructor) {

        // Here the constructor segment comes before the content id.
        return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/episodesPurchasesShoppingCart"
                + "/" + defaultIfNullId(affiliateId) + "/" + defaultIfNullKey(constructor) + "/" + id;
    }

    /***
     * Retourne l'url du panier TVOD du user
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param constructor le constructeur au quel rattacher la recherche
     * @return l'url obtenue
     */
    public static String buildTvodCartUrl(String affiliateId, String constructor) {
        return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/tVodShoppingCart"
                + "/" + defaultIfNullId(affiliateId) + "/" + defaultIfNullKey(constructor) + "/0/0/900";
    }

    /***
     * Retourne l'url du panier SVOD du user
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param constructor le constructeur au quel rattacher la recherche
     * @return l'url obtenue
     */
    public static String buildSvodCartUrl(String affiliateId, String constructor) {
        return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/sVodShoppingCart"
                + "/" + defaultIfNullId(affiliateId) + "/" + defaultIfNullKey(constructor) + "/0/0/900";
    }

    /**
     * Retourne l'url de la liste des tiles de l'application
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param paramsNature le params désignant la nature de la tile racine que l'on souhaite
     * @param home tileRoot que l'on souhaite récupérer
     * @return l'url des tiles
     */
    public static String buildHomeTilesUrl(String affiliateId, String paramsNature, String home){
        // paramsNature and home are inserted without any fallback.
        return VodConfig.endpoints.getTilesUrl() + VodConfig.catalogConfig.servicePath + "/homeTiles"
                + "/" + defaultIfNullId(affiliateId) + "/" + paramsNature + "/" + home;
    }

    /**
     * Retourne l'url des contenus favoris du user
     */
    public static String buildFavoritesUrl(String affiliateId) {
        return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/favoriteContents"
                + "/" + defaultIfNullId(affiliateId) + "/0/0/120";
    }

    /**
     *
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param id l'id du contenu à ajouter aux favoris
     * @param add si l'on souhaite ajouter ou supprimer le favoris
     * @return url du favoris pour le toggle
     */
    public static String buildFavoriteToggleUrl(String affiliateId, String id, Boolean add){
        // add must not be null, since it is unboxed. Adding puts an extra "/0" segment before the
        // id, which deleting does not.
        if(add){
            return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/addFavoriteContent"
                    + "/" + defaultIfNullId(affiliateId) + "/0/" + id;
        }else{
            return VodConfig.endpoints.getAccountUrl() + VodConfig.catalogConfig.servicePath + "/deleteFavoriteContent"
                    + "/" + defaultIfNullId(affiliateId) + "/" + id;
        }
    }

    /**
     *
     * @param affiliateId le code d'affiliation du user (AC000XXXXXXXX)
     * @param keyword le mot cle à rechercher
     * @return url de la recherche
     */
    public static String buildSearchUrl(String affiliateId, String keyword){
        // keyword is inserted without url encoding, so it must already be fit for a single path
        // segment. The fixed film segment and the size of 120 bound every search.
        return VodConfig.endpoints.getSearchUrl() + VodConfig.catalogConfig.servicePath + "/searchVod"
                + "/" + defaultIfNullId(affiliateId) + "/0/" + keyword + "/film/0/120";
    }

    /**
     * Only null is replaced; an empty string is kept and yields an empty path segment.
     */
    private static String defaultIfNullId(String vodId) {
        if (vodId == null) {
            return VodConfig.catalogConfig.defaultId;
        } else {
            return vodId;
        }
    }

    /**
     * Falls back to the same defaultId as defaultIfNullId, not to a separate key default.
     */
    private static String defaultIfNullKey(String vodKey) {
        if (vodKey == null) {
            return VodConfig.catalogConfig.defaultId;
        } else {
            return vodKey;
        }
    }
}
