/*
 * Fetches splash, tutorial and cross-promotion settings from a CDN through Retrofit and RxJava,
 * saves each settings set as JSON in secure preferences, stores downloaded images in the app cache
 * and then serves listeners from that saved state. Each feature has a network path
 * (prefetchSplash, loadTutorial or refreshTutorial, prefetchApplications) and a read path
 * (loadSplash, loadTutorialItems, loadApplications). The network path maps the HTTP response,
 * saves the settings and fetches missing files. The read path only reads preferences and cache
 * files. The two paths share the preference keys and the splash and tutorial cache directories.
 * Until a network path has stored its data, the splash and application read paths fail with
 * CodedException(-3) and the tutorial read path yields an empty list.
 */
package com.welvelia.android.theme.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.welvelia.android.errors.CodedException;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.data.PromoteData;
import com.welvelia.android.theme.common.view.data.SplashData;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.licensing.converter.TextPlainConverterFactory;
import com.welvelia.android.theme.config.model.SplashConfig;
import com.welvelia.android.theme.config.model.ThemeApp;
import com.welvelia.android.theme.config.model.ThemeImage;
import com.welvelia.android.theme.config.model.ThemeImageSet;
import com.welvelia.android.theme.config.model.ThemeResource;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.util.AppVersion;
import com.welvelia.android.util.device.Prefs;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public class ThemeLoader {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ThemeLoader.class);

    /**
     * Optional client shared by all loaders; while it is null, createRetrofit builds a new
     * OkHttpClient for the instance.
     */
    private static OkHttpClient sharedClient = null;

    /**
     * Built lazily by createRetrofit and reused for every later request of this instance.
     */
    protected Retrofit retrofit = null;
    /**
     * Used for preferences, cache directories, package info and display metrics; the inner
     * downloader and filter classes read it as well.
     */
    protected final Context context;

    public ThemeLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the cached Retrofit, building it on the first call. Retrofit asks converter
     * factories in the order they were added, so TextPlainConverterFactory gets the first chance
     * at a type and Gson handles the rest. The call adapter subscribes every service call on the
     * io scheduler.
     */
    private Retrofit createRetrofit() {
        if (retrofit == null) {
            OkHttpClient client = (sharedClient != null ? sharedClient : new OkHttpClient.Builder().build());

            retrofit = new Retrofit.Builder()
                    .baseUrl("http://apps.cdn.example/ANDROID_FILES/")
                    .addConverterFactory(new TextPlainConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(rx.schedulers.Schedulers.io()))
                    .client(client)
                    .build();
        }

        return retrofit;
    }

    /*
     * SPLASH DATA
     */
    public void prefetchSplash() {
        // The chain maps the HTTP response to its body, saves a newer config, expands it into one
        // resource per country, orientation and image, and downloads each missing image. The no-op
        // subscriber drops results and errors, so a failed prefetch keeps the earlier settings and
        // files unless the updater has already cleared them.
        final Subscriber<ThemeResource> noop = new EmptySubscriber<>();

        // defer builds the request only at subscription, so the version lookup and service
        // creation happen on the io thread and not on the caller's thread.
        Observable
                .defer(new Func0<Observable<Response<SplashConfig>>>() { @Override public Observable<Response<SplashConfig>> call() { return requestSplashSettings(); } })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .flatMap(new ResponseMapper<SplashConfig>())
                .flatMap(new SplashSettingsUpdater(context))
                .flatMap(new SplashVariantExpander())
                .flatMap(new SplashDownloader())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(noop);
    }

    protected Observable<Response<SplashConfig>> requestSplashSettings() {
        Observable<Response<SplashConfig>> result;
        // Without a readable version name no request is made, and the chain ends with
        // CodedException(-3).
        AppVersion version = getAppVersion(context);

        if (version != null) {
            Retrofit retrofit = createRetrofit();
            SplashService splashService = retrofit.create(SplashService.class);

            // Requests {packageBaseName}/splash/splash.json relative to the CDN base URL.
            result = splashService.getSplashSettings(getPackageBaseName());
        } else {
            result = Observable.error(new CodedException(-3));
        }

        return result;
    }

    /**
     * Returns the config last stored by SplashSettingsUpdater, or null if none has been stored
     * yet. It is static so the static updater class can call it.
     */
    protected static SplashConfig readSplashSettings(Context context) {
        SplashConfig result = null;

        String json = Prefs.getSecureString(context, "splash.settings");
        if (json != null) {
            result = new com.google.gson.GsonBuilder().create().fromJson(json, SplashConfig.class);
        }

        return result;
    }

    public void loadSplash(final SplashListener listener) {
        // Forwards the single SplashData or the failure to the listener; a null listener turns
        // both into no-ops, and completion is ignored.
        final Subscriber<SplashData> subscriber = new EmptySubscriber<SplashData>() {
            @Override
            public void onNext(SplashData data) {
                deliver(data);
            }

            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            public void deliver(SplashData data) {
                if (listener != null) {
                    listener.onSplashLoaded(data);
                }
            }
        };

        Observable
                .defer(new Func0<Observable<SplashData>>() { @Override public Observable<SplashData> call() { return getSplashData(); } })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public Observable<SplashData> getSplashData() {
        SplashData data = null;
        // Works only from saved state (the stored config, the persisted rotation index and files
        // already in the splash cache) and never touches the network.
        SplashConfig config = readSplashSettings(context);

        if (config != null) {
            // A null key means neither the device country nor default is listed, which ends in
            // CodedException(-3).
            String key = pickVariant(config.getCountries());

            if (key != null) {
                // The rotation index moves one image forward per call and wraps. With no stored
                // value (-1) the first image is used; with three images a stored 2 gives (2 + 1) %
                // 3 = 0.
                int rotateIndex = Prefs.getSecureInt(context, "splash.rotate_index", -1);
                int nextIndex = (rotateIndex + 1) % config.getImages().size();
                String image = config.getImages().get(nextIndex);

                data = resolveSplashData(key, image, config.getOrientations());

                // The new index is saved even when resolveSplashData returned null, so a missing
                // image still moves the rotation on.
                Prefs.putSecureInt(context, "splash.rotate_index", nextIndex);
            }
        }

        // Any failed step above leaves data null and becomes CodedException(-3), which loadSplash
        // reports as onFailure.
        return (data != null ? Observable.just(data) : Observable.error(new CodedException(-3)));
    }

    /**
     * Each listed orientation must have its cached file, or the result is null. With one
     * orientation listed, both URIs point to the same file; with both listed, each gets its own;
     * with neither listed, landscapeImage stays null and so does the result.
     */
    protected SplashData resolveSplashData(String key, String image, List<String> orientations) {
        SplashData result = null;
        File assetDir = ThemeLoader.getSplashCacheDir(context);
        URI portraitImage = null;
        URI landscapeImage = null;

        if (orientations.contains("landscape")) {
            // The name must match what SplashDownloader wrote, key_orientation_image inside the
            // splash cache directory.
            final File landscapeFile = new File(assetDir, buildSplashAssetName(key, "landscape", image));
            if (landscapeFile.exists()) {
                landscapeImage = landscapeFile.toURI();
                // This gives portrait a value when only landscape is listed; the portrait block
                // below overwrites it when portrait is listed too.
                portraitImage = landscapeImage;
            } else {
                return result;
            }
        }
        if (orientations.contains("portrait")) {
            final File portraitFile = new File(assetDir, buildSplashAssetName(key, "portrait", image));
            if (portraitFile.exists()) {
                portraitImage = portraitFile.toURI();
                if (landscapeImage == null) {
                    landscapeImage = portraitImage;
                }
            } else {
                return result;
            }
        }

        if (landscapeImage != null) {
            result = new SplashData(portraitImage.toString(), landscapeImage.toString());
        }

        return result;
    }

    /*
     * TUTORIAL
     */
    public void loadTutorial(final TutorialListener listener) {
        // Fetches and saves tutorial settings, emits the tablet or mobile images, downloads each
        // missing file and then cleans the cache. onNext is not overridden, so the listener hears
        // only onFinished after every image has passed through, or onFailure on the first error.
        final Subscriber<ThemeImage> subscriber = new EmptySubscriber<ThemeImage>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        };

        // toList holds back TutorialCacheCleaner until every download has completed, so the
        // cleaner sees the full set of names to keep.
        Observable
                .defer(new Func0<Observable<Response<ThemeImageSet>>>() { @Override public Observable<Response<ThemeImageSet>> call() { return requestTutorialSettings(); } })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .flatMap(new ResponseMapper<ThemeImageSet>())
                .flatMap(new TutorialSettingsSaver(context))
                .flatMap(new TutorialSelector(context))
                .flatMap(new TutorialDownloader())
                .toList()
                .flatMap(new TutorialCacheCleaner(context))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    protected void refreshTutorial(final TutorialListener listener) {
        // Same chain as loadTutorial, but with no defer, subscribeOn or observeOn. The request is
        // built on the calling thread and an unreadable version errors on that thread at once.
        // Otherwise work follows the call adapter's io scheduler, and the listener is called on
        // that thread, not the main thread.
        final Subscriber<ThemeImage> subscriber = new EmptySubscriber<ThemeImage>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        };

        requestTutorialSettings()
                .flatMap(new ResponseMapper<ThemeImageSet>())
                .flatMap(new TutorialSettingsSaver(context))
                .flatMap(new TutorialSelector(context))
                .flatMap(new TutorialDownloader())
                .toList()
                .flatMap(new TutorialCacheCleaner(context))
                .subscribe(subscriber);
    }

    protected Observable<Response<ThemeImageSet>> requestTutorialSettings() {
        Observable<Response<ThemeImageSet>> result;
        AppVersion version = getAppVersion(context);
        // Country and version pick the server folder: major 2, minor 5 and country de request
        // {package}/tutorial/2.5/de/tutorial.json.
        String country = getCountryCode();

        if (version != null) {
            Retrofit retrofit = createRetrofit();
            SplashService splashService = retrofit.create(SplashService.class);

            result = splashService.getTutorialSettings(getPackageBaseName(), country, String.valueOf(version.major), String.valueOf(version.minor));
        } else {
            result = Observable.error(new CodedException(-3));
        }

        return result;
    }

    /**
     * Reads the set saved by TutorialSettingsSaver; returns null until a tutorial fetch has
     * succeeded once.
     */
    protected ThemeImageSet readTutorialSettings() {
        ThemeImageSet result = null;
        final String json = Prefs.getSecureString(context, "tutorial.settings");
        if (json != null) {
            result = new com.google.gson.GsonBuilder().create().fromJson(json, ThemeImageSet.class);
        }

        return result;
    }

    protected List<ThemeImage> getTutorialItems() {
        // Picks the tablet or mobile list with the same isTablet test the downloader uses. It
        // never returns null: no saved settings or a null list give an empty list.
        List<ThemeImage> result = null;
        ThemeImageSet data = readTutorialSettings();

        if (data != null) {
            result = (SystemBarPadding.isTablet(context) ? data.getTablet() : data.getMobile());
        }

        return (result != null ? result : new ArrayList<ThemeImage>());
    }

    /**
     * Synchronized so concurrent chains do not race on the exists and mkdirs check; callers get
     * the path whether or not the directory could be created.
     */
    private static synchronized File getSplashCacheDir(final Context context) {
        final File cacheDir = new File(context.getCacheDir(), "splash");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
        }
        return cacheDir;
    }

    /*
     * APPLICATION DATA
     */
    public void prefetchApplications() {
        // Fetches the cross-promotion list, drops this app's own entry and stores the rest under
        // application.settings; results and errors go to a no-op subscriber.
        final Subscriber<List<ThemeApp>> noop = new EmptySubscriber<>();

        Observable
                .defer(new Func0<Observable<Response<List<ThemeApp>>>>() { @Override public Observable<Response<List<ThemeApp>>> call() { return requestApplications(); } })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .flatMap(new ResponseMapper<List<ThemeApp>>())
                .flatMap(new ApplicationFilter(context))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(noop);
    }

    protected Observable<Response<List<ThemeApp>>> requestApplications() {
        Observable<Response<List<ThemeApp>>> result;
        AppVersion version = getAppVersion(context);
        String country = getCountryCode();

        if (version != null) {
            Retrofit retrofit = createRetrofit();
            SplashService splashService = retrofit.create(SplashService.class);
            // Requests {package}/crossref/{country}/cross.json; the version is checked here but
            // not sent.
            result = splashService.getCrossRefs(getPackageBaseName(), country);
        } else {
            result = Observable.error(new CodedException(-3));
        }

        return result;
    }

    public void loadApplications(final ApplicationListener listener) {
        // Passes the sorted list to onApplicationsLoaded in one call or reports onFailure;
        // completion is ignored.
        final Subscriber<List<PromoteData>> subscriber = new EmptySubscriber<List<PromoteData>>() {
            @Override
            public void onNext(List<PromoteData> promoteData) {
                deliver(promoteData);
            }

            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            public void deliver(List<PromoteData> data) {
                if (listener != null) {
                    listener.onApplicationsLoaded(data);
                }
            }
        };

        Observable
                .defer(new Func0<Observable<List<PromoteData>>>() { @Override public Observable<List<PromoteData>> call() { return getApplications(); } })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public Observable<List<PromoteData>> getApplications() {
        Observable<List<PromoteData>> result;
        List<ThemeApp> promote = null;
        // Reads only the stored list. With nothing stored the result is CodedException(-3), while
        // a stored empty list is delivered as an empty list.
        final String json = Prefs.getSecureString(context, "application.settings");

        if (json != null) {
            final Type type = new com.google.gson.reflect.TypeToken<ArrayList<ThemeApp>>() { }.getType();

            promote = new com.google.gson.GsonBuilder().create().fromJson(json, type);
        }

        if (promote != null) {
            final List<PromoteData> items = new ArrayList<>(promote.size());

            for (ThemeApp item : promote) {
                items.add(new PromoteData(context, item));
            }

            // Sorts ascending by order, so orders 3, 1, 2 come out as 1, 2, 3; any comparison
            // involving a null returns -1.
            Collections.sort(items, new Comparator<PromoteData>() {
                @Override
                public int compare(PromoteData lhs, PromoteData rhs) {
                    int result;

                    if (rhs != null && lhs != null) {
                        result = (lhs.getOrder() - rhs.getOrder());
                    } else {
                        result = -1;
                    }

                    return result;
                }
            });

            // emit the whole list as a single item
            result = Observable.<List<PromoteData>>just(items);
        } else {
            result = Observable.error(new CodedException(-3));
        }

        return result;
    }

    /*
     * COMMON UTILITY METHODS
     */
    public static void copyStream(final InputStream inputStream, final File outputFile) throws IOException {
        // Copies in 1024-byte chunks until read reports no more data, then flushes. A null stream
        // writes nothing and creates no file. The output is closed even when a write fails, but
        // the input stays open for the caller to close, as ResponseFileWriter does.
        if (inputStream != null) {
            final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {
                final byte[] buffer = new byte[1024];
                int size;

                while ((size = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, size);
                }

                outputStream.flush();
            } finally {
                outputStream.close();
            }
        }
    }

    /**
     * Same creation rule as the splash directory, under a separate tutorial folder.
     */
    private static synchronized File getTutorialCacheDir(final Context context) {
        final File cacheDir = new File(context.getCacheDir(), "tutorial");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
        }
        return cacheDir;
    }

    public void loadTutorialItems(final TutorialListener listener) {
        // Hands the cached tutorial list to onTutorialsLoaded or calls onFailure; unlike
        // loadTutorial it makes no request and never calls onFinished.
        final Subscriber<List<TutorialData>> subscriber = new EmptySubscriber<List<TutorialData>>() {
            @Override
            public void onNext(List<TutorialData> tutorialData) {
                deliver(tutorialData);
            }

            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            public void deliver(List<TutorialData> data) {
                if (listener != null) {
                    listener.onTutorialsLoaded(data);
                }
            }
        };

        Observable
                .defer(new Func0<Observable<List<TutorialData>>>() { @Override public Observable<List<TutorialData>> call() { return buildTutorialData(); } })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public Observable<List<TutorialData>> buildTutorialData() {
        Observable<List<TutorialData>> result;
        // Each call parses the stored settings again, so sorting this list does not change what is
        // saved.
        final List<ThemeImage> images = getTutorialItems();

        // make sure images are sorted
        Collections.sort(images, new Comparator<ThemeImage>() { public int compare(ThemeImage a, ThemeImage b) { return a.getOrder() - b.getOrder(); } });

        boolean complete = true;
        final List<TutorialData> items = new ArrayList<>();

        final File cacheDir = getTutorialCacheDir(context);
        // The list is all or nothing: the first image without a cached file stops the loop and the
        // call fails with CodedException(-3). With no images the loop never runs and an empty list
        // is delivered.
        for (final ThemeImage image : images) {
            final String fileName = buildTutorialFileName(context, image);
            final File imageFile = new File(cacheDir, fileName);
            if (imageFile.exists()) {
                items.add(new TutorialData("file://" + imageFile.getAbsolutePath(), image.getLayer()));
            } else {
                complete = false;
                break;
            }
        }

        if (!complete) {
            result = Observable.error(new CodedException(-3));
        } else {
            // emit the whole list as a single item
            result = Observable.<List<TutorialData>>just(items);
        }

        return result;
    }

    /*
     * TYPE CONVERTERS
     */
    protected static AppVersion getAppVersion(Context context) {
        // Parses this package's versionName and returns null when the name is missing or the
        // package lookup fails. Every request and download checks this first and fails or skips on
        // null.
        AppVersion result = null;

        try {
            final String themeVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
            if (themeVersion != null) {
                result = new AppVersion(themeVersion);
            }
        } catch (PackageManager.NameNotFoundException suckOn) {
        }

        return result;
    }

    protected static String getDensityName(Context context) {
        // Maps the display density factor to the smallest bucket whose factor is at or above it,
        // so 2.625 gives xxhdpi and 1.0 gives mdpi; anything above 4.0 falls back to xhdpi. The
        // tutorial downloader puts this bucket in the image URL.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        String result;
        if (displayMetrics.density <= 1.0f) {
            result = "mdpi"; // aka 160
        } else if (displayMetrics.density <= 1.5) {
            result = "hdpi"; // aka 240
        } else if (displayMetrics.density <= 2.0f) {
            result = "xhdpi"; // aka 320
        } else if (displayMetrics.density <= 3.0f) {
            result = "xxhdpi"; // aka 480
        } else if (displayMetrics.density <= 4.0f) {
            result = "xxxhdpi"; // aka 640
        } else {
            result = "xhdpi";
        }

        return result;
    }

    protected static String pickVariant(List<String> countries) {
        // Prefers the device country, then default, otherwise null. With countries [fr, default] a
        // device whose country is de gets default; with [fr] alone it gets null.
        String result = getCountryCode();
        if (!countries.contains(result)) {
            result = (countries.contains("default") ? "default" : null);
        }

        return result;
    }

    /**
     * Returns the listed density whose scale is nearest the target, where the target is the
     * display factor plus one when betterResource is set. Ties go to the larger scale: a factor of
     * 2.0 with betterResource targets 3.0, and from [xhdpi, xxxhdpi] both are 1.0 away, so xxxhdpi
     * wins. With a null or empty list the initial value is returned.
     */
    protected static String pickClosestDensity(Context context, List<String> densities, boolean betterResource) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        String result = "";
        double deltaDpi = Double.MAX_VALUE;
        float preferredDpi = displayMetrics.density + (betterResource? 1 : 0 );
        if (densities != null) {
            for (final String density : densities) {
                final double currentDpi = densityScale(density);
                final double currentDelta = Math.abs(preferredDpi - currentDpi);

                if (currentDelta < deltaDpi || (currentDelta == deltaDpi && currentDpi > preferredDpi)) {
                    result = density;
                    deltaDpi = currentDelta;
                }
            }
        }

        return result;
    }

    /**
     * Unknown names score 0, far below any real display factor, so they win only when nothing
     * closer is listed.
     */
    protected static double densityScale(String density) {
        double result;
        switch (density) {
            case "ldpi":
                result = 0.75f;
                break;
            case "mdpi":
                result = 1.0f;
                break;
            case "hdpi":
                result = 1.5f;
                break;
            case "xhdpi":
                result = 2.0f;
                break;
            case "xxhdpi":
                result = 3.0f;
                break;
            case "xxxhdpi":
                result = 4.0f;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    /**
     * Lowercased with the locale itself, so country DE gives de; the value picks the splash
     * variant and the tutorial and cross-reference folders.
     */
    protected static String getCountryCode() {
        final Locale current = Locale.getDefault();
        return current.getCountry().toLowerCase(current);
    }

    /*
     * FILE HANDLING
     */
    protected static String buildTutorialFileName(Context context, ThemeImage image) {
        // The tablet or mobile prefix keeps the two device classes apart in one cache directory;
        // on a phone, image step1.png becomes tutorial_mobile_step1.png. The request, the cached
        // file and the cleaner's keep list all use this name, so they must stay in step.
        return "tutorial_" + (SystemBarPadding.isTablet(context) ? "tablet" : "mobile") + "_" + image.getImage();
    }

    protected static String buildSplashFileName(String group, String target) {
        // File name requested from the server for a splash image, distinct from the local asset
        // name.
        return "splash_" + group + "_" + target;
    }

    protected static String buildSplashAssetName(String key, String orientation, String image) {
        // Local splash file name; both resolveSplashData and SplashDownloader build it, so any
        // change must keep the two in step.
        return key + "_" + orientation + "_" + image;
    }

    protected static boolean deleteFiles(File directory) {
        // Deletes each entry directly inside the directory, carrying on past failures, and returns
        // false if any delete failed; File.delete cannot remove a non-empty subdirectory.
        boolean result = true;

        final String[] files = directory.list();
        for (final String file : files) {
            final File cachedFile = new File(directory, file);
            final boolean deleted = cachedFile.delete();
            if (!deleted) {
                result = false;
            }
        }

        return result;
    }

    protected String getPackageBaseName() {
        // Drops a trailing .dev so development builds use the release server paths, turning
        // a.b.dev into a.b.
        String packageName = context.getPackageName();
        if (packageName != null && packageName.endsWith(".dev")) {
            packageName = packageName.substring(0, packageName.length() - ".dev".length());
        }
        return packageName;
    }

    /*
     * STARTER URL
     */

    public String getStarterUrl(Context context) {
        // The version comes from the loader's own context, while the format string is read from
        // the passed context. Arguments go in this order: base URL, package base name, major,
        // minor, country. Null is returned when the version cannot be read.
        String starterUrl = null;
        final AppVersion version = getAppVersion(this.context);

        if (version != null) {
            starterUrl = context.getString(
                    R.string.theme_starter_url_legacy,
                    "http://apps.cdn.example/ANDROID_FILES/",
                    getPackageBaseName(),
                    version.major,
                    version.minor,
                    getCountryCode()
            );
        }

        return starterUrl;
    }

    /*
     * LICENSING URL
     */
    public String getLicensingUrl(Context context) {
        // Same arguments as getStarterUrl, formatted into the licensing string resource instead.
        String licensingUrl = null;
        final AppVersion version = getAppVersion(this.context);

        if (version != null) {
            licensingUrl = context.getString(
                    R.string.theme_starter_url_licensing,
                    "http://apps.cdn.example/ANDROID_FILES/",
                    getPackageBaseName(),
                    version.major,
                    version.minor,
                    getCountryCode()
            );
        }

        return licensingUrl;
    }

    /*
     * INTERFACES
     */
    public interface SplashListener {
        /**
         * Called when an error occurs during {@link ThemeLoader#loadSplash(ThemeLoader.SplashListener) fetching splash data}
         *
         * <p>The actual cause of the failure is not provided.
         */
        public void onFailure();

        /**
         * Called when splash data is available
         * @param data a data set composed of a portrait and a landscape URI
         */
        public void onSplashLoaded(SplashData data);
    }

    public interface ApplicationListener {
        /**
         * Called when an error occurs during {@link ThemeLoader#loadApplications(ThemeLoader.ApplicationListener) fetching promotion data}
         *
         * <p>The actual cause of the failure is not provided.
         */
        public void onFailure();

        /**
         * Called when promotion data is available
         *
         * @param promotions the promoted applications, sorted by order
         */
        public void onApplicationsLoaded(List<PromoteData> promotions);
    }

    /**
     * loadTutorialItems uses onTutorialsLoaded and onFailure, while loadTutorial and
     * refreshTutorial use onFinished and onFailure, so each call reaches only one of the two
     * success callbacks.
     */
    public interface TutorialListener {
        /**
         * Called when an error occurs during {@link ThemeLoader#loadTutorialItems(ThemeLoader.TutorialListener) fetching tutorial data}
         *
         * <p>The actual cause of the failure is not provided.
         */
        public void onFailure();

        /**
         * Called when tutorial data is available.
         *
         * @param tutorialData the tutorial items
         */
        public void onTutorialsLoaded(List<TutorialData> tutorialData);

        /**
         * Called when the tutorial items have been fully collected
         */
        public void onFinished();
    }

    /*
     * HELPER CLASSES
     */

    public static class ResponseMapper<T> implements Func1<Response<T>, Observable<T>> {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ResponseMapper.class);

        @Override
        public Observable<T> call(Response<T> response) {
            return toObservable(response);
        }

        /**
         * Unwraps a Retrofit response for flatMap. A 2xx response emits its body, which may be
         * null; any other status becomes CodedException(-3); a RuntimeException while reading
         * becomes a CodedException wrapping it.
         */
        public Observable<T> toObservable(Response<T> response) {
            Observable<T> result;

            try {
                if (response.isSuccessful()) {
                    result = Observable.just(response.body());
                } else {
                    result = Observable.error(new CodedException(-3));
                }
            } catch (RuntimeException rte) {
                result = Observable.error(new CodedException(rte));
            }

            return result;
        }
    }

    /**
     * Ignores every event, errors included, so it serves as the sink of the prefetch chains and as
     * a base whose subclasses override only the callbacks they need.
     */
    public static class EmptySubscriber<T> extends Subscriber<T> {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EmptySubscriber.class);

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onNext(T t) {
        }
    }

    /**
     * Replaces the stored splash config only when the fetched one is newer. Version 4 over a
     * stored 3 resets the rotation index, empties the splash cache and saves the new config if
     * valid; a fetched 3 keeps the stored one. An invalid newer config removes the saved settings
     * and emits nothing, so nothing downloads. Otherwise the stored config is emitted, possibly
     * null, so files still missing for it are fetched.
     */
    protected static class SplashSettingsUpdater implements Func1<SplashConfig, Observable<SplashConfig>> {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SplashSettingsUpdater.class);
        private final Context context;

        public SplashSettingsUpdater(Context context) {
            this.context = context;
        }

        @Override
        public Observable<SplashConfig> call(SplashConfig splashConfig) {
            return updateSplashSettings(splashConfig);
        }

        public Observable<SplashConfig> updateSplashSettings(SplashConfig splashConfig) {
            Observable<SplashConfig> result;
            final SplashConfig currentConfig = readSplashSettings(context);

            if (splashConfig != null && (currentConfig == null || splashConfig.getVersion() > currentConfig.getVersion())) {
                Prefs.removeSecurePrefs(context, "splash.rotate_index");

                final File cacheDir = ThemeLoader.getSplashCacheDir(context);
                // Old images are removed before the new config is saved, so the cache holds only
                // files for the config in force.
                ThemeLoader.deleteFiles(cacheDir);

                if (splashConfig.isValid()) {
                    Prefs.putSecureString(context, "splash.settings", new com.google.gson.GsonBuilder().create().toJson(splashConfig));
                    result = Observable.just(splashConfig);
                } else {
                    Prefs.removeSecurePrefs(context, "splash.settings");
                    result = Observable.empty();
                }
            } else {
                result = Observable.just(currentConfig);
            }

            return result;
        }
    }

    /**
     * Emits one ThemeResource for each country, orientation and image combination: 2 countries, 2
     * orientations and 3 images give 12 resources. A null config emits nothing.
     */
    protected static class SplashVariantExpander implements Func1<SplashConfig, Observable<ThemeResource>> {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SplashVariantExpander.class);

        @Override
        public Observable<ThemeResource> call(SplashConfig splashConfig) {
            return expandSplashVariants(splashConfig);
        }

        public Observable<ThemeResource> expandSplashVariants(SplashConfig splashConfig) {
            final List<ThemeResource> items = new ArrayList<>();

            if (splashConfig != null) {
                for (final String country : splashConfig.getCountries()) {
                    for (final String orientation : splashConfig.getOrientations()) {
                        for (final String image : splashConfig.getImages()) {
                            items.add(new ThemeResource(splashConfig, country, orientation, image));
                        }
                    }
                }
            }

            return Observable.from(items);
        }
    }

    /**
     * Inner class so it can use the loader's Retrofit and package name. It skips the download when
     * the version cannot be read or the asset already exists, and otherwise emits the resource
     * once the write attempt ends.
     */
    protected class SplashDownloader implements Func1<ThemeResource, Observable<ThemeResource>> {
        private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SplashDownloader.class);

        @Override
        public Observable<ThemeResource> call(ThemeResource resource) {
            return downloadSplashImage(resource);
        }

        public Observable<ThemeResource> downloadSplashImage(ThemeResource resource) {
            Observable<ThemeResource> result;

            if (resource != null) {
                final AppVersion version = ThemeLoader.getAppVersion(context);
                final String fileName = buildSplashFileName(resource.localPath, resource.hash);
                // resolveSplashData looks the file up as country_orientation_image, so this asset
                // name has to be built from the same parts in the same order.
                final String assetName = buildSplashAssetName(resource.url, resource.localPath, resource.hash);
                final File cacheDir = ThemeLoader.getSplashCacheDir(context);
                final boolean download;

                if (version != null && !new File(cacheDir, assetName).exists()) {
                    download = true;
                } else {
                    download = false;
                }

                if (download) {
                    final Retrofit retrofit = createRetrofit();
                    final SplashService splashService = retrofit.create(SplashService.class);
                    // On tablets betterResource raises the target factor by one, so a larger image
                    // is chosen.
                    final String density = pickClosestDensity(context, resource.type.getDensities(), SystemBarPadding.isTablet(context));

                    result = splashService
                            .getSplashImage(getPackageBaseName(), resource.type.getVersion(), resource.url, density, fileName)
                            .flatMap(new ResponseFileWriter<>(resource, cacheDir, assetName));
                } else {
                    result = Observable.just(resource);
                }
            } else {
                result = Observable.just(resource);
            }

            return result;
        }
    }

    /**
     * Overwrites tutorial.settings with every fetched set, with no version check as the splash
     * path has, and passes the set on unchanged.
     */
    protected static class TutorialSettingsSaver implements Func1<ThemeImageSet, Observable<ThemeImageSet>> {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TutorialSettingsSaver.class);
        private final Context context;

        public TutorialSettingsSaver(Context context) {
            this.context = context;
        }

        @Override
        public Observable<ThemeImageSet> call(ThemeImageSet themeImageSets) {
            return saveTutorialSettings(themeImageSets);
        }

        public Observable<ThemeImageSet> saveTutorialSettings(ThemeImageSet data) {
            Prefs.putSecureString(context, "tutorial.settings", new com.google.gson.GsonBuilder().create().toJson(data));

            return Observable.just(data);
        }
    }

    /**
     * Emits each image of the tablet or mobile list, matching the device class used in file names;
     * null settings emit nothing.
     */
    protected static class TutorialSelector implements Func1<ThemeImageSet, Observable<ThemeImage>> {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TutorialSelector.class);
        private final Context context;

        public TutorialSelector(Context context) {
            this.context = context;
        }

        @Override
        public Observable<ThemeImage> call(ThemeImageSet themeImageSet) {
            return selectTutorialItems(themeImageSet);
        }

        public Observable<ThemeImage> selectTutorialItems(ThemeImageSet settings) {
            final Observable<ThemeImage> result;

            if (settings != null) {
                result = (SystemBarPadding.isTablet(context) ? Observable.from(settings.getTablet()) : Observable.from(settings.getMobile()));
            } else {
                result = Observable.empty();
            }

            return result;
        }
    }

    /**
     * Downloads one tutorial image into the tutorial cache unless the version cannot be read or
     * the file is already there, then emits the image so toList can collect it. The URL carries
     * country, major.minor version and the getDensityName bucket.
     */
    protected class TutorialDownloader implements Func1<ThemeImage, Observable<ThemeImage>> {
        private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TutorialDownloader.class);

        @Override
        public Observable<ThemeImage> call(ThemeImage image) {
            return downloadTutorialItem(image);
        }

        public Observable<ThemeImage> downloadTutorialItem(ThemeImage image) {
            Observable<ThemeImage> result;

            if (image != null) {
                final AppVersion version = ThemeLoader.getAppVersion(context);
                final String packageName = ThemeLoader.this.getPackageBaseName();
                final String country = ThemeLoader.getCountryCode();
                final String density = ThemeLoader.getDensityName(context);
                final String fileName = buildTutorialFileName(context, image);
                final File targetDir = ThemeLoader.getTutorialCacheDir(context);
                final boolean download;

                if (version != null && !new File(targetDir, fileName).exists()) {
                    download = true;
                } else {
                    download = false;
                }

                if (download) {
                    final String versionMajor = String.valueOf(version.major);
                    final String versionMinor = String.valueOf(version.minor);
                    final Retrofit retrofit = createRetrofit();
                    final SplashService splashService = retrofit.create(SplashService.class);

                    result = splashService
                            .getTutorialImage(packageName, country, versionMajor, versionMinor, density, buildTutorialFileName(context, image))
                            .flatMap(new ResponseFileWriter<>(image, targetDir, fileName));
                } else {
                    result = Observable.just(image);
                }
            } else {
                result = Observable.just(image);
            }

            return result;
        }
    }

    /**
     * Writes a streamed body to destDir/fileName and emits the carried item whatever the outcome,
     * so one failed image does not stop the rest of the chain. A file left missing is requested
     * again by the downloaders' exists check on a later run.
     */
    public class ResponseFileWriter<Data> implements Func1<Response<ResponseBody>, Observable<Data>> {
        private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ResponseFileWriter.class);

        private final Data data;
        private final File destDir;
        private final String fileName;

        public ResponseFileWriter(Data data, File destDir, String fileName) {
            this.data = data;
            this.destDir = destDir;
            this.fileName = fileName;
        }

        @Override
        public Observable<Data> call(Response<ResponseBody> response) {
            return writeResponse(response);
        }

        public Observable<Data> writeResponse(Response<ResponseBody> response) {
            Observable<Data> result;

            // A non-2xx response writes nothing but still emits the item.
            if (response.isSuccessful()) {
                final InputStream input = response.body().byteStream();
                final File destFile = new File(destDir, fileName);

                try {
                    // Writes only when the canonical target lies inside destDir; a name such as
                    // ../x that resolves elsewhere is skipped without writing.
                    if (isInsideDir(destDir, destFile)) {
                        copyStream(input, destFile);
                    }
                } catch (IOException ioe) {
                    // a failed write leaves the asset missing; it is fetched again next time
                    destFile.delete();
                } finally {
                    // The body stream is closed here because copyStream leaves its input open.
                    try {
                        input.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }

                result = Observable.just(data);
            } else {
                result = Observable.just(data);
            }

            return result;
        }

        /**
         * Canonical paths resolve .. and symbolic links before the compare. The separator is
         * appended so a sibling such as /cache/splash2/a does not match a base of /cache/splash.
         */
        private boolean isInsideDir(File dir, File file) throws IOException {
            final String basePath = dir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }
    }

    /**
     * Runs once with the full list from toList and deletes each file in the tutorial cache whose
     * name is not built from one of those images. It then re-emits the images one by one, so the
     * subscriber sees them before onCompleted. A null list deletes every cached file and emits
     * nothing.
     */
    protected static class TutorialCacheCleaner implements Func1<List<ThemeImage>, Observable<ThemeImage>> {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TutorialCacheCleaner.class);
        private final Context context;

        public TutorialCacheCleaner(Context context) {
            this.context = context;
        }

        @Override
        public Observable<ThemeImage> call(List<ThemeImage> themeImages) {
            return cleanup(themeImages);
        }

        public Observable<ThemeImage> cleanup(List<ThemeImage> themeImages) {
            final List<String> keepFileNames = new ArrayList<>();
            if (themeImages != null) {
                for (final ThemeImage next : themeImages) {
                    keepFileNames.add(ThemeLoader.buildTutorialFileName(context, next));
                }
            }

            int deletedCount = 0;
            final File cacheDir = ThemeLoader.getTutorialCacheDir(context);
            final String[] files = cacheDir.list();
            for (final String file : files) {
                boolean keepFile = keepFileNames.contains(file);
                if (!keepFile) {
                    final File cachedFile = new File(cacheDir, file);
                    boolean deleted = cachedFile.delete();
                    if (deleted) {
                        deletedCount++;
                    }
                }
            }

            return (themeImages != null ? Observable.from(themeImages) : Observable.<ThemeImage>empty());
        }
    }

    /**
     * Removes this app's own entry from the cross-reference list, stopping at the first match,
     * then stores the rest under application.settings. A null list stores nothing, keeping earlier
     * settings, and is emitted as it is.
     */
    protected class ApplicationFilter implements Func1<List<ThemeApp>, Observable<List<ThemeApp>>> {
        private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ApplicationFilter.class);
        private final Context context;

        public ApplicationFilter(Context context) {
            this.context = context;
        }

        @Override
        public Observable<List<ThemeApp>> call(List<ThemeApp> themeApps) {
            return filter(themeApps);
        }

        public Observable<List<ThemeApp>> filter(List<ThemeApp> crossRefs) {
            if (crossRefs != null) {
                final String currentPackage = ThemeLoader.this.getPackageBaseName();

                if (currentPackage != null) {
                    final Iterator<ThemeApp> it = crossRefs.iterator();
                    while (it.hasNext()) {
                        // Compared with the base package name, so a .dev build still removes its
                        // release entry.
                        if (currentPackage.equals(it.next().getPackageName())) {
                            it.remove();
                            break;
                        }
                    }
                }

                final String json = new com.google.gson.GsonBuilder().create().toJson(crossRefs);

                Prefs.putSecureString(context, "application.settings", json);
            }

            // emit the whole list as a single item
            return Observable.<List<ThemeApp>>just(crossRefs);
        }
    }

    /*
     * DATA SOURCES
     */

    public interface SplashService {
        @GET("{packageName}/splash/splash.json")
        Observable<Response<SplashConfig>> getSplashSettings(@Path("packageName") String packageName);

        @GET("{packageName}/splash/{splashVersion}/{country}/{density}/{filename}")
        @Streaming
        Observable<Response<ResponseBody>> getSplashImage(
                @Path("packageName") String packageName,
                @Path("splashVersion") int splashVersion,
                @Path("country") String country,
                @Path("density") String density,
                @Path("filename") String image
        );

        @GET("{packageName}/crossref/{country}/cross.json")
        Observable<Response<List<ThemeApp>>> getCrossRefs(
                @Path("packageName") String packageName,
                @Path("country") String country
        );

        /**
         * The literal dot joins major and minor into one path segment, such as 2.5.
         */
        @GET("{packageName}/tutorial/{versionMajor}.{versionMinor}/{country}/tutorial.json")
        Observable<Response<ThemeImageSet>> getTutorialSettings(
                @Path("packageName") String packageName,
                @Path("country") String country,
                @Path("versionMajor") String versionMajor,
                @Path("versionMinor") String versionMinor
        );

        @GET("{packageName}/tutorial/{versionMajor}.{versionMinor}/{country}/{density}/{filename}")
        @Streaming
        Observable<Response<ResponseBody>> getTutorialImage(
                @Path("packageName") String packageName,
                @Path("country") String country,
                @Path("versionMajor") String versionMajor,
                @Path("versionMinor") String versionMinor,
                @Path("density") String density,
                @Path("filename") String image
        );
    }
}
