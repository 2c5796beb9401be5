package ninja.sesame.app.background;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.linkers.DialogUtils;
import ninja.sesame.app.linkers.SubredditSync;
import ninja.sesame.app.models.InfoCardTemplate;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.LinkBlacklist;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

public class DispatchReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Sesame.initialize();

			final String action = intent.getAction();

			if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				boolean lockScreenEnabled = Prefs.getBoolean("lock_screen_enabled", true);
				boolean keyguardRestricted = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

				if(keyguardRestricted && lockScreenEnabled) {
					SystemHelper.startLockScreen(context);
				}

				// Ask for the pruning of open-times.
				Intent workIntent = new Intent("ninja.sesame.app.action.DELAYED_WORK");
				workIntent.putExtra("ninja.sesame.app.extra.WORK_TYPE", "ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES");
				context.sendBroadcast(workIntent);
			}
			else if(action.equals("ninja.sesame.app.action.REPORT_CRASH")) {
				DebugLog.reportError(intent.getStringExtra("ninja.sesame.app.extra.DATA"));
			}
			else if(action.equals("ninja.sesame.app.action.STORE_PERSISTENT_DATA")) {
				Sesame.linkStore.saveToFile();
			}
			else if(action.equals("ninja.sesame.app.action.SEND_FEEDBACK_EMAIL")) {
				SystemHelper.sendFeedbackEmail(context);
			}
			else if(action.equals("ninja.sesame.app.action.OPEN_SETTINGS")) {
				SystemHelper.openMainActivity(context);
			}
			else if(action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				final String packageName = intent.getData().getSchemeSpecificPart();
				if(LinkBlacklist.onList(packageName, null)) return;

				final PackageManager pm = Sesame.getContext().getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				if(launchIntent != null) {
					Link.App link = (Link.App) Sesame.linkStore.getOrMake(packageName, Link.Type.APP_LINK);
					link.displayLabel     = SystemHelper.getAppLabel(packageName);
					link.iconUri          = SystemHelper.getAppIconUri(packageName);
					link.iconDrawable     = SystemHelper.getAppIcon(packageName);
					link.lastIconUpdate   = System.currentTimeMillis();
					LinkUtils.createStaticDeepLink(link, launchIntent);

					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Sesame.getContext());
					context.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
					lbm.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
				}
			}
			else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				if(!replacing) {
					String packageName = intent.getData().getSchemeSpecificPart();
					Link.App app = (Link.App) Sesame.linkStore.get(packageName);
					if(app != null) {
						Sesame.linkStore.removeTree(app.getId());

						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Sesame.getContext());
						context.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
						lbm.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
					}
				}
			}
			else if (action.equals("ninja.sesame.app.action.UPDATE_DAILY_IMAGE")) {
				DebugLog.logDebug("syncing lock screen wallpapers");
				DailyImageScheduler.schedule();
				DailyImageScheduler.updateDailyImage();
			}
			else if(action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				DailyImageScheduler.schedule();
				DailyImageScheduler.updateDailyImage();
			}
			else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				boolean wifiNow = info.isConnected();
				boolean wifiLast = Prefs.getBoolean("wifi_last_state", false);

				// If we have a new connection, schedule network-related tasks.
				if(wifiNow && !wifiLast) {
					// After 30s, update the Daily Image if it is waiting for the network.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean waitingDailyImage = Prefs.getBoolean("daily_img_awaiting_network", false);
							if (waitingDailyImage) {
								DebugLog.logDebug("updating Daily Image lock screen wallpaper");
								DailyImageScheduler.updateDailyImage();
							}
						}
					}, 30 * DateUtils.SECOND_IN_MILLIS);

					// Sync the user's Spotify library at some point after joining a network -- if they're logged in.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean authenticated = (Prefs.getString("spotify_auth_granted", null) != null);
							boolean spotifyInstalled = SystemHelper.isPackageInstalled("com.spotify.music");
							if (authenticated && spotifyInstalled) {
								DebugLog.logDebug("syncing Spotify user library");
								DialogUtils.syncUserLibrary();
							}
						}
					}, DateUtils.MINUTE_IN_MILLIS);

					// Sync the user's subscribed subreddits at some point after joining a network -- if they're logged in.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean authenticated = (Prefs.getString("reddit_auth_granted", null) != null);
							if (authenticated) {
								DebugLog.logDebug("syncing user's subscribed subreddits");
								SubredditSync.syncSubreddits(null, false);
							}
						}
					}, 90 * DateUtils.SECOND_IN_MILLIS);

					// Detect Info Cards at some point after joining a network.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							DebugLog.logDebug("checking server for info cards");

							// prepare our server call
							JsonObject data = new JsonObject();
							data.addProperty("build", "release");
							data.addProperty("versionCode", 54);

							// run the server call in the background
							new BackgroundTasks.RequestTask(infoCardCallback).execute(data.toString(), "https://infocards.example/app/get_info_cards.php");
						}
					}, 2 * DateUtils.MINUTE_IN_MILLIS);
				}

				// We'll count the current state as last state, now.
				Prefs.putBoolean("wifi_last_state", wifiNow);
			}
		} catch (Throwable e) {
			String debugInfo = intent.toUri(Intent.URI_INTENT_SCHEME);
			DebugLog.reportError(AppUtils.buildErrorReport(String.format("Sesame safety net for %s", getClass().getCanonicalName()), e, debugInfo));
		}
	}

	private BackgroundTasks.ResponseHolder infoCardCallback = new BackgroundTasks.ResponseHolder() {
		@Override
		public void run() {
			try {
				if(response != null && !response.isEmpty()) {
					JsonArray responseCards = JsonUtils.jsonParser.parse(response).getAsJsonArray();

					for(int i = 0; i < responseCards.size(); i++) {
						JsonElement cardElem = responseCards.get(i);

						// add it to our local map
						InfoCardTemplate template = JsonUtils.gson.fromJson(cardElem, InfoCardTemplate.class);
						DebugLog.logDebug("adding info card: %s", template.id);
						AppCaches.infoCardTemplates.put(template.id, template);
					}
				}
			} catch (Throwable e) {
				DebugLog.logError("ERROR: could not parse server response: %s", e.getLocalizedMessage());
			}
		}
	};
}
