/*
 * Runs each request on the IntentService worker thread. onHandleIntent fetches the URL, lets reply
 * reshape the body, and always broadcasts exactly one intent, so every start gets an answer. Any
 * exception in fetching or reshaping becomes an empty data string.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the "url" extra and broadcasts the reply as the "data" extra under the action that the
 * subclass gives; a failed request broadcasts an empty reply, so that the receiver's own error
 * path runs.
 */
public abstract class HttpRequestService extends IntentService {

    private final String action;

    protected HttpRequestService(String action) {
        // The same action string also names the worker thread.
        super(action);
        this.action = action;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String reply;
        try {
            // Catching Exception also covers the JSON errors that an overriding reply may throw.
            reply = reply(fetch(intent.getStringExtra("url")), intent);
        } catch (Exception e) {
            e.printStackTrace();
            reply = "";
        }
        sendBroadcast(new Intent(action).putExtra("data", reply));
    }

    /** What the receiver reads of the reply. */
    protected String reply(String body, Intent intent) throws Exception {
        return body;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 15 seconds, so a stalled server ends the request with an exception
        // instead of holding the worker.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // An error status of 400 or above makes getInputStream throw, and onHandleIntent turns
        // that into an empty reply.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // The body is decoded as UTF-8, whatever charset the server declares.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            // Runs after the stream is closed, on success or failure.
            connection.disconnect();
        }
    }
}
