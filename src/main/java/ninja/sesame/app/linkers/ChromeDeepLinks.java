/*
 * Turns a typed or visited URL into a Chrome deep link for its domain, stored under the Chrome app
 * link. createChromeLink lower-cases and validates the URL, takes the domain from it, builds a
 * deeplink URI keyed on that domain, fills the link with a Chrome intent for the full URL, and
 * broadcasts a request to store persistent data. saveFirstDeepLink also records the id of the
 * first such link in preferences.
 */
package ninja.sesame.app.linkers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.apache.commons.validator.routines.UrlValidator;

import java.net.URI;
import java.util.Locale;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

public class ChromeDeepLinks {
    private static final UrlValidator urlValidator = new UrlValidator(new String[]{"http", "https"});

    public static Uri buildDeepLinkUri(String url) {
        return new Uri.Builder()
                .scheme("deeplink")
                .authority("com.android.chrome")
                .encodedPath("url")
                .encodedFragment(url)
                .build();
    }

    /**
     * Serializes a VIEW intent pinned to Chrome as an intent: URI string, so the link can be
     * stored and parsed again later.
     */
    public static String buildChromeIntentUri(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.android.chrome");
        intent.setData(Uri.parse(url));
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public static void saveFirstDeepLink(String rawUrl) {
        Link chromeLink = createChromeLink(rawUrl);
        if (chromeLink != null) {
            // Only the first successful link is recorded; later calls still create or update their
            // link but leave this preference unchanged.
            String firstDeepLinkId = Prefs.getString("first_deep_link_com.android.chrome", null);
            if (firstDeepLinkId == null) {
                Prefs.putString("first_deep_link_com.android.chrome", chromeLink.getId());
            }
        }
    }

    public static Link createChromeLink(String rawUrl) {
        Link.DelayedIntentDeepLink chromeLink = null;

        rawUrl = rawUrl.toLowerCase(Locale.ENGLISH);
        if (!urlValidator.isValid(rawUrl)) {
            rawUrl = "http://" + rawUrl;
        }

        if (!urlValidator.isValid(rawUrl)) {
            DebugLog.logError("failed to parse invalid URL: '%s'", rawUrl);

        } else {
            String domain;
            try {
                URI uri = new URI(rawUrl);
                domain = uri.getHost();
                if (domain == null) {
                    // A URI without a host falls back to its path; if both are missing, the
                    // startsWith call throws and the catch below returns null.
                    domain = uri.getPath();
                }
                if (domain.startsWith("www.")) {
                    domain = domain.substring(4);
                }

            } catch (Throwable t) {
                DebugLog.logError("WARN[1/2]: failed to find domain from valid url '%s'", rawUrl);
                DebugLog.logError("WARN[2/2]: %s", t.getLocalizedMessage());
                return null;
            }

            Link.App chromeApp = Sesame.linkStore.get("com.android.chrome");
            if (chromeApp == null) {
                return null;
            }
            Uri uri = buildDeepLinkUri(domain);
            // Because the key holds only the domain, every URL on one host shares a single link,
            // and that link's intent is overwritten with the latest URL.
            chromeLink = Sesame.linkStore.getOrMake(uri.toString(), Link.Type.DEEP_LINK_DELAYED_INTENT);
            chromeLink.displayLabel = domain;
            chromeLink.iconUri = SystemHelper.getAppIconUri("com.android.chrome");
            chromeLink.parentId = "com.android.chrome";
            chromeLink.lastUsed = System.currentTimeMillis();
            chromeLink.intentUri = ChromeDeepLinks.buildChromeIntentUri(rawUrl);

            chromeApp.childIds.add(chromeLink.getId());
            chromeApp.lastUsed = System.currentTimeMillis();

            Context context = Sesame.getContext();
            Intent i = new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA");
            context.sendBroadcast(i);
        }

        return chromeLink;
    }
}
