/*
 * Central service object that owns the Retrofit clients for the backend, the Picasso image loader,
 * Facebook login tracking, and the in-memory lists and busy flags behind the discover, search,
 * sync and episode screens. Most request methods follow one pattern. They check a busy flag or
 * per-podcast set and drop a duplicate call, then set the flag, post a Loading or Syncing event on
 * the Otto bus, and pass the request to a callback object obtained through getInstance_.
 * initialize must run before any request method, because it creates the services and registers
 * this object on the bus so its @Subscribe handlers receive events. OPML import adds feeds one at
 * a time with synchronous calls, while export writes one file, and both report progress through
 * DialogEvent.Update.
 */
package com.garrero.wecast.singletons;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.garrero.wecast.R;
import com.garrero.wecast.api.ITunesService;
import com.garrero.wecast.api.StaticService;
import com.garrero.wecast.api.WeCastService;
import com.garrero.wecast.api.response.AddedSubscriptionResponse;
import com.garrero.wecast.api.response.CultureResponse;
import com.garrero.wecast.api.response.CulturesResponse;
import com.garrero.wecast.api.response.EpisodeMediaUploadResponse;
import com.garrero.wecast.api.response.RecoverPasswordResponse;
import com.garrero.wecast.events.discover.PopularSubscriptionsEvent;
import com.garrero.wecast.events.discover.SearchedSubscriptionsEvent;
import com.garrero.wecast.events.episodes.EpisodeEvent;
import com.garrero.wecast.events.episodes.PodcastsUpdatesEvent;
import com.garrero.wecast.events.episodes.PopularEpisodesEvent;
import com.garrero.wecast.events.episodes.SearchedEpisodesEvent;
import com.garrero.wecast.events.main.DialogEvent;
import com.garrero.wecast.events.media.EpisodeMediaUpdateEvent;
import com.garrero.wecast.events.media.MegacastingEvent;
import com.garrero.wecast.events.podcasts.AddSubscriptionEvent;
import com.garrero.wecast.events.podcasts.LatestEpisodesEvent;
import com.garrero.wecast.events.podcasts.OpmlEvent;
import com.garrero.wecast.events.podcasts.SubscriptionsEvent;
import com.garrero.wecast.events.preferences.PreferencesEvent;
import com.garrero.wecast.events.preferences.RankingRegionsEvent;
import com.garrero.wecast.models.Culture;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.PlayerItem;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.callbacks.EpisodeMediaUploadCallback_;
import com.garrero.wecast.singletons.callbacks.EpisodeMediaUserCallback_;
import com.garrero.wecast.singletons.callbacks.FeaturedPodcastsCallback_;
import com.garrero.wecast.singletons.callbacks.LoadRemoteSubscriptionsCallback_;
import com.garrero.wecast.singletons.callbacks.PodcastsUpdatesCallback_;
import com.garrero.wecast.singletons.callbacks.PopularEpisodesCallback_;
import com.garrero.wecast.singletons.callbacks.PopularSubscriptionsCallback_;
import com.garrero.wecast.singletons.callbacks.PublishedEpisodesCallback_;
import com.garrero.wecast.singletons.callbacks.SaveLocalSubscriptionsCallback_;
import com.garrero.wecast.singletons.callbacks.SearchedEpisodesCallback_;
import com.garrero.wecast.singletons.callbacks.SearchedSubscriptionsCallback_;
import com.garrero.wecast.singletons.callbacks.SearchedSubscriptionsInITunesCallback_;
import com.garrero.wecast.singletons.callbacks.UpdatedEpisodeMediasCallback_;
import com.garrero.wecast.singletons.callbacks.UpdatedEpisodesCallback_;
import com.garrero.wecast.singletons.callbacks.UserLoginCallback_;
import com.garrero.wecast.utils.Utils;
import com.garrero.wecast.utils.opml.OpmlElement;
import com.garrero.wecast.utils.opml.OpmlReader;
import com.garrero.wecast.utils.opml.OpmlWriter;
import com.garrero.wecast.utils.picasso.CircleTransform;
import com.parse.Parse;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.fabric.sdk.android.services.concurrency.Priority;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

@EBean
public class AppServices implements RequestInterceptor, ErrorHandler {
    /**
     * The API, image and iTunes roots default to the given hosts; the system properties below
     * point them elsewhere, e.g. at a local server.
     */
    public static final String ROOT_URL = System.getProperty("wecast.api.root", "https://podcast-backend.example/");
    public static final String EPISODE_IMAGE_ROOT_URL = System.getProperty("wecast.api.root", "https://wecast-api.example/");
    public static final String MEDIA_IMAGE_ROOT_URL = System.getProperty("wecast.api.root", "https://media-host.example/");
    public static final String ITUNES_ROOT_URL = System.getProperty("wecast.itunes.root", "https://itunes.apple.com/");

    public static final long POPULAR_REFRESH_HOURS_INTERVAL = 6;

    /**
     * Tag passed to every Crashlytics log call in this class.
     */
    private static final String TAG = AppServices.class.getName();

    /**
     * Page size sent when loading published episodes while Wi-Fi is not active. With Wi-Fi the
     * limit below is used, so the same request asks for 60 instead of 30 episodes.
     */
    private static int EPISODES_DOWNLOAD_LIMIT = 30;
    private static int EPISODES_DOWNLOAD_LIMIT_WIFI = 60;

    /**
     * DateSerializer tries these formats in this order, and the longer one must stay first.
     * SimpleDateFormat.parse accepts a matching prefix, so trying "yyyy-MM-dd" first would accept
     * a full timestamp and silently drop its time part.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    /**
     * Backend service with Gson conversion and the App-Id/App-Secret headers; null until
     * initialize runs.
     */
    private WeCastService mWeCastService;
    /**
     * Same backend root, but response bodies come back as raw strings through StringConverter, and
     * no app headers are added.
     */
    private StaticService mStaticService;
    
    /**
     * Built on the first getPicasso call and reused afterwards.
     */
    private Picasso picasso = null;

    /**
     * Popular podcasts loaded page by page. The last element's podcast id is the cursor for the
     * next page, and subscriptionAdded removes entries once the user subscribes to them.
     */
    private List<PodcastSubscription> popularSubscriptions = new ArrayList<>();
    /**
     * Set true by loadPopularSubscriptions; within this class only the setter clears it, and while
     * it is true further loads are dropped.
     */
    private boolean loadingPopularSubscriptions = false;
    /**
     * Starts at epoch 0, which stands for no refresh recorded yet.
     */
    private Date lastPopularSubscriptionsRefreshDate = new Date(0);

    private List<PodcastSubscription> featuredPodcasts = new ArrayList<>();
    private boolean loadingFeaturedPodcasts = false;
    /**
     * Number of leading entries in featuredPodcasts that shuffleFeaturedPodcasts keeps together at
     * the front, shuffled only among themselves.
     */
    private int topCountFeaturedPodcasts = 0;

    /**
     * Per-podcast guards: a podcast in one of these sets has a request of that kind pending, and
     * repeated requests for it are logged and dropped. This class only adds to the sets and
     * exposes them through getters; lookups rely on Podcast's equals and hashCode.
     */
    Set<Podcast> loadingPublishedEpisodesPodcastsSet = new HashSet<>();
    Set<Podcast> loadingMoreEpisodesPodcastsSet = new HashSet<>();
    Set<Podcast> loadingUpdatedEpisodesPodcastsSet = new HashSet<>();

    /**
     * One flag shared by all episode-media loads, not one per episode, so a load for one player
     * item blocks loads for any other.
     */
    private boolean loadingEpisodeMedias = false;

    private List<Episode> popularEpisodes = new ArrayList<>();
    private boolean loadingPopularEpisodes = false;
    private Date lastPopularEpisodesRefreshDate = new Date(0);

    /**
     * Set once a sync finishes with nothing left to save; while it is true,
     * shouldSyncSubscriptions returns false.
     */
    private boolean subscriptionsSyncAlreadyCalled = false;
    /**
     * Stamped when a sync starts, not when it ends, so a sync that fails still counts toward the
     * five-minute gap checked in shouldSyncSubscriptions.
     */
    private Date lastSubscriptionsSyncDate = new Date(0);
    private boolean syncingSubscriptions = false;

    private boolean loadingPodcastsUpdates = false;
    /**
     * Set by the first updates load. opmlImportCompleted clears it through the setter, so the next
     * shouldLoadPodcastsUpdate check allows a load again.
     */
    private boolean podcastsUpdatesAlreadyCalled = false;
    private Date lastPodcastsUpdatesRefreshDate = new Date(0);

    private List<PodcastSubscription> searchedSubscriptions = new ArrayList<>();
    /**
     * Cursor for the next page of podcast search results. A fresh search resets it to "", and
     * otherwise only setLastPodcastDocId changes it.
     */
    private String lastPodcastDocId = "";
    /**
     * Trimmed query of the current podcast search, reused by searchMorePodcasts and sent to iTunes
     * by searchPodcastsInITunes.
     */
    private String lastPodcastSearchQuery = "";
    private boolean searchingSubscriptions;

    /**
     * Index in searchedSubscriptions of a result being subscribed, or -1 for none.
     * subscriptionAdded falls back to it when the added podcast is not found in the list by
     * equality.
     */
    private int subscribingSearchedPosition = -1;

    private List<Episode> searchedEpisodes = new ArrayList<>();
    /**
     * Cursor for the next page of episode search results, handled the same way as
     * lastPodcastDocId.
     */
    private String lastEpisodeDocId = "";
    private String lastEpisodeSearchQuery = "";
    private boolean searchingEpisodes;

    /**
     * Filled by loadCultures. After a successful load it is sorted and holds the device locale's
     * culture even when the server does not list it.
     */
    private List<Culture> cultures = new ArrayList<>();
    private boolean loadingCultures = false;

    private AccessTokenTracker mFacebookAccessTokenTracker;
    /**
     * Current Facebook token, seeded in initialize and kept current by the token tracker; null
     * means no Facebook login.
     */
    private AccessToken facebookAccessToken;

    private ProfileTracker mFacebookProfileTracker;
    /**
     * Current Facebook profile, seeded in initialize and kept current by the profile tracker.
     */
    private Profile facebookProfile;

    /**
     * While true, tryLoadPodcastsUpdates does not start an updates load, so an import in progress
     * is not interrupted by a refresh.
     */
    private boolean importingOpml = false;
    private boolean exportingOpml = false;

    private boolean loadingMegacastingRules;

    private boolean updatingEpisodeMedia;

    public static final String parseAppId() {
        // Returns what Utils.decrypt makes of a fixed embedded string; initialize passes it to
        // Parse.initialize as the application id, together with parseClientKey.
        return Utils.decrypt("1vXEtXrWyeK4KSvAYAzyD0cx/1k4mS3ZimtXgt9Hjyza2je4r/6CFFwUFkUr3O1B");
    }

    public static final String parseClientKey() {
        return Utils.decrypt("ewRCTTue5DgLjHKAwYk0HPEf1zOjdsQGZatehQk/dqC3qJtCVMowoZXrrwIAJZzd");
    }

    public static final String appId() {
        // Decrypted anew on every call; sent as the App-Id header on every JSON backend request
        // and every Picasso image request.
        return Utils.decrypt("gnidezCm/J+StaGR4ADthYjSicNTb1kT9hHZQkHrGGA=");
    }

    public static final String appSecret() {
        return Utils.decrypt("fDUVNUvRyUEWH41Pk3OOPZ/qmn0nBPrzzg/+EFYjomQ=");
    }

    private static Gson getGson() {
        // Gson maps camelCase Java fields to lower_case_with_underscores JSON keys, so a field
        // lastEpisodeUpdate is read from last_episode_update. Every Date field is parsed through
        // DateSerializer.
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new DateSerializer())
                .create();
    }

    private static OkHttpClient getOkHttpClient() {
        // Connect timeout is 20 seconds, and read and write timeouts are five minutes each. Every
        // call builds a new client, so the JSON, static and iTunes adapters do not share
        // connections.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.setReadTimeout(5, TimeUnit.MINUTES);
        client.setWriteTimeout(5, TimeUnit.MINUTES);
        return client;
    }

    @Override
    public void intercept(RequestFacade request) {
        // Runs for each request of the JSON adapter, the only adapter that registers this object
        // as its interceptor; the static and iTunes adapters send no app headers.
        request.addHeader("App-Id", appId());
        request.addHeader("App-Secret", appSecret());
    }

    public Picasso getPicasso() {
        // Built once and cached, so the header interceptor and disk cache set up below apply to
        // every later image load.
        if (picasso == null) {
            final Context context = App.getApplicationContext();
            OkHttpClient picassoClient = new OkHttpClient();
            // Picasso does not go through the Retrofit interceptor, so the same App-Id and
            // App-Secret headers are added here, at the OkHttp level, for image requests.
            picassoClient.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request newRequest = chain.request().newBuilder()
                            .addHeader("App-Id", AppServices.appId())
                            .addHeader("App-Secret", AppServices.appSecret())
                            .build();
                    return chain.proceed(newRequest);
                }
            });
            // 256 MiB HTTP cache in the app's external cache directory. loadImage relies on this
            // cache when it restricts a request to offline data.
            File httpCacheDir = new File(context.getExternalCacheDir(), "picasso-cache");
            long httpCacheSize = 256 * 1024 * 1024; // 256 MiB
            Cache cache = new Cache(httpCacheDir, httpCacheSize);
            picassoClient.setCache(cache);

            picasso = new Picasso.Builder(context).downloader(new OkHttpDownloader(picassoClient)).build();
        }
        return picasso;
    }

    @Override
    public Throwable handleError(RetrofitError cause) {
        // Logs the HTTP response to Crashlytics when there is one; failures without a response,
        // such as a lost connection, are not logged. Returning the original error unchanged leaves
        // what callers receive as it was.
        retrofit.client.Response response = cause.getResponse();
        if (response != null) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, response.toString());
        }
        return cause;
    }

    public AccessToken getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public Profile getFacebookProfile() {
        return facebookProfile;
    }

    public void initialize(Application application) {
        // Registers first, so the @Subscribe handlers receive AddSubscriptionEvent, EpisodeEvent
        // and playlist events from then on.
        App.getBus().register(this);
        
        // JSON adapter for the backend, with this object supplying both the app headers and the
        // error logging.
        RestAdapter wecastRestAdapter = new RestAdapter.Builder()
                .setEndpoint(AppServices.ROOT_URL)
                .setConverter(new GsonConverter(getGson()))
                .setClient(new OkClient(getOkHttpClient()))
                .setRequestInterceptor(this)
                .setErrorHandler(this)
                .build();
        mWeCastService = wecastRestAdapter.create(WeCastService.class);

        // Second adapter on the same root for responses read as plain strings, such as the
        // megacasting rules HTML. It has an error handler but no request interceptor.
        RestAdapter staticRestAdapter = new RestAdapter.Builder()
                .setEndpoint(AppServices.ROOT_URL)
                .setConverter(new StringConverter())
                .setClient(new OkClient(getOkHttpClient()))
                .setErrorHandler(this)
                .build();
        mStaticService = staticRestAdapter.create(StaticService.class);

        Parse.initialize(application, parseAppId(), parseClientKey());

        // The Facebook SDK has to be initialized before the token and profile trackers are created
        // below, since the trackers start listening when they are constructed.
        FacebookSdk.sdkInitialize(application.getApplicationContext());

        mFacebookAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A null token means logout, and the sync status falls back to NOT_LOGGED. A
                // non-null token leaves the status to the profile tracker.
                facebookAccessToken = currentAccessToken;
                if (facebookAccessToken == null) {
                    App.state().setSyncStatus(SyncStatus.NOT_LOGGED);
                }
            }
        };
        // Trackers report only later changes, so the current token and profile are read once here
        // to seed the fields.
        facebookAccessToken = AccessToken.getCurrentAccessToken();

        mFacebookProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // A non-null profile marks the user as logged in with Facebook.
                // ConnectedUserChanged is posted for login and logout alike.
                facebookProfile = currentProfile;
                if (facebookProfile != null) {
                    App.state().setSyncStatus(SyncStatus.LOGGED_WITH_FACEBOOK);
                }
                App.getBus().post(new PreferencesEvent.ConnectedUserChanged());
            }
        };
        facebookProfile = Profile.getCurrentProfile();

        if (facebookAccessToken != null) {
            // Refreshes an existing token asynchronously; any new token reaches
            // facebookAccessToken through the tracker above.
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    public boolean isUserConnected() {
        // True with either an email login token in app state or a Facebook token; sync and the
        // other account features treat both the same.
        return App.state().getConnectedUserToken() != null || facebookAccessToken != null;
    }

    public boolean isInternetAlive() {
        ConnectivityManager cm = App.state().getConnectivityManager();
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as alive; no active network gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public boolean isWifiActive() {
        ConnectivityManager cm = App.state().getConnectivityManager();
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only the active network counts, so a Wi-Fi network that is connected but not active
        // gives false.
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Loads imageUrl into imageView through the shared Picasso. The overloads below fill in
     * defaults, down to (url, view): a deferred load with no callback, no cache restriction, no
     * placeholder, no rounding and no resize.
     */
    public void loadImage(final String imageUrl, final ImageView imageView,
                          boolean loadNow,
                          final Callback callback, boolean allowCacheOnly, int placeholderResource,
                          boolean roundedImage, int overrideWidth, int overrideHeight) {
        // A null or empty URL returns before the view is touched, so no placeholder is set and the
        // view keeps whatever it showed before.
        if (imageUrl == null || imageUrl.length() == 0) {
            return;
        }
        Picasso picasso = getPicasso();
        final Callback defaultCallback = new Callback() {
            @Override
            public void onSuccess() {
                // Clears the view's background once the image arrives, then forwards to the
                // caller's callback, if any.
                imageView.setBackgroundResource(0);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        final RequestCreator imageRequest = picasso.load(imageUrl);
        // Only when the caller allows cache-only loading, the Wi-Fi-only setting is on and Wi-Fi
        // is not active does the request use cached data alone. An image missing from the cache
        // then ends in onError.
        if (allowCacheOnly && App.state().downloadOnWifiOnly() && !App.services().isWifiActive()) {
            imageRequest.networkPolicy(NetworkPolicy.OFFLINE);
        }
        // Zero or a negative resource id means no placeholder.
        if (placeholderResource > 0) {
            imageRequest.placeholder(placeholderResource);
        }
        // Resizes only when both dimensions are positive; a width without a height is ignored.
        if (overrideWidth > 0 && overrideHeight > 0) {
            imageRequest.resize(overrideWidth, overrideHeight);
        }
        if (roundedImage) {
            imageRequest.transform(new CircleTransform());
        }

        // Loads right away, or posts the load to the current thread's Looper with zero delay, so
        // it runs after the message being handled. The Handler constructor needs a thread with a
        // Looper, such as the main thread.
        if (loadNow) {
            imageRequest.into(imageView, defaultCallback);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageRequest.into(imageView, defaultCallback);
                }
            }, 0);
        }
    }

    public void loadImage(final String imageUrl, final ImageView imageView,
                          boolean loadNow,
                          final Callback callback, boolean allowCacheOnly, int placeholderResource,
                          boolean roundedImage) {
        loadImage(imageUrl, imageView, loadNow, callback, allowCacheOnly, placeholderResource, roundedImage, 0, 0);
    }

    public void loadImage(final String imageUrl, final ImageView imageView,
                          boolean loadNow,
                          final Callback callback, boolean allowCacheOnly, int placeholderResource) {
        loadImage(imageUrl, imageView, loadNow, callback, allowCacheOnly, placeholderResource, false);
    }

    public void loadImage(final String imageUrl, final ImageView imageView,
                          boolean loadNow,
                          final Callback callback) {
        // Same as the full form without a cache restriction, placeholder, rounding or resize.
        loadImage(imageUrl, imageView, loadNow, callback, false, 0, false);
    }

    public void loadImage(final String imageUrl, final ImageView imageView, boolean loadNow) {
        loadImage(imageUrl, imageView, loadNow, null);
    }

    public void loadImage(final String imageUrl, final ImageView imageView) {
        // Two-argument form: deferred load with no callback.
        loadImage(imageUrl, imageView, false, null);
    }

    public List<PodcastSubscription> getPopularSubscriptions() {
        return popularSubscriptions;
    }

    public boolean isLoadingPopularSubscriptions() {
        return loadingPopularSubscriptions;
    }

    public void setLoadingPopularSubscriptions(boolean loadingPopularSubscriptions) {
        this.loadingPopularSubscriptions = loadingPopularSubscriptions;
    }

    public Date getLastPopularSubscriptionsRefreshDate() {
        return lastPopularSubscriptionsRefreshDate;
    }

    public void setLastPopularSubscriptionsRefreshDate(Date lastPopularSubscriptionsRefreshDate) {
        this.lastPopularSubscriptionsRefreshDate = lastPopularSubscriptionsRefreshDate;
    }

    @Background
    public void loadPopularSubscriptions() {
        // A call while a page is pending is logged and dropped.
        if (loadingPopularSubscriptions) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading popular subscriptions...");
            return;
        }
        loadingPopularSubscriptions = true;
        PopularSubscriptionsCallback_ callback = PopularSubscriptionsCallback_.getInstance_(null);
        String ids = App.data().subscriptionIds();
        // An empty list asks for the first page. Otherwise the last item's podcast id is the
        // cursor, so with three items loaded the request continues after the third item's podcast.
        // The current subscription ids are sent with both requests.
        if (popularSubscriptions.size() == 0) {
            mWeCastService.loadPopularSubscriptionsForCulture(App.state().getRankingRegion(), ids, callback);
        } else {
            PodcastSubscription podcastSubscription = popularSubscriptions.get(popularSubscriptions.size() - 1);
            mWeCastService.loadPopularSubscriptionsForCultureAfter(App.state().getRankingRegion(),
                    podcastSubscription.podcast.id, ids, callback);
        }
    }

    @Subscribe
    public void subscriptionAdded(AddSubscriptionEvent.Completed event) {
        // Removes the newly subscribed podcast from the popular list and posts its former index,
        // so the list screen can drop that row.
        int position = popularSubscriptions.indexOf(event.getPodcastSubscription());
        if (position >= 0) {
            popularSubscriptions.remove(position);
            App.getBus().post(new PopularSubscriptionsEvent.Subscribed(position));
        }
        position = searchedSubscriptions.indexOf(event.getPodcastSubscription());
        // When the podcast is not found in the search results by equality, the index recorded
        // through setSubscribingSearchedPosition is used instead.
        if (position < 0) {
            position = subscribingSearchedPosition;
        }
        // Removes only from a non-empty list. The recorded index is reset to -1 afterwards in
        // every case.
        if (position >= 0 && searchedSubscriptions.size() > 0) {
            searchedSubscriptions.remove(position);
            App.getBus().post(new SearchedSubscriptionsEvent.Subscribed(position));
        }
        subscribingSearchedPosition = -1;
    }

    public List<PodcastSubscription> getFeaturedPodcasts() {
        return featuredPodcasts;
    }

    public boolean isLoadingFeaturedPodcasts() {
        return loadingFeaturedPodcasts;
    }

    public void setLoadingFeaturedPodcasts(boolean loadingFeaturedPodcasts) {
        this.loadingFeaturedPodcasts = loadingFeaturedPodcasts;
    }

    public int getTopCountFeaturedPodcasts() {
        return topCountFeaturedPodcasts;
    }

    public void setTopCountFeaturedPodcasts(int topCountFeaturedPodcasts) {
        this.topCountFeaturedPodcasts = topCountFeaturedPodcasts;
    }

    @Background
    public void loadFeaturedPodcasts() {
        if (loadingFeaturedPodcasts) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading featured podcasts...");
            return;
        }
        loadingFeaturedPodcasts = true;
        FeaturedPodcastsCallback_ callback = FeaturedPodcastsCallback_.getInstance_(null);
        mWeCastService.loadFeaturedPodcastsForCulture(App.state().getRankingRegion(), callback);
    }

    public void shuffleFeaturedPodcasts() {
        // Builds a permutation whose values are 1-based indices into featuredPodcasts. The first
        // topCountFeaturedPodcasts slots are filled from Utils.randomizeArray(1, topCount), and
        // the remaining slots from Utils.randomizeArray(topCount + 1, featuredCount).
        int featuredCount = featuredPodcasts.size();
        int[] allPodcasts = new int[featuredCount];
        // With five featured podcasts and topCount 2, the top call covers indices 1 to 2 for the
        // first two slots, and this call covers 3 to 5 for the last three.
        int[] otherPodcasts = Utils.randomizeArray(topCountFeaturedPodcasts + 1, featuredCount);
        if (topCountFeaturedPodcasts > 0) {
            int[] topPodcasts = Utils.randomizeArray(1, topCountFeaturedPodcasts);
            System.arraycopy(topPodcasts, 0, allPodcasts, 0, topCountFeaturedPodcasts);
        }
        System.arraycopy(otherPodcasts, 0, allPodcasts, topCountFeaturedPodcasts, otherPodcasts.length);
        List<PodcastSubscription> shuffledFeaturedPodcasts = new ArrayList<>(featuredCount);
        for (int i = 0; i < featuredCount; i++) {
            // Subtracts one because the permutation values are 1-based while list positions are
            // 0-based.
            shuffledFeaturedPodcasts.add(featuredPodcasts.get(allPodcasts[i] - 1));
        }
        // Refills the same list object in place, so anyone holding the list from
        // getFeaturedPodcasts sees the new order.
        featuredPodcasts.clear();
        featuredPodcasts.addAll(shuffledFeaturedPodcasts);
    }

    @Background
    public void addSubscriptionInBackground(String subscriptionFeedUrl) {
        // The feed URL is normalized through Utils.fixedFeedUrl before sending. On success the
        // response goes to the data layer; on failure a localized "could not subscribe" message is
        // posted.
        final String fixedFeedUrl = Utils.fixedFeedUrl(subscriptionFeedUrl);
        retrofit.Callback<AddedSubscriptionResponse> callback = new retrofit.Callback<AddedSubscriptionResponse>() {
            @Override
            public void success(AddedSubscriptionResponse addedSubscriptionResponse, retrofit.client.Response response) {
                App.data().addReceivedSubscription(addedSubscriptionResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                String message = App.state().getResourceString(R.string.could_not_subscribe_podcast);
                App.getBus().post(new AddSubscriptionEvent.Failed(message));
            }
        };
        mWeCastService.addSubscription(fixedFeedUrl, callback);
    }

    public Set<Podcast> getLoadingPublishedEpisodesPodcastsSet() {
        return loadingPublishedEpisodesPodcastsSet;
    }

    public Set<Podcast> getLoadingMoreEpisodesPodcastsSet() {
        return loadingMoreEpisodesPodcastsSet;
    }

    public void loadLastPublishedEpisodesOfPodcast(Podcast podcast, List<Episode> episodes, boolean clear) {
        // One pending published-episodes request per podcast; repeats are logged and dropped.
        if (loadingPublishedEpisodesPodcastsSet.contains(podcast)) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading published episodes of podcast: " + podcast.title);
            return;
        }
        loadingPublishedEpisodesPodcastsSet.add(podcast);
        // With clear set, the podcast is also put into the loading-more set.
        if (clear) {
            loadingMoreEpisodesPodcastsSet.add(podcast);
        }
        App.getBus().post(new LatestEpisodesEvent.Loading());
        PublishedEpisodesCallback_ callback = PublishedEpisodesCallback_.getInstance_(null);
        callback.setPodcast(podcast);
        // The callback is told whether the caller's list was empty and, when it was not, which
        // episode was last in it.
        callback.setListWasEmpty(episodes.isEmpty());
        if (episodes.size() > 0) {
            Episode episode = episodes.get(episodes.size() - 1);
            callback.setLastPublishedEpisode(episode);
        }
        // Requests episodes published before the podcast's last publication date at day precision.
        // The page size is 60 on Wi-Fi and 30 otherwise.
        mWeCastService.loadPublishedEpisodesBefore(podcast.id,
                Utils.stringFromDate(podcast.lastEpisodePublicationDateSafe(), "yyyy-MM-dd"),
                isWifiActive() ? EPISODES_DOWNLOAD_LIMIT_WIFI : EPISODES_DOWNLOAD_LIMIT, callback);
    }

    public Set<Podcast> getLoadingUpdatedEpisodesPodcastsSet() {
        return loadingUpdatedEpisodesPodcastsSet;
    }

    private void loadLastUpdatedEpisodesOfPodcast(Podcast podcast, List<Episode> episodes) {
        // One pending updated-episodes request per podcast; repeats are logged and dropped.
        if (loadingUpdatedEpisodesPodcastsSet.contains(podcast)) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading updated episodes of podcast: " + podcast.title);
            return;
        }
        loadingUpdatedEpisodesPodcastsSet.add(podcast);
        App.getBus().post(new LatestEpisodesEvent.Loading());
        UpdatedEpisodesCallback_ callback = UpdatedEpisodesCallback_.getInstance_(null);
        callback.setPodcast(podcast);
        callback.setListWasEmpty(episodes.isEmpty());
        // The last update is sent at minute precision and the last publication at day precision.
        mWeCastService.loadUpdatedEpisodesAfter(podcast.id,
                Utils.stringFromDate(podcast.lastEpisodeUpdate, "yyyy-MM-dd-HH-mm"),
                Utils.stringFromDate(podcast.lastEpisodePublicationDate, "yyyy-MM-dd"), callback);
    }

    @Background
    public void loadLatestEpisodes(Podcast podcast, List<Episode> episodes) {
        // Falls back to a full published-episodes load when either stored date is missing or no
        // episodes are stored for the podcast. Only a podcast with both dates and stored episodes
        // gets the incremental update request.
        if (podcast.lastEpisodePublicationDate == null || podcast.lastEpisodeUpdate == null || App.data().noEpisodesLoadedForPodcast(podcast.id)) {
            loadLastPublishedEpisodesOfPodcast(podcast, episodes, false);
        } else {
            loadLastUpdatedEpisodesOfPodcast(podcast, episodes);
        }
    }

    public boolean isLoadingEpisodeMedias() {
        return loadingEpisodeMedias;
    }

    public void setLoadingEpisodeMedias(boolean loadingEpisodeMedias) {
        this.loadingEpisodeMedias = loadingEpisodeMedias;
    }

    @Background
    public void loadUpdatedEpisodeMediasOfPlayerItem(PlayerItem playerItem) {
        // A load for any player item blocks all others until the flag is cleared through the
        // setter.
        if (loadingEpisodeMedias) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading episode medias...");
            return;
        }
        loadingEpisodeMedias = true;
        Episode episode = App.playlist().episodeFromItem(playerItem);
        UpdatedEpisodeMediasCallback_ callback = UpdatedEpisodeMediasCallback_.getInstance_(null);
        callback.setEpisode(episode);
        // Asks for media of the item's episode updated after the episode's last media update, at
        // second precision.
        mWeCastService.loadUpdatedEpisodeMediasAfter(episode.podcastId, episode.id,
                Utils.stringFromDate(episode.lastMediaUpdate, "yyyy-MM-dd-HH-mm-ss"), callback);
    }

    @Background
    public void loadEpisodeMediaUserInfo(EpisodeMedia episodeMedia) {
        // No busy guard here: each call sends its own request.
        EpisodeMediaUserCallback_ callback = EpisodeMediaUserCallback_.getInstance_(null);
        mWeCastService.loadEpisodeMediaUserInfo(episodeMedia.podcastId,
                episodeMedia.episodeId, episodeMedia.id, callback);
    }

    public List<Episode> getPopularEpisodes() {
        return popularEpisodes;
    }

    public boolean isLoadingPopularEpisodes() {
        return loadingPopularEpisodes;
    }

    public void setLoadingPopularEpisodes(boolean loadingPopularEpisodes) {
        this.loadingPopularEpisodes = loadingPopularEpisodes;
    }

    public Date getLastPopularEpisodesRefreshDate() {
        return lastPopularEpisodesRefreshDate;
    }

    public void setLastPopularEpisodesRefreshDate(Date lastPopularEpisodesRefreshDate) {
        this.lastPopularEpisodesRefreshDate = lastPopularEpisodesRefreshDate;
    }

    @Background
    public void loadPopularEpisodes() {
        if (loadingPopularEpisodes) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading popular episodes...");
            return;
        }
        loadingPopularEpisodes = true;
        PopularEpisodesCallback_ callback = PopularEpisodesCallback_.getInstance_(null);
        // Pages the same way as popular subscriptions, except that the cursor is the last
        // episode's podcast id and episode id together.
        if (popularEpisodes.size() == 0) {
            mWeCastService.loadPopularEpisodesForCulture(App.state().getRankingRegion(), callback);
        } else {
            Episode episode = popularEpisodes.get(popularEpisodes.size() - 1);
            mWeCastService.loadPopularEpisodesForCultureAfter(App.state().getRankingRegion(),
                    episode.podcastId, episode.id, callback);
        }
    }

    public void episodeHiddenFromUpdates(Episode episode) {
        // Checks both lists independently, so an episode present in both is removed from each,
        // with one Removed event per list carrying its former index.
        int position = popularEpisodes.indexOf(episode);
        if (position >= 0) {
            popularEpisodes.remove(position);
            App.getBus().post(new PopularEpisodesEvent.Removed(position));
        }
        position = searchedEpisodes.indexOf(episode);
        if (position >= 0) {
            searchedEpisodes.remove(position);
            App.getBus().post(new SearchedEpisodesEvent.Removed(position));
        }
    }

    @Subscribe
    public void episodeHidden(EpisodeEvent.Hidden event) {
        episodeHiddenFromUpdates(event.getEpisode());
    }

    @Subscribe
    public void episodeAddedToPlaylist(com.garrero.wecast.events.player.EpisodeEvent.AddedToPlaylist event) {
        episodeHiddenFromUpdates(event.getEpisode());
    }

    @Subscribe
    public void episodeMarkChanged(EpisodeEvent.MarkChanged event) {
        if (event.getEpisode().played) {
            episodeHiddenFromUpdates(event.getEpisode());
        }
    }

    public boolean isSubscriptionsSyncAlreadyCalled() {
        return subscriptionsSyncAlreadyCalled;
    }

    public void setSubscriptionsSyncAlreadyCalled(boolean subscriptionsSyncAlreadyCalled) {
        this.subscriptionsSyncAlreadyCalled = subscriptionsSyncAlreadyCalled;
    }

    public Date getLastSubscriptionsSyncDate() {
        return lastSubscriptionsSyncDate;
    }

    public void setLastSubscriptionsSyncDate(Date lastSubscriptionsSyncDate) {
        this.lastSubscriptionsSyncDate = lastSubscriptionsSyncDate;
    }

    public boolean shouldSyncSubscriptions() {
        // All four must hold: a login of either kind, a live network, no finished sync in this
        // session, and more than 300 seconds, that is five minutes, since the last sync started.
        return isUserConnected() && isInternetAlive()
                && !subscriptionsSyncAlreadyCalled
                && (Utils.secondsBetween(new Date(), lastSubscriptionsSyncDate) > 300);
    }

    public boolean isSyncingSubscriptions() {
        return syncingSubscriptions;
    }

    public void setSyncingSubscriptions(boolean syncingSubscriptions) {
        this.syncingSubscriptions = syncingSubscriptions;
    }

    @Background
    public void syncSubscriptions() {
        // A running sync drops the call with a log entry; a missing login returns silently.
        if (syncingSubscriptions) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already syncing subscriptions...");
            return;
        }
        if (!isUserConnected()) {
            return;
        }
        syncingSubscriptions = true;
        // The date is stamped before the request goes out, which is why a failed request still
        // delays the next automatic sync.
        lastSubscriptionsSyncDate = new Date();
        App.getBus().post(new SubscriptionsEvent.Syncing());
        LoadRemoteSubscriptionsCallback_ callback = LoadRemoteSubscriptionsCallback_.getInstance_(null);
        // This is the first of two phases; saveLocalSubscriptions sends the local changes in the
        // second.
        mWeCastService.loadRemoteSubscriptions(loadLoadingRemoteSubscriptionsParams(), callback);
    }

    @Background
    public void saveLocalSubscriptions() {
        // Acts only while a sync started by syncSubscriptions is still marked as running.
        if (!syncingSubscriptions) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Not syncing subscriptions...");
            return;
        }
        Map<String, String> params = loadSavingLocalSubscriptionsParams();
        // With nothing dirty to send, the sync ends here: the flag is cleared, the sync is marked
        // as done for the session, and Synced is posted.
        if (params.size() > 0) {
            SaveLocalSubscriptionsCallback_ callback = SaveLocalSubscriptionsCallback_.getInstance_(null);
            mWeCastService.saveLocalSubscriptions(params, callback);
        } else {
            syncingSubscriptions = false;
            subscriptionsSyncAlreadyCalled = true;
            App.getBus().post(new SubscriptionsEvent.Synced());
        }
    }

    private void fillUserToken(Map<String, String> params) {
        // The token sent follows the sync status: wc_access_token for email logins, or the
        // Facebook token with its expiry for Facebook logins. Other statuses and null tokens add
        // nothing.
        if (App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_EMAIL) {
            if (App.state().getConnectedUserToken() != null) {
                params.put("wc_access_token", App.state().getConnectedUserToken());
            }
        } else if (App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_FACEBOOK) {
            if (facebookAccessToken != null) {
                params.put("fb_access_token", facebookAccessToken.getToken());
                params.put("fb_expiration_date", Utils.stringFromDate(facebookAccessToken.getExpires(), "yyyyMMdd-HHmmss"));
            }
        }
    }

    private Map<String, String> loadLoadingRemoteSubscriptionsParams() {
        Map<String, String> params = new HashMap<>();
        // The cutoff comes from app state's lastSubscriptionsSync, not from
        // lastSubscriptionsSyncDate.
        params.put("last_sub_sync", Utils.stringFromDate(App.state().lastSubscriptionsSync(), "yyyyMMdd-HHmmss"));
        fillUserToken(params);
        return params;
    }

    private Map<String, String> loadSavingLocalSubscriptionsParams() {
        Map<String, String> params = new HashMap<>();
        // Flattens the dirty subscriptions into indexed keys. Two dirty subscriptions, id 7
        // subscribed and id 9 unsubscribed, give sid0=7, ss0=1, sid1=9, ss1=0 and count=2.
        List<Subscription> subs = App.data().allDirtySubscriptions();
        int index = 0;
        for (Subscription subscription : subs) {
            String indexStr = String.valueOf(index);
            params.put("sid" + indexStr, String.valueOf(subscription.id));
            params.put("ss" + indexStr, String.valueOf(subscription.subscribed ? 1 : 0));
            index++;
        }
        // With no dirty subscriptions the map stays empty, without count or token, which is what
        // saveLocalSubscriptions checks for.
        if (index > 0) {
            params.put("count", String.valueOf(index));
            fillUserToken(params);
        }
        return params;
    }

    public boolean isLoadingPodcastsUpdates() {
        return loadingPodcastsUpdates;
    }

    public void setLoadingPodcastsUpdates(boolean loadingPodcastsUpdates) {
        this.loadingPodcastsUpdates = loadingPodcastsUpdates;
    }

    public void setPodcastsUpdatesAlreadyCalled(boolean podcastsUpdatesAlreadyCalled) {
        this.podcastsUpdatesAlreadyCalled = podcastsUpdatesAlreadyCalled;
    }

    public boolean shouldLoadPodcastsUpdate(boolean manualRefresh) {
        // A manual refresh always loads. Otherwise a load needs the scheduled new-episodes check
        // to be off, and either no load yet in this session or more than 1800 seconds, that is 30
        // minutes, since the last one started.
        return manualRefresh || (!App.state().getScheduleNewEpisodesCheck()
                && (!podcastsUpdatesAlreadyCalled || (Utils.secondsBetween(new Date(), lastPodcastsUpdatesRefreshDate) > 1800)));
    }

    @Background
    public void loadPodcastsUpdates(boolean listWasEmpty, boolean notificationReceived) {
        if (loadingPodcastsUpdates) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading podcasts updates...");
            return;
        }
        loadingPodcastsUpdates = true;
        // Marked as called and stamped before the request, so the 30-minute gap counts from the
        // start of the request.
        podcastsUpdatesAlreadyCalled = true;
        lastPodcastsUpdatesRefreshDate = new Date();
        App.getBus().post(new PodcastsUpdatesEvent.Loading());
        PodcastsUpdatesCallback_ callback = PodcastsUpdatesCallback_.getInstance_(null);
        callback.setListWasEmpty(listWasEmpty);
        callback.setNotificationReceived(notificationReceived);
        mWeCastService.loadPodcastsUpdates(loadPodcastsUpdatesParams(), callback);
    }

    private Map<String, String> loadPodcastsUpdatesParams() {
        Map<String, String> params = new HashMap<>();
        // Iterates a copy of the subscription list.
        List<Subscription> subs = new ArrayList<>(App.data().allSubscriptions());
        int index = 0;
        // su and pu carry the app state's last subscriptions and podcasts update times, at second
        // precision.
        params.put("su", Utils.stringFromDate(App.state().lastSubscriptionsUpdate(), "yyyyMMdd-HHmmss"));
        params.put("pu", Utils.stringFromDate(App.state().lastPodcastsUpdate(), "yyyyMMdd-HHmmss"));
        for (Subscription subscription : subs) {
            String indexStr = String.valueOf(index);
            params.put("sid" + indexStr, String.valueOf(subscription.id));
            Date lastPublicationDate;
            Date lastUpdate = null;
            List<Episode> episodes = App.data().lastSavedEpisodeUpdateFromPodcastId(subscription.podcastId);
            // Uses the first element of what the data layer returns for the podcast. Its
            // publication date goes out at day precision as epN, and its update time at second
            // precision as euN.
            if (episodes.size() > 0) {
                Episode episode = episodes.get(0);
                lastPublicationDate = episode.publicationDate;
                lastUpdate = episode.updatedAt;
                // For an episode marked unavailable, the update time is passed through
                // Utils.addSeconds with -1 before it is sent.
                if (!episode.available) {
                    lastUpdate = Utils.addSeconds(-1, lastUpdate);
                }
            } else {
                // A subscription with no saved episode sends epoch 0 as its publication date and
                // no euN key at all.
                lastPublicationDate = new Date(0);
            }
            params.put("ep" + indexStr, Utils.stringFromDate(lastPublicationDate, "yyyyMMdd"));
            if (lastUpdate != null) {
                params.put("eu" + indexStr, Utils.stringFromDate(lastUpdate, "yyyyMMdd-HHmmss"));
            }
            index++;
        }
        // count is always present, and is 0 when there are no subscriptions.
        params.put("count", String.valueOf(index));
        return params;
    }

    public void tryLoadPodcastsUpdates(boolean force) {
        // Loads only on Wi-Fi or with the Wi-Fi-only setting off, only when forced or when
        // scheduled checks are off, and never during an OPML import.
        if ((isWifiActive() || !App.state().downloadOnWifiOnly())
                && (force || !App.state().getScheduleNewEpisodesCheck())
                && !isImportingOpml()) {
            // Passes listWasEmpty and notificationReceived as true to the callback.
            loadPodcastsUpdates(true, true);
        }
    }

    @Background
    public void registerExecutionOfEpisode(final Episode episode, final Utils.EpisodeMetaData metaData) {
        retrofit.Callback<String> callback = new retrofit.Callback<String>() {
            @Override
            public void success(String result, retrofit.client.Response response) {
                Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "episode execution registered!");
                // The server answers "requires_logo" when it wants the episode icon. Only then is
                // the icon built from the metadata bitmap and uploaded.
                if (result.equals("requires_logo")) {
                    uploadEpisodeIcon(episode, metaData);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "episode execution failed!");
            }
        };
        mWeCastService.registerExecutionOfEpisodeForCulture(episode.podcastId, episode.id,
                App.state().getRankingRegion(), episode.duration, callback);
    }

    private void uploadEpisodeIcon(Episode episode, Utils.EpisodeMetaData metaData) {
        // Nothing is uploaded without a metadata bitmap, or when the episode already has a
        // positive logoId.
        if (metaData == null || metaData.bitmap == null || episode.logoId > 0) {
            return;
        }
        Uri iconImageUri = App.state().iconUriFromEpisode(episode);
        // resize logo
        int width = 116;
        // Scales to a width of 116 while keeping the aspect ratio: a 500x300 bitmap gives 300 *
        // (116 / 500.0) = 69.6, truncated to a height of 69.
        int height = (int) (metaData.bitmap.getHeight() * (width / (metaData.bitmap.getWidth() * 1.f)));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(metaData.bitmap, width, height, true);
        // Creates the parent directories of the icon path before writing the PNG there.
        String path = new File(iconImageUri.getPath()).getParent();
        File dir = new File(path);
        dir.mkdirs();
        File file = new File(iconImageUri.getPath());
        try {
            OutputStream outStream = new FileOutputStream(file);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
            // Uploads the written file as image/png with index 0; both outcomes are only logged.
            mWeCastService.uploadEpisodeLogo(episode.podcastId, episode.id, 0, new TypedFile("image/png", file),
                    new retrofit.Callback<String>() {
                        @Override
                        public void success(String result, retrofit.client.Response response) {
                            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, result);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Icon not uploaded! " + error.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<PodcastSubscription> getSearchedSubscriptions() {
        return searchedSubscriptions;
    }

    public boolean isSearchingSubscriptions() {
        return searchingSubscriptions;
    }

    public void setSearchingSubscriptions(boolean searchingSubscriptions) {
        this.searchingSubscriptions = searchingSubscriptions;
    }

    public String getLastPodcastDocId() {
        return lastPodcastDocId;
    }

    public void setLastPodcastDocId(String lastPodcastDocId) {
        this.lastPodcastDocId = lastPodcastDocId;
    }

    /**
     * Pages results by document id. clearPrevious resets the list, the doc id and the stored
     * query. The trimmed query is stored only when the first page is requested. A failed encoding
     * posts Failed without a request.
     */
    public void searchPodcasts(String query, boolean clearPrevious) {
        // One podcast search at a time; the flag is shared with searchPodcastsInITunes, so neither
        // can start while the other is pending.
        if (searchingSubscriptions) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already searching subscriptions...");
            return;
        }
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query.trim(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            App.getBus().post(new SearchedSubscriptionsEvent.Failed());
            return;
        }
        if (clearPrevious) {
            searchedSubscriptions.clear();
            lastPodcastDocId = "";
            lastPodcastSearchQuery = "";
        }
        searchingSubscriptions = true;
        SearchedSubscriptionsCallback_ callback = SearchedSubscriptionsCallback_.getInstance_(null);
        // An empty list, after a clear or on the first call, stores the trimmed query and fetches
        // the first page. Otherwise the next page starts after lastPodcastDocId, which this class
        // changes only through its setter or by a reset.
        if (searchedSubscriptions.size() == 0) {
            lastPodcastSearchQuery = query.trim();
            mWeCastService.searchPodcasts(encodedQuery, callback);
        } else {
            mWeCastService.searchPodcastsAfterDocId(encodedQuery, lastPodcastDocId, callback);
        }
    }

    public void searchMorePodcasts() {
        // Continues the stored query; an empty stored query is still sent as is.
        searchPodcasts(lastPodcastSearchQuery, false);
    }

    public int getSubscribingSearchedPosition() {
        return subscribingSearchedPosition;
    }

    public void setSubscribingSearchedPosition(int subscribingSearchedPosition) {
        this.subscribingSearchedPosition = subscribingSearchedPosition;
    }

    public void searchPodcastsInITunes() {
        // Shares the searchingSubscriptions flag with searchPodcasts.
        if (searchingSubscriptions) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already searching subscriptions...");
            return;
        }
        searchingSubscriptions = true;
        SearchedSubscriptionsInITunesCallback_ callback = SearchedSubscriptionsInITunesCallback_.getInstance_(null);
        // A new adapter is built on every call. No converter is set, so Retrofit's default
        // applies, and no app headers are added.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(AppServices.ITUNES_ROOT_URL)
                .setClient(new OkClient(getOkHttpClient()))
                .setErrorHandler(this)
                .build();
        ITunesService iTunesService = restAdapter.create(ITunesService.class);
        // Sends the stored query with spaces replaced by '+' rather than URL-encoded. The country
        // is the device locale culture in lower case.
        iTunesService.searchPodcastsInITunes(lastPodcastSearchQuery.trim().replace(" ", "+"), App.state().currentLocaleCulture().toLowerCase(), callback);
    }

    public List<Episode> getSearchedEpisodes() {
        return searchedEpisodes;
    }

    public boolean isSearchingEpisodes() {
        return searchingEpisodes;
    }

    public void setSearchingEpisodes(boolean searchingEpisodes) {
        this.searchingEpisodes = searchingEpisodes;
    }

    public String getLastEpisodeDocId() {
        return lastEpisodeDocId;
    }

    public void setLastEpisodeDocId(String lastEpisodeDocId) {
        this.lastEpisodeDocId = lastEpisodeDocId;
    }

    public void searchEpisodes(String query, boolean clearPrevious) {
        // Mirrors searchPodcasts for episodes, with its own flag, cursor and stored query.
        if (searchingEpisodes) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already searching episodes...");
            return;
        }
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query.trim(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            App.getBus().post(new SearchedEpisodesEvent.Failed());
            return;
        }
        if (clearPrevious) {
            searchedEpisodes.clear();
            lastEpisodeDocId = "";
            lastEpisodeSearchQuery = "";
        }
        searchingEpisodes = true;
        SearchedEpisodesCallback_ callback = SearchedEpisodesCallback_.getInstance_(null);
        // An empty list stores the trimmed query and fetches the first page; otherwise the next
        // page starts after lastEpisodeDocId.
        if (searchedEpisodes.size() == 0) {
            lastEpisodeSearchQuery = query.trim();
            mWeCastService.searchEpisodes(encodedQuery, callback);
        } else {
            mWeCastService.searchEpisodesAfterDocId(encodedQuery, lastEpisodeDocId, callback);
        }
    }

    public void searchMoreEpisodes() {
        searchEpisodes(lastEpisodeSearchQuery, false);
    }

    public boolean isLoadingMegacastingRules() {
        return loadingMegacastingRules;
    }

    public void setLoadingMegacastingRules(boolean loadingMegacastingRules) {
        this.loadingMegacastingRules = loadingMegacastingRules;
    }

    public void loadMegacastingRules() {
        if (loadingMegacastingRules) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading megacasting rules...");
            return;
        }
        loadingMegacastingRules = true;
        // Goes through the static adapter, so the HTML arrives as a string. The language sent is
        // the app's selected_language resource, and the flag is cleared on both outcomes before
        // the event is posted.
        mStaticService.loadingMegacastingRules(App.state().getResourceString(R.string.selected_language), new retrofit.Callback<String>() {
            @Override
            public void success(String html, retrofit.client.Response response) {
                loadingMegacastingRules = false;
                App.getBus().post(new MegacastingEvent.Loaded(html));
            }

            @Override
            public void failure(RetrofitError error) {
                loadingMegacastingRules = false;
                App.getBus().post(new MegacastingEvent.Failed());
            }
        });
    }

    public void registerUser(String email, String password) {
        // The LOGGING status serves as a lock: while a login or registration is pending, further
        // calls return.
        if (App.state().getSyncStatus() == SyncStatus.LOGGING) {
            return;
        }
        App.state().setSyncStatus(SyncStatus.LOGGING);
        // The callback is given the email and told whether this is a registration, so it can
        // handle either result.
        UserLoginCallback_ callback = UserLoginCallback_.getInstance_(null);
        callback.setLogin(email);
        callback.setRegistering(true);
        // Registration also sends the device locale culture; login in the next method does not.
        mWeCastService.registerUser(email, password, App.state().currentLocaleCulture(), callback);
    }

    public void loginUser(String email, String password) {
        if (App.state().getSyncStatus() == SyncStatus.LOGGING) {
            return;
        }
        App.state().setSyncStatus(SyncStatus.LOGGING);
        UserLoginCallback_ callback = UserLoginCallback_.getInstance_(null);
        callback.setLogin(email);
        callback.setRegistering(false);
        mWeCastService.loginUser(email, password, callback);
    }

    public void recoverPassword(String email) {
        mWeCastService.recoverPassword(email, App.state().currentLocaleCulture(), new retrofit.Callback<RecoverPasswordResponse>() {
            @Override
            public void success(RecoverPasswordResponse recoverPasswordResponse, retrofit.client.Response response) {
                App.getBus().post(new PreferencesEvent.PasswordRecoverEmailSent());
            }

            @Override
            public void failure(RetrofitError error) {
                // A 404 response means no such account and posts UserLoginNotFound. Any other
                // failure, including one with no response at all, posts
                // PasswordRecoverEmailFailed.
                if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 404) {
                    App.getBus().post(new PreferencesEvent.UserLoginNotFound());
                } else {
                    App.getBus().post(new PreferencesEvent.PasswordRecoverEmailFailed());
                }
            }
        });
    }

    public boolean isUpdatingEpisodeMedia() {
        return updatingEpisodeMedia;
    }

    public void setUpdatingEpisodeMedia(boolean updatingEpisodeMedia) {
        this.updatingEpisodeMedia = updatingEpisodeMedia;
    }

    public void uploadEpisodeMedia(final Episode episode, final EpisodeMedia episodeMedia, Bitmap bitmap) {
        // Set for the whole operation; the image-write failure path below clears it, and otherwise
        // the upload callback is handed the episode and media.
        updatingEpisodeMedia = true;
        TypedFile typedImage = null;
        if (bitmap != null) {
            // The cache file name combines the podcast and episode ids, the playback time and the
            // current time at second precision, so uploads at different times get different files.
            String filename = "EpisodeMedia-" + episodeMedia.podcastId + "-"
                    + episodeMedia.episodeId + "-" + episodeMedia.playbackTime() + "-"
                    + Utils.stringFromDate(new Date(), "yyyyMMdd-HHmmss");
            final File file = new File(App.getApplicationContext().getCacheDir(), filename);
            try {
                file.createNewFile();
                // The bitmap is compressed to PNG in memory first; the bytes are then written to
                // the file, which the try-with-resources block closes.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
                typedImage = new TypedFile("image/png", file);
            } catch (Exception e) {
                Crashlytics.logException(e);
                updatingEpisodeMedia = false;
                App.getBus().post(new EpisodeMediaUpdateEvent.UploadFailed());
                return;
            }
        }
        EpisodeMediaUploadCallback_ callback = EpisodeMediaUploadCallback_.getInstance_(null);
        callback.setEpisode(episode);
        callback.setEpisodeMedia(episodeMedia);
        // Dereferences facebookAccessToken directly, so callers must have a Facebook login before
        // uploading media.
        mWeCastService.uploadEpisodeMedia(episodeMedia.podcastId, episodeMedia.episodeId, episodeMedia.id,
                episodeMedia.imageId, episodeMedia.title, episodeMedia.description, episodeMedia.imageUrl,
                episodeMedia.targetUrl, episodeMedia.minute, episodeMedia.second, episodeMedia.mediaType.getValue(),
                facebookAccessToken.getToken(), Utils.stringFromDate(facebookAccessToken.getExpires(), "yyyyMMdd-HHmmss"),
                typedImage, callback);
    }

    public void deleteEpisodeMedia(final EpisodeMedia episodeMedia) {
        updatingEpisodeMedia = true;
        mWeCastService.deleteEpisodeMedia(episodeMedia.podcastId, episodeMedia.episodeId, episodeMedia.id,
                new retrofit.Callback<EpisodeMediaUploadResponse>() {
                    @Override
                    public void success(EpisodeMediaUploadResponse result, retrofit.client.Response response) {
                        // On success the media is marked unavailable locally, and only the
                        // available column is written to the database.
                        episodeMedia.available = false;
                        ContentValues values = new ContentValues();
                        values.put("available", episodeMedia.available);
                        App.data().updateEpisodeMedia(episodeMedia, values);
                        updatingEpisodeMedia = false;
                        App.getBus().post(new EpisodeMediaUpdateEvent.DeleteCompleted());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        updatingEpisodeMedia = false;
                        App.getBus().post(new EpisodeMediaUpdateEvent.DeleteFailed());
                    }
                });
    }

    public void denunciateEpisodeMedia(final EpisodeMedia episodeMedia, int type) {
        updatingEpisodeMedia = true;
        // Like uploadEpisodeMedia, this needs a non-null Facebook token. On success only the
        // denounced column is updated locally.
        mWeCastService.denunciateEpisodeMedia(episodeMedia.podcastId, episodeMedia.episodeId, episodeMedia.id, type,
                facebookAccessToken.getToken(), Utils.stringFromDate(facebookAccessToken.getExpires(), "yyyyMMdd-HHmmss"),
                new retrofit.Callback<EpisodeMediaUploadResponse>() {
                    @Override
                    public void success(EpisodeMediaUploadResponse result, retrofit.client.Response response) {
                        episodeMedia.denounced = true;
                        ContentValues values = new ContentValues();
                        values.put("denounced", episodeMedia.denounced);
                        App.data().updateEpisodeMedia(episodeMedia, values);
                        updatingEpisodeMedia = false;
                        App.getBus().post(new EpisodeMediaUpdateEvent.DenounceCompleted());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        updatingEpisodeMedia = false;
                        App.getBus().post(new EpisodeMediaUpdateEvent.DenounceFailed());
                    }
                });
    }

    public List<Culture> getCultures() {
        return cultures;
    }

    public boolean isLoadingCultures() {
        return loadingCultures;
    }

    @Background
    public void loadCultures() {
        if (loadingCultures) {
            Crashlytics.getInstance().core.log(Priority.LOW.ordinal(), TAG, "Already loading ranking regions...");
            return;
        }
        loadingCultures = true;
        mWeCastService.loadCultures(new retrofit.Callback<CulturesResponse>() {
            @Override
            public void success(CulturesResponse culturesResponse, retrofit.client.Response response) {
                cultures.clear();
                // The device locale's culture is added when the server does not list it. With
                // server codes A and B and locale C, the list becomes A, B, C.
                String def = App.state().currentLocaleCulture();
                boolean foundDef = false;
                for (CultureResponse cultureResponse : culturesResponse.cultures) {
                    if (!foundDef && cultureResponse.code.equals(def)) {
                        foundDef = true;
                    }
                    cultures.add(new Culture(cultureResponse.code));
                }
                if (!foundDef) {
                    cultures.add(new Culture(def));
                }
                // Sorted by Culture's natural order after the optional addition, so the added
                // culture lands in its sorted place.
                Collections.sort(cultures);
                loadingCultures = false;
                App.getBus().post(new RankingRegionsEvent.Loaded());
            }

            @Override
            public void failure(RetrofitError error) {
                loadingCultures = false;
                App.getBus().post(new RankingRegionsEvent.Failed());
            }
        });
    }

    public boolean isImportingOpml() {
        return importingOpml;
    }

    private void opmlImportCompleted() {
        // Reloads the subscriptions and clears the already-called mark, so the next
        // shouldLoadPodcastsUpdate check allows a load for the imported feeds.
        importingOpml = false;
        App.data().reloadSubscriptions();
        setPodcastsUpdatesAlreadyCalled(false);
        App.getBus().post(new OpmlEvent.ImportCompleted());
    }

    private void opmlImportFailed() {
        importingOpml = false;
        // Reloads on failure too, because feeds added before the failure are already stored.
        App.data().reloadSubscriptions();
        App.getBus().post(new OpmlEvent.ImportFailed());
    }

    @Background
    public void importOpmlFromIntent(Intent intent) {
        importingOpml = true;
        App.getBus().post(new OpmlEvent.ImportStarted());
        try {
            // Opens the intent's data URI as a URL stream. The data is cleared before reading, so
            // a later look at the same intent finds no URI.
            URL url = new URL(intent.getData().toString());
            intent.setData(null);
            importOpml(url.openStream());
        } catch (Exception e) {
            opmlImportFailed();
        }
    }

    @Background
    public void importOpmlFromDescriptor(ParcelFileDescriptor pfd) {
        importingOpml = true;
        App.getBus().post(new OpmlEvent.ImportStarted());
        // Reads through a stream over the descriptor. The descriptor is closed afterwards whether
        // the import succeeded or failed.
        FileDescriptor fd = pfd.getFileDescriptor();
        final FileInputStream file = new FileInputStream(fd);
        try {
            importOpml(file);
        } catch (Exception e) {
            opmlImportFailed();
        }
        try {
            // A close failure is only logged; the import result stands.
            pfd.close();
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Reads the whole document before adding anything, and closes the reader before the network
     * calls start, or when reading fails. Any parse or add error ends in opmlImportFailed.
     */
    public void importOpml(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        OpmlReader opmlReader = new OpmlReader();
        try {
            ArrayList<OpmlElement> opmlElements = opmlReader.readDocument(reader);
            reader.close();
            addNextOpmlSubscription(opmlElements, 0);
        } catch (Exception e) {
            try {
                reader.close();
            } catch (IOException closeFailed) {
                Crashlytics.getInstance().core.logException(closeFailed);
            }
            opmlImportFailed();
        }
    }

    private void addNextOpmlSubscription(ArrayList<OpmlElement> opmlElements, int idx) {
        // Past the last element the import completes, so an empty document completes right away.
        if (idx > opmlElements.size() - 1) {
            opmlImportCompleted();
            return;
        }

        // Progress counts from one: the third of ten elements shows "3/10...".
        String title = App.state().getResourceString(R.string.importing) + " " + (idx + 1) + "/" + opmlElements.size() + "...";
        App.getBus().post(new DialogEvent.Update(title));

        OpmlElement element = opmlElements.get(idx);
        // A feed that is already subscribed is skipped without a request.
        if (App.data().opmlFeedSubscribed(element.getXmlUrl())) {
            addNextOpmlSubscription(opmlElements, idx + 1);
        } else {
            AddedSubscriptionResponse addedSubscriptionResponse;
            try {
                // Synchronous call that blocks until the server answers, so the import has to run
                // off the main thread, as the two @Background entry points do. Each element adds
                // one level of recursion.
                addedSubscriptionResponse = mWeCastService.addSubscription(element.getXmlUrl());
                App.data().addReceivedSubscription(addedSubscriptionResponse, false, false);
                addNextOpmlSubscription(opmlElements, idx + 1);
            } catch (Exception e) {
                // The first failure ends the whole import; the remaining elements are not tried.
                opmlImportFailed();
            }
        }
    }

    public boolean isExportingOpml() {
        return exportingOpml;
    }

    @Background
    public void exportOpml(List<Subscription> subscriptions) {
        exportingOpml = true;
        App.getBus().post(new OpmlEvent.ExportStarted());

        // Works on a copy, so changes to the caller's list during the export do not affect the
        // loop.
        subscriptions = new ArrayList<>(subscriptions);

        List<PodcastSubscription> podcastSubscriptions = new ArrayList<>(subscriptions.size());
        for (Subscription subscription : subscriptions) {
            Podcast podcast = App.data().getPodcastById(subscription.podcastId);
            PodcastSubscription podcastSubscription = new PodcastSubscription(podcast, subscription);
            podcastSubscriptions.add(podcastSubscription);
        }

        OpmlWriter opmlWriter = new OpmlWriter();
        // Writes to a fixed file name in the public Downloads folder, deleting any previous export
        // first.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(path.getPath(), "WeCast.opml");
        if (file.exists()) {
            file.delete();
        }
        OutputStreamWriter out = null;
        boolean successful = false;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));

            OpmlWriter.ProgressCallback progressCallback = new OpmlWriter.ProgressCallback() {
                @Override
                public void notify(int progress, int count) {
                    // Progress counts from one, like the import dialog.
                    String title = App.state().getResourceString(R.string.exporting) + " " + (progress + 1) + "/" + count + "...";
                    App.getBus().post(new DialogEvent.Update(title));
                }
            };
            opmlWriter.writeDocument(podcastSubscriptions, out, progressCallback);
            successful = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close turns the result into ExportFailed even when writing
                    // succeeded.
                    successful = false;
                }
            }
        }
        // The flag is cleared before the result event, so handlers of that event already see no
        // export running.
        exportingOpml = false;
        if (successful) {
            App.getBus().post(new OpmlEvent.ExportCompleted(file.getPath()));
        } else {
            App.getBus().post(new OpmlEvent.ExportFailed());
        }
    }

    private class StringConverter implements Converter {
        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            try {
                // Reads exactly body.length() bytes from the response and decodes them as UTF-8.
                return ByteString.read(body.in(), (int) body.length()).utf8();
            } catch (IOException e) {
                throw new ConversionException("Problem when convert string", e);
            }
        }

        @Override
        public TypedOutput toBody(Object object) {
            // Request bodies must be Strings; any other object fails the cast.
            return new TypedString((String) object);
        }
    }

    private static class DateSerializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement jsonElement, Type typeOF, JsonDeserializationContext context) throws JsonParseException {
            // A new SimpleDateFormat is created for each attempt and uses the default locale and
            // time zone. Each format that fails falls through to the next.
            for (String format : DATE_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.getDefault()).parse(jsonElement.getAsString());
                } catch (ParseException e) {
                }
            }
            // When both formats fail, the error names the value and lists the supported formats.
            throw new JsonParseException("Unparseable date: \"" + jsonElement.getAsString() + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
        }
    }
}
