package ninja.sesame.app.linkers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.BackgroundTasks;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

/**
 * Links the user's Spotify albums, artists and playlists, authenticating with Spotify's sign-in SDK.
 */
public class DialogUtils {
    public static final int ALBUM = 1;
    public static final int ARTIST = 2;
    public static final int PLAYLIST = 3;

    private static final String SPOTIFY_PACKAGE = "com.spotify.music";
    private static final String EXCHANGE_URL = "https://api.example/app/auth/spotify_exchange.php";

    // returns false if Spotify is not installed, so no sign-in was started
    public static boolean requestSpotifyAuth(Activity activity) {
        if (!SystemHelper.isPackageInstalled(SPOTIFY_PACKAGE)) {
            return false;
        }

        AuthenticationRequest request = new AuthenticationRequest.Builder(
                "YOUR_SPOTIFY_CLIENT_ID",
                AuthenticationResponse.Type.CODE,
                "sesame://com.spotify.music/callback/oauth2")
                .setScopes(new String[]{ "user-library-read", "user-follow-read", "playlist-read-private" })
                .build();
        AuthenticationClient.openLoginActivity(activity, 1002, request);
        return true;
    }

    public static void syncUserLibrary() {
        if (!isTokenValid()) {
            refreshToken(true, null);
            return;
        }

        new SpotifyRequest(new LibraryHandler(ALBUM)).execute("https://api.spotify.com/v1/me/albums", "limit", "50");
        new SpotifyRequest(new LibraryHandler(ARTIST)).execute("https://api.spotify.com/v1/me/following", "type", "artist", "limit", "50");
        new SpotifyRequest(new LibraryHandler(PLAYLIST)).execute("https://api.spotify.com/v1/me/playlists", "limit", "50");
    }

    public static Link.StaticIntentDeepLink findLink(int kind, String album, String artist, String playlist) {
        return Sesame.linkStore.get(getLinkId(kind, album, artist, playlist));
    }

    private static String getLinkId(int kind, String album, String artist, String playlist) {
        Uri.Builder builder = new Uri.Builder().scheme("deeplink").authority(SPOTIFY_PACKAGE);
        switch (kind) {
            case ALBUM: builder.path("album").fragment(album + " by " + artist); break;
            case ARTIST: builder.path("artist").fragment(artist); break;
            default: builder.path("playlist").fragment(playlist); break;
        }
        return builder.build().toString();
    }

    // makes or updates the link for one album, artist or playlist object of the Spotify web API
    private static Link.StaticIntentDeepLink makeLink(int kind, JsonObject item) {
        Link.App spotify = Sesame.linkStore.get(SPOTIFY_PACKAGE);
        String name = JsonUtils.getStringOrDefault(item, "name", null);
        String uri = JsonUtils.getStringOrDefault(item, "uri", null);
        if (spotify == null || name == null || uri == null) {
            return null;
        }

        String artist = null;
        if (kind == ALBUM) {
            JsonArray artists = item.getAsJsonArray("artists");
            artist = (artists != null && artists.size() > 0) ? JsonUtils.getStringOrDefault(artists.get(0).getAsJsonObject(), "name", null) : null;
        }

        String linkId = getLinkId(kind, name, kind == ARTIST ? name : artist, name);
        Link.StaticIntentDeepLink link = Sesame.linkStore.getOrMake(linkId, Link.Type.DEEP_LINK_STATIC_INTENT);
        link.parentId = SPOTIFY_PACKAGE;
        link.iconUri = spotify.getIconUri();
        link.displayLabel = (kind == ALBUM && artist != null) ? name + " by " + artist : name;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(SPOTIFY_PACKAGE);
        link.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);

        spotify.childIds.add(link.getId());
        return link;
    }

    private static boolean isTokenValid() {
        return getAuthValue("accessToken") != null
                && System.currentTimeMillis() <= Long.parseLong(getAuthValue("expiresOn"));
    }

    private static void refreshToken(boolean syncAfter, Runnable then) {
        String refreshToken = getAuthValue("refreshToken");
        if (refreshToken != null) {
            Options options = new Options(syncAfter);
            options.then = then;
            new BackgroundTasks.PostTask(options).execute(EXCHANGE_URL, "refresh_token", refreshToken);
        }
    }

    private static String getAuthValue(String key) {
        String value = null;
        String auth = Prefs.getString("spotify_auth_granted", null);
        if (auth != null) {
            JsonObject root = JsonUtils.jsonParser.parse(auth).getAsJsonObject();
            value = root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : null;
        }
        return value;
    }

    /**
     * Stores the tokens from the server's code or refresh-token exchange, then syncs the library if asked
     * and runs what waited for the new token.
     */
    public static class Options extends BackgroundTasks.ResponseHolder {
        private boolean syncAfter;
        private Runnable then;

        public Options(boolean syncAfter) {
            this.syncAfter = syncAfter;
        }

        @Override
        public void run() {
            try {
                if (response == null) {
                    DebugLog.sendRemoteEcho("ERROR: could not exchange Spotify auth code for access token: server returned null");
                } else {
                    JsonObject root = JsonUtils.jsonParser.parse(response).getAsJsonObject();
                    if (root.has("error")) {
                        DebugLog.sendRemoteEcho("ERROR: could not exchange Spotify auth code for access token: err='%s', desc='%s', details='%s'",
                                root.get("error").getAsString(),
                                JsonUtils.getStringOrDefault(root, "error_description", "N/A"),
                                JsonUtils.getStringOrDefault(root, "error_detail", "N/A"));
                    } else {
                        String accessToken = root.has("access_token") ? root.get("access_token").getAsString() : null;
                        String refreshToken = root.has("refresh_token") ? root.get("refresh_token").getAsString() : null;
                        long expiresInMs = root.has("expires_in") ? root.get("expires_in").getAsLong() * 1000 : 0;
                        // expire five minutes early to leave a safety margin
                        long expiry = System.currentTimeMillis() + expiresInMs - 300000L;

                        String newAuth = JsonUtils.toJson(
                                "accessToken", accessToken,
                                "refreshToken", (refreshToken != null) ? refreshToken : getAuthValue("refreshToken"),
                                "expiresOn", expiry
                        );
                        Prefs.putString("spotify_auth_granted", newAuth);

                        LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));
                        if (syncAfter) {
                            syncUserLibrary();
                        }
                        if (then != null) {
                            then.run();
                        }
                    }
                }
            } catch (Throwable t) {
                // the response carries auth tokens, so it is kept out of the report
                DebugLog.reportError(AppUtils.buildErrorReport(String.format("Sesame safety net for updating Spotify token: %s", getClass().getCanonicalName()), t, "[token response withheld]"));
            }
        }
    }

    /**
     * What the user opened in Spotify: an album (with its artist), an artist or a playlist.
     */
    public static class SpotifySearchParams {
        public int kind;
        public String album, artist, playlist;

        public SpotifySearchParams(int kind, String album, String artist, String playlist) {
            this.kind = kind;
            this.album = album;
            this.artist = artist;
            this.playlist = playlist;
        }
    }

    /**
     * GET on the Spotify web API: the url, then query parameter name/value pairs.
     */
    public static class SpotifyRequest extends BackgroundTasks.HttpTask {
        public SpotifyRequest(BackgroundTasks.ResponseHolder callback) {
            super(callback);
        }

        @Override
        protected String fetchResponse(String... args) {
            String response = null;
            String accessToken = getAuthValue("accessToken");
            if (accessToken == null) {
                DebugLog.logError("WARN: making Spotify API request before user authorization");
                return null;
            }

            InputStream input = null;
            try {
                Uri.Builder ubb = Uri.parse(args[0]).buildUpon();
                for (int ii = 1; ii < args.length; ii += 2) {
                    ubb.appendQueryParameter(args[ii], args[ii + 1]);
                }
                String url = ubb.build().toString();
                super.setUrl(url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                input = connection.getInputStream();
                response = AppUtils.readStream(input);
            } catch (Throwable t) {
                DebugLog.logError("ERROR: unsuccessful communication with Spotify server: %s", t.getLocalizedMessage());
                response = null;
            } finally {
                IOUtils.closeQuietly(input);
            }
            return response;
        }
    }

    /**
     * Searches Spotify for what the user opened and links the first result with the same name.
     */
    public static class SpotifySearchTask extends SpotifyRequest {
        private final SpotifySearchParams params;
        private String[] args = null; // kept while the search waits for a token refresh

        public SpotifySearchTask(SpotifySearchParams params) {
            super(new SearchHandler(params));
            this.params = params;
        }

        @Override
        protected String fetchResponse(String... args) {
            if (!isTokenValid()) {
                this.args = args;
                return null;
            }
            return super.fetchResponse(args);
        }

        @Override
        protected void deliverResponse(String response) {
            if (args != null) {
                // run this search again once the refreshed token is stored
                refreshToken(false, new Runnable() {
                    @Override
                    public void run() {
                        new SpotifySearchTask(params).execute(args);
                    }
                });
            } else {
                super.deliverResponse(response);
            }
        }
    }

    private static class SearchHandler extends BackgroundTasks.ResponseHolder {
        private SpotifySearchParams params;

        public SearchHandler(SpotifySearchParams params) {
            this.params = params;
        }

        @Override
        public void run() {
            try {
                if (response == null) {
                    DebugLog.logError("WARN: no Spotify search results: url=%s", url);
                    return;
                }

                JsonObject root = JsonUtils.jsonParser.parse(response).getAsJsonObject();
                String key = params.kind == ALBUM ? "albums" : params.kind == ARTIST ? "artists" : "playlists";
                String name = params.kind == ALBUM ? params.album : params.kind == ARTIST ? params.artist : params.playlist;
                if (!root.has(key)) {
                    return;
                }

                JsonArray items = root.getAsJsonObject(key).getAsJsonArray("items");
                for (int ii = 0; ii < items.size(); ii++) {
                    JsonElement item = items.get(ii);
                    if (item.isJsonNull()) { continue; }
                    if (name.equalsIgnoreCase(JsonUtils.getStringOrDefault(item.getAsJsonObject(), "name", null))) {
                        Link.StaticIntentDeepLink link = makeLink(params.kind, item.getAsJsonObject());
                        if (link != null) {
                            link.lastUsed = System.currentTimeMillis();
                            Sesame.getContext().sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                DebugLog.reportError(AppUtils.buildErrorReport(String.format("Sesame safety net for parsing Spotify search results: %s", getClass().getCanonicalName()), t, response));
            }
        }
    }

    private static class LibraryHandler extends BackgroundTasks.ResponseHolder {
        private int kind;

        public LibraryHandler(int kind) {
            this.kind = kind;
        }

        @Override
        public void run() {
            try {
                if (response == null) {
                    DebugLog.sendRemoteEcho("WARN: unable to contact Spotify server to get the user's library");
                    return;
                }

                JsonObject page = JsonUtils.jsonParser.parse(response).getAsJsonObject();
                if (kind == ARTIST) {
                    page = page.getAsJsonObject("artists");
                }

                JsonArray items = page.getAsJsonArray("items");
                for (int ii = 0; ii < items.size(); ii++) {
                    JsonElement item = items.get(ii);
                    if (item.isJsonNull()) { continue; }
                    JsonObject obj = item.getAsJsonObject();
                    // saved albums come wrapped with the time they were added
                    makeLink(kind, kind == ALBUM ? obj.getAsJsonObject("album") : obj);
                }

                JsonElement next = page.has("next") ? page.get("next") : null;
                if (next != null && !next.isJsonNull()) {
                    new SpotifyRequest(this).execute(next.getAsString());
                }
                Sesame.getContext().sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
            } catch (Throwable t) {
                DebugLog.reportError(AppUtils.buildErrorReport(String.format("Sesame safety net for parsing Spotify library: %s", getClass().getCanonicalName()), t, response));
            }
        }
    }
}
