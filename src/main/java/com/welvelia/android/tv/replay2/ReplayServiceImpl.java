/*
 * Maintains a local database cache of replay categories and items and answers catalogue,
 * sync-state, authorization and stream queries from it. A catalogue refresh runs under this
 * instance's monitor and records an update entry; getReplayUpdateInfo compares that entry's
 * version and start time with the default channel page to decide whether another refresh is
 * needed. Category listings come from the cache, filtered by the default channel page's display
 * settings. Item lists are emitted from cache first and then from a network load that rewrites the
 * cache. Stream resolution checks accounts and diffusion rights before asking the token web
 * service for URLs, retrying through the token transformer.
 */
package com.welvelia.android.tv.replay2;

import android.app.Application;

import com.welvelia.android.tv.core.ManagerHub;
import com.welvelia.android.tv.core.ProviderDescriptor;
import com.welvelia.android.tv.epg.cache.parser.EpgRow;
import com.welvelia.android.tv.epg.cache.parser.TokenRetryTransformer;
import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.epg.cache.util.ListUtils;
import com.welvelia.android.tv.e.options.ChannelService;
import com.welvelia.android.tv.e.options.ContentRights;
import com.welvelia.android.tv.database.EsgDatabase;
import com.welvelia.android.tv.epg.webservice.EpgRequests;
import com.welvelia.android.tv.replay.data.ReplayCategoryData;
import com.welvelia.android.tv.replay.data.ReplayItemData;
import com.welvelia.android.tv.replay.db.ReplayDatabaseRepository;
import com.welvelia.android.tv.replay.mapper.ReplayMapper;
import com.welvelia.android.tv.vod.parser.VodCatalogLoader;
import com.welvelia.android.tv.vod.parser.VodParseListener;
import com.welvelia.android.tv.esg.update.dao.LastUpdateDao;
import com.welvelia.android.tv.esg.update.model.UpdateInfo;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.Triple;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ReplayService;
import com.welvelia.android.tv.service.ServiceException;

import com.welvelia.android.util.executor.Executors2;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Every write to replayCache opens the repository, writes, then closes it. clearReplayCache,
 * setReplayEnabled and observeReplayFlag serialize on this instance's monitor.
 */
public class ReplayServiceImpl implements ReplayService {

   private static final Logger LOG = LoggerFactory.getLogger(ReplayServiceImpl.class);

   /**
    * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a block
    * synchronized on it. Its pattern builds the "now" string that the cache compares against
    * sub-category dates.
    */
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);

   private final Application application;
   private final ConfigProvider tvApplication;
   private final AppContext componentContext;
   private final ManagerHub services;
   /**
    * Shared by the public queries, the sync listener and the item loaders. It is opened and closed
    * around each batch of writes.
    */
   private ReplayDatabaseRepository replayCache;

   public ReplayServiceImpl(final ManagerHub services, final AppContext context) {
      this.services = services;
      this.application = context.getApplication();
      // The cast requires the Application instance to implement ConfigProvider; otherwise
      // construction fails with a ClassCastException.
      this.tvApplication = (ConfigProvider) application;
      this.replayCache = new ReplayDatabaseRepository(this.services.getAccessManager());
      this.componentContext = context;
   }

   /**
    * Deletes all cached categories and items and the REPLAY update entry. With that entry gone,
    * getReplayUpdateInfo reports version 0 and therefore INVALID, which forces the next refresh.
    * The combined boolean result is not returned to the caller.
    */
   @Override
   public void clearReplayCache() throws ServiceException {

      // LES COLLECTIONS SONT STOCKEES EN CACHE BD
      LastUpdateDao lastUpdateDao = new LastUpdateDao(this.services.getAccessManager());
      // On the refreshes' monitor: a refresh running meanwhile would save its update after these
      // deletions, and the emptied cache would read as up to date.
      synchronized (this) {
         // The repository must be opened before the deletions and closed afterwards, as in every
         // other write path here.
         replayCache.open();
         boolean replayCleared = replayCache.deleteAllCategories();
         replayCleared = replayCleared & replayCache.deleteAllItems() ;
         replayCleared = replayCleared & lastUpdateDao.delete(UpdateInfo.UpdateType.REPLAY);
         replayCache.close();
      }
   }

   /**
    * Derives the refresh state from the last REPLAY update entry. No entry means version 0 and
    * start time 0, which gives INVALID. A version more than 10 behind the default channel page
    * gives OUT_OF_DATE. A start time before five o'clock today, or one in the future, also gives
    * OUT_OF_DATE. Anything else is UP_TO_DATE.
    */
   @Override
   public ReplayUpdateInfo getReplayUpdateInfo() {
      final ReplayUpdateInfo ref = new ReplayUpdateInfo();

      // Est-ce que les bundles / collections ont déjà été mis à jour ?
      final UpdateInfo replayUpdate = this.services.getUniverseManager().getLastUpdate(UpdateInfo.UpdateType.REPLAY);
      // A missing entry is treated like a never-completed refresh, so both values fall back to 0.
      final int replayVersion = ((replayUpdate == null) ? 0 : replayUpdate.getVersion());
      final long startTime = ((replayUpdate == null) ? 0 : replayUpdate.getStartTime());

      ref.setLastUpdateDate(startTime);

      if (replayVersion == 0) {
         // L'univers n'a jamais été mis à jour ? Il faut le faire !
         ref.setState(ReplayUpdateInfo.ReplayUpdateState.INVALID);
      } else if (!isSyncFresh(replayVersion)) {
         ref.setState(ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE);
      } else {
         // Le replay a déjà été mis à jour avec l'univers courant
         // => Ont-ce qu'il a déjà été mis à jour aujourd'hui (à partir de 5H00 ?)
         if ((startTime < DateUtils.fiveAmToday()) || (DateUtils.isInFuture(startTime))) {
            ref.setState(ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE);
         } else {
            ref.setState(ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE);
         }
      }

      return ref;
   }

   /**
    * Allows a lag of up to 10 versions behind the default channel page. For example, with a page
    * version of 120, replay version 110 is fresh and 109 is out of date.
    */
   private boolean isSyncFresh(final int replayVersion) {
      // => égal ou avec 10 versions de différence maximum
      return (replayVersion >= (this.services.getCacheManager().getDefaultChannelPage().getVersion() - 10));
   }

   /**
    * Runs the catalogue sync synchronously. When enabled is true it always syncs; otherwise it
    * syncs only if the current state is not UP_TO_DATE. On success it saves an update entry with
    * the end time and the returned version.
    */
   @Override
   public void setReplayEnabled(boolean enabled) throws ServiceException {
      synchronized (this) {  // TODO We shouldn't await for the service before being able to lock the monitor. We have to check the actual state ASAP and act.)
         // The network check happens inside the monitor, so a caller waiting for the lock is
         // rejected only once it gets the lock.
         if (NetworkUtils.isDataAllowed(application, true, true, true, true, true, true) == false) {
            throw new ServiceException(ServiceException.noNetwork, "updateReplaySync() aborted: not enough bandwidth!");
         }

         final UpdateInfo updateInfo = new UpdateInfo(UpdateInfo.UpdateType.REPLAY);
         // Passing true forces OUT_OF_DATE, which skips the state lookup. Passing false consults
         // getReplayUpdateInfo.
         if ((((enabled == true) ? ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE : getReplayUpdateInfo().getState()) != ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE)) {
            try {
               int epgVersion = this.services.getEpgManager().syncAllItems();
               updateInfo.setEndTime(DateUtils.now());
               updateInfo.setVersion(epgVersion);
               this.services.getUniverseManager().saveUpdate(updateInfo);
            } catch (ServiceException se) {
               // A not-modified answer still counts as a completed refresh. The update is saved
               // with an end time but without setting a version from this sync. Any other service
               // error propagates unchanged.
               if (se.getErrorType() == ServiceException.network304NotModified) {
                  // TODO Augmenter timeout ?
                  updateInfo.setEndTime(DateUtils.now());
                  this.services.getUniverseManager().saveUpdate(updateInfo);
               } else {
                  throw se;
               }
            }
         }
      }
   }
   /**
    * The same decision and sync as setReplayEnabled, deferred until subscription and run on the
    * subscribing thread while holding this instance's monitor. It emits true when a sync ran and
    * stored a version, and false when nothing was needed or the server answered not-modified. A
    * network refusal or any other service error arrives through onError.
    */
   @Override
   public Observable<Boolean> observeReplayFlag(final boolean enabled) {

      return Observable.create(new Observable.OnSubscribe<Boolean>() {
         @Override
         public void call(Subscriber<? super Boolean> subscriber) {

            // TODO We shouldn't await for the service before being able to lock the monitor. We have to check the actual state ASAP and act.
            synchronized (ReplayServiceImpl.this) {
               // Unlike setReplayEnabled, the up-to-date check here comes before the network
               // check, so an up-to-date state completes even without network.
               if (((enabled == true) ? ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE : getReplayUpdateInfo().getState()) == ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE) {
                  subscriber.onNext(false);
                  subscriber.onCompleted();
               } else {
                  // check if we have enough data network connection
                  if (NetworkUtils.isDataAllowed(ReplayServiceImpl.this.application, true, true, true, true, true, true) == false) {
                     subscriber.onError(new ServiceException(ServiceException.noNetwork, "updateReplaySync() aborted: not enough bandwidth!"));
                  } else {
                     final UpdateInfo updateInfo = new UpdateInfo(UpdateInfo.UpdateType.REPLAY);

                     try {
                        int epgVersion = ReplayServiceImpl.this.services.getEpgManager().syncAllItems();
                        updateInfo.setEndTime(DateUtils.now());
                        updateInfo.setVersion(epgVersion);
                        ReplayServiceImpl.this.services.getUniverseManager().saveUpdate(updateInfo);

                        subscriber.onNext(true);
                        subscriber.onCompleted();
                     } catch (ServiceException se) {
                        // Same not-modified handling as in setReplayEnabled, except the subscriber
                        // receives false so it can go on to read the saved update entries.
                        if (se.getErrorType() == ServiceException.network304NotModified) {
                           // TODO Augmenter timeout ?
                           updateInfo.setEndTime(DateUtils.now());
                           ReplayServiceImpl.this.services.getUniverseManager().saveUpdate(updateInfo);

                           // => Emission d'un supérieur si le code de retour est 304 le but est de donner
                           // la main à l'observeur via un onNext qui saura alors si les lastUpdate existent

                           subscriber.onNext(false);
                           subscriber.onCompleted();
                        } else {
                           subscriber.onError(se);
                        }
                     }
                  }
               }
            }
         }
      });

   }

   /**
    * Maps every category list emitted by the cache into replay categories with their bundle skins,
    * then keeps only those the default channel page displays. toList gathers the categories from
    * every emitted list into one list. That list is delivered only when the cache observable
    * completes.
    */
   @Override
   public Observable<List<SFRReplayCategory>> observeCategories() {
      return replayCache.observeCategories()
            .flatMap(new Func1<List<ReplayCategoryData>, Observable<SFRReplayCategory>>() {
               @Override
               public Observable<SFRReplayCategory> call(List<ReplayCategoryData> replayCategoryData) {
                  // TODO store "rights rules" and "available" categories


                  AppSettings appSettings = tvApplication.getServiceProvider().getChannelService().getDefaultChannelPage();
                    final EsgDatabase db = new EsgDatabase(services.getAccessManager());
                  return Observable.from(replayCategoryData)
                        .map(new Func1<ReplayCategoryData, SFRReplayCategory>() {
                           @Override
                           public SFRReplayCategory call(final ReplayCategoryData item) {
                              SFRReplayCategory.CategoryBuilder categoryBuilder = ReplayMapper.toReplayCategory(item, db.findBundleSkins(item.getId()));
                              return categoryBuilder.build();
                           }
                        }).filter(new Func1<SFRReplayCategory, Boolean>() {
                           @Override
                           public Boolean call(final SFRReplayCategory sfrReplayCategory) {
                              return appSettings.isDisplayedFor(sfrReplayCategory.getBundleId());
                           }
                        });
               }

            }).toList()
            .defaultIfEmpty(new ArrayList<SFRReplayCategory>());
   }

   /**
    * Synchronous version of observeCategories with the same skin lookup and display filter. An
    * empty or missing cache list yields an empty list, never null.
    */
   @Override
   public List<SFRReplayCategory> listCategories() throws ServiceException {

      List<ReplayCategoryData> categoriesList = this.replayCache.getCategories();
      List<SFRReplayCategory> ref = new ArrayList<SFRReplayCategory>();
      if (!ListUtils.isEmpty(categoriesList)) {
         AppSettings appSettings = tvApplication.getServiceProvider().getChannelService().getDefaultChannelPage();

         final EsgDatabase db = new EsgDatabase(this.services.getAccessManager());
         for (ReplayCategoryData item : categoriesList) {
            SFRReplayCategory.CategoryBuilder categoryBuilder = ReplayMapper.toReplayCategory(item, db.findBundleSkins(item.getId()));
            final SFRReplayCategory replayCategory = categoryBuilder.build();

            if (appSettings.isDisplayedFor(replayCategory.getBundleId())) {
               ref.add(replayCategory);
            }
         }
      }

      return ref;
   }

   /**
    * Returns null when the id is not cached or when the mapped builder is null or has no id.
    * Callers that dereference the result must handle that case.
    */
   @Override
   public SFRReplayCategory findReplayCategory(final String categoryId) throws ServiceException {
      SFRReplayCategory ref = null;

      final ReplayCategoryData categoryData;

      final EsgDatabase db = new EsgDatabase(this.services.getAccessManager());
      categoryData = replayCache.getCategory(categoryId);
      if (categoryData != null) {
         final SFRReplayCategory.CategoryBuilder replayCategory = ReplayMapper.toReplayCategory(categoryData, db.findBundleSkins(categoryData.getId()));
         if ((replayCategory != null) && replayCategory.hasId()) {
            ref = replayCategory.build();
         }
      }

      return ref;
   }

   @Override
   public boolean isReplayItemAvailable(final String itemId) {
      return replayCache.getItem(itemId) != null;
   }

   /**
    * Lists the cached sub-categories of the given category, building each without skins and
    * skipping those with no id. The third argument and the current time string are passed to the
    * cache query.
    */
   @Override
   public List<SFRReplayCategory> listSubCategories(final SFRReplayCategory category) throws ServiceException {

      List<SFRReplayCategory> ref = new ArrayList<SFRReplayCategory>();
      final String now;
      // The shared formatter is locked while it formats, because SimpleDateFormat keeps mutable
      // internal state.
      synchronized (DATE_FORMAT) {
         now = DATE_FORMAT.format(new Date());
      }
      final List<ReplayCategoryData> bundleCategories = this.replayCache.getSubCategories(category.getId(), now, true);

      if (!ListUtils.isEmpty(bundleCategories)) {
         for (ReplayCategoryData bundleCategory : bundleCategories) {
            SFRReplayCategory.CategoryBuilder replayCategory = ReplayMapper.toReplayCategory(bundleCategory, null);
            if ((replayCategory != null) && replayCategory.hasId()) {
               ref.add(replayCategory.build());
            }
         }
      }

      return ref;
   }

   /**
    * The Triple carries the items, whether they came from cache, and whether they differ from the
    * previous emission. Each emission from loadCategoryItemsObservable is sorted and re-emitted,
    * so a subscriber can receive a cached list followed by a network list.
    */
   @Override
   public Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> getSortedReplayItems(final SFRReplayCategory category, final Comparator<SFRReplayItem> comparator) {

      Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> ref;
      // A null category is reported through the observable rather than thrown.
      if (category == null) {
         ref = Observable.error(new ReplayException(ReplayException.ReplayErrorCode.NO_CATEGORY));
      } else {
         final Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> replayItems = this.loadCategoryItemsObservable(tvApplication.getServiceProvider().getEventDispatcher(), componentContext, componentContext.getService(ProviderDescriptor.class).replayCatalog, category);

         // Chargement des données manquantes pour les items catch-up puis tri
         ref = replayItems.flatMap(new Func1<Triple<List<SFRReplayItem>, Boolean, Boolean>, Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>>>() {
            @Override
            public Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> call(final Triple<List<SFRReplayItem>, Boolean, Boolean> replayItemsTriple) {
               // Pour les items déjà en cache, pas besoin de faire une requête complémentaire
               // Pour les autres, il faut pousser une requête complémentaire
               return Observable.from(replayItemsTriple.getFirst())
                     .flatMap(new Func1<SFRReplayItem, Observable<SFRReplayItem>>() {
                        @Override
                        public Observable<SFRReplayItem> call(final SFRReplayItem replayItem) {
                           // Cached items are passed through as they are. Network items are each
                           // refreshed in the background, so they can arrive in any order before
                           // sorting.
                           return (replayItemsTriple.getSecond() ? Observable.just(replayItem) : fetchItemObservable(componentContext.getService(ProviderDescriptor.class).replayCatalog, replayItem));
                        }
                     })
                     .toSortedList(new Func2<SFRReplayItem, SFRReplayItem, Integer>() {
                        @Override
                        public Integer call(final SFRReplayItem replayItem, final SFRReplayItem replayItem2) {
                           return (comparator != null) ? comparator.compare(replayItem, replayItem2) : 0;
                        }
                     })
                     .map(new Func1<List<SFRReplayItem>, Triple<List<SFRReplayItem>, Boolean, Boolean>>() {
                        @Override
                        public Triple<List<SFRReplayItem>, Boolean, Boolean> call(final List<SFRReplayItem> sfrReplayItems) {
                           // The source and changed flags of the incoming Triple are copied onto
                           // the sorted list.
                           return new Triple<List<SFRReplayItem>, Boolean, Boolean>(sfrReplayItems, replayItemsTriple.getSecond(), replayItemsTriple.getThird());
                        }
                     });
            }
         });
      }
      return ref;

   }

   /**
    * Reads only the cache. A null id is rejected as a bad parameter, and an uncached id raises
    * REPLAY_ITEM_UNKNOWN.
    */
   @Override
   public SFRReplayItem findReplayItem(final String replayItemId) throws ServiceException {
      if (replayItemId == null) {
         throw new ServiceException(ServiceException.badMethodParameters, "Empty replayItemId");
      }

      SFRReplayItem replayItem = this.replayCache.getItem(replayItemId);
      if (replayItem == null) {
          throw new ReplayException(ReplayException.ReplayErrorCode.REPLAY_ITEM_UNKNOWN);
      }

      return replayItem;
   }

   /**
    * Rafraîchissement d'un item de catch-up (données VOD plus complètes que celles de l'univers global)
    *
    * @param replayItem l'item obsolète
    * @return l'item rafraichit avec données VOD complètes ou l'item déjà en cache si échec de rafraichissement
    * @throws ServiceException s'il n'est pas possible de trouver l'item
    */
   @Override
   public SFRReplayItem refreshReplayItem(final SFRReplayItem replayItem) throws ServiceException {

      // The anonymous listener can only capture final variables, so results are collected in
      // lists. Only the first mapped item is returned, but every collected data record is saved.
      final List<SFRReplayItem> refItem = new ArrayList<SFRReplayItem>();    // Hack pour propagation en continu de la variable
      final ArrayList<ReplayItemData> refItemData = new ArrayList<ReplayItemData>();    // Hack pour propagation en continu de la variable
      // Null item data is skipped. Bundle callbacks are ignored because only item details are
      // requested here.
      VodParseListener listener = new VodParseListener() {
         @Override
         public void onVodItem(ReplayItemData replayItemData) {
            if (replayItemData != null) {
               refItem.add(ReplayMapper.toReplayItem(replayItemData).build());
               refItemData.add(replayItemData);
            }
         }

         @Override
         public void onBundleIds(List<String> bundles) {
         }

         @Override
         public void onBundleCategories(String bundleId, List<ReplayCategoryData> bundleCategories) {
         }
      };

      SFRReplayItem ref;
      try {
         // Chargement de l'objet VOD complet (données WSAE)
         VodCatalogLoader.loadItemDetails(
               tvApplication.getServiceProvider().getEventDispatcher(),
               componentContext,
               componentContext.getService(ProviderDescriptor.class).replayCatalog,
               replayItem,
               listener);

         // The loader finished without producing an item, which is reported as an unknown item. If
         // that exception is a ServiceException, the catch below falls back to the cache.
         if (refItem.isEmpty()) {
            throw new ReplayException(ReplayException.ReplayErrorCode.REPLAY_ITEM_UNKNOWN);
         }
         // Sauvegarde en cache de l'objet complété (données WSAE)
         this.saveItems(refItemData);

         // Saving happens before this point, so the cache already holds the refreshed data when
         // the item is returned.
         ref = refItem.get(0);
      } catch (ServiceException e) {
         // En cas d'impossibilité de charger l'item, on renvoie l'item déjà en cache
         final SFRReplayItem cachedItem = this.replayCache.getItem(replayItem.getId());
         if (cachedItem != null) {
            ref = cachedItem;
         } else {
            // The original failure is rethrown only when the item is not cached either.
            throw e;
         }
      }

      return ref;
   }

   /**
    * Requires at least one account on the session, then applies a source-dependent rights check,
    * then fetches stream URLs. The fetch blocks the calling thread until the first result or an
    * error.
    */
   @Override
   public StreamGroup resolveReplayStream(SFRStream.SourceType sourceType, SFRReplayItem item) throws ServiceException {

      // Check user authentication
      List<Subscription> subs = this.services.getSession().listAccounts();
      if ((subs == null) || (subs.size() == 0)) {
         throw new ServiceException(ServiceException.authenticationRequired, "getStreamsSync() - Authentication is required");  // TODO : Traiter cette reco
      }

      // Verif
      switch (sourceType) {
         // Casting only checks the bundle's diffusion rights against account types and skips the
         // mobile data check.
         case GOOGLECAST:
            checkBundleAuthorized(item);
            break;
         default:
            // Every other source type goes through the provider and decoder restriction check and
            // then the mobile data network check.
            checkReplayAuthorized(item);
            // Check Mobile Data network Access
            ChannelService.checkDataNetwork(application);
            break;
      }

      // Fetch stream URLs
      try {
         // The token retry transformer wraps the deferred fetch. toBlocking().first() waits for
         // the first emitted stream group.
         final StreamGroup ref = this.fetchStreamObservable(sourceType, item.getId())
               .compose(TokenRetryTransformer.tokenRetry(tvApplication.getServiceProvider().getAccountService()))
               .toBlocking()
               .first();
         return ref;
      } catch (RuntimeException e) {
         // The blocking call wraps checked exceptions in a RuntimeException, so a wrapped
         // ServiceException is unwrapped to keep the declared contract.
         if (e.getCause() instanceof ServiceException) {
            throw (ServiceException) e.getCause();
         } else {
            throw e;
         }
      }
   }

   /**
    * Bypasses the replay cache and searches programs through the EPG web service, converting the
    * rows to replay items. No second parameter is passed to the search.
    */
   @Override
   public List<SFRReplayItem> listReplayItems(final String categoryId, final int maxItems) throws ServiceException {
      return EpgRow.EpgRowConverter.toReplayItems(EpgRequests.searchPrograms(this.services.getListener(), this.componentContext, categoryId, null, maxItems));
   }

   /**
    * Item ids come straight from the cache for the given category.
    */
   @Override
   public List<String> listReplayItemIds(final String categoryId) throws ServiceException {
      return replayCache.getItemIds(categoryId);
   }

   // -- Internal methods --

   private void checkBundleAuthorized(SFRReplayItem item) throws ServiceException {
      // Authorization is granted when the category has no diffusion rights or no account list is
      // available. Otherwise at least one account type must be enabled by the rights. An empty
      // account list leaves the flag false, which leads to the error below.
      boolean isBundleAuthorized = false;

      JSONObject diffusionRights = findReplayCategory(item.getBundleId()).getDiffusionRightsJson();
      if (null == diffusionRights) {
         isBundleAuthorized = true;
      } else {
         List<Subscription> mySubscriptions = this.tvApplication.getServiceProvider().getAccountService().listAccounts();
         if (null != mySubscriptions) {
            // Si une des subscriptions est enabled, alors autorisé
            for (Subscription mySubscription : mySubscriptions) {
               // The loop stops at the first account type the rights enable.
               isBundleAuthorized =
                     SFRReplayCategory.ReplayCategoryRules.isEnabled(true, diffusionRights, mySubscription.getType());
               if (isBundleAuthorized) {
                  break;
               }
            }
         } else {
            // Utilisateur non authentifié => autorisé
            isBundleAuthorized = true;
         }
      }

      if (!isBundleAuthorized) {
         throw new ServiceException(
               ServiceException.chromecastCatchupChannelNotAuthorized,
               "Bundle not authorized");
      }
   }

   /**
    * Denies playback only when all three hold: the offer maps to provider type NC, the category
    * rules flag the rights as restricted, and the remote control's decoder type is not the one
    * listed type. Every other combination, including missing rights, is authorized.
    */
   private void checkReplayAuthorized(SFRReplayItem item) throws ServiceException {
      boolean isReplayAuthorized = true;

      // Recherche de l'autorisation de diffusion (Légal)
      JSONObject diffusionRights = findReplayCategory(item.getBundleId()).getDiffusionRightsJson();
      if (null == diffusionRights) {
         isReplayAuthorized = true;
      } else {
         // Vérification de l'autorisation de visione (Commercial)
         ContentRights.ProviderType providerType = ContentRights.ProviderType.SFR;
         // The three listed offer types map to NC. Every other offer type keeps the default.
         switch (((ConfigProvider) application).getServiceProvider().getOfferType()) {
            case BOX_FTTB_SFR:
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_RED_FIBRE_SFR:
               providerType = ContentRights.ProviderType.NC;
               break;
            default:
               providerType = ContentRights.ProviderType.SFR;
               break;
         }

         // Vérification du droit du LaBox à service du contenu
         boolean isLaboxRestricted = SFRReplayCategory.ReplayCategoryRules.isLaboxRestricted(diffusionRights);

         // Without both the NC provider type and the restriction flag, the decoder type is never
         // consulted.
         if (((providerType == ContentRights.ProviderType.NC) && (isLaboxRestricted))) {
            // Vérification si le RemoteControl joue le rôle de LaBox
            RemoteControl rc = ((ConfigProvider) application).getServiceProvider().getRemoteControl();
            // Only the single listed decoder type keeps authorization. Any other value, including
            // new enum constants, denies it.
            switch (rc.getDecoderType()) {
               case DECODEUR_FIBRE_ONE_BOX:
                  break;
               default:
                  isReplayAuthorized = false;
                  break;
            }
         } else {
            isReplayAuthorized = true;
         }
      }

      // Throw exception if not authorized
      if (!isReplayAuthorized) {
         throw new ServiceException(
               ServiceException.preCheckReplayOutsideLaboxNotAuthorized,
               "Replay not authorized outside of a LaBox network");
      }
   }

   /**
    * Builds token parameters from the current session, builds the call URL, and requests the
    * stream for the REPLAY content type. Each call reports one tracking event, marked success or
    * failure, with the same call type.
    */
   private StreamGroup fetchStream(final SFRStream.SourceType type, final String replayId) throws ServiceException {
      StreamGroup ref = null;

      // Encodage des paramètres
      String encodedParams = TvServiceClient.buildTokenParams(this.services.getSession());

      // The builder is created before the try so both the success path and the failure path report
      // under the same service call type.
      ReportEvent.Builder reportBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_STREAMINGTOKEN);
      String url = null;
      try {

         // Génération de l'URL d'appel
         url = EpgRequests.buildStreamUrlAlternate(this.services.getServices(), type, replayId, encodedParams);

         // Appel au WS
         ref = TvServiceClient.requestTokens(this.services.getServices(), type, SFRStream.ContentType.REPLAY, replayId, url).getStream();

         services.getListener().trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
      } catch (ServiceException e) {
         // The failure event carries the exception, and the exception is rethrown, so callers
         // still see the original error.
         services.getListener().trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
         throw e;
      }

      return ref;
   }

   /**
    * fromCallable defers fetchStream until subscription. Each subscription, including any
    * resubscription by the retry transformer, rebuilds the token parameters from the session.
    */
   private Observable<StreamGroup> fetchStreamObservable(final SFRStream.SourceType type, final String replayId) throws ServiceException {
      return Observable.fromCallable(new Callable<StreamGroup>() {
         @Override
         public StreamGroup call() throws Exception {
            return fetchStream(type, replayId);
         }
      });
   }

   /**
    * The repository is opened and closed around a single batch. Callers pass raw item data, not
    * mapped items.
    */
   private void saveItems(final List<ReplayItemData> replayItems) {
      this.replayCache.open();
      this.replayCache.saveItems(replayItems);
      this.replayCache.close();
   }

   /**
    * Loads the catalogue's categories for the default channel page and returns the loader's
    * integer result. Cache writes happen as a side effect through SyncListener callbacks during
    * the load.
    */
   public int syncAllItems() throws ServiceException {
      DateUtils.now();
      int result = VodCatalogLoader.loadCategories(this.services.getListener(), this.componentContext, tvApplication.getServiceProvider().getChannelService().getDefaultChannelPage(), this.componentContext.getService(ProviderDescriptor.class).replayCatalog, new SyncListener());
      DateUtils.now();
      return result;
   }

   /**
    * Writes sync results into the cache bundle by bundle. Item callbacks are ignored during a
    * category sync.
    */
   public class SyncListener implements VodParseListener {

      @Override
      public void onVodItem(ReplayItemData replayItemData) {
         // Rien à faire ici
      }

      /**
       * Replaces one bundle's cached data. Its categories and items are always deleted, and new
       * categories are inserted only when the list is non-null, so a null list leaves the bundle
       * empty.
       */
      @Override
      public void onBundleCategories(String bundleId, List<ReplayCategoryData> bundleCategoryIds) {
         // Persistence des données en cache
         replayCache.open();
         // Suppression des collections et des items préalablement enregistrés pour le bundle (écrasement)
         replayCache.deleteCategoriesByBundle(bundleId);
         replayCache.deleteItemsByBundle(bundleId);
         if (bundleCategoryIds != null) {
             replayCache.insertCategories(bundleCategoryIds);
         }
         replayCache.close();
      }

      /**
       * Removes cached data for any bundle missing from the received id list.
       */
      @Override
      public void onBundleIds(List<String> bundleIds) {
         // Persistence des données en cache
         replayCache.open();
         // Cached categories and items of bundles not in the received list are purged.
         replayCache.deleteCategoriesNotIn(bundleIds);
         replayCache.deleteItemsNotIn(bundleIds);
         replayCache.close();
      }
   }

   /**
    * Loads a category's items over the network, maps each non-null record into a replay item, and
    * saves all raw records to the cache before returning. It runs synchronously and the caller
    * must handle the ServiceException.
    */
   private List<SFRReplayItem> loadCategoryItems(AppEventListenerRegistry eventListener, AppContext context, final String catchupBundle, final SFRReplayCategory category) throws ServiceException {
      final List<SFRReplayItem> refItems = new ArrayList<SFRReplayItem>();    // Hack pour propagation en continu de la variable
      final ArrayList<ReplayItemData> refItemsData = new ArrayList<ReplayItemData>();    // Hack pour propagation en continu de la variable
      // Bundle callbacks are ignored, because only the category's items are used.
      VodCatalogLoader.loadCategoryDetails(eventListener, context, catchupBundle, category, new VodParseListener() {
         @Override
         public void onVodItem(ReplayItemData replayItemData) {
            if (replayItemData != null) {
               refItems.add(ReplayMapper.toReplayItem(replayItemData).build());
               refItemsData.add(replayItemData);
            }
         }

         @Override
         public void onBundleIds(List<String> bundles) {
         }

         @Override
         public void onBundleCategories(String bundleId, List<ReplayCategoryData> bundleCategories) {
      }
      });

      // Sauvegarde en cache
      saveItems(refItemsData);

      // The returned list keeps the order in which the loader reported the items.
      return refItems;
   }

   /**
    * Refreshes a single item on a worker from the background executor. It emits the refreshed
    * item, or the cached copy on failure, and signals an error only when neither exists.
    */
   private Observable<SFRReplayItem> fetchItemObservable(final String catchupBundle, final SFRReplayItem replayItem) {
      return Observable.create(new Observable.OnSubscribe<SFRReplayItem>() {
         @Override
         public void call(Subscriber<? super SFRReplayItem> subscriber) {
            // Exécution de la récupération des items dans un thread de Background
            Schedulers.from(Executors2.backgroundExecutor).createWorker().schedule(new Action0() {
               @Override
               public void call() {
                  // If the subscriber has already unsubscribed, the refresh is skipped and nothing
                  // is emitted.
                  if (!subscriber.isUnsubscribed()) {
                     try {
                        final SFRReplayItem item = refreshReplayItem(replayItem);
                        subscriber.onNext(item);
                     } catch (ServiceException e) {
                        subscriber.onError(e);
                     }
                     subscriber.onCompleted();
                  }
               }
            });
         }
      });
   }

   /**
    * Runs on whatever thread subscribes. It first emits the cached items, flagged as cached and
    * changed, then loads from the network and emits that list, flagged as not cached, only when it
    * differs from the cache.
    */
   private Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> loadCategoryItemsObservable(final AppEventListenerRegistry eventListener, final AppContext context, final String catchupBundle, final SFRReplayCategory category) {
      return Observable.create(new Observable.OnSubscribe<Triple<List<SFRReplayItem>, Boolean, Boolean>>() {
         @Override
         public void call(Subscriber<? super Triple<List<SFRReplayItem>, Boolean, Boolean>> subscriber) {

            if (!subscriber.isUnsubscribed()) {
               // Chargement des items en cache
               final List<SFRReplayItem> cachedItems = replayCache.getItemsByParent(category.getId());
               final boolean hasCachedItems = (!cachedItems.isEmpty());
               if (hasCachedItems) {
                  // Emission du cache
                  subscriber.onNext(new Triple<List<SFRReplayItem>, Boolean, Boolean>(cachedItems, true, true));
               }

               try {
                  // Chargement des items depuis le réseau
                  final List<SFRReplayItem> items = loadCategoryItems(eventListener, context, catchupBundle, category);
                  // Emission du chargement réseau
                  boolean changed = true;
                  // Items are compared through equals on a copy of the cached list. For example,
                  // cache {A,B} with network {A,B} is unchanged and nothing more is emitted.
                  // Network {A} leaves B over, and network {A,C} finds C missing, so both count as
                  // changed.
                  if (hasCachedItems) {
                     final List<SFRReplayItem> diffItems = new ArrayList<SFRReplayItem>(cachedItems);
                     // Retrait des items obsolètes (qui ne sont plus remontés par le WS)
                     changed = false;
                     // The loop stops at the first network item that is not in the remaining cache
                     // copy. Matched items are removed, so a duplicate network item counts as a
                     // change.
                     for (final SFRReplayItem item : items) {
                        if (diffItems.contains(item)) {
                           // TODO la version de l'item a-t-elle  une influence? à vérifier
                           diffItems.remove(item);
                        } else {
                           changed = true;
                           break;
                        }
                     }

                     // Cached items that the network no longer returns also count as a change.
                     if (!changed && !diffItems.isEmpty()) {
                        changed = true;
                     }
                  }

                  // With no cache, changed stays true, so the network list is always emitted.
                  if (changed) {
                     subscriber.onNext(new Triple<List<SFRReplayItem>, Boolean, Boolean>(items, false, changed));
                  }
               } catch (ServiceException e) {
                  // A network failure reaches the subscriber as an error only when nothing was
                  // emitted from the cache. Otherwise the cached list stands and the stream just
                  // completes.
                  if (!hasCachedItems) {
                     subscriber.onError(e);
                  }
               }
               subscriber.onCompleted();
            }
         }
      });
   }
}
