/*
 * Runs background location tracking as an Android Service. Each start command reloads Settings,
 * opens the SQLite store, builds the HTTP queue and a Handler, then connects a GoogleApiClient,
 * and onConnected finishes the command and calls startTracking. App commands arrive as Bundles on
 * the default EventBus, and replies go back on the same bus carrying a "response" key so the
 * command subscriber skips them. Activity-recognition results call setPace to switch between
 * moving and stationary, either directly or through a stop-timeout timer. Each pace switch
 * requests a one-shot fix tagged with an action, and the LocationResult subscriber uses that tag
 * to sort motion-change, one-shot and continuous fixes before processLocation persists, syncs and
 * delivers them.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationDatabase;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks so that connecting to Play Services can finish the
 * pending start command in onConnected, and so that a failed connection is posted on EventBus as a
 * Play Services error bundle.
 */
public class BackgroundGeolocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Serves both as the log tag and as the name of the private SharedPreferences file that
     * Settings and the odometer use.
     */
    private static final String TAG = "TSLocationManager";
    private static final String INVALID_LICENSE_MESSAGE = "BackgroundGeolocation: INVALID LICENSE";
    /**
     * Pattern used by locationToJson; that method sets the formatter to UTC, so the literal 'Z'
     * suffix matches the formatted time.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Set in onStartCommand and cleared in releaseResources; isInstanceCreated reports whether it
     * is currently set.
     */
    private static BackgroundGeolocationService instance = null;
    /** Distinct int-codes for forced headless MainActivity invocations */
    public static final int FORCE_RELOAD_LOCATION_CHANGE    = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE      = 2;
    public static final int FORCE_RELOAD_GEOLOCATION        = 3;
    public static final int FORCE_RELOAD_HEARTBEAT          = 4;

    /**
     * These names are matched case-insensitively against the "name" of command bundles in the
     * Bundle subscriber, and the same strings name the response bundles posted back.
     */
    public static final String ACTION_START                         = "start";
    public static final String ACTION_STOP                          = "stop";
    public static final String ACTION_SET_CONFIG                    = "setConfig";
    public static final String ACTION_GET_LOCATIONS                 = "getLocations";
    public static final String ACTION_CHANGE_PACE                   = "changePace";
    public static final String ACTION_ON_MOTION_CHANGE              = "onMotionChange";
    public static final String ACTION_ON_GEOFENCE                   = "onGeofence";
    public static final String ACTION_SYNC                          = "sync";
    public static final String ACTION_GET_ODOMETER                  = "getOdometer";
    public static final String ACTION_RESET_ODOMETER                = "resetOdometer";
    public static final String ACTION_ADD_GEOFENCE                  = "addGeofence";
    public static final String ACTION_ADD_GEOFENCES                 = "addGeofences";
    public static final String ACTION_GET_GEOFENCES                 = "getGeofences";
    public static final String ACTION_REMOVE_GEOFENCE               = "removeGeofence";
    public static final String ACTION_REMOVE_GEOFENCES              = "removeGeofences";
    public static final String ACTION_PLAY_SOUND                    = "playSound";
    public static final String ACTION_GET_CURRENT_POSITION          = "getCurrentPosition";
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR = "googlePlayServiceConnectError";
    public static final String ACTION_LOCATION_ERROR                = "locationError";
    public static final String ACTION_HTTP_RESPONSE                 = "http";
    public static final String ACTION_CLEAR_DATABASE                = "clearDatabase";
    public static final String ACTION_INSERT_LOCATION               = "insertLocation";
    public static final String ACTION_GET_COUNT                     = "getCount";
    public static final String ACTION_START_ON_BOOT                 = "startOnBoot";
    public static final String ACTION_HEARTBEAT                     = "heartbeat";
    public static final String ACTION_SCHEDULE                      = "schedule";
    /**
     * locationToJson writes these values into the "event" field of a location's JSON, with the
     * geofence value taking precedence when both apply.
     */
    public static final String EVENT_MOTIONCHANGE                   = "motionchange";
    public static final String EVENT_GEOFENCE                       = "geofence";

    public static final String ACTION_BEGIN_BACKGROUND_TASK         = "beginBackgroundTask";

    public static final String GEOFENCE_ACTION_ENTER                = "enter";
    public static final String GEOFENCE_ACTION_EXIT                 = "exit";
    public static final String GEOFENCE_ACTION_DWELL                = "dwell";


    /**
     * Error codes posted as the "code" value of locationError and changePace responses;
     * onLocationTimeout posts the timeout code.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN              = 0;
    public static final Integer LOCATION_ERROR_DENIED               = 1;
    public static final Integer LOCATION_ERROR_NETWORK              = 2;
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY     = 100;
    public static final Integer LOCATION_ERROR_TIMEOUT              = 408;

    /**
     * Keys shared by several stores: "isMoving" is read from changePace bundles and location
     * extras, and "odometer" is both the SharedPreferences key and the extra that processLocation
     * adds to each location.
     */
    public static final String LOCATION_OPTIONS_IS_MOVING = "isMoving";
    public static final String LOCATION_OPTIONS_ODOMETER  = "odometer";

    /**
     * Default location timeout, in seconds.
     */
    public static final int DEFAULT_LOCATION_TIMEOUT = 60;    // 60s

    /**
     * Null means no known error. checkLocationServicesEnabled sets it to the denied code when both
     * the GPS and network providers are off, and each arriving LocationResult clears it. The
     * activity subscriber compares it before and after a check to spot changes.
     */
    private Integer locationErrorCode = null;
    // Android APIs
    private GoogleApiClient googleApiClient;
    /**
     * Created lazily by getToneGenerator, on the first tone played.
     */
    private ToneGenerator toneGenerator;
    /**
     * Replaced and opened on every start command, then closed in releaseResources.
     */
    private LocationDatabase database;

    /**
     * Built in onConnected; requestActivityUpdates and removeActivityUpdates both use it, so it
     * must exist before either runs.
     */
    private PendingIntent activityRecognitionIntent;
    /**
     * Non-null only while continuous updates are registered; startLocationUpdates creates it with
     * request code 1 and stopLocationUpdates clears it.
     */
    private PendingIntent locationUpdatesIntent;
    /**
     * Kept so reloadSettings and the speed-based distance filter can change the live request and
     * then re-register it through refreshLocationUpdates.
     */
    private LocationRequest locationRequest;
    /** Configuration state */
    private Boolean started = false;
    /**
     * Loaded from Settings by reloadSettings and forced true by startTracking. When it is false,
     * the one-shot, sync and timeout paths stop the service after they reply.
     */
    private Boolean enabled = false;
    /**
     * Three states: null means no pace applied yet. setPace treats any change from null as a real
     * motion change.
     */
    private Boolean isMoving = null;
    /**
     * Set by forceActivityReload and cleared only by startTracking. While set, processLocation
     * stops delivering locations and the geofence subscriber stops forcing reloads.
     */
    private Boolean forcingReload = false;
    /** Set while continuous location-updates are requested. */
    private Boolean locationUpdatesRequested = false;
    /** Set when switching to stationary, until a stationary location arrives. */
    private Boolean stationaryAcquirePending = false;
    /**
     * Latest geofencing event received, kept after its subscriber returns.
     */
    private GeofencingEvent geofencingEvent = null;

    /**
     * Incremented for each one-shot request so every one-shot PendingIntent gets its own request
     * code and none replaces another still waiting.
     */
    private int pendingIntentRequestCode = 0;

    // the handler is used for the stop-timeout, location-timeout and heartbeat timers
    Handler handler = null;
    // the handler for current location request for getCurrentLocation method
    private Runnable locationTimeoutTask = null;
    // handler to stop from moving state
    private Runnable stopTimeoutTask = null;

    /**
     * Non-null only while a heartbeat is armed; stopHeartbeat uses this to decide whether to
     * cancel.
     */
    Runnable heartbeatTask = null;

    /**
     * Elapsed-realtime milliseconds of the activity result that armed the stop timer, or 0 when no
     * stop timer is armed. Several checks use it as an armed flag.
     */
    long stopTimeoutStart = 0;

    /**
     * Last-known position when the stop timer was armed. A later fix farther than the stationary
     * radius from it resets the timer.
     */
    private Location stoppedAtLocation = null;
    /**
     * Start of the current purge period; the LocationResult subscriber purges old records once a
     * full day has passed since this time.
     */
    private Calendar lastMaintenanceDate;
    /**
     * Deadline built from stopAfterElapsedMinutes. The activity subscriber stops the service on
     * the first result timed after it and then clears it.
     */
    private Date stopAfterDate;
    /** Tracks the location where we went stationary */
    private Location stationaryLocation;

    /**
     * Most recent fix seen by recordLocation, kept even when the fix is rejected. It is used for
     * the duplicate check, for maximumAge in getCurrentPosition, and for the accuracy filter.
     */
    private Location lastLocation;
    // Cache for calculating odometer --> distance between this location and previous location.
    private Location lastOdometerLocation;
    /**
     * Sliding window of the last ten accuracy values. averageAccuracy stays null until the first
     * location has been recorded.
     */
    private ArrayList recentAccuracies = new ArrayList();
    private Float averageAccuracy;

    /**
     * Most probable activity from the latest recognition result; each location's JSON carries it.
     */
    private DetectedActivity detectedActivity;
    // Cached response for a sync action pending on network-requests.
    private Bundle pendingSyncResponse;
    /**
     * Intent of the latest start command, which may be null after a sticky restart. getCommand
     * reads its "command" extra, and forced reloads remove that extra.
     */
    private Intent commandIntent;

    private RequestQueue requestQueue;
    /**
     * Number of sync HTTP requests still outstanding. syncPendingLocations returns null without
     * queuing anything while it is above zero.
     */
    private int pendingHttpRequests = 0;
    // Cache of locations being synced.
    private List pendingSyncLocations;

    /**
     * Enables the debug tones played by playTone and sendLocationError.
     */
    private Boolean debug = false;
    /**
     * Distance in meters, saved to preferences on every change and restored by reloadSettings when
     * a stored value exists.
     */
    private float odometer = 0;

    /**
     * Points to the same Handler as handler, so onDestroy can remove every pending callback and
     * message in one call.
     */
    private Handler callbackHandler = null;

    SharedPreferences preferences;

    /**
     * True between the start command that sets instance and the releaseResources call that clears
     * it.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored because onConnected, which runs later after the asynchronous connect, still needs
        // this command.
        commandIntent = intent;

        instance = this;

        EventBus eventBus = EventBus.getDefault();
        // The registration check keeps the service from being registered twice, since
        // onStartCommand runs again for every start request on the same object.
        synchronized(eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        // preferences must be assigned before reloadSettings runs, because that method reads the
        // stored odometer from it.
        preferences = getSharedPreferences(TAG, MODE_PRIVATE);
        Settings.init(preferences);
        TSLog.header("BackgroundGeolocation Service");

        reloadSettings();

        TSLog.footer();

        // Configure has failed or hasn't been called.  Cannot start.
        if (!Settings.activityIsLoaded(getPackageName())) {
            onLicenseFailure();
            return START_NOT_STICKY;
        }

        // The deprecated-license warning is only shown, as a toast and a log line, when debug is
        // on.
        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence warning = "[" + TAG + "]Warning: You are using a deprecated license!  Please upgrade by visiting http://www.plugin-vendor.example/shop/customers";
            Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
            TSLog.warn(warning.toString());
        }

        // Initialize location-subsystem.
        database = new SqliteLocationDatabase(getApplicationContext());
        // Opened before purging. purge removes records older than maxDaysToPersist, which defaults
        // to 1 day.
        database.open();
        // Destroy locations older than #maxDaysToPersist.
        database.purge(getMaxDaysToPersist());

        // Keep track of when we last purged old locations from db.
        lastMaintenanceDate = Calendar.getInstance();

        // Create a Volley request queue, once per service object.
        if (requestQueue == null) {
            // Requests are sent through ServiceHttpStack, which is built with this service as its
            // context.
            requestQueue = Volley.newRequestQueue(this, new ServiceHttpStack(this));
        }
        if (Settings.values.containsKey("configureUrl")) {
            // A configured configureUrl triggers a remote configuration request on every start
            // command, using the configured method, params and headers.
            sendConfigureRequest();
        }

        // We want to be able to perform our own custom timeout handling so we have to retain a dedicated handler
        // Made once per service object, so a later start command can still cancel what is armed.
        if (handler == null) {
            handler = new Handler();
            // callbackHandler shares this Handler. The location-timeout task is made once here and
            // reused by every one-shot request.
            callbackHandler = handler;
            locationTimeoutTask = createLocationTimeoutTask();
        }

        // A sync command syncs at once. If tracking is disabled the method returns before
        // foregrounding or connecting, and performSync may already have called stopSelf.
        if (getCommand().equalsIgnoreCase(ACTION_SYNC)) {
            performSync();
            if (!enabled) {
                return START_NOT_STICKY;
            }
        }
        if (Settings.getForegroundService()) {
            // The notification id is this start request's startId.
            startForegroundNotification(startId);
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result == ConnectionResult.SUCCESS) {
            TSLog.info("Connecting to GooglePlayServices...");
            if (googleApiClient != null) {
                // Any client from an earlier start command is disconnected before a new one is
                // built, so only the newest client delivers onConnected.
                googleApiClient.disconnect();
            }
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        } else {
            // The second availability check, with the application context, only supplies the
            // result code that is logged and posted as the error.
            result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
            TSLog.error("GooglePlayServices unavailable.  resultCode: " + result);
            sendGooglePlayServiceError(result);
        }
        // With stopOnTerminate the system does not recreate the service after its process dies.
        // Otherwise it is recreated, possibly with a null intent, which getCommand handles.
        return Settings.getStopOnTerminate() ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Returns "" when there is no intent or no "command" extra, so callers can use
     * equalsIgnoreCase without null checks.
     */
    private String getCommand() {
        return (commandIntent != null && commandIntent.hasExtra("command")) ? commandIntent.getStringExtra("command") : "";
    }

    /**
     * The single runnable returned here is both posted and removed by identity, so the location
     * subscriber's removeCallbacks cancels every pending timeout.
     */
    private Runnable createLocationTimeoutTask() {
        return new LocationTimeoutRunnable(this);
    }

    /**
     * Called from startTracking, from the first arriving location and from a location timeout. The
     * started flag makes only the first of these post a response.
     */
    private void sendStartResponse() {
        if (started) {
            return;
        }
        started = true;
        Bundle data = new Bundle();
        data.putBoolean("response", true);
        data.putString("name", ACTION_START);
        data.putBoolean("success", true);
        EventBus.getDefault().post(data);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification(int startId) {
        Context context         = getApplicationContext();
        PackageManager pm       = getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();

        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
            .setContentTitle(Settings.values.getString("notificationTitle", context.getString(appInfo.labelRes)))
            .setContentText(Settings.values.getString("notificationText", "Location Service activated"))
            .setSmallIcon(appInfo.icon);

        if (Settings.values.containsKey("notificationColor") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The color is applied only on Lollipop and above. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            builder.setColor(Color.parseColor(Settings.values.getString("notificationColor")));
        }
        builder.setContentIntent(intent);

        Notification notification = buildNotification(builder);
        // The ongoing, foreground-service and no-clear flags keep the notification from being
        // swiped away while the service runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;

        startForeground(startId, notification);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    /**
     * Does nothing when no heartbeat is armed. Otherwise it cancels the runnable and clears the
     * field so the next start creates a new one.
     */
    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            TSLog.info("Stop heartbeat");
            handler.removeCallbacks(heartbeatTask);
            heartbeatTask = null;
        }
    }

    private void startHeartbeat(Integer seconds) {
        // Cancelling first keeps at most one heartbeat pending. The delay is seconds times 1000,
        // so 60 seconds gives 60000 ms.
        stopHeartbeat();
        TSLog.info("Start heartbeat");
        heartbeatTask = new HeartbeatRunnable(this, seconds);
        handler.postDelayed(heartbeatTask, seconds * 1000);
    }

    /**
     * React to heartbeat timer fired.
     */
    final void onHeartbeat()
    {
        TSLog.notice("Heartbeat timer fired");
        // Dispatch headless event if MainActivity is not present
        Bundle data = new Bundle();
        data.putBoolean("response", true);
        data.putString("name", ACTION_HEARTBEAT);
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            JSONObject locationData = locationToJson(location, detectedActivity);
            data.putString("location", locationData.toString());
        }
        if (Settings.getForceReloadOnHeartbeat() && !isAppInForeground()) {
            forceActivityReload(FORCE_RELOAD_HEARTBEAT, data);
            // Clear start-command.
            if (commandIntent != null && commandIntent.hasExtra("command")) {
                commandIntent.removeExtra("command");
            }
        } else {
            EventBus.getDefault().post(data);
        }
    }

    /**
     * Logs the package name, posts a start response with success false and the invalid-license
     * message, and then stops the service.
     */
    private void onLicenseFailure() {
        TSLog.header("LICENSE VALIDATION FAILURE");
        TSLog.print(getPackageName());
        TSLog.print("Make sure you don't execute #start method before #configure.");

        Bundle data = new Bundle();
        data.putBoolean("response", true);
        data.putString("name", ACTION_START);
        data.putBoolean("success", false);
        data.putString("message", INVALID_LICENSE_MESSAGE);
        EventBus.getDefault().post(data);
        stopSelf();
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. It also updates
     * locationErrorCode as a side effect, which the activity subscriber relies on to detect
     * changes.
     */
    private Boolean checkLocationServicesEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationErrorCode = LOCATION_ERROR_DENIED;
            TSLog.warn("Location-services disabled");
            return false;
        }
        locationErrorCode = null;
        return true;
    }
    /**
     * Send error notification to client
     */
    void sendGooglePlayServiceError (int errorCode) {
        Bundle data = new Bundle();
        data.putString("name", ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR);
        data.putInt("errorCode", errorCode);
        EventBus.getDefault().post(data);
    }
    /**
     * Load configuration parameters from Settings.  Executed on #onStartCommand and on re-configure.
     *
     */
    final void reloadSettings()
    {
        Settings.load();

        Bundle config = Settings.values;
        if (preferences.contains(LOCATION_OPTIONS_ODOMETER)) {
            odometer = preferences.getFloat(LOCATION_OPTIONS_ODOMETER, 0.0f);
        }
        enabled = Settings.getEnabled();

        if (config.containsKey("debug")) {
            debug = config.getBoolean("debug", debug);
        }

        if (config.containsKey("stopAfterElapsedMinutes")) {
            // The deadline is minutes times 60000 ms after now, so 30 minutes gives now plus
            // 1,800,000 ms. A value of zero or less leaves any earlier deadline in place.
            int minutes = config.getInt("stopAfterElapsedMinutes", 0);
            if (minutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (minutes * 60 * 1000));
            }
        }

        if ((locationRequest != null) && locationUpdatesRequested) {
            locationRequest.setPriority(Settings.getDesiredAccuracy());
            locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
            locationRequest.setMaxWaitTime(Settings.getDeferTime());
            locationRequest.setInterval(Settings.getLocationUpdateInterval());
            locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
            refreshLocationUpdates();
        }

        // If an #isMoving value has been cached, we'll restart or stop heartbeat on changePace by #isMoving state.
        if (isMoving != null) {
            stopHeartbeat();
            if ((Settings.getHeartbeatInterval() > 0) && !isMoving) {
                startHeartbeat(Settings.getHeartbeatInterval());
            }
        }

        Settings.print();
    }

    /**
     * Treats an unknown pace (null) as not moving.
     */
    private boolean isCurrentlyMoving() {
       return (isMoving != null) ? isMoving : false;
    }

    /**
     * Attempts to get 'url' from configured bundle parameters
     * @return String url or null if invalid or undefined.
     */
    @Nullable
    private String getUrl()
    {
        if (Settings.values.containsKey("url")) {
            String url = Settings.values.getString("url");
            if (url.length() > 0) {
                return url;
            }
        }
        return null;
    }

    /**
     * Accepts POST, PUT and OPTIONS in any letter case. A missing key, a null value or any other
     * method, which is logged, all give POST.
     */
    private int getHttpMethod()
    {
        if (Settings.values.containsKey("method")) {
            String method = Settings.values.getString("method");
            if (method == null) {
                return Request.Method.POST;
            }
            if (method.equalsIgnoreCase("POST")) {
                return Request.Method.POST;
            } else if (method.equalsIgnoreCase("PUT")) {
                return Request.Method.PUT;
            } else if (method.equalsIgnoreCase("OPTIONS")) {
                return Request.Method.OPTIONS;
            }
            TSLog.warn("Invalid HTTP method (defaulting to POST): " + method);
            return Request.Method.POST;
        }
        return Request.Method.POST;
    }

    // All activities
    private ArrayList getTriggerActivities() {
        if (Settings.values.containsKey("triggerActivities")) {
            return parseTriggerActivities(Settings.values.getString("triggerActivities"));
        }
        return parseTriggerActivities("in_vehicle, on_bicycle, on_foot, running, walking");
    }

    /**
     * Number of days records are kept; the default is 1, and persistLocation treats 0 as "store
     * nothing".
     */
    private int getMaxDaysToPersist() {
        return Settings.values.getInt("maxDaysToPersist", 1);
    }

    /**
     * Parses the stored string on every call, so each caller gets a fresh object and the request
     * builders can add "location" without changing Settings. A missing or malformed value gives an
     * empty object.
     */
    private JSONObject getHttpParams()
    {
        JSONObject params;
        try {
            if (Settings.values.containsKey("params")) {
                params = new JSONObject(Settings.values.getString("params"));
            } else {
                params = new JSONObject();
            }
        } catch (JSONException e) {
            TSLog.error("Failed to parse #params to JSONObject");
            params = new JSONObject();
        }
        return params;
    }

    /**
     * Same parsing and fallback as getHttpParams, but for the "headers" setting.
     */
    private JSONObject getHeaders()
    {
        JSONObject params;
        try {
            if (Settings.values.containsKey("headers")) {
                params = new JSONObject(Settings.values.getString("headers"));
            } else {
                params = new JSONObject();
            }
        } catch (JSONException e) {
            TSLog.error("Failed to parse #headers to JSONObject");
            params = new JSONObject();
        }
        return params;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        TSLog.error("Google Play Services: Connection failed!");
        sendGooglePlayServiceError(result.getErrorCode());
    }
    /**
     * GoogleApiClient reports connected
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        TSLog.info("Google Play Services: connected");
        if (!Settings.isValid()) {
            return;
        }

        // FLAG_CANCEL_CURRENT replaces any earlier recognition intent with request code 0 on each
        // connect.
        activityRecognitionIntent = PendingIntent.getService(this, 0,
                new Intent(this, ActivityRecognitionService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (commandIntent != null) {
            TSLog.debug("Service start-command" + commandIntent.getExtras());
        }

        String command = getCommand();

        if (command.equalsIgnoreCase(ACTION_GET_CURRENT_POSITION)) {
            Bundle extras = new Bundle();
            if ((commandIntent!= null) && commandIntent.hasExtra("options")) {
                extras.putString("options", commandIntent.getStringExtra("options"));
            }
            if (checkLocationServicesEnabled()) {
                handleGetCurrentPosition(extras);
            } else {
                sendLocationError(LOCATION_ERROR_DENIED);
                if (!enabled) {
                    stopSelf();
                }
            }
            if (!enabled ) {
                return;
            }
        } else if (command.equalsIgnoreCase(ACTION_START_ON_BOOT)) {
            isMoving = null;
        }
        startTracking();
    }

    /**
     * state-resettings for #start.  I've reused these spots a bunch of times so lumping them into single method.
     */
    private void startTracking() {
        TSLog.notice("Start");
        enabled = true;
        forcingReload = false;

        if ((googleApiClient != null) && googleApiClient.isConnected()) {
            requestActivityUpdates();
            TSGeofence.initialize(this, googleApiClient);
            setPace(Settings.getIsMoving());
            sendStartResponse();
        } else {
            TSLog.error("Tried to start but googleApiClient is not connected!");
        }
    }

    /**
     * Queue up pending locations for sync to server.
     */
    private void performSync()
    {
        if (pendingSyncResponse != null) {
            Bundle responseData = new Bundle();
            responseData.putString("name", ACTION_SYNC);
            responseData.putBoolean("response", true);
            responseData.putBoolean("success", false);
            responseData.putString("message", "A sync action is already pending");
            EventBus.getDefault().post(responseData);
            return;
        }

        Bundle responseData = new Bundle();
        responseData.putString("name", ACTION_SYNC);
        responseData.putBoolean("response", true);
        responseData.putBoolean("success", false);
        responseData.putString("message", "");

        if (getUrl() != null) {
            if (isNetworkConnected()) {
                // Placeholder data until the sync completes.
                responseData.putString("data", new JSONArray().toString());
                // Defer responding to sync-action until network-requests finished.
                pendingSyncLocations = syncPendingLocations();
                if (pendingSyncLocations == null || pendingSyncLocations.isEmpty()) {
                    responseData.putBoolean("success", true);
                    EventBus.getDefault().post(responseData);
                    if (!this.enabled) {
                        stopSelf();
                    }
                } else {
                    pendingSyncResponse = responseData;
                }
            } else {
                responseData.putString("message", "No network connection");
                EventBus.getDefault().post(responseData);
            }
        } else {
            List locations = database.getAll();
            // Records are destroyed before their JSON is collected; the list still holds them, so
            // the reply contains exactly what was removed.
            database.destroy(locations);
            JSONArray jsonData = new JSONArray();
            if (!locations.isEmpty()) {
                Iterator<LocationRecord> it = locations.iterator();
                while (it.hasNext()) {
                    LocationRecord locationData = it.next();
                    jsonData.put(locationData.json);
                }
            }
            responseData.putString("data", jsonData.toString());
            responseData.putBoolean("success", true);
            EventBus.getDefault().post(responseData);
            if (!this.enabled) {
                stopSelf();
            }
        }
    }

    /**
     * Orchestrate the re-configure of the BackgroundGeolocationService.
     *
     */
    private void reconfigure(Bundle extras)
    {
        TSLog.header("Re-configure");
        reloadSettings();
        TSLog.footer();

        Bundle data = new Bundle();
        data.putString("name", extras.getString("name"));
        data.putBoolean("response", true);
        EventBus.getDefault().post(data);
        requestActivityUpdates();
        if (Settings.getIsMoving()) {
            startLocationUpdates();
        }
    }
    /**
     * Add a single geofence
     */
    private void handleAddGeofence(Bundle bundle)
    {
        String identifier       = bundle.getString("identifier");
        boolean notifyOnEntry   = false;
        boolean notifyOnExit    = false;
        boolean notifyOnDwell   = false;
        int loiteringDelay      = 0;

        if (bundle.containsKey("notifyOnEntry")) {
            notifyOnEntry = bundle.getBoolean("notifyOnEntry");
        }
        if (bundle.containsKey("notifyOnExit")) {
            notifyOnExit  = bundle.getBoolean("notifyOnExit");
        }
        if (bundle.containsKey("notifyOnDwell")) {
            notifyOnDwell   = bundle.getBoolean("notifyOnDwell");
            if (bundle.containsKey("loiteringDelay")) {
                loiteringDelay = bundle.getInt("loiteringDelay");
            }
        }
        Bundle data = new Bundle();
        data.putString("name", ACTION_ADD_GEOFENCE);
        data.putString("identifier", identifier);
        data.putBoolean("response", true);
        data.putBoolean("success", false);
        try {
            TSGeofence.addAndRegister(identifier,
                    bundle.getFloat("radius"),
                    bundle.getDouble("latitude"),
                    bundle.getDouble("longitude"),
                    notifyOnEntry,
                    notifyOnExit,
                    notifyOnDwell,
                    loiteringDelay
            );
            data.putBoolean("success", true);
        } catch (IllegalArgumentException e) {
            TSLog.error("Failed to add geofence");
            e.printStackTrace();
            data.putString("error", e.getMessage());
        }
        EventBus.getDefault().post(data);
    }
    /**
     * Add Geofences from a JSONArray
     */
    private void handleAddGeofences(Bundle bundle)
    {
        Bundle data = new Bundle();
        data.putString("name", ACTION_ADD_GEOFENCES);
        data.putString("identifier", ACTION_ADD_GEOFENCES);
        data.putBoolean("response", true);
        data.putBoolean("success", false);
        try {
            JSONArray jsonGeofences = new JSONArray(bundle.getString("geofences"));
            boolean success = TSGeofence.addAllFromJson(jsonGeofences);
            data.putBoolean("success", success);
            if (!success) {
                data.putString("error", TSGeofence.getErrorMessages());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(data);
    }
    /**
     * Return all geofences being monitored
     */
    private void handleGetGeofences(Bundle extras)
    {
        Bundle data = new Bundle();
        data.putBoolean("response", true);
        data.putString("name", extras.getString("name"));
        JSONArray jsonGeofences = new JSONArray();

        if (preferences.contains("geofences")) {
            try {
                jsonGeofences = new JSONArray(preferences.getString("geofences", "[]"));
            } catch (JSONException e) {
                TSLog.error("Failed to decode geofences JSON");
                e.printStackTrace();
            }
        }
        data.putString("data", jsonGeofences.toString());
        EventBus.getDefault().post(data);
    }

    /**
     * A missing "isMoving" reads as false, which requests stationary. If location services are off
     * the pace is left unchanged, and both a failed response and a location-error event are
     * posted.
     */
    private void handleChangePace(Bundle extras)
    {
        Bundle data = new Bundle();
        data.putString("name", ACTION_CHANGE_PACE);
        data.putBoolean("response", true);

        if (checkLocationServicesEnabled()) {
            Boolean isMoving = extras.getBoolean("isMoving");
            setPace(isMoving);
            data.putBoolean("success", true);
            data.putBoolean("isMoving", isMoving);
        } else {
            data.putBoolean("success", false);
            data.putInt("code", LOCATION_ERROR_DENIED);
            // Fire location error events also.
            sendLocationError(LOCATION_ERROR_DENIED);
        }
        EventBus.getDefault().post(data);
    }
    /**
     * Erase all locations from data-store
     */
    private void handleClearDatabase(Bundle extras)
    {
        boolean result = database.clear();
        Bundle data = new Bundle();
        data.putString("name", extras.getString("name"));
        data.putBoolean("response", result);
        EventBus.getDefault().post(data);
    }

    /**
     * The incoming JSON must include "uuid", or a JSONException ends with success false and its
     * message. A successful insert triggers a sync when autoSync, a URL and a network are all
     * present.
     */
    private void handleInsertLocation(Bundle extras)
    {
        Bundle data = new Bundle();
        data.putString("name", ACTION_INSERT_LOCATION);
        data.putBoolean("response", true);
        data.putBoolean("success", false);

        try {
            JSONObject params = new JSONObject(extras.getString("location"));
            data.putString("uuid", params.getString("uuid"));

            boolean success = database.persist(params, Settings.getMaxRecordsToPersist());
            data.putBoolean("success", success);
            String url = getUrl();
            if (success && Settings.getAutoSync() && (url != null) && isNetworkConnected()) {
                syncPendingLocations();
            }

            data.putBoolean("success", success);
        } catch (JSONException e) {
            TSLog.error("insertLocation failed to decode JSON");
            e.printStackTrace();
            data.putString("error", e.getMessage());
        }

        EventBus.getDefault().post(data);
    }

    /**
     * Stores stationary as the pace so the next start begins stopped. Geofence monitoring is
     * stopped, and stopSelf leads to onDestroy and releaseResources. No response is posted.
     */
    private void handleStop(Bundle extras)
    {
        TSLog.info("Stop");
        Settings.setIsMoving(false);

        TSGeofence.stopMonitoring();
        stopSelf();
    }

    /**
     * The response is posted before acting. enabled false leads to a full stop, and enabled true
     * only logs, because the service is already running.
     */
    private void handleSchedule(Bundle extras)
    {
        Boolean enabled = extras.getBoolean("enabled");
        Bundle data     = new Bundle();

        data.putString("name", ACTION_SCHEDULE);
        data.putBoolean("enabled", enabled);
        data.putBoolean("response", true);
        EventBus.getDefault().post(data);

        if (!enabled) {
            // We've been scheduled to stop.
            TSLog.info("BackgroundGeolocation scheduled stop" + extras);
            handleStop(extras);
        } else {
            TSLog.info("BackgroundGeolocation scheduled start (already started)" + extras);
        }
    }

    /**
     * A negative count from the database leaves success false and omits "count".
     */
    private void handleGetCount(Bundle extras)
    {
        Bundle data = new Bundle();
        data.putString("name", ACTION_GET_COUNT);
        data.putBoolean("response", true);
        data.putBoolean("success", false);
        int count = database.count();
        if (count >= 0) {
            data.putBoolean("success", true);
            data.putInt("count", count);
        }
        EventBus.getDefault().post(data);
    }
    /**
     * Read locations stored in sqlite and then raise event for js to consume
     */
    private void handleGetLocations()
    {
        Bundle data = new Bundle();
        data.putString("name", ACTION_GET_LOCATIONS);
        data.putBoolean("response", true);

        List records = database.getAll();
        JSONArray json = new JSONArray();
        Iterator<LocationRecord> it = records.iterator();
        while (it.hasNext()) {
            LocationRecord record = it.next();
            json.put(record.json);
        }
        data.putString("data", json.toString());
        EventBus.getDefault().post(data);
    }

    /**
     * The odometer value is in meters, as summed by accumulateOdometer.
     */
    private void handleGetOdometer()
    {
        Bundle data = new Bundle();
        data.putString("name", ACTION_GET_ODOMETER);
        data.putBoolean("response", true);
        data.putBoolean("success", true);
        data.putFloat("data", odometer);

        EventBus.getDefault().post(data);
    }
    /**
     * notify an event to all listeners about the error
     */
    private void sendLocationError(Integer errorCode)
    {
        if (debug) {
            playTone("location_error");
        }
        Bundle data = new Bundle();
        data.putString("name", ACTION_LOCATION_ERROR);
        data.putBoolean("response", true);
        data.putBoolean("success", false);
        data.putInt("code", errorCode);
        EventBus.getDefault().post(data);
    }
    /**
     * The javascript-API can request current location as a one-shot.  It can thus send options with this request.
     */
    private void handleGetCurrentPosition(Bundle extras)
    {
        if (!checkLocationServicesEnabled()) {
            sendLocationError(LOCATION_ERROR_DENIED);
            return;
        }
        // Optional timeout.  This forces timeout to fire even if desired-accuracy not achieved.
        int locationTimeout = Settings.getLocationTimeout();

        // We can now accept several options through javascript API.
        JSONObject commandData = new JSONObject();
        try {
            commandData.put("action", ACTION_GET_CURRENT_POSITION);
            JSONObject options = new JSONObject();
            if (extras.containsKey("options")) {
                options = new JSONObject(extras.getString("options"));
            }

            if (options != null) {
                // Include it in commandData so it's echoed back with the location.
                commandData.put("options", extras.getString("options"));

                if (options.has("timeout")) {
                    locationTimeout = options.getInt("timeout");
                }

                // If we have a cached location, and it meets maximumAge, return it to client immediately.
                if (options.has("maximumAge") && (lastLocation != null)) {
                    long maximumAge = options.getLong("maximumAge");
                    long currentTime = System.currentTimeMillis();
                    // The cached fix is fresh when its time plus maximumAge is not before now.
                    // With a fix at 1000 ms, now 6000 ms and maximumAge 5000, the sum is 0, so the
                    // fix is reused.
                    if ((lastLocation.getTime() - currentTime + maximumAge) >= 0) {
                        processLocation(lastLocation);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Otherwise, we don't have a cached location and must request a single one.
        requestOneShotLocation(locationTimeout, commandData);
    }

    private void handleResetOdometer()
    {
        clearOdometer();

        Bundle data = new Bundle();
        data.putString("name", ACTION_RESET_ODOMETER);
        data.putBoolean("response", true);
        data.putBoolean("success", true);
        EventBus.getDefault().post(data);
    }

    /**
     * soundId is passed straight to ToneGenerator as the tone type and plays for 1000 ms, whether
     * or not debug is on.
     */
    private void playSound(int soundId)
    {
        getToneGenerator().startTone(soundId, 1000);
    }

    /**
     * Reject locations with terrible accuracy compared to the recent average while moving without speed.
     * @param location
     * @return
     */
    private boolean shouldRejectLocation(Location location)
    {
        if (lastLocation == null) {
            return false;
        }

        boolean isGoodAccuracy  = (location.getAccuracy() <= 20);
        boolean isTerribleAccuracy         = ((averageAccuracy != null) && (location.getAccuracy() > averageAccuracy * 10));
        boolean isGoodSpeed     = (location.hasSpeed() && (location.getSpeed() > 0));

        // Override all filters regardless if location is Excellent
        if (isGoodAccuracy) {
            return false;
        }

        if (isCurrentlyMoving()) {
            if (isTerribleAccuracy && !isGoodSpeed) {
                playTone("reject_location");
                return true;
            }
        }
        return false;
    }

    /**
     * Here we will perform processing on the raw real-time location-data received from Google Play Services.
     */
    private void recordLocation(Location location)
    {
        lastLocation = location;
        // Ignore rejected locations so the odometer isn't thrown off.
        boolean isAllowedLocation = !shouldRejectLocation(location);

        if (isAllowedLocation) {
            accumulateOdometer(location);
            lastOdometerLocation = location;
        }

        // Average accuracy of the 10 most recent locations.
        recentAccuracies.add(location.getAccuracy());
        // Keeps at most ten values: the eleventh addition drops the oldest. Ten readings of 10 m
        // followed by one of 120 m change the average from 10 to 21.
        if (recentAccuracies.size() > 10) {
            recentAccuracies.remove(0);
        }
        float sum = 0;
        Iterator<Float> accuraciesIt = recentAccuracies.iterator();
        while (accuraciesIt.hasNext()) {
            sum += accuraciesIt.next();
        }
        averageAccuracy = sum / recentAccuracies.size();
    }

    /**
     * Request configuration from the configured #configureUrl.
     */
    private void sendConfigureRequest() {
        String url = Settings.values.getString("configureUrl");
        HttpRequest request = new HttpRequest(getHttpMethod(), url, getHttpParams(), getHeaders(), new ConfigResponseListener(this), new AutoconfigureErrorListener(this));
        requestQueue.add(request);
    }

    /**
     * Receives command bundles posted on the EventBus.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEventBackgroundThread(Bundle data) {
        if (data.containsKey("response") || !Settings.isValid()) {
            return;
        }
        TSLog.event(data.toString());
        String name = data.getString("name");

        if (ACTION_SET_CONFIG.equalsIgnoreCase(name)) {
            reconfigure(data);
        } else if (ACTION_START.equalsIgnoreCase(name)) {
            startTracking();
        }

        if (ACTION_GET_LOCATIONS.equalsIgnoreCase(name)) {
            handleGetLocations();
        } else if (ACTION_CHANGE_PACE.equalsIgnoreCase(name)) {
            handleChangePace(data);
        } else if (ACTION_SYNC.equalsIgnoreCase(name)) {
            performSync();
        } else if (ACTION_GET_ODOMETER.equalsIgnoreCase(name)) {
            handleGetOdometer();
        } else if (ACTION_RESET_ODOMETER.equalsIgnoreCase(name)) {
            handleResetOdometer();
        } else if (ACTION_ADD_GEOFENCE.equalsIgnoreCase(name)) {
            handleAddGeofence(data);
        } else if (ACTION_ADD_GEOFENCES.equalsIgnoreCase(name)) {
            handleAddGeofences(data);
        } else if (ACTION_REMOVE_GEOFENCE.equalsIgnoreCase(name)) {
            removeGeofence(data.getString("identifier"));
        } else if (ACTION_REMOVE_GEOFENCES.equalsIgnoreCase(name)) {
            removeAllGeofences();
        } else if (ACTION_GET_GEOFENCES.equalsIgnoreCase(name)) {
            handleGetGeofences(data);
        } else if (ACTION_PLAY_SOUND.equalsIgnoreCase(name)) {
            playSound(data.getInt("soundId"));
        } else if (ACTION_GET_CURRENT_POSITION.equalsIgnoreCase(name)) {
            handleGetCurrentPosition(data);
        } else if (ACTION_CLEAR_DATABASE.equalsIgnoreCase(name)) {
            handleClearDatabase(data);
        } else if (ACTION_INSERT_LOCATION.equalsIgnoreCase(name)) {
            handleInsertLocation(data);
        } else if (ACTION_GET_COUNT.equalsIgnoreCase(name)) {
            handleGetCount(data);
        } else if (ACTION_STOP.equalsIgnoreCase(name)) {
            handleStop(data);
        } else if (ACTION_SCHEDULE.equalsIgnoreCase(name)) {
            handleSchedule(data);
        }
    }
    /**
     * EventBus receiver for ActivityRecognition events
     * @param result
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEventBackgroundThread(ActivityRecognitionResult result) {
        if (!Settings.isValid()) {
            return;
        }
        // Set current DetectedActivity
        detectedActivity = result.getMostProbableActivity();
        String activityName = getActivityName(detectedActivity.getType());
        int confidence      = detectedActivity.getConfidence();
        TSLog.notice("Activity: " + activityName + " (" + confidence + "%)");

        Boolean wasLocationError = (locationErrorCode != null);
        Boolean isLocationError = !checkLocationServicesEnabled();

        if (wasLocationError && !isLocationError) {
            TSLog.warn("Location error & location-services disabled:" + locationErrorCode);
            setPace(isMoving.booleanValue());
        } else if (!wasLocationError && isLocationError) {
            TSLog.warn("Location-services disabled");
            sendLocationError(locationErrorCode);
        }

        if (stopAfterDate != null) {
            Date date = new Date(result.getTime());
            if (date.after(stopAfterDate)) {
                TSLog.info("Elapsed minutes has expired.  Stopping service");
                stopAfterDate = null;
                stopSelf();
                return;
            }
        }
        // Stop-on-terminate
        if (!isAppInForeground() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }
        // With the default list, a STILL result while moving makes shouldStop true, and an
        // IN_VEHICLE result while stationary makes shouldStart true.
        boolean isTriggerActivity = getTriggerActivities().contains(detectedActivity.getType());
        boolean shouldStart = (!isCurrentlyMoving() && isTriggerActivity);
        boolean shouldStop  = (isCurrentlyMoving() && !isTriggerActivity);
        long stopTimeout    = Settings.getStopTimeout();

        // Should we start or stop?
        if (shouldStop && (stopTimeout > 0) && (stopTimeoutStart == 0)) {
            // start stop-timeout timer
            TSLog.notice("Stop-timeout timer initiated (" + stopTimeout + " min)...");
            resetStopTimer();
            stopTimeoutStart = result.getElapsedRealtimeMillis();
            playTone("stop_timeout_start");

            // The last-known position is saved so that later fixes can reset the timer if the
            // device moves away from it.
            Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastKnownLocation != null) {
                stoppedAtLocation = lastKnownLocation;
            }

            stopTimeoutTask = new StopTimeoutRunnable(this);
            handler.postDelayed(stopTimeoutTask, stopTimeout * 60 * 1000);
            playTone("stop_timeout_start");
            return;
        }

        // While the timer is armed and the activity still does not trigger motion, the method only
        // logs the elapsed minutes and waits. Any other case clears the timer, including a
        // triggering activity that cancels a stop in progress.
        if (!isTriggerActivity && (stopTimeoutStart > 0)) {
            long elapsed = result.getElapsedRealtimeMillis() - stopTimeoutStart;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
            TSLog.debug("Waiting for stopTimeout (" + stopTimeout + " min): elapsed min: " + elapsedMinutes);
            return;
        } else {
            resetStopTimer();
        }

        // The pace changes only on a real start or stop transition with confidence at or above the
        // threshold, which defaults to 80. An IN_VEHICLE result at 75% while stationary changes
        // nothing.
        int minimumConfidence = Settings.values.getInt("minimumActivityRecognitionConfidence", 80);
        if ((shouldStart || shouldStop) && (confidence >= minimumConfidence)) {
            setPace(isTriggerActivity);
        }
    }
    /**
     * Fired by GooglePlayServices when a new location arrives
     * @param result
     */
    @SuppressWarnings("unused")
    @Subscribe
    public synchronized void onEventBackgroundThread(LocationResult result)
    {
        if (!Settings.isValid()) {
            return;
        }
        TSLog.header("Process locations");

        if (!started) {
            sendStartResponse();
        }
        // Location acquired.
        // Stop location-timeout timer.
        handler.removeCallbacks(locationTimeoutTask);
        // Clear locationError after acquiring location again.
        locationErrorCode = null;

        if (stationaryAcquirePending) {
            stationaryAcquirePending = false;
        }
        Location last = result.getLastLocation();
        Bundle extras = last.getExtras();
        String action = extras.getString("action");
        boolean isOneShot = (action.equalsIgnoreCase(ACTION_GET_CURRENT_POSITION));
        boolean isMotionChange = (action.equalsIgnoreCase(ACTION_ON_MOTION_CHANGE));

        // Reject incoming locations which are same as last location received from FusedLocationProvider.
        if ( !isOneShot && !isMotionChange && (lastLocation != null) && (last.getLatitude() == lastLocation.getLatitude()) && (last.getLongitude() == lastLocation.getLongitude())) {
            TSLog.warn("IGNORED: same as last location");
            return;
        }

        // If stopTimeout enabled, check to see if distance travelled from last stationary location < stationaryRadius.
        // If we've detected a large move, reset stop-timer.
        if ((stopTimeoutStart > 0) && (stoppedAtLocation != null)) {
            float meters = last.distanceTo(stoppedAtLocation);
            TSLog.debug("Δd from stoppedAt location: " + meters);
            // Moving farther than the stationary radius from where the stop timer began cancels
            // it. With a 25 m radius, a fix 40 m away resets the timer.
            if (meters > Settings.getStationaryRadius()) {
                resetStopTimer();
            }
        }

        // A motion-change fix settles the new pace. When moving, continuous updates start. When
        // stationary, they stop and the fix becomes stationaryLocation. The fix is then processed
        // like any other.
        if (isMotionChange) {
            sendMotionChangeEvent(last);
            // Update the mode of location-updates #isMoving
            if (isMoving) {
                // Received a location while moving, ensure locationUpdates ON.
                startLocationUpdates();
                playTone("doodly_doo");
            } else {
                TSLog.notice("Acquired stationary location");
                stopLocationUpdates();
                stationaryLocation = last;
                playTone("long_beep");
            }
            processLocation(last);
        }
        // Fired from #requestOneShotLocation.  This IS our #getCurrentPosition handler!
        else if (isOneShot) {
            TSLog.notice("Acquired current position, enabled" + enabled);

            processLocation(last);
            playTone("beep");
            // A one-shot answer for a disabled service is the last thing it has to do, so the
            // service stops and the daily purge below is skipped.
            if (!enabled) {
                stopSelf();
                return;
            }
        } else {
            // Continuous mode location.
            if (locationRequest != null) {
                // Re-scale distanceFilter by speed when accuracy is at least as good as the recent average.
                if ((averageAccuracy != null) && (last.getAccuracy() <= averageAccuracy)) {
                    // The distance filter is rescaled from speed only when a recent average exists,
                    // this fix is at least as accurate as it and a non-zero distanceFilter is configured.
                    // The request is re-sent only when the value actually changes.
                    if (!Settings.getDisableElasticity() && (Settings.getDistanceFilter() > 0)) {
                        // Settings.calculateDistanceFilter turns the fix's speed into a new
                        // displacement. Re-registering the request happens only when the value
                        // differs from the current one.
                        float smallestDisplacement = Settings.calculateDistanceFilter(last.getSpeed());
                        // Update distanceFilter
                        if (smallestDisplacement != locationRequest.getSmallestDisplacement()) {
                            TSLog.debug("Re-scaled distanceFilter: " + locationRequest.getSmallestDisplacement() + "->" + smallestDisplacement + ")");
                            locationRequest.setSmallestDisplacement(smallestDisplacement);
                            refreshLocationUpdates();
                        }
                    }
                }
            }

            // Process every location of the batch.
            List<Location> locations = result.getLocations();
            // With autoSync and batchSync both on, autoSync is disabled while the batch is
            // processed. Afterwards it is re-enabled and one sync runs for the whole batch.
            if ((locations.size() > 0) && Settings.getAutoSync() && Settings.getBatchSync()) {
                // disable autoSync, since we have multiple locations
                Settings.setDisableAutoSync(true);
            }
            for (Location location : locations) {
                processLocation(location);
            }
            if (Settings.getDisableAutoSync()) {
                // re-enable autoSync
                Settings.setDisableAutoSync(false);
                syncPendingLocations();
            }
            playTone("beep");
        }
        // Purge old records from plugin db.
        Calendar now = Calendar.getInstance();
        long msSinceLastMaintenanceDate = now.getTimeInMillis() - lastMaintenanceDate.getTimeInMillis();
        // Days are counted with integer division, so 23 hours gives 0 and no purge, while 25 hours
        // gives 1, purges, and starts a new period.
        if ((msSinceLastMaintenanceDate / (1000 * 60 * 60 * 24)) >= 1) {
            database.purge(getMaxDaysToPersist());
            lastMaintenanceDate = now;
        }
    }
    /**
     * Plugin functionality all occurs within this context.
     */
    private void processLocation(Location location)
    {
        recordLocation(location);
        TSLog.debug("odometer: " + odometer + ", average accuracy: " + averageAccuracy);

        boolean persistRecord = true;

        if (Settings.getMaxRecordsToPersist() == 0) {
            persistRecord = false;
        }

        Bundle extras = location.getExtras();
        extras.putFloat(LOCATION_OPTIONS_ODOMETER, odometer);

        // This was a locationRequest fired from #requestOneShotLocation.
        // check the persist option to see if we should persist this location.
        if (extras.getString("action").equalsIgnoreCase(ACTION_GET_CURRENT_POSITION) && extras.containsKey("options")) {
            try {
                JSONObject options = new JSONObject(extras.getString("options"));
                if (options.has("persist")) {
                    persistRecord = options.getBoolean("persist");
                }
            } catch (JSONException e) {
                TSLog.warn("Failed to decode current-position options");
                e.printStackTrace();
            }
        }

        // Persist.
        if (enabled && persistRecord) {
            persistLocation(location);
        }

        if (forcingReload) {
            return;
        }
        // Force-reload the main activity when it's not in the foreground, else post the location.
        if (Settings.getForceReloadOnLocationChange() && !isAppInForeground()) {
            // When configured and the app has no task, the location is handed to a reopened
            // activity instead of the bus, and the start command is removed so later getCommand
            // calls return "".
            Bundle data = new Bundle();
            JSONObject locationData = locationToJson(location, detectedActivity);
            data.putString("location", locationData.toString());
            forceActivityReload(FORCE_RELOAD_LOCATION_CHANGE, data);
            // Clear the start-command.
            if (commandIntent != null) {
                commandIntent.removeExtra("command");
            }
        } else {
            // deliver location update event to client
            EventBus.getDefault().post(location);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEventBackgroundThread(GeofencingEvent event) {
        if (!Settings.isValid()) {
            return;
        }
        geofencingEvent = event;

        Location location = event.getTriggeringLocation();

        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        String action = null;

        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
        }

        Geofence geofence = event.getTriggeringGeofences().get(0);
        extras.putString("geofence_identifier", geofence.getRequestId());
        extras.putString("geofence_action", action);
        location.setExtras(extras);
        if (Settings.getMaxRecordsToPersist() != 0) {
            persistLocation(location);
        }
        Log.i(TAG, "- Rx GeofencingEvent: " + event);

        if (Settings.getForceReloadOnGeofence() && !isAppInForeground() && forcingReload == false) {
            Bundle data = new Bundle();
            data.putString("geofencingEvent", geofencingEventToJson(event, detectedActivity).toString());
            forceActivityReload(FORCE_RELOAD_GEOLOCATION, data);
        }
        playTone("chirp_chirp_chirp");
    }

    /**
     * Always clears the stop position and the start time, even when no timer is armed. The reset
     * tone plays only when a timer was cancelled while moving.
     */
    private void resetStopTimer() {
        if (stopTimeoutTask != null) {
            TSLog.notice("Reset stop-timer");
            if (isMoving) {
                playTone("stop_timeout_reset");
            }
            handler.removeCallbacks(stopTimeoutTask);
            stopTimeoutTask = null;
        }
        stoppedAtLocation = null;
        stopTimeoutStart = 0;
    }

    /**
     * Switch between moving and stationary state.
     */
    void setPace(Boolean value)
    {
        if (!enabled || !Settings.isValid()) return;

        Boolean wasMoving = isMoving;
        isMoving = value;
        Settings.setIsMoving(value);
        TSLog.debug("setPace, isMoving: " + isMoving + ", wasMoving: " + wasMoving);

        if (wasMoving == isMoving ) {
            // Just get another location and bail out.
            requestOneShotLocation(DEFAULT_LOCATION_TIMEOUT, new JSONObject());
            return;
        } else if (!isMoving) {
            // Marks that a stationary fix is still owed, so a location timeout can fall back to
            // the last-known position.
            stationaryAcquirePending = true;
        }

        JSONObject commandData = new JSONObject();
        try {
            commandData.put("action", ACTION_ON_MOTION_CHANGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If we have heartbeat configured, it only runs while stationary.
        if (Settings.getHeartbeatInterval() > 0) {
            if (isMoving) {
                stopHeartbeat();
            } else {
                startHeartbeat(Settings.getHeartbeatInterval());
            }
        }
        stopLocationUpdates();
        resetStopTimer();
        requestOneShotLocation(DEFAULT_LOCATION_TIMEOUT, commandData);
    }

    /**
     * Saves zero immediately so a later reloadSettings does not bring back the old total.
     */
    private void clearOdometer() {
        odometer = 0.0f;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(LOCATION_OPTIONS_ODOMETER, odometer);
        editor.apply();
    }

    /**
     * Counts distance only when a previous odometer fix exists and this fix reports speed. While
     * stationary, a jump smaller than the stationary radius is ignored: with a 25 m radius, 10 m
     * is dropped, while moving would add it.
     */
    private void accumulateOdometer(Location location) {
        if ((lastOdometerLocation != null) && location.hasSpeed()) {
            float meters = location.distanceTo(lastOdometerLocation);
            if (!isMoving && (meters < Settings.getStationaryRadius())) {
                return; // <--- REJECT.
            }
            odometer += meters;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(LOCATION_OPTIONS_ODOMETER, odometer);
            editor.apply();
        }
    }

    /**
     * Acts only when the app has no task and forceReloadOnMotionChange is set. In every case the
     * location itself still goes through processLocation afterwards.
     */
    private void sendMotionChangeEvent(Location location) {
        if (!isAppInForeground() && Settings.getForceReloadOnMotionChange()) {
            Bundle data = new Bundle();
            data.putString("name", ACTION_ON_MOTION_CHANGE);
            data.putBoolean("response", true);
            data.putBoolean("success", true);
            data.putBoolean("isMoving", Settings.getIsMoving());
            JSONObject locationData = locationToJson(location, detectedActivity);
            data.putString("location", locationData.toString());
            forceActivityReload(FORCE_RELOAD_MOTION_CHANGE, data);
        }
    }


    /**
     * Convert string list of activity-names into ArrayList
     */
    private ArrayList parseTriggerActivities(String triggerActivitiesString)
    {
        ArrayList triggerList = new ArrayList();
        String[] activities = triggerActivitiesString.replaceAll("\\s+", "").split(",");

        for (String activity : Arrays.asList(activities)) {
            if (activity.equalsIgnoreCase("in_vehicle")) {
                triggerList.add(DetectedActivity.IN_VEHICLE);
            } else if (activity.equalsIgnoreCase("on_bicycle")) {
                triggerList.add(DetectedActivity.ON_BICYCLE);
            } else if (activity.equalsIgnoreCase("on_foot")) {
                triggerList.add(DetectedActivity.ON_FOOT);
            } else if (activity.equalsIgnoreCase("running")) {
                triggerList.add(DetectedActivity.RUNNING);
            } else if (activity.equalsIgnoreCase("walking")) {
                triggerList.add(DetectedActivity.WALKING);
            } else {
                Log.w(TAG, "- CONFIGURE ERROR: Unknown activity-name in #triggerActivities: " + activity);
            }
        }
        return triggerList;
    }

    /**
     * Convert DetectedActivity-types to strings.
     * @param activityType
     * @return
     */
    public static String getActivityName(int activityType) {
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            default:
                return "unknown";
        }
    }


    private void removeGeofence(String identifier) {
        TSGeofence.remove(identifier);
    }

    private void removeAllGeofences() {
        TSGeofence.removeAll();
    }

    /**
     * Returns true only when an active network exists and is connected.
     */
    private boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Persist a JSONObject into sqlite
     */
    private boolean persistLocation(Location location) {
        if (getMaxDaysToPersist() == 0) {
            return false;
        }
        JSONObject json = locationToJson(location, detectedActivity);
        if (database.persist(json, Settings.getMaxRecordsToPersist())) {
            String url = getUrl();
            if (url != null) {
                if (Settings.getAutoSync() && isNetworkConnected()) {
                    syncPendingLocations();
                }
            }
            return true;
        }
        Log.w(TAG, "INSERT FAILURE" + location);
        return false;
    }
    /**
     * Synchronize all locations recorded to the sqlite database to the configured url via HTTP
     */
    private List syncPendingLocations()
    {
        if (pendingHttpRequests > 0) {
            return null;
        }
        TSLog.http("HTTP Queue: (pending-requests: " + pendingHttpRequests + ")");
        pendingHttpRequests = 0;

        List<LocationRecord> pendingSyncLocations = database.getAllForSync();

        if (!pendingSyncLocations.isEmpty()) {
            Boolean batchSync = Settings.values.getBoolean("batchSync", false);

            if (batchSync) {
                int total = pendingSyncLocations.size();
                // Without maxBatchSize everything goes in one request. With 7 records and
                // maxBatchSize 3, requests carry 3, 3 and 1 records, and pendingHttpRequests
                // becomes 3. The count is set before any request is queued, as below.
                int batchLimit = (Settings.values.containsKey("maxBatchSize")) ? Settings.values.getInt("maxBatchSize") : total;
                pendingHttpRequests = (batchLimit > 0) ? (total + batchLimit - 1) / batchLimit : 1;
                int i = 0;
                ArrayList batch = new ArrayList();
                // Records go into the current batch one by one, and the batch is sent when it
                // reaches the limit or when the last record is added. A copy is queued so that
                // clearing the batch does not empty the request's list.
                while (i < total) {
                    batch.add(pendingSyncLocations.get(i));
                    if ((batch.size() == batchLimit) || ((i + 1) == total)) {
                        requestQueue.add(buildBatchPostRequest(new ArrayList(batch)));
                        batch.clear();
                    }
                    i++;
                }
            } else {
                // One request per record, so the count equals the number of records.
                pendingHttpRequests = pendingSyncLocations.size();
                Iterator<LocationRecord> it = pendingSyncLocations.iterator();
                while(it.hasNext()) {
                    LocationRecord location = it.next();
                    requestQueue.add(buildLocationPostRequest(location));
                }
            }
        } else {
            pendingHttpRequests = 0;
        }
        return pendingSyncLocations;
    }
    /**
     * Batch post locationListener.
     *
     * @param success {Boolean} of server post success
     * @param records {List} list of location records to be [de]persisted.
     */
    void onBatchSynced(Boolean success, List records) {
        if (success) {
            database.destroy(records);
        } else {
            database.unlock(records);
        }
        onSyncRequestFinished(success);
    }
    /**
     * Post location locationListener.
     *
     * @param success {Boolean} of server post success
     * @param record {LocationRecord} to be persisted/deleted from database
     *
     */
    void onLocationSynced(Boolean success, LocationRecord record) {
        if (success) {
            database.destroy(record);
        } else {
            database.unlock(record);
        }
        onSyncRequestFinished(success);
    }
    /**
     * Handle HTTP responses both success and error
     *
     * @param success {Boolean}
     */
    private void onSyncRequestFinished(Boolean success)
    {
        pendingHttpRequests--;

        if (pendingHttpRequests <= 0) {
            if (pendingSyncResponse != null) {
                pendingSyncResponse.putBoolean("success", success);

                if (success) {
                    // Put the synced locations into data so client may remove them themself if they choose disableAutoSync.
                    JSONArray data = new JSONArray();
                    Iterator<LocationRecord> it = pendingSyncLocations.iterator();
                    while (it.hasNext()) {
                        LocationRecord record = it.next();
                        data.put(record.json);
                    }
                    pendingSyncResponse.putString("data", data.toString());
                }
                EventBus.getDefault().post(pendingSyncResponse);
                pendingSyncResponse = null;
            }
            if (!enabled) {
                stopSelf();
            }
        } else {
            if (success) {
                syncPendingLocations();
            }
        }
    }
    /**
     * Handle for HTTP response errors.
     *
     * @param error
     */
    void onHttpError(VolleyError error)
    {
        int statusCode      = 0;
        String shortData     = null;

        String errorMessage = error.getMessage();

        Bundle responseData = new Bundle();
        responseData.putString("name", ACTION_HTTP_RESPONSE);
        responseData.putBoolean("response", true);
        responseData.putString("responseText", "");

        if (error.networkResponse != null) {
            statusCode      = error.networkResponse.statusCode;
            shortData        = new String(error.networkResponse.data);

            responseData.putString("responseText", shortData);
            if (shortData.length() > 500) {
                shortData = shortData.substring(0, 500);
            }
        }
        responseData.putInt("status", statusCode);

        EventBus.getDefault().post(responseData);

        Log.i(TAG, "\n***");
        Log.i(TAG, "* HTTP ERROR: " + statusCode);
        if (errorMessage != null) {
            Log.i(TAG, "* " + errorMessage);
        } else {
            Log.i(TAG, "* " + error.toString());
        }
        if (shortData != null) {
            Log.i(TAG, "* " + shortData);
        }
        Log.i(TAG, "***");
    }

    /**
     * Create a Volley HttpRequest for posting a single location
     *
     * @param record The LocationRecord to put in request params
     */
    private HttpRequest buildLocationPostRequest(LocationRecord record)
    {
        TSLog.info("POST: " + record.uuid);
        HttpRequest request = null;
        try {
            JSONObject params = getHttpParams();
            params.put("location", record.json);
            request = new HttpRequest(
                    getHttpMethod(),
                    getUrl(),
                    params,
                    getHeaders(),
                    new LocationResponseListener(this, record),
                    new LocationErrorListener(this, record)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Create a batch Volley HttpRequest for posting multiple locations
     *
     * @param records List of LocationRecords to put into one HTTP Post
     */
    private HttpRequest buildBatchPostRequest(List records)
    {
        TSLog.print("HTTP POST (batch)");
        JSONArray locations = new JSONArray();
        Iterator<LocationRecord> it = records.iterator();
        while (it.hasNext()) {
            LocationRecord record = it.next();
            locations.put(record.json);
        }
        HttpRequest request = null;
        try {
            JSONObject params = getHttpParams();
            params.put("location", locations);

            request = new HttpRequest(
                    getHttpMethod(),
                    getUrl(),
                    params,
                    getHeaders(),
                    new SyncResponseListener(this, records),
                    new SyncErrorListener(this, records)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Is the MainActivity of this app in the foreground?
     */
    private Boolean isAppInForeground() {
        Boolean ret = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningTaskInfo> it = tasks.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningTaskInfo task = it.next();
                if (getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                    ret = true;
                    break;
                }
            }
        } catch (SecurityException e) {
            TSLog.error("BackgroundGeolocationService attempted to determine if Main Activity is active but was stopped due to a missing permission.  Please add the permission 'android.permission.GET_TASKS' to your AndroidManifest.  See Installation steps for more information");
            e.printStackTrace();
            throw e;
        }
        return ret;
    }
    /**
     * Force the MainActivity to be brought into view.
     */
    private void forceActivityReload(int forceReloadIntCode, Bundle bundle) {
        // Don't force reload in #startOnBoot mode unless #forceReloadOnBoot.
        if (getCommand().equalsIgnoreCase(ACTION_START_ON_BOOT) && !Settings.getForceReloadOnBoot()) {
            return;
        }
        forcingReload = true;
        TSLog.info("Forcing main-activity reload");

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
                getApplicationContext().getPackageName());

        bundle.putBoolean("forceReload", true);
        bundle.putInt("eventCode", forceReloadIntCode);
        launchIntent.putExtras(bundle);
        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchIntent);
    }
    /**
     * Start ActivityRecognition
     * The detection interval is configurable but defaults to 10s.
     */
    private void requestActivityUpdates() {
        // Guard #1 -  Ensure GooglePlayServices is still connected
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            TSLog.error("FAILED TO REQUEST ACTIVITY UPDATES.  googleApiClient not connected");
            return;
        }
        long interval = Settings.values.getLong("activityRecognitionInterval", 10000);
        TSLog.info("Request activity updates: " + interval);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, interval, activityRecognitionIntent);
    }
    /**
     * Silently does nothing when the client is missing or disconnected.
     */
    private void removeActivityUpdates() {
        // Guard #1 -  Ensure GooglePlayServices is still connected
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityRecognitionIntent);
    }
    /**
     * Fired when a one-shot location request times out.
     */
    final void onLocationTimeout()
    {
        TSLog.info("location timeout");
        if (enabled && !started) {
            sendStartResponse();
        }
        if (stationaryAcquirePending) {
            // Fall back to the last-known location as stationary location.
            forceStationaryFromLastLocation();
        } else if (enabled && (isMoving != null) && isMoving && !locationUpdatesRequested) {
            // Supposed to be moving.  Request location-updates again.
            isMoving = null;
            setPace(true);
        }
        Bundle data = new Bundle();
        data.putString("name", ACTION_GET_CURRENT_POSITION);
        data.putBoolean("response", true);
        data.putBoolean("success", false);
        data.putInt("code", LOCATION_ERROR_TIMEOUT);
        data.putString("message", "Timeout");

        EventBus.getDefault().post(data);
        if (!enabled) {
            stopSelf();
        }
    }

    /**
     * Force-acquire a stationary location using lastKnownLocation.
     */
    private void forceStationaryFromLastLocation()
    {
        stationaryAcquirePending = false;
        Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastKnownLocation != null) {
            TSLog.info("Force acquire stationary location with last-known-location");
            Bundle extras = lastKnownLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("action", ACTION_ON_MOTION_CHANGE);
            lastKnownLocation.setExtras(extras);
            List<Location> locations = new ArrayList<Location>();
            locations.add(lastKnownLocation);
            onEventBackgroundThread(LocationResult.create(locations));
        } else {
            TSLog.warn("Failed to acquire stationary location from last-known-location");
        }
    }

    /**
     * Request a single location with a timeout.
     */
    private void requestOneShotLocation(int timeout, JSONObject commandData)
    {
        // Guard #1 -  Ensure GooglePlayServices is still connected
        if (!checkLocationServicesEnabled() || googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }
        TSLog.notice("Location-services: ONESHOT (timeout: " + timeout + ")");

        try {
            if (!commandData.has("action")) {
                commandData.put("action", "");
            }
            commandData.put("isMoving", isMoving);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocationRequest request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setNumUpdates(1)
            .setExpirationDuration(timeout * 1000)
            .setInterval(0)
            .setFastestInterval(0)
            .setSmallestDisplacement(0);

        // Each location-request must uniquely identify itself so the response can be paired with appropriate callback
        Intent locationIntent = new Intent(this, LocationService.class);
        locationIntent.setAction(commandData.toString());
        // Each request to have unique pending-intent to handle the response
        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode++, locationIntent, PendingIntent.FLAG_ONE_SHOT);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pendingIntent);
        // Set location timeout callback.
        handler.postDelayed(locationTimeoutTask, timeout * 1000);
    }

    /**
     * Returns early when disabled, already requested, invalid, or not connected. A denied-location
     * error is posted only when the app has a task, and the request is registered either way. Any
     * earlier updates intent is removed first, and the new one always uses request code 1 with
     * FLAG_CANCEL_CURRENT.
     */
    private void startLocationUpdates() {
        if (!enabled || locationUpdatesRequested || !Settings.isValid()) {
            return;
        }
        // Guard #1 -  Ensure GooglePlayServices is still connected
        if ((googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }
        if (!checkLocationServicesEnabled() && isAppInForeground()) {
            // Report the error while in the foreground.
            sendLocationError(LOCATION_ERROR_DENIED);
        }
        TSLog.notice("Location-services: ON");

        // Guard #2 -  Cannot allow another locationUpdatesIntent
        if (locationUpdatesIntent != null) {
            stopLocationUpdates();
        }
        JSONObject commandData = new JSONObject();
        try {
            commandData.put("action", ACTION_START);
            commandData.put("isMoving", isMoving);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent locationIntent = new Intent(this, LocationService.class);
        locationIntent.setAction(commandData.toString());
        locationUpdatesIntent = PendingIntent.getService(this, 1, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(Settings.getDesiredAccuracy());
        locationRequest.setInterval(Settings.getLocationUpdateInterval());
        locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
        locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
        locationRequest.setMaxWaitTime(Settings.getDeferTime());
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdatesIntent);

        locationUpdatesRequested = true;
    }
    /**
     * Re-request location-updates after adjusting parameters on the fly
     */
    private void refreshLocationUpdates() {
        if (locationRequest == null || locationUpdatesIntent == null) {
            TSLog.warn("Attempt to refreshLocationUpdates when not updating location");
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdatesIntent);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdatesIntent);
    }
    /**
     * Stop continuous location-updates.
     */
    private void stopLocationUpdates() {
        TSLog.notice("Location-services: OFF");

        // Guard #1 -  Is GoogleApiClient still connected?
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            Log.i(TAG, "* removeLocationUpdates was called while googleApiClient is not connected.  Ignoring");
            return;
        }
        if (locationUpdatesIntent == null) {
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdatesIntent);
        locationUpdatesRequested = false;
        locationUpdatesIntent = null;
        locationRequest = null;
    }
    /**
     * Lazily build the ToneGenerator and return it.
     */
    private ToneGenerator getToneGenerator()
    {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        return toneGenerator;
    }
    /**
     * Play a debug tone on the service's ToneGenerator
     */
    private void playTone(String identifier)
    {
        int tone = 0;
        int duration = 1000;
        if (identifier.equals("beep")) {
            tone = ToneGenerator.TONE_PROP_BEEP;
        } else if (identifier.equals("beep_beep_beep")) {
            tone = ToneGenerator.TONE_CDMA_CONFIRM;
        } else if (identifier.equals("long_beep")) {
            tone = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        } else if (identifier.equals("doodly_doo")) {
            tone = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        } else if (identifier.equals("chirp_chirp_chirp")) {
            tone = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        } else if (identifier.equals("dialtone")) {
            tone = ToneGenerator.TONE_SUP_RINGTONE;
        } else if (identifier.equals("location_error")) {
            tone = ToneGenerator.TONE_SUP_INTERCEPT_ABBREV;
        } else if (identifier.equals("reject_location")) {
            tone = ToneGenerator.TONE_PROP_ACK;
        } else if (identifier.equals("stop_timeout_reset")) {
            tone = ToneGenerator.TONE_SUP_PIP;
        } else if (identifier.equals("stop_timeout_start")) {
            tone = ToneGenerator.TONE_CDMA_DIAL_TONE_LITE;
        }

        if (debug) {
            getToneGenerator().startTone(tone, duration);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onDestroy() {
        TSLog.header("BackgroundGeolocationService destroyed");
        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Clears the instance, unregisters from EventBus, closes the database, and cancels the stop
     * timer and heartbeat in every case. Updates, geofence monitoring and the client itself are
     * released only when the client is still connected.
     */
    private void releaseResources() {
        instance = null;
        EventBus eventBus = EventBus.getDefault();
        synchronized(eventBus) {
             eventBus.unregister(this);
        }
        if (database != null) {
            database.close();
        }
        resetStopTimer();
        stopHeartbeat();

        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }
        removeActivityUpdates();
        stopLocationUpdates();
        TSGeofence.stopMonitoring();
        googleApiClient.disconnect();
    }

    /**
     * Convert Location into JSON data for POSTing to server
     *
     * @param location
     * @param activity
     * @return {JSONObject}
     */
   public static JSONObject locationToJson(Location location, DetectedActivity activity) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        df.setTimeZone(tz);
        Bundle extras = location.getExtras();
        JSONObject json;

        boolean isMoving = false;

        try {
            json = new JSONObject();
            JSONObject coords = new JSONObject();
            JSONObject jsonActivity = new JSONObject();

            // location model event is null by default.  It may be set by motionchange or geofence.
            String event = null;
            // org.json's put with a null value removes the key, so "event" is present only when
            // set below.
            json.put("event", event);

            // All location-properties are grouped within "coords" {}
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());

            if (activity != null) {
                jsonActivity.put("type", getActivityName(activity.getType()));
                jsonActivity.put("confidence", activity.getConfidence());
                json.put("activity", jsonActivity);
            }

            JSONObject androidExtras = null;

            if (extras != null) {
                // A missing "isMoving" extra reads as false.
                isMoving = extras.getBoolean("isMoving");
                if (extras.containsKey("action") && extras.getString("action").equalsIgnoreCase(ACTION_ON_MOTION_CHANGE)) {
                    event = EVENT_MOTIONCHANGE;
                }

                if (extras.containsKey("odometer")) {
                    json.put("odometer", extras.getFloat("odometer"));
                }
                if (extras.containsKey("options")) {
                    JSONObject data = new JSONObject(extras.getString("options"));
                    if (data.has("extras")) {
                        androidExtras = data.getJSONObject("extras");
                    }
                }
                // Battery state.
                if (extras.containsKey("is_charging")) {
                    JSONObject battery = new JSONObject();
                    battery.put("is_charging", extras.getBoolean("is_charging"));
                    battery.put("level", extras.getFloat("battery_level"));
                    json.put("battery", battery);
                }
                if (extras.containsKey("geofence_identifier")) {
                    JSONObject geofence = new JSONObject();
                    geofence.put("identifier", extras.getString("geofence_identifier"));
                    geofence.put("action", extras.getString("geofence_action"));
                    json.put("geofence", geofence);

                    event = EVENT_GEOFENCE;
                }
            }

            // Merge configured #extras with the extras from the request options.
            JSONObject newExtras = new JSONObject();

            List<JSONObject> list = new ArrayList<JSONObject>();

            // Configured extras are merged first and request-option extras second, so later keys
            // overwrite earlier ones: {"a":1,"b":2} and {"b":3} give {"a":1,"b":3}.
            if (Settings.values.containsKey("extras")) {
                JSONObject jsonParamsExtras = new JSONObject(Settings.values.getString("extras"));
                list.add(jsonParamsExtras);
            }

            if (androidExtras != null) {
                list.add(androidExtras);
            }

            if (!list.isEmpty()) {
                Iterator<JSONObject> it = list.iterator();
                while (it.hasNext()) {
                    JSONObject jsonParams = it.next();
                    Iterator<String> iter = jsonParams.keys();
                    String key;
                    while (iter.hasNext()) {
                        key = iter.next();
                        newExtras.put(key, jsonParams.get(key));
                    }
                }
                json.put("extras", newExtras);
            }

            json.put("event", event);
            json.put("is_moving", isMoving);
            // A new uuid is made on every call, so the same location converted twice gets two
            // different uuids.
            json.put("uuid", UUID.randomUUID());
            json.put("coords", coords);
            json.put("timestamp", df.format(location.getTime()));
        } catch (JSONException e) {
            Log.e(TAG, "JSON failure in locationToJson");
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Wraps the triggering location's JSON with the first triggering geofence's id and its
     * transition. Any transition other than enter or exit is reported as DWELL.
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent geofencingEvent, DetectedActivity activity) {
        JSONObject data = new JSONObject();
        Location location = geofencingEvent.getTriggeringLocation();
        Geofence geofence = geofencingEvent.getTriggeringGeofences().get(0);
        String action = "";

        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            default:
                action = "DWELL";
                break;
        }
        try {
            data.put("location", BackgroundGeolocationService.locationToJson(location, activity));
            data.put("identifier", geofence.getRequestId());
            data.put("action", action);
        } catch (JSONException e) {
            TSLog.error("JSON failure in geofencingEventToJson");
            e.printStackTrace();
        }
        return data;
    }
}
