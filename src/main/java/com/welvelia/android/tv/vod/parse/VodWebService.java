/*
 * Static entry points for the VOD web service; each call runs synchronously. A public method
 * builds a request URL with the inherited UrlBuilder helpers, wraps a response handler in an
 * XmlResponseParser and parses the reply. Results are then read from the handler or delivered
 * through the VodListener the caller supplied. All requests share one static cookie map, reached
 * through a lazily created CookieStore, so tokens set by one response go out with later requests
 * until clearCache swaps the map. Each call that reaches the parser tracks a ReportEvent of its
 * own service-call type: SUCCESS after parsing, or FAILURE carrying the exception before it
 * propagates.
 */
package com.welvelia.android.tv.vod.parse;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.network.HttpRequestHelper.CookieStore;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.ServiceInfo2.Kind;
import com.welvelia.android.tv.model.vod.PurchaseReceipt;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodItemBase;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vod.VodTypes.Provider;
import com.welvelia.android.tv.pims.PimsServicesHolder;
import com.welvelia.android.tv.vod.listener.VodListener;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService.VodException;

import java.util.HashMap;
import java.util.List;

/**
 * Extending UrlBuilder lets every method call its URL helpers, such as salesCatalogDisplayUrl or
 * streamingUrl, without qualification; all of them are called here with the same baseUrl.
 */
public class VodWebService extends UrlBuilder {
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VodWebService.class);

  /** Base Url */
  private static final String baseUrl = PimsServicesHolder.Urls.baseUrl;

  /**
   * Both this constant and KEY_CATEGORY are null, and every XmlResponseParser built in this class
   * receives the pair as its first two arguments.
   */
  public static final String KEY_PRODUCT = null;

  public static final String KEY_CATEGORY = null;

  /** Main catalog URL path */
  public static final String URL_CATALOG = PimsServicesHolder.Urls.catalogUrl;

  /** Full catalog search URL path */
  public static final String URL_SEARCH = PimsServicesHolder.Urls.searchUrl;

  /** Purchase URL path */
  public static final String URL_ORDER = PimsServicesHolder.Urls.orderUrl;

  /** Steaming URL path */
  public static final String URL_STREAM = PimsServicesHolder.Urls.streamUrl;

  /** parser hashmap for webservice caching **/
  private static HashMap<String, String> cache = new HashMap<String, String>();

  /**
   * Cache clearing method.
   */
  public static void clearCache() {
    // A fresh map is assigned instead of emptying the old one. The CookieStore's getCookies reads
    // the static field on each call, so later requests see the new empty map, while a map returned
    // by an earlier getCookies keeps its old entries.
    cache = new HashMap<String, String>();
  }

  /**
   * Stays null until the first call to cacheListener(); after that, the same instance is handed to
   * every parse call.
   */
  private static CookieStore cacheListener = null;

  /**
   * Builds the CookieStore on first use and returns that one instance afterwards. It holds no map
   * of its own and always works on whatever map the static cache field currently references.
   */
  private static CookieStore cacheListener() {
    if (cacheListener == null) {
      cacheListener = new CookieStore() {

        @Override
        public void setCookies(HashMap<String, String> sessionCookies) {
          // Merges incoming cookies into the shared map. A non-null value adds or replaces its
          // key, a null value removes an existing key, and a null for an unknown key is ignored.
          // Example: cache {a=1}, incoming {a=null, b=2, c=null} gives {b=2}. Keys absent from the
          // incoming map are left untouched.
          for (String key : sessionCookies.keySet()) {
            String value = sessionCookies.get(key);
            if (cache.get(key) != null) {
              // existing token
              if (value != null) {
                // new token
                cache.put(key, value);
              } else {
                // token removed
                cache.remove(key);
              }
            } else if (value != null) {
              // absent token
              cache.put(key, value);
            }
          }
        }

        @Override
        public HashMap<String, String> getCookies() {
          // Returns the live shared map, not a copy, so anything the parser changes in it directly
          // also lands in the cookies later requests send.
          return cache;
        }
      };
    }
    return cacheListener;
  }

  /**
   * Synchronous method to fill VOD MainCatalog
   * 
   * @param eventListener
   *          EventListener to be notified
   * @param appContext
   *          Caller context
   * @param vodContainer
   *          VOD listener to be notified
   * @param provider
   *          Vod provider
   * @param date
   *          Date passed to the catalog request
   * @throws ServiceException
   *           Error during the WS call / response
   */
  public static String getCatalog(AppEventListenerRegistry eventListener, AppContext appContext,
                                 VodListener vodContainer, Provider provider, String date)
                                                                                          throws ServiceException {
    // The handler is given the caller's VodListener and the requested date; its currentDate field
    // is read back once parsing finishes.
    CategoryListHandler catListener = new CategoryListHandler(vodContainer, date);
    XmlResponseParser catParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT, catListener,
            2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_CATALOG);
    try {
      // The catalog URL is built from the provider and date. Parsing blocks until the response has
      // been fully handled, and the shared cookie store supplies and receives session cookies.
      catParser.parse(appContext, salesCatalogDisplayUrl(baseUrl, provider, date),
              cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).setValue(provider.name())
              .build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setValue(provider.name())
              .setThrowable(e).build());
      // The original exception is rethrown after the FAILURE event is tracked, so callers still
      // see the service error; on this path nothing is returned.
      throw e;
    }
    // Reads the handler's currentDate only after a successful parse, so the value reflects
    // whatever the handler holds once the whole response has been processed.
    return catListener.currentDate;
  }

  public static void searchVod(AppEventListenerRegistry eventListener, AppContext appContext,
                               String params, String title1, String title2, VodListener vodContainer)
                                                                                                    throws ServiceException {
    // Builds the handler key from an optional title prefix. Example: title1 "Films" and params
    // "q=x" give "Films_q=x"; an empty or null title1 gives just "q=x".
    String key = (!TextUtils.isEmpty(title1) ? title1 + "_" : "") + params;
    VodItemHandler vodListener = new VodItemHandler(vodContainer, key, title1);
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT, vodListener,
            2, "UTF-8");

    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_SEARCH);
    try {
      // title2 picks the provider by exact match with the ZIVE enum name; any other value,
      // including other provider names, falls through to the SFR URL. title2 must be non-null
      // because equals is called on it, and the same string is recorded as the event value.
      if (title2.equals(Provider.ZIVE.name())) {
        vodParser.parse(appContext, catalogSearchUrl(baseUrl, params, VodTypes.Provider.ZIVE),
                cacheListener());
      } else {
        vodParser.parse(appContext, catalogSearchUrl(baseUrl, params, VodTypes.Provider.SFR),
                cacheListener());
      }
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).setValue(title2).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener
      .trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setValue(title2).setThrowable(e)
              .build());
      throw e;
    }
  }

  /**
   * Behaves like searchVod, including key construction, provider choice and event type, but builds
   * the URL with catalogSearchByIdUrl, so params is used as an identifier lookup rather than a
   * search query.
   */
  public static void searchVodRaw(AppEventListenerRegistry eventListener, AppContext appContext,
                                  String params, String title1, String title2, VodListener vodContainer)
                                                                                                        throws ServiceException {
    String key = (!TextUtils.isEmpty(title1) ? title1 + "_" : "") + params;
    VodItemHandler vodListener = new VodItemHandler(vodContainer, key, title1);
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT, vodListener,
            2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_SEARCH);
    try {
      if (title2.equals(Provider.ZIVE.name())) {
        vodParser.parse(appContext, catalogSearchByIdUrl(baseUrl, params, Provider.ZIVE),
                cacheListener());
      } else {
        vodParser.parse(appContext, catalogSearchByIdUrl(baseUrl, params, Provider.SFR),
                cacheListener());
      }
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).setValue(title2).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener
      .trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setValue(title2).setThrowable(e)
              .build());
      throw e;
    }
  }

  /**
   * Fetches the account's rentals for the SFR provider. Parsed items reach vodContainer through a
   * VodItemHandler, while the returned list is read from the VodListHandler created here.
   */
  public static List<VodItemBase> getLocations(AppEventListenerRegistry eventListener,
                                               AppContext appContext, AccountService2 account,
                                               Kind kind, boolean chunked, VodListener vodContainer)
                                                                                                    throws ServiceException {
    VodListHandler vodListener = new VodListHandler();
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            new VodItemHandler(vodContainer), 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_MES_LOCATIONS);
    try {
      vodParser.parse(appContext,
              mesLocationsUrl(baseUrl, account, kind, VodTypes.Provider.SFR), cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      // handleError always throws, so the return statement below runs only when parsing succeeded.
      handleError(kind, e);
    }
    return vodListener.getItems();
  }

  /**
   * Maps two specific VodError codes, user authority and expired CAS token, to a ServiceException
   * chosen by account kind: FIXE and MOBILE each get their own expired-token error. Any other
   * error, or any other kind, rethrows the original exception unchanged. This method never returns
   * normally.
   */
  private static void handleError(Kind kind, ServiceException e) throws ServiceException {
    if (e instanceof VodError) {
      VodError ve = (VodError) e;
      if (ve.getErrorCode() == VodError.ErrorCode.VOD_ERR_USER_AUTHORITY
              || ve.getErrorCode() == VodError.ErrorCode.VOD_CAS_TOKEN_EXPIRED) {
        // Only FIXE and MOBILE are translated; other kinds break out of the switch and reach the
        // rethrow below.
        switch (kind) {
        case FIXE:
          throw new ServiceException(ServiceException.casTokenExpiredFixe);
        case MOBILE:
          throw new ServiceException(ServiceException.casTokenExpiredMobile);
        default:
          break;
        }
      }
    }
    throw e;
  }

  /**
   * Same flow as getLocations, but against the offers URL and the WS_VOD_MES_OFFRES event type.
   * Errors are translated by handleError in the same way, and the list is read from the
   * VodListHandler created here.
   */
  public static List<VodItemBase> getOffers(AppEventListenerRegistry eventListener,
                                            AppContext appContext, AccountService2 account,
                                            Kind kind, boolean chunked, VodListener vodContainer)
                                                                                                 throws ServiceException {
    VodListHandler vodListener = new VodListHandler();
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            new VodItemHandler(vodContainer), 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_MES_OFFRES);
    try {
      vodParser.parse(appContext, mesOffresUrl(baseUrl, account, kind, VodTypes.Provider.SFR),
              cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      handleError(kind, e);
    }
    return vodListener.getItems();
  }

  /**
   * Loads an espot listing for the given id and item count. The URL is built before the report
   * builder, so an exception from URL construction propagates without any event being tracked.
   */
  public static void getEspots(AppEventListenerRegistry eventListener, AppContext appContext,
                               String espotId, int number, VodListener vodContainer,
                               Provider provider) throws ServiceException {
    String url = eSpotDisplayUrl(baseUrl, espotId, number, provider);
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            new VodItemHandler(vodContainer), 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_ESPOTS);
    try {
      vodParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
  }

  /**
   * Lists the products of one category. Parsed items go only to vodContainer through a
   * VodItemHandler, and nothing is returned.
   */
  public static void getProducts(AppEventListenerRegistry eventListener, AppContext appContext,
                                 AccountService2 account, Kind kind, String categoryId,
                                 Provider provider, VodListener vodContainer)
                                                                             throws ServiceException {
    String url = productListUrl(baseUrl, account, kind, categoryId, provider);
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            new VodItemHandler(vodContainer), 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_PRODUCTS);
    try {
      vodParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
  }

  /**
   * Fetches one product's details and pushes the parsed item to vodContainer through a
   * VodItemParser instead of returning it.
   */
  public static void getProductDetails(AppEventListenerRegistry eventListener,
                                       AppContext appContext, AccountService2 account, Kind kind,
                                       String productId, Provider provider, VodListener vodContainer)
                                                                                                     throws ServiceException {
    String url = productDataDisplayUrl(baseUrl, account, kind, productId, provider);
    VodItemParser vodListener = new VodItemParser(vodContainer);
    // groupId is set to an empty string before parsing begins, so the parser starts from that
    // value rather than whatever default VodItemParser holds.
    vodListener.groupId = "";
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT, vodListener,
            2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_PRODUCT_DETAILS);
    try {
      vodParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
  }

  /**
   * Returns the parsed product directly instead of notifying a listener. An empty productId is
   * rejected before any URL is built or event tracked, so that failure produces no report.
   */
  public static SFRVodItem getProductItem(AppEventListenerRegistry eventListener, AppContext appContext,
                                          AccountService2 account, Kind kind, String productId,
                                          Provider provider)
                                                            throws ServiceException {
    // StringUtils.isEmpty decides the rejection, and the VodException uses the noVodContent type
    // with a fixed message.
    if (StringUtils.isEmpty(productId)) {
      throw new VodException(VodException.VodErrorType.noVodContent,
              "Bad parameters (no categoryProductId)");
    }
    String url = productDataDisplayUrl(baseUrl, account, kind, productId, provider);
    // No VodListener is passed here; the caller gets the result only through getItem after
    // parsing.
    VodItemParser vodParser = new VodItemParser(null);
    XmlResponseParser itemParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT, vodParser,
            2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_PRODUCT_DETAILS);
    try {
      itemParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    // Read only after a successful parse. The value is whatever the VodItemParser holds at that
    // point, including a null if no item was set.
    return vodParser.getItem();
  }

  public static void getFavorites(AppEventListenerRegistry eventListener, AppContext appContext,
                                  AccountService2 account, Kind kind, String page,
                                  VodListener vodContainer) throws ServiceException {
    // The favorites URL is always built for the SFR provider, whatever provider the products
    // belong to; the page value is passed only to the handler.
    String url = interestDataDisplayUrl(baseUrl, account, kind, VodTypes.Provider.SFR);
    VodItemHandler vodListener = new VodItemHandler(vodContainer, page);
    XmlResponseParser vodParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT, vodListener,
            2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_FAVORITES);
    try {
      vodParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
  }

  /**
   * Adds a product to the favorites list. The response is checked only for status by
   * StatusResponseHandler, so success means parse returned without a ServiceException.
   */
  public static void addFavorite(AppEventListenerRegistry eventListener,
                                 AppContext appContext, AccountService2 account, Kind kind,
                                 String productId, Provider provider)
                                                                     throws ServiceException {
    String url = customInterestItemAddUrl(baseUrl, account, kind, productId,
            provider);
    // Status parsers here get 1 as the fourth argument, where item, order and stream parsers get
    // 2.
    XmlResponseParser statusParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            new StatusResponseHandler(), 1, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_ADD_FAVORITE);
    try {
      statusParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
  }

  /**
   * Mirror of addFavorite using the delete URL and the WS_VOD_REMOVE_FAVORITE event. Success is
   * again signalled only by the absence of an exception.
   */
  public static void removeFavorite(AppEventListenerRegistry eventListener,
                                    AppContext appContext, AccountService2 account, Kind kind,
                                    String productId, Provider provider)
                                                                        throws ServiceException {
    String url = customInterestItemDeleteUrl(baseUrl, account, kind, productId,
            provider);
    XmlResponseParser statusParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            new StatusResponseHandler(), 1, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_REMOVE_FAVORITE);
    try {
      statusParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
  }

  /**
   * Places an order for referenceId and returns the receipt the OrderDetailsHandler parsed. Unlike
   * cancelOrder and prepareOrder, the URL builder also receives appContext.
   */
  public static PurchaseReceipt addOrder(AppEventListenerRegistry eventListener, AppContext appContext,
                                         AccountService2 account, Kind kind, String referenceId,
                                         Provider provider) throws ServiceException {
    String url = customOrderItemAddUrl(baseUrl, account, appContext, kind, referenceId,
            provider);
    OrderDetailsHandler orderListener = new OrderDetailsHandler();
    XmlResponseParser orderParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            orderListener, 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_ORDER_ADD);
    try {
      orderParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    // Read only when parsing succeeded; on failure the exception propagates and no receipt is
    // returned.
    return orderListener.getOrder();
  }

  /**
   * Cancels an existing order by orderId and returns the receipt parsed from the cancellation
   * response, following the same handler and error flow as addOrder.
   */
  public static PurchaseReceipt cancelOrder(AppEventListenerRegistry eventListener,
                                            AppContext appContext, AccountService2 account, Kind kind,
                                            String orderId, Provider provider)
                                                                               throws ServiceException {
    String url = customOrderCancelUrl(baseUrl, account, kind, orderId, provider);
    OrderDetailsHandler orderListener = new OrderDetailsHandler();
    XmlResponseParser orderParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            orderListener, 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_ORDER_CANCEL);
    try {
      orderParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    return orderListener.getOrder();
  }

  /**
   * Requests order preparation for a product and returns the parsed receipt. It uses the same
   * handler and parser setup as addOrder but has its own URL and the WS_VOD_ORDER_PREPARE event
   * type.
   */
  public static PurchaseReceipt prepareOrder(AppEventListenerRegistry eventListener,
                                             AppContext appContext, AccountService2 account,
                                             Kind kind, String productId, Provider provider)
                                                                                            throws ServiceException {
    String url = customOrderPrepareUrl(baseUrl, account, kind, productId, provider);
    OrderDetailsHandler orderListener = new OrderDetailsHandler();
    XmlResponseParser orderParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            orderListener, 2, "UTF-8");
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_ORDER_PREPARE);
    try {
      orderParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    return orderListener.getOrder();
  }

  /**
   * Re-orders a product; like addOrder, its URL builder takes appContext, and the receipt comes
   * from the OrderDetailsHandler after parsing.
   */
  public static PurchaseReceipt reOrder(AppEventListenerRegistry eventListener,
                                        AppContext appContext, AccountService2 account, Kind kind,
                                        String productId, Provider provider)
                                                                            throws ServiceException {
    String url = reOrderUrl(baseUrl, account, appContext, kind, productId, provider);
    OrderDetailsHandler orderListener = new OrderDetailsHandler();
    XmlResponseParser orderParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            orderListener, 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_RE_ORDER);
    try {
      orderParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    return orderListener.getOrder();
  }

  /**
   * Fetch a stream url from the PIMS webservice.
   */
  public static SFRStream getStream(AppEventListenerRegistry eventListener, AppContext appContext,
                                    AccountService2 account, Kind kind, String productIdtoCall,
                                    String streamProductId, String publicationId, Provider provider)
                                                                                                    throws ServiceException {
    // streamProductId and publicationId select the stream in the URL; productIdtoCall is used only
    // when building the stream objects after parsing.
    String url = streamingUrl(baseUrl, account, kind, streamProductId, publicationId, provider);
    StreamsHandler streamListener = new StreamsHandler(provider);
    XmlResponseParser streamParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            streamListener, 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_STREAMING);
    try {
      streamParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    // Streams are built only after a successful parse, from the provider given to the handler plus
    // the account kind and both product ids.
    List<SFRStream> streams = streamListener.buildStreams(kind, productIdtoCall, streamProductId);
    // Returns only the first built stream and discards the rest. An empty list yields null rather
    // than an exception, so callers must check for null.
    if (!streams.isEmpty()) {
      return streams.get(0);
    } else {
      return null;
    }
  }

  public static List<SFRStream> getStreams(AppEventListenerRegistry eventListener,
                                           AppContext appContext, AccountService2 account, Kind kind,
                                           String productIdtoCall, String streamProductId, Provider provider)
                                                                                                             throws ServiceException {
    // Passes null as publicationId so the request is not limited to one publication, and every
    // stream the handler builds is returned.
    String url = streamingUrl(baseUrl, account, kind, streamProductId, null, provider);
    StreamsHandler streamListener = new StreamsHandler(provider);
    XmlResponseParser streamParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            streamListener, 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_GET_STREAMING);
    try {
      streamParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    // The list comes straight from buildStreams and may be empty; unlike getStream, no element is
    // picked out.
    return streamListener.buildStreams(kind, productIdtoCall, streamProductId);
  }

  /**
   * Signals playback start for a publication and returns the success field that
   * DataResponseHandler holds after parsing; the URL builder also receives appContext.
   */
  public static Boolean startPlay(AppEventListenerRegistry eventListener, AppContext appContext,
                                  AccountService2 account, Kind kind, String publicationId,
                                  Provider provider) throws ServiceException {
    String url = startPlayUrl(baseUrl, account, appContext, kind, provider, publicationId);
    DataResponseHandler streamListener = new DataResponseHandler();
    XmlResponseParser streamParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            streamListener, 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_START_PLAY);
    try {
      streamParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    // A Boolean is returned, not a primitive, so a success field that was never set would reach
    // the caller as null.
    return streamListener.success;
  }

  /**
   * Counterpart of startPlay for stopping playback, with its own URL and the WS_VOD_STOP_PLAY
   * event. The result is likewise read from the handler's success field.
   */
  public static Boolean stopPlay(AppEventListenerRegistry eventListener, AppContext appContext,
                                 AccountService2 account, Kind kind, String publicationId,
                                 Provider provider) throws ServiceException {
    String url = stopPlayUrl(baseUrl, account, appContext, kind, provider, publicationId);
    DataResponseHandler streamListener = new DataResponseHandler();
    XmlResponseParser streamParser = new XmlResponseParser(KEY_CATEGORY, KEY_PRODUCT,
            streamListener, 2, "UTF-8");
    // Rapport d'évènement : lancement
    final ReportEvent.Builder builder = ReportEvent.builder().setType(
            ReportEvent.ServiceCall.WS_VOD_STOP_PLAY);
    try {
      streamParser.parse(appContext, url, cacheListener());
      // Rapport d'évènement : succès
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
    } catch (ServiceException e) {
      // Rapport d'évènement : échec
      eventListener.trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
      throw e;
    }
    return streamListener.success;
  }

}
