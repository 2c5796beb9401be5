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

/**
 * Fetches Uber pickup times and price estimates, authenticating with the app's server token.
 */
public class UberRides {
    private static final String serverToken = "YOUR_UBER_SERVER_TOKEN";

    public static void fetchRideEstimates(final Location l, final Runnable onSuccess) {
        Location location = l;
        if (location == null) {
            location = LocationProvider.getLastLocation();
        }

        if (location != null) {
            String lat = Double.toString(location.getLatitude());
            String lng = Double.toString(location.getLongitude());
            GlobalState.rideComparison.resetRideIds(RideComparison.ServiceType.UBER);
            new UberApiFetchTask(new UberEstimatesCallback(onSuccess))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://api.uber.com/v1.2/estimates/time?start_latitude=%s&start_longitude=%s", lat, lng);
            // the price estimate needs an end point, so the pickup point is used for both
            new UberApiFetchTask(new UberEstimatesCallback(onSuccess))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://api.uber.com/v1.2/estimates/price?start_latitude=%1$s&start_longitude=%2$s&end_latitude=%1$s&end_longitude=%2$s", lat, lng);
        }
    }

    private static class UberApiFetchTask extends BackgroundTasks.HttpTask {
        public UberApiFetchTask(BackgroundTasks.ResponseHolder callback) {
            super(callback);
        }

        @Override
        protected String fetchResponse(String... params) {
            String response = null;
            InputStream stream = null;

            String url = String.format(params[0], params[1], params[2]);
            super.setUrl(url);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Authorization", "Token " + serverToken);
                connection.setRequestProperty("Accept-Language", "en_US");
                try {
                    stream = connection.getInputStream();
                } catch (IOException e) {
                    stream = connection.getErrorStream();
                }
                response = (stream != null ? IOUtils.toString(stream) : null);
                // an empty body counts as no response
                if (response != null && response.isEmpty()) {
                    response = null;
                }
            } catch (Throwable t) {
                DebugLog.logError("ERROR: unsuccessful communication with Uber server: %s", t.getLocalizedMessage());
            } finally {
                IOUtils.closeQuietly(stream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }
    }

    private static class UberEstimatesCallback extends BackgroundTasks.ResponseHolder {
        private Runnable onComplete = null;

        public UberEstimatesCallback(Runnable onSuccess) {
            super();
            this.onComplete = onSuccess;
        }

        @Override
        public void run() {
            try {
                if (response == null) {
                    DebugLog.sendRemoteEcho("ERROR: null response from Uber API: url=%s", url);

                } else {
                    JsonObject root = JsonUtils.jsonParser.parse(response).getAsJsonObject();

                    if (root.has("code") || root.has("message")) {
                        DebugLog.sendRemoteEcho("ERROR: cannot contact Uber servers: code='%s', message='%s'",
                                JsonUtils.getStringOrDefault(root, "code", "N/A"),
                                JsonUtils.getStringOrDefault(root, "message", "N/A"));

                    } else {
                        if (root.has("prices")) {
                            JsonArray estimates = root.getAsJsonArray("prices");
                            for (int i = 0; i < estimates.size(); i++) {
                                JsonElement element = estimates.get(i);
                                if (element != null && !element.isJsonNull()) {
                                    JsonObject est = element.getAsJsonObject();
                                    String productId = JsonUtils.getStringOrDefault(est, "product_id", null);
                                    if (productId != null) {
                                        String rideDisplayLabel = JsonUtils.getStringOrDefault(est, "display_name", null);
                                        if (rideDisplayLabel != null && !rideDisplayLabel.isEmpty()) {
                                            GlobalState.rideComparison.setRideDisplayLabel(RideComparison.ServiceType.UBER, productId, rideDisplayLabel);
                                        }

                                        String surgeMultiplier = JsonUtils.getStringOrDefault(est, "surge_multiplier", "1.0");
                                        GlobalState.rideComparison.setRidePriceMul(RideComparison.ServiceType.UBER, productId, surgeMultiplier);
                                    }
                                }
                            }
                        }

                        if (root.has("times")) {
                            JsonArray estimates = root.getAsJsonArray("times");
                            for (int i = 0; i < estimates.size(); i++) {
                                JsonElement element = estimates.get(i);
                                if (element != null && !element.isJsonNull()) {
                                    JsonObject est = element.getAsJsonObject();
                                    String productId = JsonUtils.getStringOrDefault(est, "product_id", null);
                                    if (productId != null) {
                                        String rideDisplayLabel = JsonUtils.getStringOrDefault(est, "display_name", null);
                                        if (rideDisplayLabel != null && !rideDisplayLabel.isEmpty()) {
                                            GlobalState.rideComparison.setRideDisplayLabel(RideComparison.ServiceType.UBER, productId, rideDisplayLabel);
                                        }

                                        int etaSeconds = JsonUtils.getIntOrDefault(est, "estimate", -1);
                                        GlobalState.rideComparison.setRideEtaSeconds(RideComparison.ServiceType.UBER, productId, etaSeconds);
                                    }
                                }
                            }
                        }

                        if (onComplete != null) {
                            new Handler(Looper.getMainLooper()).post(onComplete);
                        }
                    }
                }
            } catch (Throwable t) {
                String msg = String.format("Sesame safety net for fetching Uber status: %s", this.getClass().getCanonicalName());
                DebugLog.reportError(AppUtils.buildErrorReport(msg, t, response));
            }
        }
    }
}
