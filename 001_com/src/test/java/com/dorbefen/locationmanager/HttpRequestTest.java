/*
 * Tests HttpRequest two ways. One test makes a real round trip through a Volley queue to the local
 * server. The other calls parseNetworkResponse directly to check the status rules. The success and
 * error listeners both write the same AtomicReference, so result holds whichever arrives.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** HttpRequest (002_locationmanager reruns this class against its copy). */
public class HttpRequestTest extends HostTest {

    /**
     * Written by a Volley callback and read by the await condition on the test thread.
     */
    private final AtomicReference<Object> result = new AtomicReference<Object>();

    private HttpRequest request(String url) throws Exception {
        return new HttpRequest(Request.Method.POST, url, new JSONObject("{\"location\":{\"uuid\":\"u1\"}}"),
                new JSONObject("{\"X-Token\":\"secret\"}"), result::set, result::set);
    }

    private Response<?> parse(int status, String text) throws Exception {
        // Parses a made-up NetworkResponse without queueing the request, so the url is never
        // contacted.
        return request("http://127.0.0.1/").parseNetworkResponse(new NetworkResponse(status, text.getBytes(), Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void postsWithTheConfiguredHeadersAndParsesTheReply() throws Exception {
        body = "{\"ok\":true}";
        // ServiceHttpStack ignores its constructor argument, which is why null is passed.
        RequestQueue queue = Volley.newRequestQueue(app, new ServiceHttpStack(null));
        queue.add(request(serve()));
        await(() -> result.get() != null);
        assertTrue(((JSONObject) result.get()).getBoolean("ok"));
        // The recorded line shows the JSON body posted as-is and the headers object turned into an
        // X-Token request header.
        assertEquals("POST {\"location\":{\"uuid\":\"u1\"}} secret", requests.get(0));
        // HttpRequest also posts an "http" Bundle carrying the status and response text, which
        // reply finds.
        Bundle http = reply("http");
        assertEquals(200, http.getInt("status"));
        assertEquals("{\"ok\":true}", http.getString("responseText"));
    }

    @Test
    public void statusRules() throws Exception {
        // 201 and 204 with empty bodies both count as success.
        for (int status : new int[] {201, 204}) {
            assertTrue(parse(status, "").isSuccess());
            assertEquals(status, reply("http").getInt("status"));
        }
        // A 200 with a non-JSON body still succeeds, yielding an empty JSONObject.
        Response<?> notJson = parse(200, "accepted");
        assertTrue(notJson.isSuccess());
        assertEquals(0, ((JSONObject) notJson.result).length());
        assertFalse(parse(401, "").isSuccess());
        // A 500 fails with a message naming the status, and the reply Bundle still carries the
        // body text.
        Response<?> failure = parse(500, "down");
        assertNotNull(failure.error);
        assertEquals("Invalid server response; status: 500", failure.error.getMessage());
        assertEquals("down", reply("http").getString("responseText"));
    }
}
