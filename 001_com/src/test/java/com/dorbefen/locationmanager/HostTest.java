/*
 * Base class run under RobolectricTestRunner that plays both the host app and the device.
 * setUpHost resets static library state that would otherwise survive between tests in one sandbox.
 * It then registers the test on the EventBus so every posted object lands in events, installs a
 * package under the Play services name and sends a charging battery at 45%. Host-side helpers
 * write the config, start services and post command Bundles. Device-side helpers deliver fixes,
 * run queued IntentService intents and advance the main looper. tearDownHost destroys each started
 * service, unregisters from the bus, closes the static mock and stops the server.
 */
package com.dorbefen.locationmanager;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationDatabase;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host app and the device in one: writes the config, starts the service, posts commands and
 * collects what comes back on the bus; delivers battery state, providers and location intents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected SharedPreferences prefs;
    protected LocationManager locationManager;
    /**
     * Bus deliveries and server handler threads can append while the test thread iterates, which a
     * copy-on-write list tolerates.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<Object>();
    /**
     * Kept so teardown can destroy each service it started.
     */
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    /**
     * A Mockito static mock stays active on its thread until closed. Teardown closes it so the
     * next test can stub Settings again.
     */
    private MockedStatic<Settings> licence;
    private HttpServer server;
    /** What the local server answers, and the requests it got: "METHOD body X-Token". */
    protected int status = 200;
    /**
     * An empty body is answered with no response body at all.
     */
    protected String body = "";
    protected final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("TSLocationManager", Context.MODE_PRIVATE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Static state of the library outlives a test in the same sandbox.
        Settings.values.clear();
        // Nulling the helper singleton by reflection makes the next getInstance build a new
        // helper.
        Field db = LocationDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // Geofences and their PendingIntent are static as well, so they are cleared here too.
        TSGeofence.removeAll();
        TSGeofence.pendingIntent = null;
        // Registered before any service starts, so no early post is missed.
        EventBus.getDefault().register(this);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Sticky, so a later registerReceiver with a null receiver for ACTION_BATTERY_CHANGED
        // returns this intent at once. That gives 45/100 = 0.45 as the battery level the tests
        // expect.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    @After
    public void tearDownHost() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        EventBus.getDefault().unregister(this);
        // Null when the test never called licensed.
        if (licence != null) {
            licence.close();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** A local HTTP server on 127.0.0.1, port chosen now; returns its url. */
    protected String serve() throws IOException {
        // Port 0 lets the OS pick a free port, which getAddress().getPort() then reads.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is recorded as "METHOD body token". A missing X-Token header records as
            // "null".
            requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // In HttpServer a length of -1 means no body and 0 would mean chunked, hence the
            // mapping for an empty body.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
    }

    /** Idles the main looper, where Volley delivers, until done or 10 s. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // 200 passes of 50 ms give about 10 s. On timeout it returns quietly, so the caller's
        // asserts report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * greenrobot EventBus matches subscribers by supertype by default, so an Object parameter
     * receives every post.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** Tries begin behind the licence check: its two static calls answer yes. No key is made. */
    protected void licensed() {
        // CALLS_REAL_METHODS leaves every other static Settings method real, and only the two
        // calls below are stubbed.
        licence = mockStatic(Settings.class, CALLS_REAL_METHODS);
        licence.when(() -> Settings.activityIsLoaded(anyString())).thenReturn(true);
        licence.when(Settings::isValid).thenReturn(true);
    }

    protected void config(String json) {
        // commit writes synchronously, so the value is stored before the next line starts a
        // service.
        prefs.edit().putString("config", json).commit();
    }

    /** The host app's switch for tracking, as the scheduler sets it too. */
    protected void enabled() {
        prefs.edit().putBoolean("enabled", true).commit();
    }

    protected BackgroundGeolocationService start(String command) {
        Intent intent = new Intent(app, BackgroundGeolocationService.class);
        if (command != null) {
            intent.putExtra("command", command);
        }
        return startWith(intent);
    }

    protected BackgroundGeolocationService startWith(Intent intent) {
        return startService(BackgroundGeolocationService.class, intent);
    }

    /** Creates and starts a service as the system would; it is destroyed after the test. */
    protected <T extends android.app.Service> T startService(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent);
        services.add(controller);
        // Runs onCreate and then onStartCommand with flags 0 and startId 1.
        return controller.create().startCommand(0, 1).get();
    }

    protected void hostAppLauncher() throws Exception {
        // Registers an activity with a MAIN/LAUNCHER filter under the app's package, so a launcher
        // lookup for that package resolves.
        ComponentName main = new ComponentName(app.getPackageName(), "host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Posts a command Bundle: name, then key/value pairs. */
    protected void post(String name, Object... pairs) {
        Bundle command = new Bundle();
        command.putString("name", name);
        // Arguments alternate key, value, key, value. An odd count throws at pairs[i + 1]. The
        // runtime type of each value picks the put method, and anything else, null included, is
        // stored as String.valueOf. For example, ("isMoving", true) becomes putBoolean.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Boolean) {
                command.putBoolean((String) pairs[i], (Boolean) value);
            } else if (value instanceof Integer) {
                command.putInt((String) pairs[i], (Integer) value);
            } else if (value instanceof Double) {
                command.putDouble((String) pairs[i], (Double) value);
            } else if (value instanceof Float) {
                command.putFloat((String) pairs[i], (Float) value);
            } else {
                command.putString((String) pairs[i], String.valueOf(value));
            }
        }
        EventBus.getDefault().post(command);
    }

    /** The last reply or event Bundle of that name, or null. */
    protected Bundle reply(String name) {
        Bundle found = null;
        for (Object event : events) {
            // Only Bundles holding a "response" key count, so the test's own posted commands of
            // the same name are skipped. The last match wins.
            if (event instanceof Bundle && name.equals(((Bundle) event).getString("name")) && ((Bundle) event).containsKey("response")) {
                found = (Bundle) event;
            }
        }
        return found;
    }

    protected int count(Class<?> type) {
        int n = 0;
        for (Object event : events) {
            // isInstance also counts subclasses of type.
            if (type.isInstance(event)) {
                n++;
            }
        }
        return n;
    }

    protected static Location location(double latitude, double longitude, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        // The fix is stamped with the wall clock and elapsed realtime at call time, so it reads as
        // fresh.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device: the fix reaches each pending location request, and LocationService runs its intents. */
    protected void deliver(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        runStarted(LocationService.class);
    }

    /** changePace to moving, and the device answers the motion-change request. */
    protected void moving() {
        post("changePace", "isMoving", true);
        // Advances the main looper by 2 s of posted work before the fix is delivered.
        idle(2);
        deliver(location(45.501, -73.5, 10, 5));
    }

    /** Runs the intents started for an intent service of the library, as the system would. */
    protected void runStarted(Class<? extends android.app.IntentService> type) {
        Intent intent;
        // Drains the whole started-service queue. Intents for other classes are consumed and
        // dropped, not put back.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                try {
                    // A fresh service per intent. onHandleIntent is protected, so it is called by
                    // reflection.
                    android.app.IntentService service = Robolectric.buildService(type).create().get();
                    java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    // ReflectiveOperationException includes InvocationTargetException, so an
                    // exception inside onHandleIntent fails the test as an AssertionError.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The device's location request that carries this action, or null. */
    protected android.app.PendingIntent locationRequest(String action) {
        for (android.app.PendingIntent pending : shadowOf(locationManager).getLocationUpdatePendingIntents()) {
            // Matches the action as a JSON fragment inside the saved intent's action string. A
            // request whose intent has no action would throw here.
            if (shadowOf(pending).getSavedIntent().getAction().contains("\"action\":\"" + action + "\"")) {
                return pending;
            }
        }
        return null;
    }

    protected boolean requested(String action) {
        return locationRequest(action) != null;
    }

    protected void idle(long seconds) {
        // idleFor advances the looper clock and runs delayed tasks that fall due within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected int stored() {
        // A fresh store object over the shared helper, used only to count rows.
        return new SqliteLocationDatabase(app).count();
    }
}
