/*
 * Sends one accepted fix to the order's server on LocationService's worker thread: a POST of
 * {"lat","lng","accuracy","time"} (time being the fix's own) with the bearer token. A 2xx answer
 * ends it. An I/O error or a 5xx answer is tried again after a short pause, at most tries times
 * in all, and no more once LocationService.isTracking is false. A 4xx answer means the server
 * takes no more positions for this token, as when the order is delivered, and the service stops
 * itself. Like the rest of this thread, it reads no instance field of the service.
 */
package unnamed;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.quaromex.driver.LocationService;

/** Posts one fix to the endpoint, trying again on server and network errors. */
public final class BackgroundTask implements Runnable {

    /** Pause before a send is tried again. */
    private static final long RETRY_PAUSE_MS = 1_000L;
    private static final int TIMEOUT_MS = 15_000;

    private final LocationService service;
    private final String token;
    private final Location location;
    private final String endpoint;
    private final int tries;

    public BackgroundTask(LocationService service, String token, Location location, String endpoint, int tries) {
        this.service = service;
        this.token = token;
        this.location = location;
        this.endpoint = endpoint;
        this.tries = tries;
    }

    @Override
    public void run() {
        final byte[] body;
        try {
            body = new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("time", location.getTime())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // Only a NaN or infinite coordinate gets here; such a fix is not sent.
            return;
        }
        for (int attempt = 1; attempt <= tries; attempt++) {
            if (attempt > 1) {
                try {
                    Thread.sleep(RETRY_PAUSE_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!LocationService.isTracking) {
                    return;
                }
            }
            final int code;
            try {
                code = post(body);
            } catch (IOException e) {
                continue;
            }
            if (code >= 500) {
                continue;
            }
            // A 4xx answer: no more positions for this token.
            if (code >= 400) {
                service.stopSelf();
            }
            return;
        }
    }

    /** Sends the body once and gives the answer's status code. */
    private int post(byte[] body) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
