package ninja.sesame.app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

public class ScreenOnOffReceiver extends BroadcastReceiver {
	private static ScreenOnOffReceiver instance = null;

	public static ScreenOnOffReceiver getInstance() {
		if(instance == null) instance = new ScreenOnOffReceiver();
		return instance;
	}

	public static void register() {
		Context context = Sesame.getContext();
		try {context.unregisterReceiver(getInstance());} catch(IllegalArgumentException ex) {}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(getInstance(), filter);
	}

	private long lastScreenOffTime = -1; // as per System.currentTimeMillis()
	private boolean callIdleAtScreenOff = true, callIdle = true;
	private final Intent lockScreenIntent;

	public ScreenOnOffReceiver() {
		// The screen may already be on when this receiver is created.
		GlobalState.screenOn = SystemHelper.isScreenOn();

		lockScreenIntent = new Intent(Sesame.getContext(), LockScreenActivity.class);
		lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Sesame.initialize();

			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) onScreenOn();
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) onScreenOff();
		} catch (Throwable e) {
			String debugInfo = intent.toUri(Intent.URI_INTENT_SCHEME);
			DebugLog.reportError(AppUtils.buildErrorReport(String.format("Sesame safety net for %s", getClass().getCanonicalName()), e, debugInfo));
		}
	}

	private void onScreenOn() {
		// Record that the screen is on.
		GlobalState.screenOn = true;

		Context context = Sesame.getContext();

		// If the screen comes back on before the show delay has passed, cancel the pending lock screen launch.
		long now = System.currentTimeMillis();
		long showDelay = Prefs.getLong("lock_screen_show_delay", -1L);
		boolean withinShowDelay = (showDelay != -1) && ((now - lastScreenOffTime) < showDelay);

		if (withinShowDelay) {
			PendingIntent lockScreenPendingIntent = PendingIntent.getActivity(context, 110, lockScreenIntent, PendingIntent.FLAG_NO_CREATE);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (lockScreenPendingIntent != null && am != null) {
				am.cancel(lockScreenPendingIntent);
			}
		}

		boolean lockScreenEnabled = Prefs.getBoolean("lock_screen_enabled", true);
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		callIdle = (telManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);

		boolean callStarted = callIdleAtScreenOff && !callIdle;
		boolean backgroundPreviewing = EventTracker.isBackgroundPreviewing();

		if (lockScreenEnabled) {
			// a call started while the screen was off, or it's a "background preview"!
			if (callStarted || backgroundPreviewing) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
			} else if(!withinShowDelay) {
				Analytics.sendEvent("lockscreen", "show", "lockscreen");
			}
		}
	}

	private void onScreenOff() {
		// Record that the screen is off.
		GlobalState.screenOn = false;
		GlobalState.screenOffSinceResume = true;
		Context context = Sesame.getContext();

		boolean lockScreenEnabled = Prefs.getBoolean("lock_screen_enabled", true);

		if(lockScreenEnabled) {
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			callIdleAtScreenOff = (telManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
			boolean backgroundPreviewing = EventTracker.isBackgroundPreviewing();

			if (!backgroundPreviewing && callIdleAtScreenOff) {
				// this is a big gun, fire it carefully!

				// if a lock screen show delay is set, we schedule the alarm that many ms from now
				long showDelay = Prefs.getLong("lock_screen_show_delay", -1L);
				lastScreenOffTime = System.currentTimeMillis();

				// mark the lock screen as the pending link
				GlobalState.launchSource = "lockscreen";

				if (showDelay == -1) {
					SystemHelper.startLockScreen(Sesame.getContext());
				} else {
					PendingIntent lockScreenPendingIntent = PendingIntent.getActivity(context, 110, lockScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					long launchTime = lastScreenOffTime + showDelay;
					am.set(AlarmManager.RTC, launchTime, lockScreenPendingIntent);
				}
			}
		}
	}
};
