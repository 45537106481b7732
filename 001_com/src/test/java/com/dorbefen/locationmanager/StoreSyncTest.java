/*
 * Exercises the location store and its HTTP sync through bus commands, and also through
 * SqliteLocationDatabase called directly. Most tests first call running, which licenses, writes a
 * config, enables and starts the service. Sync tests point url at the address serve returns, read
 * back the recorded requests, and set its answer through status and body. Asynchronous results are
 * waited for with await on a condition, such as a reply appearing or the store emptying. The
 * odometer and autoconfigure tests rebuild the host with tearDownHost and setUpHost to see what
 * survives.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationDatabase;

import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Stored locations, HTTP sync, autoSync, odometer, autoconfigure. */
public class StoreSyncTest extends HostTest {

    /**
     * The config is written before start. A later change needs a setConfig post, as the autoSync
     * test does.
     */
    private void running(String config) {
        licensed();
        config(config);
        enabled();
        start(null);
    }

    private void insert(String uuid) {
        // The location is sent as a JSON string, and the uuid given here is what the insert reply
        // echoes back.
        post("insertLocation", "location", "{\"uuid\":\"" + uuid + "\",\"coords\":{}}");
    }

    /**
     * Returns the reply once await sees it. A caller that could still see an earlier reply of the
     * same name clears events first.
     */
    private Bundle awaitReply(String name) throws InterruptedException {
        await(() -> reply(name) != null);
        return reply(name);
    }

    @Test
    public void storedLocationCommands() throws Exception {
        running("{}");
        insert("a");
        assertTrue(reply("insertLocation").getBoolean("success"));
        assertEquals("a", reply("insertLocation").getString("uuid"));
        // Without a uuid, the insert reply reports failure and carries an error key.
        post("insertLocation", "location", "{\"coords\":{}}");
        assertFalse(reply("insertLocation").getBoolean("success"));
        assertTrue(reply("insertLocation").containsKey("error"));
        post("getLocations");
        assertEquals("a", new JSONArray(reply("getLocations").getString("data")).getJSONObject(0).getString("uuid"));
        post("getCount");
        assertEquals(1, reply("getCount").getInt("count"));
        post("clearDatabase");
        assertEquals(0, stored());
    }

    @Test
    public void storeRules() throws Exception {
        SqliteLocationDatabase db = new SqliteLocationDatabase(app);
        db.open();
        // persist returns false when its second argument is 0. With 2, each of the three calls
        // below returns true.
        assertFalse(db.persist(new JSONObject("{\"uuid\":\"0\"}"), 0));
        for (int i = 1; i <= 3; i++) {
            assertTrue(db.persist(new JSONObject("{\"uuid\":\"" + i + "\"}"), 2));
        }
        List<LocationRecord> records = db.getAllForSync();
        // Three records went in, but sync sees only 2 and 3, in that order.
        assertEquals(Arrays.asList("2", "3"), Arrays.asList(records.get(0).uuid, records.get(1).uuid));
        // Records already handed out for sync are held back from a second getAllForSync until they
        // are unlocked or destroyed.
        assertTrue(db.getAllForSync().isEmpty());
        db.unlock(records.get(0));
        db.destroy(records.get(1));
        // Unlocking 2 makes it available to sync again, while destroying 3 removes it.
        assertEquals("2", db.getAllForSync().get(0).uuid);
        db.persist(new JSONObject("{\"uuid\":\"4\"}"), -1);
        // Backdating record 2's timestamp to 2000 lets purge(1) remove it. Only 4, stored just
        // now, is left.
        LocationDatabase.getInstance(app).getWritableDatabase().execSQL("UPDATE locations SET timestamp = '2000-01-01T00:00:00.000Z' WHERE id = ?", new Object[] {records.get(0).id});
        db.purge(1);
        assertEquals(1, db.count());
        assertEquals("4", db.getAll().get(0).uuid);
    }

    @Test
    public void maxDaysToPersistZeroStoresNothing() {
        running("{\"maxDaysToPersist\":0}");
        deliver(location(45.5, -73.5, 10, 0));
        // The location still reaches the bus once; only storing is skipped.
        assertEquals(1, count(Location.class));
        assertEquals(0, stored());
    }

    @Test
    public void syncSendsEachRecordAndDeletesThem() throws Exception {
        running("{\"url\":\"" + serve() + "\",\"method\":\"PUT\",\"params\":{\"device\":\"d1\"},\"headers\":{\"X-Token\":\"t\"}}");
        insert("a");
        insert("b");
        post("sync");
        // The second sync comes while the first is still in flight, so it is refused with the
        // pending message.
        post("sync");
        assertEquals("A sync action is already pending", reply("sync").getString("message"));
        // Clearing events drops the refusal, so awaitReply waits for the first sync's own reply.
        events.clear();
        Bundle reply = awaitReply("sync");
        assertTrue(reply.getBoolean("success"));
        assertEquals(2, new JSONArray(reply.getString("data")).length());
        assertEquals(2, requests.size());
        // Each recorded request must start with the method, then the body with params at its top
        // level and the record under location. It must end with the X-Token header value.
        assertTrue(requests.get(0).startsWith("PUT {\"device\":\"d1\",\"location\":{\"uuid\":\""));
        assertTrue(requests.get(0).endsWith(" t"));
        assertEquals(0, stored());
    }

    @Test
    public void batchSyncSendsBatchesOfMaxBatchSize() throws Exception {
        running("{\"url\":\"" + serve() + "\",\"batchSync\":true,\"maxBatchSize\":2}");
        insert("a");
        insert("b");
        insert("c");
        post("sync");
        assertTrue(awaitReply("sync").getBoolean("success"));
        // Three records with maxBatchSize 2 must go out as two requests, 2 + 1.
        assertEquals(2, requests.size());
        // split("uuid").length - 1 counts the uuid keys in one request body. The sum over both
        // requests plus the store, now 0, must be 3, so no record is sent twice or lost.
        assertEquals(3, stored() + requests.stream().mapToInt(r -> r.split("uuid").length - 1).sum());
        assertEquals(0, stored());
    }

    @Test
    public void failedSyncUnlocksAndReportsTheResponse() throws Exception {
        status = 500;
        body = "down";
        running("{\"url\":\"" + serve() + "\"}");
        insert("a");
        post("sync");
        assertFalse(awaitReply("sync").getBoolean("success"));
        assertEquals(500, reply("http").getInt("status"));
        assertEquals("down", reply("http").getString("responseText"));
        // The failed record is unlocked, so a fresh database instance can take it for sync again.
        assertEquals(1, new SqliteLocationDatabase(app).getAllForSync().size());
    }

    @Test
    public void syncWithoutNetworkOrWithoutUrl() throws Exception {
        running("{\"url\":\"" + serve() + "\"}");
        insert("a");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes sync answer No network connection before any request is
        // made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        post("sync");
        assertEquals("No network connection", reply("sync").getString("message"));
        // Without a url, sync hands the records back in its data and empties the store, making no
        // HTTP request.
        Settings.values.remove("url");
        post("sync");
        assertEquals("a", new JSONArray(reply("sync").getString("data")).getJSONObject(0).getString("uuid"));
        assertEquals(0, stored());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void syncStartCommandSyncsAtOnce() throws Exception {
        config("{\"url\":\"" + serve() + "\"}");
        // The record is persisted before the service exists, so the sync start command has
        // something to send at once. The service then stops itself after replying.
        new SqliteLocationDatabase(app).persist(new JSONObject("{\"uuid\":\"a\"}"), -1);
        licensed();
        BackgroundGeolocationService service = start("sync");
        assertTrue(awaitReply("sync").getBoolean("success"));
        assertEquals(1, requests.size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void autoSyncSendsEachStoredLocationOrOneBatch() throws Exception {
        running("{\"url\":\"" + serve() + "\",\"autoSync\":true}");
        deliver(location(45.5, -73.5, 10, 0));
        // Under autoSync, the single delivered fix must go out as one request and leave the store
        // empty.
        await(() -> stored() == 0);
        assertEquals(1, requests.size());

        config("{\"batchSync\":true}");
        // setConfig makes the running service pick up batchSync from the new config.
        post("setConfig");
        Location first = location(45.6, -73.5, 10, 0);
        Location second = location(45.7, -73.5, 10, 0);
        for (Location location : new Location[] {first, second}) {
            Bundle extras = new Bundle();
            extras.putString("action", "start");
            // Both locations carry an action extra and arrive together as one LocationResult
            // posted on the bus.
            location.setExtras(extras);
        }
        EventBus.getDefault().post(LocationResult.create(Arrays.asList(first, second)));
        await(() -> requests.size() == 2 && stored() == 0);
        // The second request must hold both uuids, so they go out as one batch and not as two
        // posts.
        assertEquals(2, requests.get(1).split("uuid").length - 1);
    }

    @Test
    public void odometerAccumulatesSurvivesRestartAndResets() throws Exception {
        running("{}");
        deliver(location(45.5, -73.5, 10, 0));
        moving();
        // a fix of terrible accuracy without speed is left out: the next one counts from 45.501
        idle(2);
        deliver(location(45.6, -73.5, 500, 0));
        idle(2);
        deliver(location(45.511, -73.5, 10, 5));
        post("getOdometer");
        float meters = reply("getOdometer").getFloat("data");
        // 0.001 degree of latitude is about 111 m and 0.010 degree about 1112 m. So 45.5 to 45.501
        // to 45.511 sums to about 1223 m, checked within 5 m.
        assertEquals(111 + 1112, meters, 5);
        // Rebuilding the host checks that the odometer survives a restart with exactly the same
        // value.
        tearDownHost();
        setUpHost();
        running("{}");
        post("getOdometer");
        assertEquals(meters, reply("getOdometer").getFloat("data"), 0);
        post("resetOdometer");
        post("getOdometer");
        assertEquals(0, reply("getOdometer").getFloat("data"), 0);
    }

    @Test
    public void autoconfigureStoresKnownSettingsOrParams() throws Exception {
        body = "{\"distanceFilter\":30}";
        // The served config carries distanceFilter 30, which must replace the 10 written locally.
        // The raw body must be kept under the config preference.
        running("{\"configureUrl\":\"" + serve() + "\",\"distanceFilter\":10}");
        await(() -> Settings.getDistanceFilter() == 30);
        assertEquals(30f, Settings.getDistanceFilter(), 0);
        assertEquals(body, prefs.getString("config", null));

        body = "{\"token\":\"abc\"}";
        tearDownHost();
        setUpHost();
        // A served key that is no known setting, token here, must be stored whole as the params
        // string, with no error reply.
        running("{\"configureUrl\":\"" + serve() + "\"}");
        await(() -> Settings.values.containsKey("params"));
        assertEquals(body, Settings.values.getString("params"));
        assertNull(reply("error"));
    }
}
