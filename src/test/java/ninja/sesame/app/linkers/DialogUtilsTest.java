package ninja.sesame.app.linkers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ninja.sesame.app.Apps;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.background.BackgroundTasks;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.Node;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    private static final String EXCHANGE = "api.example/app/auth/spotify_exchange.php";
    private static final String ALBUMS = "api.spotify.com/v1/me/albums";
    private static final String FOLLOWING = "api.spotify.com/v1/me/following";
    private static final String PLAYLISTS = "api.spotify.com/v1/me/playlists";
    private static final String SEARCH = "api.spotify.com/v1/search";
    private static final String SUBREDDITS = "oauth.reddit.com/subreddits/mine/subscriber";
    private static final String SPOTIFY = "com.spotify.music";

    private Steps steps;

    @Before
    public void setUp() throws Exception {
        steps = new Steps();
        Apps.install(SPOTIFY);
        Sesame.linkStore.getOrMake(SPOTIFY, Link.Type.APP_LINK);
        steps.server.answer(ALBUMS, "{\"items\":[{\"album\":{\"name\":\"Abbey Road\",\"uri\":\"spotify:album:a1\",\"artists\":[{\"name\":\"The Beatles\"}]}}],\"next\":null}");
        steps.server.answer(FOLLOWING, "{\"artists\":{\"items\":[{\"name\":\"Nina Simone\",\"uri\":\"spotify:artist:n1\"}],\"next\":null}}");
        steps.server.answer(PLAYLISTS, "{\"items\":[{\"name\":\"Focus\",\"uri\":\"spotify:playlist:f1\"}],\"next\":null}");
    }

    @After
    public void tearDown() throws Exception {
        steps.stop();
    }

    @Test
    public void signingInFromSettingsStoresTheTokenAndLinksTheLibrary() throws Exception {
        steps.server.answer(EXCHANGE, "{\"access_token\":\"at\",\"refresh_token\":\"rt\",\"expires_in\":3600}");
        Prefs.putBoolean("ftux_complete", true);
        List<Intent> statusUpdates = steps.localBroadcasts("ninja.sesame.app.action.UPDATE_SERVICE_STATUS");
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class).setup();
        View spotifyRow = settings.get().findViewById(R.id.settings_missingPermSpotify);
        spotifyRow.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(1002, signIn.requestCode);
        assertEquals("sesame://com.spotify.music/callback/oauth2", signIn.intent.getStringExtra("redirect_uri"));
        shadowOf(settings.get()).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("type", "CODE").putExtra("code", "c1"));
        steps.settle();

        assertEquals("code=c1&redirect_uri=sesame%3A%2F%2Fcom.spotify.music%2Fcallback%2Foauth2", steps.server.received(EXCHANGE).get(0).body);
        JsonObject granted = JsonUtils.jsonParser.parse(Prefs.getString("spotify_auth_granted", null)).getAsJsonObject();
        assertEquals("at", granted.get("accessToken").getAsString());
        assertEquals("rt", granted.get("refreshToken").getAsString());
        assertEquals(1, statusUpdates.size());
        assertEquals(View.GONE, spotifyRow.getVisibility());

        Link.StaticIntentDeepLink album = DialogUtils.findLink(1, "Abbey Road", "The Beatles", null);
        assertEquals("Abbey Road by The Beatles", album.displayLabel);
        Intent open = Intent.parseUri(album.intentUri, Intent.URI_INTENT_SCHEME);
        assertEquals("spotify:album:a1", open.getDataString());
        assertEquals(SPOTIFY, open.getPackage());
        assertEquals("Nina Simone", DialogUtils.findLink(2, null, "Nina Simone", null).displayLabel);
        assertEquals("Focus", DialogUtils.findLink(3, null, null, "Focus").displayLabel);
        settings.pause().stop().destroy();
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeASearchOrTheLibraryWhichFollowsNextPages() {
        signedIn(System.currentTimeMillis() - 1000);
        steps.server.answer(EXCHANGE, "{\"access_token\":\"new\",\"expires_in\":3600}");
        steps.server.answer(SEARCH, "{\"artists\":{\"items\":[{\"name\":\"Queen\",\"uri\":\"spotify:artist:q1\"}]}}");
        Node source = new Node();
        source.packageName = SPOTIFY;
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.getText().addAll(Arrays.asList("Queen", "Artist"));
        new AccessibilityHandler.SpotifyHandler().perform(RuntimeEnvironment.getApplication(), click, source);
        steps.settle();
        assertEquals("[" + EXCHANGE + ", " + SEARCH + "]", steps.server.requests.stream().map(r -> r.hostPath).collect(Collectors.toList()).toString());
        assertEquals("Bearer new", steps.server.received(SEARCH).get(0).headers.get("Authorization").get(0));
        assertNotNull(DialogUtils.findLink(2, null, "Queen", null));

        signedIn(System.currentTimeMillis() - 1000);
        steps.server.answer(PLAYLISTS, "{\"items\":[{\"name\":\"Focus\",\"uri\":\"spotify:playlist:f1\"}],"
                + "\"next\":\"https://api.spotify.com/v1/me/playlists?offset=1&limit=1\"}");

        DialogUtils.syncUserLibrary();
        steps.step();
        steps.step();
        steps.server.answer(PLAYLISTS, "{\"items\":[{\"name\":\"Sleep\",\"uri\":\"spotify:playlist:s1\"}],\"next\":null}");
        steps.settle();

        assertEquals("refresh_token=rt", steps.server.received(EXCHANGE).get(1).body);
        JsonObject granted = JsonUtils.jsonParser.parse(Prefs.getString("spotify_auth_granted", null)).getAsJsonObject();
        assertEquals("new", granted.get("accessToken").getAsString());
        assertEquals("rt", granted.get("refreshToken").getAsString());
        List<WebServices.Request> playlists = steps.server.received(PLAYLISTS);
        assertEquals(2, playlists.size());
        assertEquals("offset=1&limit=1", playlists.get(1).query);
        assertEquals("Bearer new", playlists.get(1).headers.get("Authorization").get(0));
        assertNotNull(DialogUtils.findLink(3, null, null, "Sleep"));
    }

    @Test
    public void aClickedAlbumIsFoundOrMadeFromASearch() throws Exception {
        signedIn(System.currentTimeMillis() + 3600_000L);
        steps.server.answer(SEARCH, "{\"albums\":{\"items\":[{\"name\":\"Abbey Road\",\"uri\":\"spotify:album:a1\","
                + "\"artists\":[{\"name\":\"The Beatles\"}]}]}}");
        AccessibilityHandler spotify = new AccessibilityHandler.SpotifyHandler();
        Context context = RuntimeEnvironment.getApplication();
        Node source = new Node();
        source.packageName = SPOTIFY;
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.getText().add("Abbey Road");
        click.getText().add("Album • by The Beatles");
        assertTrue(spotify.matches(context, click, source));

        spotify.perform(context, click, source);
        steps.settle();
        WebServices.Request search = steps.server.received(SEARCH).get(0);
        Uri query = Uri.parse("https://api.spotify.com/v1/search?" + search.query);
        assertEquals("album:\"Abbey Road\" artist:\"The Beatles\"", query.getQueryParameter("q"));
        Link.StaticIntentDeepLink album = DialogUtils.findLink(1, "Abbey Road", "The Beatles", null);
        assertEquals("spotify:album:a1", Intent.parseUri(album.intentUri, Intent.URI_INTENT_SCHEME).getDataString());
        assertTrue(album.lastUsed > 0);

        album.lastUsed = 1;
        spotify.perform(context, click, source);
        steps.settle();
        assertEquals(1, steps.server.received(SEARCH).size());
        assertTrue(album.lastUsed > 1);
    }

    @Test
    public void noSpotifyAnExchangeErrorOrASearchWithoutThatNameMakeNothing() {
        // without Spotify installed, no sign-in opens
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(SPOTIFY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(DialogUtils.requestSpotifyAuth(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // an error answer from the code exchange stores nothing and reads no library
        steps.server.answer(EXCHANGE, "{\"error\":\"invalid_grant\"}");
        new BackgroundTasks.PostTask(new DialogUtils.Options(true)).execute("https://" + EXCHANGE, "code", "c1");
        steps.settle();
        assertNull(Prefs.getString("spotify_auth_granted", null));
        assertTrue(steps.server.received(ALBUMS).isEmpty());
        assertTrue(steps.echoes().contains("err='invalid_grant'"));

        // a search whose results have other names links nothing
        signedIn(System.currentTimeMillis() + 3600_000L);
        steps.server.answer(SEARCH, "{\"artists\":{\"items\":[{\"name\":\"Nina Simone Tribute\",\"uri\":\"spotify:artist:t1\"}]}}");
        new DialogUtils.SpotifySearchTask(new DialogUtils.SpotifySearchParams(2, null, "Nina Simone", null))
                .execute("https://" + SEARCH, "q", "artist:\"Nina Simone\"", "type", "artist");
        steps.settle();
        assertEquals(1, steps.server.received(SEARCH).size());
        assertNull(DialogUtils.findLink(2, null, "Nina Simone", null));

        // an expired token whose refresh fails sends no search
        signedIn(System.currentTimeMillis() - 1000);
        new DialogUtils.SpotifySearchTask(new DialogUtils.SpotifySearchParams(2, null, "Queen", null))
                .execute("https://" + SEARCH, "q", "artist:\"Queen\"", "type", "artist");
        steps.settle();
        assertEquals(2, steps.server.received(EXCHANGE).size());
        assertEquals(1, steps.server.received(SEARCH).size());
        assertNull(DialogUtils.findLink(2, null, "Queen", null));
    }

    @Test
    public void joiningWifiSyncsTheServicesTheUserSignedInTo() {
        wifi(true);
        assertTrue(steps.server.received(ALBUMS).isEmpty());
        assertTrue(steps.server.received(SUBREDDITS).isEmpty());

        signedIn(System.currentTimeMillis() + 3600_000L);
        Prefs.putString("reddit_auth_granted", Prefs.getString("spotify_auth_granted", null));
        wifi(false);
        wifi(true);
        assertEquals(1, steps.server.received(ALBUMS).size());
        assertEquals(1, steps.server.received(SUBREDDITS).size());
    }

    private void wifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        steps.settle();
    }

    private static void signedIn(long expiresOn) {
        Prefs.putString("spotify_auth_granted", JsonUtils.toJson("accessToken", "at", "refreshToken", "rt", "expiresOn", expiresOn));
    }
}
