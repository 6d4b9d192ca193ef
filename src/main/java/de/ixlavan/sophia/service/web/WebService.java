/*
 * Fetches the app config from the config server. The URL is built on the calling thread from the
 * stored server address, language, package and version. The request runs on a single background
 * thread, is parsed as JSON, and the outcome is posted to the main thread. The returned WebRequest
 * only marks cancellation: the fetch still runs, and the flag is checked on the main thread just
 * before the handler is picked.
 */
package de.ixlavan.sophia.service.web;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.service.LocalServiceBinder;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Local service for the requests to the config server. The server's address is a setting: the
 * preference {@link #PREF_CONFIG_SERVER_URL} in {@link #PREFERENCES_NAME}, by default the string
 * resource config_server_url.
 */
public class WebService extends Service {

    /**
     * Renaming this file name or the key makes a stored address unreadable, so getConfigServerUrl
     * falls back to the resource default.
     */
    public static final String PREFERENCES_NAME = "web service";
    public static final String PREF_CONFIG_SERVER_URL = "configServerURL";

    /**
     * The config of a language, e.g. "en_SOPHiA-Config.json", below the server's address.
     */
    private static final String CONFIG_PATH_FORMAT = "%s_SOPHiA-Config.json";
    /**
     * Timeouts in milliseconds: 5000 to connect and 30000 to read.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 5;
    private static final int READ_TIMEOUT = 1000 * 30;

    /**
     * Bound to the main looper so that handler callbacks run on the main thread, whichever thread
     * posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread, so requests run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running fetch and drops queued ones, so the handlers of
        // dropped requests are not called.
        executor.shutdownNow();
    }

    /**
     * @return the address of the config server
     */
    public static String getConfigServerUrl(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(PREF_CONFIG_SERVER_URL, context.getString(R.string.config_server_url));
    }

    /**
     * Requests the full app config from the config server. The handler is called on the main
     * thread.
     */
    public WebRequest requestAppConfig(ResultHandler handler, String packageName, String versionName, String langCode) {
        final WebRequest request = new WebRequest();
        // For language "en" this gives
        // <server>/en_SOPHiA-Config.json?app=<packageName>&version=<versionName>; the Uri builder
        // encodes the path segment and the query values.
        final String url = Uri.parse(getConfigServerUrl(this)).buildUpon()
            .appendPath(String.format(CONFIG_PATH_FORMAT, langCode))
            .appendQueryParameter("app", packageName)
            .appendQueryParameter("version", versionName)
            .build().toString();
        executor.execute(() -> {
            JSONObject result = null;
            try {
                // A body that is not a JSON object throws JSONException, which leaves result null,
                // as does any IOException from get.
                result = new JSONObject(get(url));
            } catch (IOException | JSONException e) {
                Timber.w(e, "Config request failed: %s", url);
            }
            // Copied to a final local so the posted lambda can capture it.
            final JSONObject config = result;
            mainHandler.post(() -> {
                // Exactly one handler method runs per request. A cancel that arrives after the
                // fetch but before this check still ends in onFail.
                if (config != null && !request.isCanceled()) {
                    handler.onResult(request, config);
                } else {
                    handler.onFail(request);
                }
            });
        });
        return request;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // getResponseCode sends the request. Any code other than 200, including other 2xx
            // codes, counts as a failure.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server response: " + responseCode);
            }
            // The stream is closed by try-with-resources before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return ResourceUtil.readStream(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
