/*
 * Keeps app-wide state for the podcast player: an in-memory selection (episode, podcast
 * subscription, drawer flag, activity counter) plus typed getters and setters over the default
 * SharedPreferences and the application Resources, all reached through
 * App.getApplicationContext(). initialize() has to run before scheduleNewEpisodesCheck or
 * cancelNewEpisodesCheck, because it builds the PendingIntent both hand to AlarmManager; it also
 * registers this object as a preference listener, so each preference change is reposted on the App
 * bus as PreferencesEvent.Changed. Enum settings such as episodes location, sync status, clean-up
 * policy and newer-episodes action are stored as numeric strings and turned back into enums with
 * Integer.parseInt and each enum's fromInt, while sort orders and tab positions are stored as
 * ints. Episode folder paths are derived from the app-specific external directories, with internal
 * storage or a public Downloads path as fallbacks.
 */
package com.garrero.wecast.singletons;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.R;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.events.preferences.PreferencesEvent;
import com.garrero.wecast.models.CleanUpPolicy;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeSortOrder;
import com.garrero.wecast.models.EpisodesLocation;
import com.garrero.wecast.models.NewerEpisodesAction;
import com.garrero.wecast.models.PodcastOrder;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.services.NewEpisodesCheckReceiver;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The preference-change listener interface is implemented so initialize() can register this same
 * object on the default preferences file.
 */
public class AppState implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String TAG = AppState.class.getName();

    /**
     * Indexes of the navigation drawer entries; getDrawerPosition falls back to 0, which is
     * DRAWER_POSITION_DISCOVER.
     */
    public static final int DRAWER_POSITION_DISCOVER = 0;
    public static final int DRAWER_POSITION_PODCASTS = 1;
    public static final int DRAWER_POSITION_EPISODES = 2;
    public static final int DRAWER_POSITION_SETTINGS = 3;

    /**
     * getPlayerTabPosition falls back to PLAYER_TAB_PLAYLIST when no tab was stored.
     */
    public static final int PLAYER_TAB_PLAYLIST = 0;
    public static final int PLAYER_TAB_PLAYING_NOW = 1;

    /**
     * These result codes use the same numbers as the request codes below (100 is both
     * GO_TO_PODCAST_RESULT_CODE and GET_IMAGE_FROM_GALLERY_REQUEST_CODE), so a value only has
     * meaning together with whether it arrived as a request or a result code.
     */
    public static int GO_TO_PODCAST_RESULT_CODE = 100;
    public static int GO_TO_SETTINGS_RESULT_CODE = 200;
    public static int REFRESH_EPISODE_MEDIAS_RESULT_CODE = 300;

    public static int GET_IMAGE_FROM_GALLERY_REQUEST_CODE = 100;
    public static int GET_IMAGE_FROM_INTERNET_REQUEST_CODE = 200;
    public static int GET_IMAGE_FROM_FOLDER_REQUEST_CODE = 300;
    public static int GET_OPML_FILE_REQUEST_CODE = 400;

    public boolean isDistributionBuild = false;

    /**
     * The selected episode and subscription live only in memory and are not written to
     * preferences.
     */
    private Episode selectedEpisode;
    private PodcastSubscription selectedPodcastSubscription;
    /**
     * Counter behind isActive; AtomicInteger keeps concurrent increments and decrements from
     * losing updates. Example: two increments then one decrement leave 1, so isActive is true.
     */
    private AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Written only through setDrawerOpened, which also announces the change on the bus.
     */
    private boolean drawerOpened = false;

    /**
     * Null until initialize() runs.
     */
    private PendingIntent mNewEpisodesPendingIntent;

    /**
     * isEulaSigned needs the stored string to equal this exactly, so changing this value makes a
     * previously accepted agreement read as unsigned.
     */
    public final static String LAST_EULA_VERSION = "1.003";

    /**
     * Keys for string-encoded settings; the episodes-location, sync-status and clean-up keys below
     * also hold numbers stored as strings.
     */
    private String PREF_STATE_RANKING_REGION = "pref_state_ranking_region";
    private String PREF_STATE_NEWER_EPISODES_ACTION = "pref_state_newer_episodes_action";

    /**
     * Timestamps are stored as long milliseconds through setDatePreference and read back with the
     * epoch as default.
     */
    private static final String PREF_LAST_SUBSCRIPTIONS_UPDATE = "pref_last_subscriptions_update";
    private static final String PREF_LAST_PODCASTS_UPDATE = "pref_last_podcasts_update";
    /**
     * Public keys can be matched against the key carried by PreferencesEvent.Changed.
     */
    public static final String PREF_LAST_SUCCESSFUL_DOWNLOAD_FOLDER = "pref_last_successful_download_folder";

    private static final String PREF_LAST_SUBSCRIPTIONS_SYNC = "pref_last_subscriptions_sync";
    public static final String PREF_SYNC_STATUS = "pref_sync_status";
    public static final String PREF_CONNECTED_USER_LOGIN = "pref_connected_user_login";
    public static final String PREF_CONNECTED_USER_TOKEN = "pref_connected_user_token";
    public static final String PREF_DOWNLOAD_ON_WIFI_ONLY = "pref_download_on_wifi_only";
    public static final String PREF_STREAM_BY_DEFAULT = "pref_stream_by_default";
    public static final String PREF_PLAY_OVER_NOTIFICATIONS = "pref_play_over_notifications";
    public static final String PREF_NEW_EPISODES_NOTIFICATIONS = "pref_new_episodes_notifications";
    public static final String PREF_SCHEDULE_NEW_EPISODES_CHECK = "pref_schedule_new_episodes_check";
    public static final String PREF_SCHEDULE_NEW_EPISODES_CHECK_DISCLAIMER_SHOWED = "pref_schedule_new_episodes_check_disclaimer_showed";
    public static final String PREF_NEW_EPISODES_CHECK_TIME = "pref_new_episodes_check_time";
    public static final String PREF_EPISODES_LOCATION = "pref_episodes_location";
    public static final String PREF_CUSTOM_FOLDER = "pref_custom_folder";
    public static final String PREF_FRAME_AWAKE = "pref_frame_awake";
    public static final String PREF_EULA_VERSION_SIGNED = "pref_eula_version_signed";

    /**
     * The podcast and episode order keys hold ints and booleans, not strings.
     */
    private String PREF_PODCAST_ORDER = "pref_podcast_order";
    private String PREF_EPISODE_ORDER = "pref_episode_order";
    private String PREF_EPISODE_ORDER_DESCENDANT = "pref_episode_order_descendant";
    private String PREF_EPISODE_ORDER_GROUP_BY_PODCAST = "pref_episode_order_group_by_podcast";
    private static final String PREF_EPISODE_CLEAN_UP_POLICY = "pref_episode_clean_up_policy";
    /**
     * Tab and drawer positions are stored as ints.
     */
    private static final String PREF_DISCOVER_TAB_POSITION = "pref_discover_tab_position";
    private static final String PREF_EPISODES_TAB_POSITION = "pref_episodes_tab_position";
    private static final String PREF_PLAYER_TAB_POSITION = "pref_player_tab_position";
    private static final String PREF_PLAYLIST_ITEM_INDEX = "pref_playlist_item_index";
    private static final String PREF_NAVIGATION_DRAWER_POSITION = "pref_navigation_drawer_position";

    /**
     * Start-up step. It only derives a custom folder when none is stored yet, so a folder chosen
     * earlier is kept across launches.
     */
    public void initialize() {
        // With no custom folder: if an episodes location was chosen, the folder path is derived
        // from it; otherwise DEFAULT_FOLDER is stored as the location. resetCustomFolder writes
        // the location, not the folder, so the next initialize() finds the location defined and
        // derives the folder then.
        if (!isCustomFolderDefined()) {
            if (isEpisodesLocationDefined())
                updateCustomFolder();
            else
                resetCustomFolder();
        }

        // A stored LOGGING status is turned into NOT_LOGGED here, so sync status never starts out
        // as LOGGING.
        if (getSyncStatus() == SyncStatus.LOGGING)
            setSyncStatus(SyncStatus.NOT_LOGGED);

        // One PendingIntent is kept in a field so scheduling and cancelling pass the same object
        // to AlarmManager.
        Intent alarmIntent = new Intent(App.getApplicationContext(), NewEpisodesCheckReceiver.class);
        mNewEpisodesPendingIntent = PendingIntent.getBroadcast(App.getApplicationContext(), 0,
                alarmIntent, 0);

        // SharedPreferences holds listeners weakly, so callbacks keep arriving only while
        // something else keeps this object reachable.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    public void incrementActiveCount() {
        activeCount.incrementAndGet();
    }

    public void decrementActiveCount() {
        activeCount.decrementAndGet();
    }

    /**
     * True only while more increments than decrements have happened; a count of 0 or below reads
     * as inactive.
     */
    public boolean isActive() {
        return activeCount.get() > 0;
    }

    public PodcastSubscription getSelectedPodcastSubscription() {
        return selectedPodcastSubscription;
    }

    /**
     * Needs the argument and its subscription to be non-null, since both ids are read before any
     * check. With either id at 0 or below nothing changes and false is returned. Otherwise the
     * object is reloaded in place and becomes the selection even if a part is missing; true only
     * when both podcast and subscription were found. Example: ids 5 and 9 with the podcast gone
     * after reload, it is selected, an exception is logged and false is returned.
     */
    public boolean setSelectedPodcastSubscription(PodcastSubscription podcastSubscription) {
        boolean success = false;
        // The ids are captured before the reload so the log messages still have them if the reload
        // leaves subscription null.
        long subscriptionId = podcastSubscription.subscription.id;
        long podcastId = podcastSubscription.subscription.podcastId;
        if (subscriptionId > 0 && podcastId > 0) {
            App.data().reloadPodcastSubscription(podcastSubscription);
            // Missing parts are reported as non-fatal exceptions through Crashlytics instead of
            // being thrown.
            if (podcastSubscription.podcast == null)
                Crashlytics.getInstance().core.logException(new Exception("podcast not found! subscription id: " + subscriptionId + " - podcast id: " + podcastId));
            if (podcastSubscription.subscription == null)
                Crashlytics.getInstance().core.logException(new Exception("subscription not found! subscription id: " + subscriptionId + " - podcast id: " + podcastId));
            selectedPodcastSubscription = podcastSubscription;
            success = podcastSubscription.podcast != null && podcastSubscription.subscription != null;
        }
        return success;
    }

    public Episode getSelectedEpisode() {
        return selectedEpisode;
    }

    public void setSelectedEpisode(Episode episode) {
        selectedEpisode = episode;
    }

    /**
     * Each accessor asks PreferenceManager for the default preferences again; the platform caches
     * that instance per file, so all accessors share one object.
     */
    public boolean getBooleanPreference(String key, boolean defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        return sp.getBoolean(key, defaultValue);
    }

    public boolean getBooleanPreference(String key) {
        return getBooleanPreference(key, false);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public void setBooleanPreference(String key, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        sp.edit().putBoolean(key, value).apply();
    }

    public int getIntPreference(String key, int defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        return sp.getInt(key, defaultValue);
    }

    public int getIntPreference(String key) {
        return getIntPreference(key, 0);
    }

    public void setIntPreference(String key, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        sp.edit().putInt(key, value).apply();
    }

    public String getStringPreference(String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        return sp.getString(key, defaultValue);
    }

    public void setStringPreference(String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        sp.edit().putString(key, value).apply();
    }

    /**
     * Dates are stored as epoch milliseconds. defaultValue must be non-null because getTime() is
     * called on it even when the key exists.
     */
    public Date getDatePreference(String key, Date defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        return new Date(sp.getLong(key, defaultValue.getTime()));
    }

    /**
     * value must be non-null; its getTime() is what gets stored.
     */
    public void setDatePreference(String key, Date value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getApplicationContext());
        sp.edit().putLong(key, value.getTime()).apply();
    }

    /**
     * Resource helpers read from the application context, so they use the application's
     * configuration and theme rather than an activity's.
     */
    public String getResourceString(int resourceId) {
        return App.getApplicationContext().getResources().getString(resourceId);
    }

    public boolean getResourceBoolean(int resourceId) {
        return App.getApplicationContext().getResources().getBoolean(resourceId);
    }

    public int getResourceInteger(int resourceId) {
        return App.getApplicationContext().getResources().getInteger(resourceId);
    }

    public int getResourceColor(int resourceId) {
        return App.getApplicationContext().getResources().getColor(resourceId);
    }

    public String[] getResourceStringArray(int resourceId) {
        return App.getApplicationContext().getResources().getStringArray(resourceId);
    }

    public int[] getResourceIntArray(int resourceId) {
        return App.getApplicationContext().getResources().getIntArray(resourceId);
    }

    /**
     * getDimension returns a pixel value already scaled for the screen density; the int variant
     * below truncates it, e.g. 10.75 becomes 10.
     */
    public float getResourcePixelValue(int resourceId) {
        return App.getApplicationContext().getResources().getDimension(resourceId);
    }

    public int getResourcePixelIntValue(int resourceId) {
        return (int) App.getApplicationContext().getResources().getDimension(resourceId);
    }

    @SuppressLint("NewApi")
    public Drawable getResourceDrawable(int resourceId, Resources.Theme theme) {
        // The theme-aware getDrawable exists only from API 21; older devices use the one-argument
        // form and the theme argument is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return App.getApplicationContext().getResources().getDrawable(resourceId, theme);
        } else {
            return App.getApplicationContext().getResources().getDrawable(resourceId);
        }
    }

    /**
     * Builds language_COUNTRY from the default locale, e.g. "en" and "us" become "en_US"; a locale
     * without a country yields "en_".
     */
    public String currentLocaleCulture() {
        return Locale.getDefault().getLanguage().toLowerCase() + "_" + Locale.getDefault().getCountry().toUpperCase();
    }

    public boolean isDrawerOpened() {
        return drawerOpened;
    }

    /**
     * The event is posted on every call, even when the value has not changed.
     */
    public void setDrawerOpened(boolean value) {
        drawerOpened = value;
        App.getBus().post(new AppScreenEvent.DrawerStateChanged(value));
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) App.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * With no stored region, the default is computed at read time, so it follows locale changes
     * until a region is saved.
     */
    public String getRankingRegion() {
        return getStringPreference(PREF_STATE_RANKING_REGION, currentLocaleCulture());
    }

    public void setRankingRegion(String value) {
        setStringPreference(PREF_STATE_RANKING_REGION, value);
    }

    public boolean isEpisodesLocationDefined() {
        // A null default is used so that an absent key can be told apart from a stored value.
        String episodesLocation = getStringPreference(PREF_EPISODES_LOCATION, null);
        return episodesLocation != null;
    }

    /**
     * Both the stored value and the default resource string must parse as integers, or
     * Integer.parseInt throws NumberFormatException.
     */
    public EpisodesLocation getEpisodesLocation() {
        String defaultValue = getResourceString(R.string.episodes_location_default_folder);
        String episodesLocation = getStringPreference(PREF_EPISODES_LOCATION, defaultValue);
        return EpisodesLocation.fromInt(Integer.parseInt(episodesLocation));
    }

    public boolean isCustomFolderDefined() {
        String customFolder = getStringPreference(PREF_CUSTOM_FOLDER, null);
        return customFolder != null;
    }

    /**
     * Falls back to the default-folder path when no custom folder is stored.
     */
    public String getCustomFolder() {
        return getStringPreference(PREF_CUSTOM_FOLDER, defaultCustomFolder());
    }

    /**
     * Changing the folder also clears the last successful download folder; putString with null
     * removes that key, so the getter returns null afterwards.
     */
    public void setCustomFolder(String value) {
        setStringPreference(PREF_CUSTOM_FOLDER, value);
        setLastSuccessfulDownloadFolder(null);
    }

    /**
     * Returns an empty string when no branch matches, for example SD_CARD on a device with only
     * one external directory, or with a null secondary entry.
     */
    public String episodeFolderPath(EpisodesLocation episodesLocation) {
        String path = "";

        // getExternalFilesDirs returns an entry for each external storage volume; an entry is null
        // while that volume is not available.
        File[] files = ContextCompat.getExternalFilesDirs(App.getApplicationContext(), Environment.DIRECTORY_PODCASTS);
        if (episodesLocation == EpisodesLocation.DEFAULT_FOLDER) {
            File primaryDir = files[0];

            // When primary external storage is unavailable, episodes go under the app's internal
            // files directory instead.
            if (primaryDir != null) {
                path = primaryDir.getPath() + "/episodes";
            } else {
                File internalDir = App.getApplicationContext().getFilesDir();
                path = internalDir.getPath() + "/episodes";
            }
        }

        // SD_CARD uses the second external directory only when one is present and non-null.
        if (episodesLocation == EpisodesLocation.SD_CARD && files.length > 1) {
            File secondaryDir = files[1];

            if (secondaryDir != null) {
                path = secondaryDir.getPath() + "/episodes";
            }
        }

        if (episodesLocation == EpisodesLocation.CUSTOM_FOLDER) {
            String customFolder = getCustomFolder();
            path = customFolder;
            // Each of these recursive calls runs with DEFAULT_FOLDER or SD_CARD, and those
            // branches never recurse, so the recursion stops after one level. When the stored
            // custom folder equals one of the two app-specific paths, a Downloads-based path is
            // proposed instead; a folder of the user's own is kept.
            if (customFolder.equals(episodeFolderPath(EpisodesLocation.DEFAULT_FOLDER)) || customFolder.equals(episodeFolderPath(EpisodesLocation.SD_CARD))) {
                // Public Downloads directory, so this path lies outside the app-specific folders.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                path = dir.getPath() + "/WeCast/episodes";
            }
        }
        return path;
    }

    /**
     * Saves the folder for the current location. Example: location CUSTOM_FOLDER and nothing
     * stored, getCustomFolder returns the default-folder path, that matches, so the
     * Downloads-based WeCast path is saved.
     */
    public void updateCustomFolder() {
        setCustomFolder(episodeFolderPath(getEpisodesLocation()));
    }

    private String defaultCustomFolder() {
        return episodeFolderPath(EpisodesLocation.DEFAULT_FOLDER);
    }

    /**
     * Writes the location as the string form of DEFAULT_FOLDER's number, the same encoding
     * getEpisodesLocation parses.
     */
    public void resetCustomFolder() {
        setStringPreference(PREF_EPISODES_LOCATION, String.valueOf(EpisodesLocation.DEFAULT_FOLDER.getValue()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        App.getBus().post(new PreferencesEvent.Changed(key));
    }

    /**
     * Global setting; the default comes from a resource string that must hold a parseable integer.
     */
    public NewerEpisodesAction newerEpisodesAction() {
        String defaultValue = getResourceString(R.string.podcast_newer_episodes_action_do_nothing);
        String podcastNewerEpisodesAction = getStringPreference(PREF_STATE_NEWER_EPISODES_ACTION, defaultValue);
        return NewerEpisodesAction.fromInt(Integer.parseInt(podcastNewerEpisodesAction));
    }

    /**
     * A per-podcast DEFAULT falls through to the global setting; any other per-podcast value wins.
     */
    public NewerEpisodesAction finalNewerEpisodesAction(NewerEpisodesAction podcastNewerEpisodesAction) {
        return podcastNewerEpisodesAction == NewerEpisodesAction.DEFAULT ? newerEpisodesAction() : podcastNewerEpisodesAction;
    }

    /**
     * Automatic means the resolved action is DOWNLOAD or STREAM; e.g. a podcast set to DEFAULT
     * with a global DOWNLOAD returns true.
     */
    public boolean newerEpisodesActionAutomatic(NewerEpisodesAction podcastNewerEpisodesAction) {
        NewerEpisodesAction finalNewerEpisodesAction = finalNewerEpisodesAction(podcastNewerEpisodesAction);
        return finalNewerEpisodesAction == NewerEpisodesAction.DOWNLOAD || finalNewerEpisodesAction == NewerEpisodesAction.STREAM;
    }

    /**
     * The epoch default makes a never-run update look older than any real timestamp.
     */
    public Date lastSubscriptionsUpdate() {
        return getDatePreference(PREF_LAST_SUBSCRIPTIONS_UPDATE, new Date(0));
    }

    public void setLastSubscriptionsUpdate(Date value) {
        setDatePreference(PREF_LAST_SUBSCRIPTIONS_UPDATE, value);
    }

    public Date lastPodcastsUpdate() {
        return getDatePreference(PREF_LAST_PODCASTS_UPDATE, new Date(0));
    }

    public void setLastPodcastsUpdate(Date value) {
        setDatePreference(PREF_LAST_PODCASTS_UPDATE, value);
    }

    public Date lastSubscriptionsSync() {
        return getDatePreference(PREF_LAST_SUBSCRIPTIONS_SYNC, new Date(0));
    }

    public void setLastSubscriptionsSync(Date value) {
        setDatePreference(PREF_LAST_SUBSCRIPTIONS_SYNC, value);
    }

    public boolean downloadOnWifiOnly() {
        return getBooleanPreference(PREF_DOWNLOAD_ON_WIFI_ONLY, false);
    }

    public CleanUpPolicy episodeCleanUpPolicy() {
        String defaultValue = getResourceString(R.string.episode_clean_up_policy_seven_days);
        String episodeCleanUpPolicy = getStringPreference(PREF_EPISODE_CLEAN_UP_POLICY, defaultValue);
        return CleanUpPolicy.fromInt(Integer.parseInt(episodeCleanUpPolicy));
    }

    public boolean streamByDefault() {
        return getBooleanPreference(PREF_STREAM_BY_DEFAULT, false);
    }

    /**
     * Unlike most boolean settings here, this one and the new-episodes notification flag default
     * to true.
     */
    public boolean playOverNotifications() {
        return getBooleanPreference(PREF_PLAY_OVER_NOTIFICATIONS, true);
    }

    public boolean getShowNewEpisodesNotifications() {
        return getBooleanPreference(PREF_NEW_EPISODES_NOTIFICATIONS, true);
    }

    public boolean getScheduleNewEpisodesCheck() {
        return getBooleanPreference(PREF_SCHEDULE_NEW_EPISODES_CHECK, false);
    }

    public void setScheduleNewEpisodesCheck(boolean value) {
        setBooleanPreference(PREF_SCHEDULE_NEW_EPISODES_CHECK, value);
    }

    public boolean getScheduleNewEpisodesCheckDisclaimerShowed() {
        return getBooleanPreference(PREF_SCHEDULE_NEW_EPISODES_CHECK_DISCLAIMER_SHOWED, false);
    }

    public void setScheduleNewEpisodesCheckDisclaimerShowed(boolean value) {
        setBooleanPreference(PREF_SCHEDULE_NEW_EPISODES_CHECK_DISCLAIMER_SHOWED, value);
    }

    /**
     * The stored value is a full date; only its time of day is shown by
     * formatedNewEpisodesCheckTime, while scheduling uses the full instant.
     */
    public Date getNewEpisodesCheckTime() {
        return getDatePreference(PREF_NEW_EPISODES_CHECK_TIME, new Date(0));
    }

    /**
     * Follows the device's 12/24-hour setting, e.g. 21:05 shows as "21:05" or as "09:05 PM".
     */
    public CharSequence formatedNewEpisodesCheckTime() {
        Date time = getNewEpisodesCheckTime();
        boolean is24HourFormat = DateFormat.is24HourFormat(App.getApplicationContext());
        return is24HourFormat ? DateFormat.format("HH:mm", time) : DateFormat.format("hh:mm aa", time);
    }

    public void setNewEpisodesCheckTime(Date value) {
        setDatePreference(PREF_NEW_EPISODES_CHECK_TIME, value);
    }

    public int getDiscoverTabPosition() {
        return getIntPreference(PREF_DISCOVER_TAB_POSITION);
    }

    public void setDiscoverTabPosition(int value) {
        setIntPreference(PREF_DISCOVER_TAB_POSITION, value);
    }

    public int getEpisodesTabPosition() {
        return getIntPreference(PREF_EPISODES_TAB_POSITION);
    }

    public void setEpisodesTabPosition(int value) {
        setIntPreference(PREF_EPISODES_TAB_POSITION, value);
    }

    /**
     * -1 means no playlist item was stored.
     */
    public int getPlaylistItemIndex() {
        return getIntPreference(PREF_PLAYLIST_ITEM_INDEX, -1);
    }

    public void setPlaylistItemIndex(int value) {
        setIntPreference(PREF_PLAYLIST_ITEM_INDEX, value);
    }

    public int getPlayerTabPosition() {
        return getIntPreference(PREF_PLAYER_TAB_POSITION, PLAYER_TAB_PLAYLIST);
    }

    public void setPlayerTabPosition(int value) {
        setIntPreference(PREF_PLAYER_TAB_POSITION, value);
    }

    /**
     * The default status comes from a resource string, which must parse as an integer.
     */
    public SyncStatus getSyncStatus() {
        String def = getResourceString(R.string.sync_status_default);
        String syncStatus = getStringPreference(PREF_SYNC_STATUS, def);
        return SyncStatus.fromInt(Integer.parseInt(syncStatus));
    }

    public void setSyncStatus(SyncStatus value) {
        setStringPreference(PREF_SYNC_STATUS, String.valueOf(value.getValue()));
    }

    public String getConnectedUserLogin() {
        return getStringPreference(PREF_CONNECTED_USER_LOGIN, null);
    }

    public void setConnectedUserLogin(String value) {
        setStringPreference(PREF_CONNECTED_USER_LOGIN, value);
    }

    public String getConnectedUserToken() {
        return getStringPreference(PREF_CONNECTED_USER_TOKEN, null);
    }

    public void setConnectedUserToken(String value) {
        setStringPreference(PREF_CONNECTED_USER_TOKEN, value);
    }

    public boolean getFrameAwake() {
        return getBooleanPreference(PREF_FRAME_AWAKE, false);
    }

    public void setFrameAwake(boolean value) {
        setBooleanPreference(PREF_FRAME_AWAKE, value);
    }

    /**
     * Storing null for login and token removes both keys, so their getters return null afterwards.
     */
    public void logout() {
        setSyncStatus(SyncStatus.NOT_LOGGED);
        setConnectedUserLogin(null);
        setConnectedUserToken(null);
    }

    /**
     * Returns the version code as a string, or "0" when the package lookup fails.
     */
    public String getAppVersion() {
        int versionCode = 0;
        try {
            versionCode = App.getApplicationContext().getPackageManager().getPackageInfo(App.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        return String.valueOf(versionCode);
    }

    public String getLastSuccessfulDownloadFolder() {
        return getStringPreference(PREF_LAST_SUCCESSFUL_DOWNLOAD_FOLDER, null);
    }

    public void setLastSuccessfulDownloadFolder(String value) {
        setStringPreference(PREF_LAST_SUCCESSFUL_DOWNLOAD_FOLDER, value);
    }

    public int getDrawerPosition() {
        return getIntPreference(PREF_NAVIGATION_DRAWER_POSITION, 0);
    }

    public void setDrawerPosition(int value) {
        setIntPreference(PREF_NAVIGATION_DRAWER_POSITION, value);
    }

    /**
     * Stored as the enum's int value, with EPISODE_DATE as the default.
     */
    public PodcastOrder getPodcastOrder() {
        int value = getIntPreference(PREF_PODCAST_ORDER, PodcastOrder.EPISODE_DATE.getValue());
        return PodcastOrder.fromInt(value);
    }

    public void setPodcastOrder(PodcastOrder value) {
        setIntPreference(PREF_PODCAST_ORDER, value.getValue());
    }

    public EpisodeSortOrder getPlaylistSortOrder() {
        int value = getIntPreference(PREF_EPISODE_ORDER, EpisodeSortOrder.PUBLICATION_DATE.getValue());
        return EpisodeSortOrder.fromInt(value);
    }

    public boolean getPlaylistOrderDescendant() {
        return getBooleanPreference(PREF_EPISODE_ORDER_DESCENDANT, false);
    }

    public boolean getPlaylistOrderGroupByPodcast() {
        return getBooleanPreference(PREF_EPISODE_ORDER_GROUP_BY_PODCAST, false);
    }

    /**
     * Three separate writes; each changed key fires its own listener callback, so up to three
     * Changed events are posted.
     */
    public void setPlaylistOrder(EpisodeSortOrder sort, boolean descendant, boolean groupByPodcast) {
        setIntPreference(PREF_EPISODE_ORDER, sort.getValue());
        setBooleanPreference(PREF_EPISODE_ORDER_DESCENDANT, descendant);
        setBooleanPreference(PREF_EPISODE_ORDER_GROUP_BY_PODCAST, groupByPodcast);
    }

    /**
     * Only an exact match with LAST_EULA_VERSION counts; an older stored version reads as
     * unsigned.
     */
    public boolean isEulaSigned() {
        String eulaVersionSigned = getStringPreference(PREF_EULA_VERSION_SIGNED, null);
        return eulaVersionSigned != null && eulaVersionSigned.equals(LAST_EULA_VERSION);
    }

    public void markEulaSigned() {
        setStringPreference(PREF_EULA_VERSION_SIGNED, LAST_EULA_VERSION);
    }

    /**
     * Example: podcast 12 and episode 345 give "EpisodeLogo12-345".
     */
    public String logoFileNameForPodcastId(long podcastId, long episodeId) {
        return String.format("EpisodeLogo%1$d-%2$d", podcastId, episodeId);
    }

    /**
     * Resolves the episode's folder through App.data() and appends sub-folder and file name, e.g.
     * "covers/EpisodeLogo12-345" under that folder.
     */
    private Uri imageUriFromEpisode(Episode episode, String sub) {
        String path = App.data().getFolderPathById(episode.folderId);
        String filename = logoFileNameForPodcastId(episode.podcastId, episode.id);
        return Uri.withAppendedPath(Uri.parse(path), sub + "/" + filename);
    }

    public Uri coverUriFromEpisode(Episode episode) {
        return imageUriFromEpisode(episode, "covers");
    }

    public Uri iconUriFromEpisode(Episode episode) {
        return imageUriFromEpisode(episode, "icons");
    }

    /**
     * Depends on initialize() having built the PendingIntent; the first trigger time comes from
     * the stored check time.
     */
    public void scheduleNewEpisodesCheck() {
        // Scheduling again with the same PendingIntent replaces the earlier alarm instead of
        // adding a second one.
        AlarmManager alarmMgr = (AlarmManager) App.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // The interval, INTERVAL_DAY, is 86,400,000 ms, one day. Inexact repeating lets the
        // system shift delivery. A stored first time already in the past triggers the alarm right
        // away.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, App.state().getNewEpisodesCheckTime().getTime(), AlarmManager.INTERVAL_DAY, mNewEpisodesPendingIntent);
    }

    /**
     * Removes any alarm registered with the PendingIntent built in initialize().
     */
    public void cancelNewEpisodesCheck() {
        AlarmManager alarmMgr = (AlarmManager) App.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(mNewEpisodesPendingIntent);
    }
}
