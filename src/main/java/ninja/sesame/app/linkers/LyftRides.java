/*
 * Keeps GlobalState.rideComparison filled with Lyft ETA and cost data for a location, fetching a
 * new bearer token first when needed. fetchRideEstimates checks the token stored in preferences
 * under lyft_auth_granted. If that token is missing or expired, it posts to the token endpoint
 * with LyftTokenCallback, which saves the new token and runs the fetch again on the main thread.
 * Once the token is valid, it starts two parallel LyftApiFetchTasks, one for ETA and one for cost.
 * Each task passes its response to its own LyftEstimatesCallback, which parses it into
 * rideComparison and posts onSuccess to the main thread. Static counters shared across calls limit
 * token requests to three and error retries to five for each callback class.
 */
package ninja.sesame.app.linkers;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.background.BackgroundTasks;
import ninja.sesame.app.background.LocationProvider;
import ninja.sesame.app.models.RideComparison;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.Prefs;

/**
 * Fetches Lyft ride estimates, authenticating with a bearer access token.
 */
public class LyftRides {
    /**
     * Counts the token requests made for the current fetch across recursive calls; it is reset
     * when a valid token is seen, when a token is saved, or when the limit is reached.
     */
    private static long retryCount = 0;

    public static void fetchRideEstimates(final Location l, final Runnable onSuccess) {
        Location location = l;
        // A null argument falls back to the last known location; if that is null too, nothing is
        // fetched and onSuccess never runs.
        if (location == null) {
            location = LocationProvider.getLastLocation();
        }

        if (location != null) {
            boolean accessTokenValid = isTokenValid();

            // With no valid token, up to three token requests are made as retryCount goes from 0
            // to 1 to 2 to 3; a fourth call that still finds no valid token takes the final
            // branch, resets the count and stops.
            if (!accessTokenValid && retryCount < 3) {
                retryCount += 1;
                // The retry gets its own copy of the location, so it runs with these same
                // coordinates.
                final Location l1 = new Location(location);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        fetchRideEstimates(l1, onSuccess);
                    }
                };

                // token is expired or non-existent, so we need to get a new one
                new BackgroundTasks.PostTask(new LyftTokenCallback(r))
                        .execute("https://launcher-service.example/app/auth/lyft_get_token.php");
            } else if (accessTokenValid) {
                retryCount = 0;

                String lat = Double.toString(location.getLatitude());
                String lng = Double.toString(location.getLongitude());
                // The reset happens before either request starts, so it cannot run after a
                // response has already written its values.
                GlobalState.rideComparison.resetRideIds(RideComparison.ServiceType.LYFT);
                // Both requests run on the thread-pool executor, so they proceed in parallel; the
                // format string and the coordinates go in as separate parameters and are joined in
                // doInBackground.
                new LyftApiFetchTask(new LyftEstimatesCallback(onSuccess))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://api.lyft.com/v1/eta?lat=%s&lng=%s", lat, lng);
                new LyftApiFetchTask(new LyftEstimatesCallback(onSuccess))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://api.lyft.com/v1/cost?start_lat=%s&start_lng=%s", lat, lng);
            } else {
                // the retries are used up: the next request starts over
                retryCount = 0;
            }
        }
    }

    /**
     * A token counts as valid only if one is stored and the current time has not passed its
     * expiresOn; with no stored expiry, the -1 default makes it invalid.
     */
    private static boolean isTokenValid() {
        String accessToken = getAccessToken();
        long expiresOn = getTokenExpiry();
        long now = System.currentTimeMillis();
        return now <= expiresOn && accessToken != null;
    }

    private static String getAccessToken() {
        // get the stored lyft access token
        String accessToken = null;
        String lyftAuth = Prefs.getString("lyft_auth_granted", null);
        if (lyftAuth != null) {
            // Parsed again on every call from the JSON that LyftTokenCallback writes, which has
            // the fields accessToken and expiresOn.
            JsonObject lyftAuthJson = JsonUtils.jsonParser.parse(lyftAuth).getAsJsonObject();
            if (lyftAuthJson.has("accessToken") && !lyftAuthJson.get("accessToken").isJsonNull()) {
                accessToken = lyftAuthJson.get("accessToken").getAsString();
            }
        }
        return accessToken;
    }

    private static long getTokenExpiry() {
        // get the stored lyft token expiration time
        long expiresOn = -1L;
        String lyftAuth = Prefs.getString("lyft_auth_granted", null);
        if (lyftAuth != null) {
            JsonObject lyftAuthJson = JsonUtils.jsonParser.parse(lyftAuth).getAsJsonObject();
            if (lyftAuthJson.has("expiresOn") && !lyftAuthJson.get("expiresOn").isJsonNull()) {
                expiresOn = lyftAuthJson.get("expiresOn").getAsLong();
            }
        }
        return expiresOn;
    }


    private static class LyftTokenCallback extends BackgroundTasks.ResponseHolder {
        /**
         * Static, so failures are counted across all token callbacks; it resets only after a
         * successful token response.
         */
        private static int failureCount = 0;
        /**
         * Holds the runnable built in fetchRideEstimates, which runs the fetch again once a token
         * is saved.
         */
        private Runnable onSuccess = null;

        public LyftTokenCallback(Runnable onSuccess) {
            super();
            this.onSuccess = onSuccess;
        }

        @Override
        public void run() {
            try {
                if (response == null) {
                    // An unreachable server is only echoed; no retry is scheduled, so the fetch
                    // stops here.
                    DebugLog.sendRemoteEcho("ERROR: could not reach Lyft server for access token: server resp is null");

                } else {
                    JsonObject authResponse = JsonUtils.jsonParser.parse(response).getAsJsonObject();

                    if (authResponse.has("error")) {
                        DebugLog.sendRemoteEcho("ERROR: cannot authenticate with Lyft: err='%s', desc='%s', details='%s'",
                                authResponse.get("error").getAsString(),
                                JsonUtils.getStringOrDefault(authResponse, "error_description", "N/A"),
                                JsonUtils.getStringOrDefault(authResponse, "error_detail", "N/A"));
                        // An error response retries the whole fetch after 3 s with the last known
                        // location, at most five times until a success resets the counter.
                        if (failureCount < 5) {
                            failureCount += 1;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchRideEstimates(LocationProvider.getLastLocation(), onSuccess);
                                }
                            }, 3000);
                        }

                    } else {
                        failureCount = 0;

                        String accessToken = (authResponse.has("access_token") ? authResponse.get("access_token").getAsString() : null);
                        // expires_in is read as seconds; a missing field gives 0.
                        long expiresInMs = (authResponse.has("expires_in") ? authResponse.get("expires_in").getAsLong() * 1000L : 0L);
                        long now = System.currentTimeMillis();
                        // The expiry is moved five minutes early, e.g. an expires_in of 3600 gives
                        // now + 3,600,000 - 300,000 ms, about 55 minutes; a missing expires_in
                        // stores a time already past, so the next check fails.
                        long fudge = 1000 * 60 * 5;
                        Prefs.putString("lyft_auth_granted", JsonUtils.toJson("accessToken", accessToken, "expiresOn", now + expiresInMs - fudge));
                        retryCount = 0;

                        if (onSuccess != null) {
                            // Posts the retry runnable to the main thread, where it calls
                            // fetchRideEstimates again with the saved location.
                            new Handler(Looper.getMainLooper()).post(onSuccess);
                        }
                    }
                }
            } catch (Throwable t) {
                // Any parse error or other failure is reported remotely with the raw response
                // instead of being thrown.
                String msg = String.format("Sesame safety net for updating Lyft token: %s", this.getClass().getCanonicalName());
                DebugLog.reportError(AppUtils.buildErrorReport(msg, t, response));
            }
        }
    }

    private static class LyftApiFetchTask extends BackgroundTasks.HttpTask {
        /**
         * Set to false when the request is skipped, so the callback is not run with a null
         * response.
         */
        private boolean shouldNotify = true;
        private boolean authMissing = false;

        public LyftApiFetchTask(BackgroundTasks.ResponseHolder callback) {
            super(callback);
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            InputStream stream = null;

            // check for auth credentials before allowing communication
            String accessToken = getAccessToken();
            long tokenExpiry = getTokenExpiry();
            long now = System.currentTimeMillis();
            // The token is checked again on the worker thread because it may have expired since
            // fetchRideEstimates checked it.
            if (now <= tokenExpiry && accessToken != null) {

                // params[0] is the format and params[1] and params[2] are the latitude and
                // longitude, e.g. '37.7' and '-122.4' give .../eta?lat=37.7&lng=-122.4.
                String url = String.format(params[0], params[1], params[2]);
                super.setUrl(url);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    try {
                        stream = connection.getInputStream();
                    } catch (IOException e) {
                        // On an HTTP error status the error body is read instead, so Lyft's error
                        // JSON reaches the error branch of the callback.
                        stream = connection.getErrorStream();
                    }
                    response = (stream != null ? IOUtils.toString(stream) : null);
                    // an empty body counts as no response
                    if (response != null && response.isEmpty()) {
                        response = null;
                    }
                } catch (Throwable t) {
                    // A connection or read failure leaves response null, which the callback echoes
                    // as a null response.
                    DebugLog.logError("ERROR: unsuccessful communication with Lyft server: %s", t.getLocalizedMessage());
                } finally {
                    IOUtils.closeQuietly(stream);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return response;

            } else {
                this.shouldNotify = false;
                this.authMissing = true;
                return response;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // the request was skipped for lack of a valid token, so refresh it and retry with the same callback
            if (this.authMissing) {
                // Starts the fetch again, which requests a new token, and keeps the original
                // callback's onComplete; the cast holds because this private class is only built
                // with a LyftEstimatesCallback. Each skipped task does this on its own.
                fetchRideEstimates(LocationProvider.getLastLocation(), ((LyftEstimatesCallback) super.callback).onComplete);
            }

            // only notify the callback when the request was actually sent
            if (this.shouldNotify) {
                super.onPostExecute(response);
            }
        }
    }

    private static class LyftEstimatesCallback extends BackgroundTasks.ResponseHolder {
        /**
         * Static and separate from the token callback's counter, so all estimate responses share
         * the same five error retries.
         */
        private static int failureCount = 0;
        private Runnable onComplete = null;

        public LyftEstimatesCallback(Runnable onSuccess) {
            super();
            this.onComplete = onSuccess;
        }

        @Override
        public void run() {
            try {
                if (response == null) {
                    // A null response is echoed with the request URL and is not retried.
                    DebugLog.sendRemoteEcho("ERROR: null response from Lyft API: url=%s", url);

                } else {
                    JsonObject root = JsonUtils.jsonParser.parse(response).getAsJsonObject();

                    if (root.has("error")) {
                        DebugLog.sendRemoteEcho("ERROR: cannot contact Lyft servers: err='%s', desc='%s', details='%s'",
                                root.get("error").getAsString(),
                                JsonUtils.getStringOrDefault(root, "error_description", "N/A"),
                                JsonUtils.getStringOrDefault(root, "error_detail", "N/A"));
                        if (failureCount < 5) {
                            failureCount += 1;
                            final Runnable rr = onComplete;
                            // A retry runs the whole fetch again, so both endpoints are requested
                            // again after 3 s.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchRideEstimates(LocationProvider.getLastLocation(), rr);
                                }
                            }, 3000);
                        }

                    } else {
                        failureCount = 0;

                        // A cost response fills in the display name and the primetime_percentage
                        // string for each ride type, with 'N/A' when the field is absent; entries
                        // without a ride_type are skipped.
                        if (root.has("cost_estimates")) {
                            JsonArray estimates = root.getAsJsonArray("cost_estimates");
                            for (int i = 0; i < estimates.size(); i++) {
                                JsonElement element = estimates.get(i);
                                if (element != null && !element.isJsonNull()) {
                                    JsonObject est = estimates.get(i).getAsJsonObject();
                                    String rideType = JsonUtils.getStringOrDefault(est, "ride_type", null);
                                    if (rideType != null) {
                                        String rideDisplayLabel = JsonUtils.getStringOrDefault(est, "display_name", null);
                                        if (rideDisplayLabel != null && !rideDisplayLabel.isEmpty()) {
                                            GlobalState.rideComparison.setRideDisplayLabel(RideComparison.ServiceType.LYFT, rideType, rideDisplayLabel);
                                        }

                                        String primeTimePercentage = JsonUtils.getStringOrDefault(est, "primetime_percentage", "N/A");
                                        GlobalState.rideComparison.setRidePriceMul(RideComparison.ServiceType.LYFT, rideType, primeTimePercentage);
                                    }
                                }
                            }
                        }

                        // An ETA response fills in the display name and eta_seconds for each ride
                        // type, with -1 when absent; a missing or empty display name leaves the
                        // stored label as it was.
                        if (root.has("eta_estimates")) {
                            JsonArray estimates = root.getAsJsonArray("eta_estimates");
                            for (int i = 0; i < estimates.size(); i++) {
                                JsonElement element = estimates.get(i);
                                if (element != null && !element.isJsonNull()) {
                                    JsonObject est = estimates.get(i).getAsJsonObject();
                                    String rideType = JsonUtils.getStringOrDefault(est, "ride_type", null);
                                    if (rideType != null) {
                                        String rideDisplayLabel = JsonUtils.getStringOrDefault(est, "display_name", null);
                                        if (rideDisplayLabel != null && !rideDisplayLabel.isEmpty()) {
                                            GlobalState.rideComparison.setRideDisplayLabel(RideComparison.ServiceType.LYFT, rideType, rideDisplayLabel);
                                        }

                                        int etaSeconds = JsonUtils.getIntOrDefault(est, "eta_seconds", -1);
                                        GlobalState.rideComparison.setRideEtaSeconds(RideComparison.ServiceType.LYFT, rideType, etaSeconds);
                                    }
                                }
                            }
                        }

                        // Posted on the main thread after each successful response, so one fetch
                        // runs onComplete up to twice.
                        if (onComplete != null) {
                            new Handler(Looper.getMainLooper()).post(onComplete);
                        }
                    }
                }
            } catch (Throwable t) {
                String msg = String.format("Sesame safety net for fetching Lyft status: %s", this.getClass().getCanonicalName());
                DebugLog.reportError(AppUtils.buildErrorReport(msg, t, response));
            }
        }
    }
}
