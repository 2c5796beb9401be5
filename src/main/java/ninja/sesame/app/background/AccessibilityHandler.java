package ninja.sesame.app.background;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;
import android.text.format.DateUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.linkers.ChromeDeepLinks;
import ninja.sesame.app.linkers.DialogUtils;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.LinkBlacklist;
import ninja.sesame.app.models.Node;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.NodeTreeUtils;
import ninja.sesame.app.util.SystemHelper;

public abstract class AccessibilityHandler {
	// should return true if this handler is meant to handle the given event
	public abstract boolean matches(Context context, AccessibilityEvent event, Node source);

	// performs the handler's work
	public abstract void perform(Context context, AccessibilityEvent event, Node source);

	// set once this handler has done its work
	protected boolean finished;

	// returns true once this handler has done its work
	public boolean isFinished() {
		return finished;
	}

	// marks this handler as done, so that it is dropped before doing its work
	public void cancel() {
		finished = true;
	}

	// == helper members ==

	public static boolean isEventType(AccessibilityEvent event, int eventType) {
		return event != null && event.getEventType() == eventType;
	}

	public static String getEventPackage(AccessibilityEvent event) {
		return (event != null) ? AppUtils.nullToEmpty(event.getPackageName()) : "";
	}

	public static String getNodePackage(Node node) {
		return (node == null) ? "" :
			(node.packageName != null && !node.packageName.isEmpty()) ? AppUtils.nullToEmpty(node.packageName) :
			(node.src == null) ? "" : AppUtils.nullToEmpty(node.src.getPackageName());
	}

	public static boolean matchesPackage(Node node, String packageName) {
		return getNodePackage(node).equals(packageName);
	}

	public static String getEventClassName(AccessibilityEvent event) {
		return (event != null) ? AppUtils.nullToEmpty(event.getClassName()) : "";
	}

	public static String getNodeClassName(Node node) {
		return (node == null) ? "" :
			(node.className != null && !node.className.isEmpty()) ? AppUtils.nullToEmpty(node.className) :
			(node.src == null) ? "" : AppUtils.nullToEmpty(node.src.getClassName());
	}

	// == event handlers ==

	public static class IntentLaunchHandler extends AccessibilityHandler {
		private final Intent intent;

		public IntentLaunchHandler(Intent intent) {
			this.intent = intent;
		}

		@Override
		public boolean matches(Context context, AccessibilityEvent event, Node source) {
			return SystemHelper.isScreenActiveAndUnlocked();
		}

		@Override
		public void perform(Context context, AccessibilityEvent event, Node source) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			// this handler is done
			this.finished = true;
		}
	}

	public static class AlarmToastHandler extends AccessibilityHandler {
		@Override
		public boolean matches(Context context, AccessibilityEvent event, Node source) {
			return isEventType(event, AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
					&& "android.widget.Toast$TN".equals(getEventClassName(event))
					&& AppCaches.alarmPackages.contains(getEventPackage(event));
		}

		private static final List<String> hourWords = Arrays.asList("hour", "hours", "hr", "hrs", "h");
		private static final List<String> minuteWords = Arrays.asList("minute", "minutes", "min", "mins", "m");
		@Override
		public void perform(Context context, AccessibilityEvent event, Node source) {
			String hours = null, minutes = null;
			for (CharSequence text : event.getText()) {
				String[] words = AppUtils.nullToEmpty(text).split(" ");
				for (int i = 1; i < words.length; i++) {
					if (hourWords.contains(words[i])) {
						hours = words[i - 1];
					} else if (minuteWords.contains(words[i])) {
						minutes = words[i - 1];
					}
				}

				if (hours != null || minutes != null) {
					break;
				}
			}

			int totalMinutes = 1; // round up by one minute
			try {
				if (hours != null) {
					totalMinutes += (Integer.parseInt(hours) * 60);
				}

				if (minutes != null) {
					totalMinutes += Integer.parseInt(minutes);
				}
			} catch (Throwable e) {
				// something went wrong, maybe number format, maybe something else
				return;
			}

			long now = System.currentTimeMillis();
			long alarmTime = now + (totalMinutes * 60 * 1000);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(alarmTime);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);

			String pkg = getEventPackage(event);
			String timeStr = DateUtils.formatDateTime(Sesame.getContext(), alarmTime, DateUtils.FORMAT_SHOW_TIME);

			// Create the deep link representing how this app can set an alarm for the given time.
			Uri alarmLinkUri = new Uri.Builder()
					.scheme("deeplink")
					.authority(pkg)
					.encodedPath("content")
					.appendEncodedPath("alarm")
					.encodedFragment(String.format("%02d%02d", hour, minute))
					.build();

			Link.StaticIntentDeepLink alarmLink = (Link.StaticIntentDeepLink) Sesame.linkStore.getOrMake(alarmLinkUri.toString(), Link.Type.DEEP_LINK_STATIC_INTENT);
			alarmLink.parentId = pkg;
			alarmLink.displayLabel = String.format("Set a new alarm for %s", timeStr);
			alarmLink.iconUri = SystemHelper.getAppIconUri(pkg);
			alarmLink.searchLabels = new String[] {
					String.format("Alarm: set it for %s", timeStr),
			};
			alarmLink.lastUsed = now;
			Link.App app = (Link.App) Sesame.linkStore.get(pkg);
			app.childIds.add(alarmLink.getId());
			app.lastUsed = now;

			Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
			intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
			intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
			intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
			alarmLink.intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);

			// Send a broadcast to store persistent data after this event.
			Sesame.getContext().sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
		}
	}

	public static class AppLaunchHandler extends AccessibilityHandler {
		private String lastPackage = "";
		private String eventPackage = "", nodePackage = "";
		private boolean appChanged = false;

		@Override
		public boolean matches(Context context, AccessibilityEvent event, Node source) {
			nodePackage = getNodePackage(source);
			eventPackage = AppUtils.nullToEmpty(event.getPackageName());
			String nodeClassName = getNodeClassName(source);
			String className = getEventClassName(event);

			boolean windowsChanged = isEventType(event, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
			boolean samePackages = nodePackage.equals(eventPackage);

			boolean isActivity = false;
			if (windowsChanged && samePackages) {
				// only count windows that belong to a known activity
				isActivity = SystemHelper.getActivityInfo(eventPackage, className) != null;
			}

			boolean blacklisted = LinkBlacklist.onList(nodePackage, nodeClassName);
			boolean hasLauncher = context.getPackageManager().getLaunchIntentForPackage(nodePackage) != null;
			if (isActivity) {
				appChanged = !lastPackage.equals(nodePackage);
				lastPackage = nodePackage;
			}

			return isActivity && hasLauncher && !blacklisted;
		}

		@Override
		public void perform(Context context, AccessibilityEvent event, Node source) {
			Link.App link = (Link.App) Sesame.linkStore.getOrMake(nodePackage, Link.Type.APP_LINK);
			// count a new use only when the app changed, otherwise just refresh the last-used time
			if (appChanged) {
				link.updateUsage();
			} else {
				link.lastUsed = System.currentTimeMillis();
			}
		}

		@Override
		public boolean isFinished() {
			return false;
		}
	}

	public static class ChromeOmniboxHandler extends AccessibilityHandler {
		private boolean omniboxSeen = false;

		@Override
		public boolean matches(Context context, AccessibilityEvent event, Node source) {
			boolean correctPackage = matchesPackage(source, "com.android.chrome");
			boolean hasWindow = (source != null) && (source.src != null);
			if (correctPackage && hasWindow) {
				List<AccessibilityNodeInfo> incognitoBadges = source.src.findAccessibilityNodeInfosByViewId("com.android.chrome:id/incognito_badge");
				boolean incognito = !incognitoBadges.isEmpty();
				NodeTreeUtils.recycleAll(incognitoBadges);
				return !incognito;
			}
			return false;
		}

		@Override
		public void perform(Context context, AccessibilityEvent event, Node source) {
			List<AccessibilityNodeInfo> omniboxResultsContainers = source.src.findAccessibilityNodeInfosByViewId("com.android.chrome:id/omnibox_results_container");
			boolean omniboxNow = !omniboxResultsContainers.isEmpty();
			NodeTreeUtils.recycleAll(omniboxResultsContainers);

			if (omniboxSeen && !omniboxNow) {
				if (NodeTreeUtils.findByClassName(source, "android.webkit.WebView") != null) {
					// The omnibox just closed over a web page; record its URL.

					List<AccessibilityNodeInfo> urlbars = source.src.findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar");
					String destinationUrl = urlbars.isEmpty() ? null : AppUtils.nullToEmpty(urlbars.get(0).getText());
					NodeTreeUtils.recycleAll(urlbars);

					if (destinationUrl != null && !destinationUrl.isEmpty()) {
						ChromeDeepLinks.saveFirstDeepLink(destinationUrl);
						omniboxSeen = false;
					}
				}
			}

			omniboxSeen = omniboxSeen || omniboxNow;
		}
	}

	public static class Obsolete {
		public static class ChromeDeepLinkHandler extends AccessibilityHandler {
			private final Link.Obsolete.ChromeDeepLink link;
			public String url;
			public boolean openInNewTab;
			private boolean ready = false;
			private boolean done = false;

			public ChromeDeepLinkHandler(Link.Obsolete.ChromeDeepLink link) {
				this.link = link;
			}

			@Override
			public boolean matches(Context context, AccessibilityEvent event, Node source) {
				ready = SystemHelper.isScreenActiveAndUnlocked();
				return ready;
			}

			@Override
			public void perform(Context context, AccessibilityEvent event, Node source) {
				// Open the URL in Chrome.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setPackage("com.android.chrome");
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

				// Tell Chrome whether to open a new tab.
				intent.putExtra("create_new_tab", openInNewTab);

				context.startActivity(intent);

				// this handler is done
				this.done = true;
			}

			@Override
			public boolean isFinished() {
				return this.done;
			}

			@Override
			public void cancel() {
				this.done = true;
			}
		}
	}

	public static class SpotifyHandler extends AccessibilityHandler {
		@Override
		public boolean matches(Context context, AccessibilityEvent event, Node source) {
			boolean correctPackage = matchesPackage(source, "com.spotify.music");
			boolean clicked = isEventType(event, AccessibilityEvent.TYPE_VIEW_CLICKED);
			return correctPackage && clicked && event.getText().size() >= 2;
		}

		// The first two texts tell where the user is in Spotify, e.g. a title followed by "Album • by <artist>".
		@Override
		public void perform(Context context, AccessibilityEvent event, Node source) {
			List<CharSequence> parts = event.getText();
			String text1 = AppUtils.nullToEmpty(parts.get(0));
			String text2 = AppUtils.nullToEmpty(parts.get(1));
			Link.StaticIntentDeepLink link = null;
			if (!text1.startsWith("Album") && text2.startsWith("Album")) {
				// This is an album!
				String albumByPrefix = "Album • by ";
				String artist;
				if (text2.startsWith(albumByPrefix)) {
					artist = text2.substring(albumByPrefix.length());
				} else {
					artist = text2.substring("Album • ".length());
				}

				link = DialogUtils.findLink(DialogUtils.ALBUM, text1, artist, null);
				if (link == null) {
					new DialogUtils.SpotifySearchTask(new DialogUtils.SpotifySearchParams(DialogUtils.ALBUM, text1, artist, null))
							.execute("https://api.spotify.com/v1/search", "q", "album:\"" + text1 + "\" artist:\"" + artist + "\"", "type", "album");
				}
			} else if (text2.startsWith("Artist")) {
				// This is an artist!
				link = DialogUtils.findLink(DialogUtils.ARTIST, null, text1, null);
				if (link == null) {
					new DialogUtils.SpotifySearchTask(new DialogUtils.SpotifySearchParams(DialogUtils.ARTIST, null, text1, null))
							.execute("https://api.spotify.com/v1/search", "q", "artist:\"" + text1 + "\"", "type", "artist");
				}
			} else if (!text1.startsWith("Playlist") && text2.startsWith("Playlist")) {
				// This is a playlist!
				String listTitle = text1;
				String listUser = null;
				String[] userParts = text2.split("•");
				if (userParts.length >= 2) {
					String userStr = userParts[1].trim();
					if (userStr.startsWith("by ")) {
						listUser = userStr.substring("by ".length());
					}
				}

				link = DialogUtils.findLink(DialogUtils.PLAYLIST, null, null, listTitle);
				if (link == null) {
					new DialogUtils.SpotifySearchTask(new DialogUtils.SpotifySearchParams(DialogUtils.PLAYLIST, null, null, listTitle))
							.execute("https://api.spotify.com/v1/search", "q", "\"" + listTitle + "\"", "type", "playlist");
				}
			}

			// Update usage, if there's something to update.
			if (link != null) {
				link.lastUsed = System.currentTimeMillis();
			}
		}
	}
}
