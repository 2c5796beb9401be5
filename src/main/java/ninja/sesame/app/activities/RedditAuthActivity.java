package ninja.sesame.app.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.UUID;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.background.BackgroundTasks;
import ninja.sesame.app.linkers.SubredditSync;
import ninja.sesame.app.util.Equality;

/**
 * Takes the user through Reddit's sign-in page, then hands the returned code to the token exchange.
 */
public class RedditAuthActivity extends AppCompatActivity {
    public static final String clientId = "sesame_android";
    public static final String redirectUri = "sesame://reddit/callback/oauth2";

    private String state;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        state = UUID.randomUUID().toString();
        String authUrl = Uri.parse("https://www.reddit.com/api/v1/authorize.compact").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", state)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("duration", "permanent")
                .appendQueryParameter("scope", "mysubreddits")
                .build().toString();

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(redirectUri)) {
                    handleRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(authUrl);
    }

    private void handleRedirect(Uri redirect) {
        String code = redirect.getQueryParameter("code");
        String error = redirect.getQueryParameter("error");
        if (code == null || error != null || !Equality.equal(redirect.getQueryParameter("state"), state)) {
            DebugLog.logError("WARN: could not authenticate with Reddit: %s", error);
            Toast.makeText(this, "We couldn't connect to Reddit. Please try again.", Toast.LENGTH_SHORT).show();
        } else {
            BackgroundTasks.ResponseHolder syncCallback = new BackgroundTasks.ResponseHolder() {
                @Override
                public void run() {
                    SubredditSync.syncSubreddits(null, true);
                }
            };
            new BackgroundTasks.PostTask(new SubredditSync.TokenExchangeHandler(syncCallback)).execute(
                    "https://auth.example/app/auth/reddit_exchange.php",
                    "code",
                    code,
                    "redirect_uri",
                    redirectUri);

            Toast.makeText(this, "Good job! We're connecting to Reddit. It takes a couple of minutes for shortcuts to be ready.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
