/*
 * Turns the Reddit user's subscribed, contributed and moderated subreddits into deep links under
 * each app that opens reddit.com links. syncSubreddits chooses the target apps into a shared
 * static list and starts one RedditRequest per list. Each response goes to a SubredditListHandler,
 * which makes or updates links and asks for the next page while Reddit returns an "after" cursor.
 * RedditRequest reads the stored OAuth tokens; if the access token has expired, it swaps the
 * refresh token for a new one through TokenExchangeHandler and then repeats the same request.
 */
package ninja.sesame.app.linkers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.BackgroundTasks;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.Prefs;

public class SubredditSync {
    /**
     * Sent as the User-Agent header on every Reddit API call made by RedditRequest.
     */
    public static final String userAgent = String.format("android:%s:%s (by /u/example_dev)", "ninja.sesame.app", "0.6.6");
    /**
     * Shared by all pending handlers and read only when each handler runs. A later call to
     * syncSubreddits replaces it for responses that are still in flight.
     */
    private static List<Link.App> targetApps;

    /**
     * A null appId targets every app that getRedditOnlyApps finds; otherwise only that app. The
     * three lists are fetched independently, and only the moderator fetch gets the caller's
     * showToast flag, so at most that chain shows the completion toast and sends
     * LINK_DATA_UPDATED.
     */
    public static void syncSubreddits(String appId, boolean showToast) {
        try {
            if (appId == null) {
                targetApps = getRedditOnlyApps();
            } else {
                targetApps = new ArrayList<Link.App>(1);
                // The cast throws if the stored link is not an App. The catch below swallows that,
                // so none of the fetches start.
                targetApps.add((Link.App)Sesame.linkStore.get(appId));
            }
            DebugLog.logDebug("starting all fetches; target apps: %s", targetApps.toString());
            DebugLog.logDebug("syncing user's subscribed subreddits");
            new RedditRequest(new SubredditListHandler(false)).execute("https://oauth.reddit.com/subreddits/mine/subscriber");
            DebugLog.logDebug("syncing user's contributing subreddits");
            new RedditRequest(new SubredditListHandler(false)).execute("https://oauth.reddit.com/subreddits/mine/contributor");
            DebugLog.logDebug("syncing user's moderator subreddits");
            new RedditRequest(new SubredditListHandler(showToast)).execute("https://oauth.reddit.com/subreddits/mine/moderator");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static List<Link.App> getRedditOnlyApps() {
        // return a list of apps that will respond to reddit.com intents, but NOT to boingboing.net
        List<Link.App> redditApps = new ArrayList<Link.App>();
        // A known reddit.com page is used as the probe, so a handler registered for that domain
        // resolves.
        Intent redditIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/r/sesame/"));
        // An unrelated site filters out general-purpose browsers. Any package that also handles
        // this URL is dropped below.
        Intent boingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://boingboing.net"));
        PackageManager pm = Sesame.getContext().getPackageManager();
        List<ResolveInfo> redditResults = pm.queryIntentActivities(redditIntent, 0);
        List<ResolveInfo> boingResults = pm.queryIntentActivities(boingIntent, 0);
        Set<String> redditApphits = new TreeSet<String>();
        for (ResolveInfo redditResult : redditResults) {
            redditApphits.add(redditResult.activityInfo.packageName);
        }
        Set<String> boingApphits = new TreeSet<String>();
        for (ResolveInfo boingResult : boingResults) {
            boingApphits.add(boingResult.activityInfo.packageName);
        }
        // Example: if a Reddit client and a browser both resolve the Reddit intent but only the
        // browser resolves the other site, only the client is left.
        redditApphits.removeAll(boingApphits);
        for (String appId : redditApphits) {
            Link link = Sesame.linkStore.get(appId);
            // Packages that Sesame has not stored as app links are skipped, so a resolved package
            // with no stored record adds nothing.
            if (link != null && link.getType() == Link.Type.APP_LINK) {
                redditApps.add((Link.App)link);
            }
        }

        return redditApps;
    }

    private static class SubredditListHandler extends BackgroundTasks.ResponseHolder {
        /**
         * When true, failures and the final page show a toast, and the final page also sends the
         * link-update broadcast.
         */
        private boolean showToast = true;

        public SubredditListHandler(boolean showToast) { this.showToast = showToast; }

        @Override
        public void run() {
            try {
                // A null response is what RedditRequest delivers after a network error.
                if (response == null) {
                    DebugLog.sendRemoteEcho("WARN: unable to contact Reddit server to get subreddits");
                    if (showToast) {
                        Toast.makeText(Sesame.getContext(), "Sesame can't connect to Reddit right now. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    JsonObject root = JsonUtils.jsonParser.parse(response).getAsJsonObject();
                    JsonObject data = root.getAsJsonObject("data");
                    JsonArray children = data.getAsJsonArray("children");
                    for (int ii = 0; ii < children.size(); ii++) {
                        JsonElement childElement = children.get(ii);
                        // Null entries and entries with a null "data" are skipped. A missing key
                        // would throw instead, and the catch below would end this page.
                        if (childElement.isJsonNull()) { continue; }
                        JsonObject child = childElement.getAsJsonObject();
                        JsonElement dataElement = child.get("data");
                        if (dataElement.isJsonNull()) { continue; }
                        JsonObject d = dataElement.getAsJsonObject();
                        // Reddit gives "url" as a path such as /r/name/, which is prefixed with
                        // the site origin to make the link that is opened.
                        String url = d.get("url").getAsString();
                        String fullUrl = "https://www.reddit.com" + url;

                        for (Link.App app : targetApps) {
                            // The id is built from the app id and the subreddit path, so the same
                            // subreddit under the same app always gives the same id. getOrMake
                            // then reuses that link, including when a subreddit shows up in more
                            // than one of the three lists.
                            String linkId = new Uri.Builder().scheme("deeplink").authority(app.getId()).encodedPath("subreddit").encodedFragment(url).build().toString();
                            Link.StaticIntentDeepLink link = Sesame.linkStore.getOrMake(linkId, Link.Type.DEEP_LINK_STATIC_INTENT);
                            link.parentId = app.getId();
                            link.iconUri = app.getIconUri();
                            link.displayLabel = url;
                            // Cleared so that no search labels from an earlier sync stay on a
                            // reused link.
                            link.searchLabels = null;

                            Intent subIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
                            subIntent.setPackage(app.getId());
                            // setPackage pins the view intent to this app so the subreddit opens
                            // there instead of in a chooser.
                            link.intentUri = subIntent.toUri(Intent.URI_INTENT_SCHEME);

                            app.childIds.add(link.getId());
                        }
                    }

                    // Reddit pages its results: a non-null "after" value means more items remain,
                    // and a null one marks the last page.
                    JsonElement afterElement = data.has("after") ? data.get("after") : null;
                    if (afterElement != null && !afterElement.isJsonNull()) {
                        String after = afterElement.getAsString();
                        // The same handler is reused as the owner, so its showToast flag and later
                        // pages carry on in the same chain.
                        RedditRequest request = new RedditRequest(this);
                        // The url here is an inherited member, not the loop's local, which is out
                        // of scope. Its query is stripped so that only the new after cursor and
                        // the limit are added by fetchResponse.
                        request.execute(Uri.parse(url).buildUpon().clearQuery().build().toString(), "after", after);
                    } else {
                        if (showToast) {
                            Toast.makeText(Sesame.getContext(), "Reddit fetch complete!", Toast.LENGTH_SHORT).show();
                            LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
                        }
                    }
                    // Sent after every parsed page, not only the last, so links found so far are
                    // stored even if a later page fails.
                    Sesame.getContext().sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
                }
            } catch (Throwable t) {
                // Any parse failure ends this chain without fetching further pages. The raw
                // response goes into the error report.
                DebugLog.reportError(AppUtils.buildErrorReport(String.format("Sesame safety net for parsing Reddit server response for subreddits: %s", getClass().getCanonicalName()), t, response));
            }

        }
    }

    public static class RedditRequest extends BackgroundTasks.HttpTask {
        public RedditRequest(BackgroundTasks.ResponseHolder owner) {
            super(owner);
        }

        @Override
        protected String fetchResponse(String... args) {
            String response = null;

            accessToken = getAccessToken();
            refreshToken = getRefreshToken();

            // With no stored tokens, the request is dropped and the owner is never called.
            if (accessToken == null || refreshToken == null) {
                DebugLog.logError("WARN: making Reddit API request before user authorization");
                shouldNotify = false;
            } else {
                // With no stored expiresOn, this is -1, so the current time is always later and
                // the request takes the refresh path.
                long expiry = getTokenExpiry();

                if (System.currentTimeMillis() > expiry) {
                    if (refreshToken == null || refreshToken.isEmpty()) {
                        // An empty refresh token cannot be exchanged, so the stored authorization
                        // is cleared and the user must authorize again.
                        Prefs.putString("reddit_auth_granted", null);
                        shouldNotify = false;
                    } else {
                        // remember the request so it can be repeated once the token is refreshed
                        urls = args;
                        // Saves the inherited callback together with the arguments, so
                        // deliverResponse can repeat the exact request after the token exchange.
                        deferredCallback = callback;
                        needsRefresh = true;
                        shouldNotify = false;
                    }
                } else {

                    InputStream input = null;
                    try {
                        int ii = 1;
                        Uri.Builder ubb = Uri.parse(args[0]).buildUpon();
                        for (; ii < args.length; ii += 2) {
                            ubb.appendQueryParameter(args[ii], args[ii + 1]);
                        }
                        // 100 items per page. The after cursor from each response fetches the next
                        // 100.
                        ubb.appendQueryParameter("limit", "100");
                        String url = ubb.build().toString();
                        // Records the full URL on the task.
                        super.setUrl(url);
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        if (accessToken != null) {
                            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                        }
                        connection.setRequestProperty("User-Agent", userAgent);
                        input = connection.getInputStream();
                        response = AppUtils.readStream(input);
                    } catch (Throwable t) {
                        // Every failure, including a non-2xx status that makes getInputStream
                        // throw, becomes a null response for the handler.
                        DebugLog.logError("ERROR: unsuccessful communication with Reddit server: %s", t.getLocalizedMessage());
                        response = null;
                    } finally {
                        IOUtils.closeQuietly(input);
                    }
                }
            }

            return response;
        }

        /**
         * Set only on the refresh path, where they carry the original request into
         * DeferredRequest.
         */
        private BackgroundTasks.ResponseHolder deferredCallback;
        private String[] urls;
        /**
         * Cleared on each path that did not fetch, so deliverResponse calls the owner only after a
         * real attempt, with a body or with null.
         */
        private boolean shouldNotify = true;
        private boolean needsRefresh = false;
        private String accessToken = null;
        private String refreshToken = null;

        @Override
        protected void deliverResponse(String response) {
            // The refresh happens here rather than in fetchResponse, and the owner is not called
            // now. It is reached later through DeferredRequest if the exchange succeeds.
            if (needsRefresh) {
                DeferredRequest deferral = new DeferredRequest(urls, deferredCallback);
                TokenExchangeHandler handler = new TokenExchangeHandler(deferral);
                BackgroundTasks.PostTask tokenExchangeTask = new BackgroundTasks.PostTask(handler);
                // The refresh token is posted to the app's auth exchange endpoint, and the reply
                // is handled by TokenExchangeHandler.
                tokenExchangeTask.execute("https://auth.example/app/auth/reddit_exchange.php", "refresh_token", refreshToken);
            }
            if (shouldNotify) {
                super.deliverResponse(response);
            }
        }

        /**
         * Runs after new tokens are stored and starts a new RedditRequest with the saved arguments
         * and callback. That request reads the updated tokens in its own fetchResponse.
         */
        private class DeferredRequest extends BackgroundTasks.ResponseHolder {
            private String[] urls = null;
            private BackgroundTasks.ResponseHolder callback = null;

            public DeferredRequest(String[] urls, BackgroundTasks.ResponseHolder callback) {
                this.urls = urls;
                this.callback = callback;
            }

            @Override
            public void run() {
                new RedditRequest(callback).execute(urls);
            }
        }
    }

    public static class TokenExchangeHandler extends BackgroundTasks.ResponseHolder {
        private BackgroundTasks.ResponseHolder callback = null;

        public TokenExchangeHandler(BackgroundTasks.ResponseHolder callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                String error = null;
                String errorDesc = null;
                String errorDetail = null;
                String accessToken = null;
                String refreshToken = null;
                long expiresInMs = 0;
                long expiry = 0;

                // On a null response or an error reply, nothing is stored and the deferred request
                // is never run, so that fetch chain ends.
                if (response == null) {
                    DebugLog.sendRemoteEcho("ERROR: could not exchange Reddit auth code for access token: server returned null");
                } else {
                    JsonObject root = JsonUtils.jsonParser.parse(response).getAsJsonObject();
                    if (root.has("error")) {
                        error = root.get("error").getAsString();
                        errorDesc = JsonUtils.getStringOrDefault(root, "error_description", "N/A");
                        errorDetail = JsonUtils.getStringOrDefault(root, "error_detail", "N/A");
                        DebugLog.sendRemoteEcho("ERROR: could not exchange Reddit auth code for access token: err='%s', desc='%s', details='%s'", error, errorDesc, errorDetail);
                    } else {
                        accessToken = root.has("access_token") ? root.get("access_token").getAsString() : null;
                        refreshToken = root.has("refresh_token") ? root.get("refresh_token").getAsString() : null;
                        // expires_in is in seconds. For example, 3600 becomes 3,600,000 ms, and
                        // with the 300,000 ms margin below the token counts as expired after 55
                        // minutes. A missing expires_in gives an expiry already five minutes in
                        // the past.
                        expiresInMs = root.has("expires_in") ? root.get("expires_in").getAsLong() * 1000 : 0;
                        // expire five minutes early to leave a safety margin
                        expiry = System.currentTimeMillis() + expiresInMs - 300000L;
                        String existingRefreshToken = getRefreshToken(); // keep the old refresh token in case the response doesn't include one

                        // The stored JSON keys match the ones that getAccessToken, getRefreshToken
                        // and getTokenExpiry read back.
                        String newAuth = JsonUtils.toJson(
                                "accessToken", accessToken,
                                "refreshToken", (refreshToken != null) ? refreshToken : existingRefreshToken,
                                "expiresOn", expiry
                        );

                        Prefs.putString("reddit_auth_granted", newAuth);

                        LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));
                        if (callback != null) {
                            // The callback is posted to the main looper, so the repeated request
                            // starts from the main thread.
                            new Handler(Looper.getMainLooper()).post(callback);
                        }
                    }
                }
            } catch (Throwable t) {
                // the response carries auth tokens, so it is kept out of the report
                DebugLog.reportError(AppUtils.buildErrorReport(String.format("Sesame safety net for updating Reddit token: %s", getClass().getCanonicalName()), t, "[token response withheld]"));
            }
        }
    }

    /**
     * Reads the stored auth JSON again on each call. Returns null when nothing is stored or the
     * key is absent or JSON null.
     */
    private static String getAccessToken() {
        String token = null;
        String auth = Prefs.getString("reddit_auth_granted", null);
        if (auth != null) {
            JsonObject root = JsonUtils.jsonParser.parse(auth).getAsJsonObject();
            token = root.has("accessToken") && !root.get("accessToken").isJsonNull() ? root.get("accessToken").getAsString() : null;
        }

        return token;
    }

    private static String getRefreshToken() {
        String token = null;
        String auth = Prefs.getString("reddit_auth_granted", null);
        if (auth != null) {
            JsonObject root = JsonUtils.jsonParser.parse(auth).getAsJsonObject();
            token = root.has("refreshToken") && !root.get("refreshToken").isJsonNull() ? root.get("refreshToken").getAsString() : null;
        }
        return token;
    }

    /**
     * Returns -1 when no expiry is stored, which fetchResponse treats as already expired.
     */
    private static long getTokenExpiry() {
        long expiry = -1;
        String auth = Prefs.getString("reddit_auth_granted", null);
        if (auth != null) {
            JsonObject root = JsonUtils.jsonParser.parse(auth).getAsJsonObject();
            expiry = root.has("expiresOn") && !root.get("expiresOn").isJsonNull() ? root.get("expiresOn").getAsLong() : -1;
        }
        return expiry;
    }
}
