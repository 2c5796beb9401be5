package ninja.sesame.app.linkers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ninja.sesame.app.Apps;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.activities.RedditAuthActivity;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubredditSyncTest {
    private static final String EXCHANGE = "auth.example/app/auth/reddit_exchange.php";
    private static final String SUBSCRIBER = "oauth.reddit.com/subreddits/mine/subscriber";
    private static final String CONTRIBUTOR = "oauth.reddit.com/subreddits/mine/contributor";
    private static final String MODERATOR = "oauth.reddit.com/subreddits/mine/moderator";
    private static final String REDDIT = "com.reddit.frontpage";

    private Steps steps;

    @Before
    public void setUp() throws Exception {
        steps = new Steps();
        // a Reddit app, and a browser, which opens Reddit links too but gets no subreddit links
        Apps.install(REDDIT, "com.android.chrome");
        viewFilter(REDDIT, "www.reddit.com");
        viewFilter("com.android.chrome", null);
        Sesame.linkStore.getOrMake(REDDIT, Link.Type.APP_LINK);
        Sesame.linkStore.getOrMake("com.android.chrome", Link.Type.APP_LINK);
        steps.server.answer(SUBSCRIBER, listing(null, "/r/android/"));
        steps.server.answer(CONTRIBUTOR, listing(null));
        steps.server.answer(MODERATOR, listing(null));
    }

    @After
    public void tearDown() throws Exception {
        steps.stop();
    }

    @Test
    public void signingInFromSettingsStoresTheTokenAndLinksTheSubreddits() throws Exception {
        steps.server.answer(EXCHANGE, "{\"access_token\":\"at\",\"refresh_token\":\"rt\",\"expires_in\":3600}");
        Prefs.putBoolean("ftux_complete", true);
        List<Intent> statusUpdates = steps.localBroadcasts("ninja.sesame.app.action.UPDATE_SERVICE_STATUS");
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class).setup();
        View redditRow = settings.get().findViewById(R.id.settings_missingPermReddit);
        redditRow.performClick();
        RedditAuthActivity auth = Robolectric.buildActivity(RedditAuthActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        Uri signIn = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/api/v1/authorize.compact", signIn.getPath());
        String redirect = signIn.getQueryParameter("redirect_uri") + "?state=" + signIn.getQueryParameter("state") + "&code=c1";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        steps.settle();

        assertEquals("code=c1&redirect_uri=sesame%3A%2F%2Freddit%2Fcallback%2Foauth2", steps.server.received(EXCHANGE).get(0).body);
        JsonObject granted = JsonUtils.jsonParser.parse(Prefs.getString("reddit_auth_granted", null)).getAsJsonObject();
        assertEquals("at", granted.get("accessToken").getAsString());
        assertEquals("rt", granted.get("refreshToken").getAsString());
        assertEquals(1, statusUpdates.size());
        assertEquals(View.GONE, redditRow.getVisibility());

        assertEquals("Bearer at", steps.server.received(SUBSCRIBER).get(0).headers.get("Authorization").get(0));
        Link.StaticIntentDeepLink link = Sesame.linkStore.get("deeplink://" + REDDIT + "/subreddit#/r/android/");
        assertEquals("/r/android/", link.displayLabel);
        Intent open = Intent.parseUri(link.intentUri, Intent.URI_INTENT_SCHEME);
        assertEquals("https://www.reddit.com/r/android/", open.getDataString());
        assertEquals(REDDIT, open.getPackage());
        assertTrue(Sesame.linkStore.get(REDDIT).childIds.contains(link.getId()));
        assertNull(Sesame.linkStore.get("deeplink://com.android.chrome/subreddit#/r/android/"));
        assertEquals("Reddit fetch complete!", ShadowToast.getTextOfLatestToast());
        settings.pause().stop().destroy();
    }

    @Test
    public void eachListingPagesOnWithItsOwnAfterCursor() {
        signedIn(System.currentTimeMillis() + 3600_000L, "rt");
        steps.server.answer(CONTRIBUTOR, listing("t5_next", "/r/a/"));

        SubredditSync.syncSubreddits(null, false);
        steps.step();
        steps.server.answer(CONTRIBUTOR, listing(null, "/r/b/"));
        steps.settle();

        List<WebServices.Request> contributor = steps.server.received(CONTRIBUTOR);
        assertEquals(2, contributor.size());
        assertEquals("after=t5_next&limit=100", contributor.get(1).query);
        assertEquals(1, steps.server.received(SUBSCRIBER).size());
        assertNotNull(Sesame.linkStore.get("deeplink://" + REDDIT + "/subreddit#/r/a/"));
        assertNotNull(Sesame.linkStore.get("deeplink://" + REDDIT + "/subreddit#/r/b/"));
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheListingsAreRead() {
        signedIn(System.currentTimeMillis() - 1000, "rt");
        steps.server.answer(EXCHANGE, "{\"access_token\":\"new\",\"expires_in\":3600}");

        SubredditSync.syncSubreddits(null, false);
        steps.settle();

        assertEquals("refresh_token=rt", steps.server.received(EXCHANGE).get(0).body);
        JsonObject granted = JsonUtils.jsonParser.parse(Prefs.getString("reddit_auth_granted", null)).getAsJsonObject();
        assertEquals("new", granted.get("accessToken").getAsString());
        assertEquals("rt", granted.get("refreshToken").getAsString());
        List<WebServices.Request> subscriber = steps.server.received(SUBSCRIBER);
        assertEquals(1, subscriber.size());
        assertEquals("Bearer new", subscriber.get(0).headers.get("Authorization").get(0));
        assertNotNull(Sesame.linkStore.get("deeplink://" + REDDIT + "/subreddit#/r/android/"));
    }

    @Test
    public void aForeignStateAnExchangeErrorOrAnEmptyRefreshTokenLeaveNoSignIn() {
        // a redirect that does not carry the state sent with the sign-in is refused
        RedditAuthActivity auth = Robolectric.buildActivity(RedditAuthActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, RedditAuthActivity.redirectUri + "?state=other&code=c1");
        steps.settle();
        assertTrue(auth.isFinishing());
        assertEquals("We couldn't connect to Reddit. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(steps.server.received(EXCHANGE).isEmpty());

        // an error answer from the exchange keeps the old sign-in and reads nothing
        String expired = signedIn(System.currentTimeMillis() - 1000, "rt");
        steps.server.answer(EXCHANGE, "{\"error\":\"invalid_grant\"}");
        SubredditSync.syncSubreddits(null, false);
        steps.settle();
        assertEquals(3, steps.server.received(EXCHANGE).size());
        assertEquals(expired, Prefs.getString("reddit_auth_granted", null));
        assertTrue(steps.server.received(SUBSCRIBER).isEmpty());
        assertTrue(steps.echoes().contains("err='invalid_grant'"));

        // an expired token with an empty refresh token signs the user out
        signedIn(System.currentTimeMillis() - 1000, "");
        SubredditSync.syncSubreddits(null, false);
        steps.settle();
        assertNull(Prefs.getString("reddit_auth_granted", null));
        assertEquals(3, steps.server.received(EXCHANGE).size());
        assertTrue(steps.server.received(SUBSCRIBER).isEmpty());
    }

    private static String signedIn(long expiresOn, String refreshToken) {
        String auth = JsonUtils.toJson("accessToken", "at", "refreshToken", refreshToken, "expiresOn", expiresOn);
        Prefs.putString("reddit_auth_granted", auth);
        return auth;
    }

    private static String listing(String after, String... urls) {
        StringBuilder children = new StringBuilder();
        for (String url : urls) {
            children.append(children.length() == 0 ? "" : ",").append("{\"data\":{\"url\":\"").append(url).append("\"}}");
        }
        return "{\"data\":{\"children\":[" + children + "],\"after\":" + (after == null ? "null" : "\"" + after + "\"") + "}}";
    }

    private static void viewFilter(String pkg, String host) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        if (host != null) {
            filter.addDataAuthority(host, null);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName(pkg, pkg + ".MainActivity"), filter);
    }
}
