/*
 * Drives the general settings screen. onCreateView inflates the layout, keeps references to each
 * switch and row, and attaches click listeners. refreshSwitches then sets every switch from saved
 * prefs or live system state, and shows rows only for missing permissions or authorizations. It
 * runs on resume, on any preference change, and on the UPDATE_SERVICE_STATUS local broadcast; the
 * last two are registered only between onStart and onStop. While a switch's state is being set its
 * listener is detached, so a refresh never fires listeners, and onDestroyView clears the View
 * fields afterwards.
 */
package ninja.sesame.app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.DailyImageScheduler;
import ninja.sesame.app.linkers.DialogUtils;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;
import ninja.sesame.app.util.ViewTreeWalker;

/**
 * Controls logic for the app's settings screen
 */
public class SettingsGeneralFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // We can recycle these listeners because they don't store any stateful data
    private PrefToggleListener lockScreenListener = new PrefToggleListener("lock_screen_enabled");
    private PrefToggleListener lockScreenCoverListener = new PrefToggleListener("lock_screen_cover_enabled");
    private PrefToggleListener serviceWarningListener = new PrefToggleListener("service_warning_enabled");
    /**
     * Besides writing its pref, this listener schedules or cancels the daily image job and
     * broadcasts DAILY_IMAGE_UPDATED.
     */
    private PrefToggleListener dailyImageListener = new DailyImageToggleListener("lock_screen_daily_img_enabled");
    /**
     * Each of these is attached to a missing-permission row and asks the system to grant just its
     * one permission when the row is tapped.
     */
    private PermissionRequestListener contactsPermissionListener = new PermissionRequestListener(Manifest.permission.READ_CONTACTS);
    private PermissionRequestListener callPermissionListener = new PermissionRequestListener(Manifest.permission.CALL_PHONE);
    private PermissionRequestListener locationPermissionListener = new PermissionRequestListener(Manifest.permission.ACCESS_FINE_LOCATION);

    /**
     * Built with this fragment because EdgeLaunchToggleListener extends the inner
     * PrefToggleListener, which needs an enclosing fragment instance.
     */
    private CompoundButton.OnCheckedChangeListener edgeLaunchListener = new EdgeLaunchToggleListener(this, "edge_launch_enabled");
    /**
     * Writes no pref. The switch is bound to SystemHelper.isDefaultAssistant(), so after the user
     * acts in system settings the switch shows the real outcome when the screen refreshes on
     * resume.
     */
    private CompoundButton.OnCheckedChangeListener homeLongPressListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean enableNewValue) {
            Context appContext = Sesame.getContext();
            // On M and later the default assistant is chosen in the voice input settings screen.
            // When enabling, the instructions dialog is scheduled DateUtils.SECOND_IN_MILLIS / 2 =
            // 500 ms after that screen is started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Open the voice input settings
                final Intent settingsIntent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
                startActivity(settingsIntent);

                if (enableNewValue) {
                    // Show the instructions dialog about changing the default assistant
                    Intent dialogIntent = new Intent(appContext, DialogLauncherActivity.class);
                    dialogIntent.putExtra("ninja.sesame.app.extra.RESOURCE", R.layout.info_03_assist_dialog);
                    SystemHelper.scheduleIntent(getContext(), dialogIntent, DateUtils.SECOND_IN_MILLIS / 2);
                }

            } else {
                // Fire the assist action while RelayActivity is temporarily disabled
                Intent intent = new Intent(Intent.ACTION_ASSIST);
                PackageManager packageManager = appContext.getPackageManager();
                ComponentName relayComponent = new ComponentName(appContext, RelayActivity.class);
                // Disabling RelayActivity keeps it out of the candidates while ACTION_ASSIST is
                // resolved in startActivity. It is re-enabled right after, and DONT_KILL_APP stops
                // both component changes from killing the running process.
                packageManager.setComponentEnabledSetting(relayComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                startActivity(intent);
                packageManager.setComponentEnabledSetting(relayComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }

            Analytics.sendEvent("settings", "toggle", enableNewValue ? "homeinstalaunch_on" : "homeinstalaunch_off");
        }
    };

    /**
     * The arrays are reloaded on every click, and selectedIndex is reset to -1 so that a dialog
     * opened and confirmed without a new tap leaves the stored delay unchanged.
     */
    private View.OnClickListener showDelayClickListener = new View.OnClickListener() {
        private String[] delayLabels = null;
        private String[] delayValues = null;

        private int selectedIndex = -1;

        private DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's index in delayLabels; it pairs with delayValues by
                // position.
                selectedIndex = which;
            }
        };

        private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 means no item was tapped since the dialog opened. Otherwise, for example,
                // tapping the third item stores Long.parseLong(delayValues[2]) as milliseconds.
                if (selectedIndex != -1) {
                    long newValueMs = Long.parseLong(delayValues[selectedIndex]);
                    // While the fragment is started, this write reaches onSharedPreferenceChanged,
                    // which refreshes the summary text.
                    Prefs.putLong("lock_screen_show_delay", newValueMs);
                }
            }
        };

        // Cancel only dismisses; any tapped index is discarded because the next click resets
        // selectedIndex.
        private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        @Override
        public void onClick(View v) {
            delayLabels = getResources().getStringArray(R.array.showDelayTimeLabels);
            delayValues = getResources().getStringArray(R.array.showDelayTimeValues);
            long currentDelayMs = Prefs.getLong("lock_screen_show_delay", /* default */-1L);
            // The stored delay is matched as an exact string against the value entries. If no
            // entry matches, indexOf gives -1 and the dialog opens with no item checked.
            final int defaultIndex = Arrays.asList(delayValues).indexOf(Long.toString(currentDelayMs));
            selectedIndex = -1;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select delay");
            builder.setSingleChoiceItems(delayLabels, defaultIndex, choiceListener);
            builder.setPositiveButton("OK", okListener);
            builder.setNegativeButton("Cancel", cancelListener);

            AlertDialog timeSelectDialog = builder.create();
            timeSelectDialog.show();
        }
    };

    /**
     * The switch mirrors whether the accessibility service is actually on, so flipping it only
     * records the requested value under return_settings and opens system accessibility settings.
     * REORDER_TO_FRONT brings an existing instance of that screen forward instead of stacking a
     * new one.
     */
    private CompoundButton.OnCheckedChangeListener accessibilityListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean enableNewValue) {
            Prefs.putBoolean("return_settings", enableNewValue);
            Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            accessibilityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(accessibilityIntent);
        }
    };

    /**
     * Same pattern as the accessibility switch, but it opens the notification listener settings by
     * its action string.
     */
    private CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean enableNewValue) {
            Prefs.putBoolean("return_settings", enableNewValue);
            Intent notificationIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(notificationIntent);
        }
    };

    /**
     * Lets a tap anywhere on the row flip the switch; toggle() fires the switch's bound listener,
     * so the pref gets written as if the switch itself were tapped.
     */
    private View.OnClickListener dailyImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dailyImageSwitch.toggle();
        }
    };

    /**
     * Opens the system screen for setting a new lock password; NEW_TASK starts it in its own task.
     */
    private View.OnClickListener securityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent securityIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            securityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(securityIntent);
        }
    };

    private View.OnClickListener essentialServicesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            essentialServicesSwitch.toggle();
        }
    };

    private View.OnClickListener overlayPermissionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent overlayPermIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            // The package URI points the overlay permission screen at this app's own entry.
            overlayPermIntent.setData(Uri.parse("package:ninja.sesame.app"));
            overlayPermIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(overlayPermIntent);
        }
    };

    private View.OnClickListener spotifyAuthListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtils.requestSpotifyAuth(getActivity());
        }
    };

    private View.OnClickListener redditAuthListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SystemHelper.startActivityFromContext(getActivity(), RedditAuthActivity.class);
        }
    };

    private View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SystemHelper.sendFeedbackEmail(getActivity());
        }
    };

    private SwitchCompat lockScreenSwitch;
    private SwitchCompat edgeLaunchSwitch;
    private SwitchCompat homeLongPressSwitch;
    private ViewGroup showDelayContainer;
    private TextView showDelaySummary;
    private SwitchCompat lockScreenCoverSwitch;
    private SwitchCompat dailyImageSwitch;
    private ViewGroup dailyImageContainer;
    private View securityView;
    private SwitchCompat accessibilitySwitch;
    private SwitchCompat notificationSwitch;
    private SwitchCompat essentialServicesSwitch;
    private ViewGroup essentialServicesContainer;
    private ViewGroup missingPermissionsContainer;
    private View missingContactsView;
    private View missingCallingView;
    private View missingLocationView;
    private View missingOverlayView;
    private View missingSpotifyView;
    private View missingRedditView;
    private View feedbackView;

    /**
     * Another component signals service status changes with this local broadcast, and the screen
     * re-reads every switch and permission row in response.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSwitches();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view for this fragment
        View root = inflater.inflate(R.layout.frag_settings_general, container, /* attachToRoot */false);

        // Bind all your views!
        lockScreenSwitch = (SwitchCompat) root.findViewById(R.id.settings_lockScreenEnabled);
        // Every view below must exist in frag_settings_general; refreshSwitches and the listeners
        // use these fields without null checks.
        edgeLaunchSwitch = (SwitchCompat) root.findViewById(R.id.settings_edgeLaunchEnabled);
        homeLongPressSwitch = (SwitchCompat) root.findViewById(R.id.settings_homeLongPressEnabled);
        showDelayContainer = (ViewGroup) root.findViewById(R.id.settings_showDelay);
        showDelaySummary = (TextView) root.findViewById(R.id.settings_showDelaySummary);
        lockScreenCoverSwitch = (SwitchCompat) root.findViewById(R.id.settings_showLockScreenCover);
        dailyImageSwitch = (SwitchCompat) root.findViewById(R.id.settings_dailyImageEnabled);
        // The switch's parent row gets the click listener, so the whole row acts as the toggle.
        dailyImageContainer = (ViewGroup) dailyImageSwitch.getParent();
        securityView = root.findViewById(R.id.settings_security);
        accessibilitySwitch = (SwitchCompat) root.findViewById(R.id.settings_accessibilityServiceEnabled);
        notificationSwitch = (SwitchCompat) root.findViewById(R.id.settings_notificationServiceEnabled);
        essentialServicesSwitch = (SwitchCompat) root.findViewById(R.id.settings_essentialServicesWarningEnabled);
        essentialServicesContainer = (ViewGroup) essentialServicesSwitch.getParent();
        missingPermissionsContainer = (ViewGroup) root.findViewById(R.id.settings_missingPermissions);
        missingContactsView = root.findViewById(R.id.settings_missingPermContacts);
        missingCallingView = root.findViewById(R.id.settings_missingPermCalling);
        missingLocationView = root.findViewById(R.id.settings_missingPermLocation);
        missingOverlayView = root.findViewById(R.id.settings_missingPermOverlay);
        missingSpotifyView = root.findViewById(R.id.settings_missingPermSpotify);
        missingRedditView = root.findViewById(R.id.settings_missingPermReddit);
        feedbackView = root.findViewById(R.id.settings_feedback);

        // Bind all your click listeners!
        showDelayContainer.setOnClickListener(showDelayClickListener);
        dailyImageContainer.setOnClickListener(dailyImageClickListener);
        securityView.setOnClickListener(securityClickListener);
        // Same row-level toggle as the daily image row.
        essentialServicesContainer.setOnClickListener(essentialServicesClickListener);
        missingContactsView.setOnClickListener(contactsPermissionListener);
        missingCallingView.setOnClickListener(callPermissionListener);
        missingLocationView.setOnClickListener(locationPermissionListener);
        missingOverlayView.setOnClickListener(overlayPermissionListener);
        missingSpotifyView.setOnClickListener(spotifyAuthListener);
        missingRedditView.setOnClickListener(redditAuthListener);
        feedbackView.setOnClickListener(feedbackListener);

        // Apply typefaces to text
        TypefaceUtils.applyTypeface(root, AppCaches.typefaceItalic);
        ViewTreeWalker.forEachView(root, new ViewTreeWalker.ViewVisitor() {
            @Override
            public void visit(View view) {
                if (Equality.equal(view.getTag(), "TITLE")) {
                    TypefaceUtils.applyTypeface(view, AppCaches.typefaceRegular);
                }
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so pref-driven and broadcast-driven refreshes
        // happen only while the fragment is started.
        Prefs.registerListener(this);
        IntentFilter updateFilter = new IntentFilter("ninja.sesame.app.action.UPDATE_SERVICE_STATUS");
        LocalBroadcastManager.getInstance(Sesame.getContext()).registerReceiver(updateReceiver, updateFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also catches changes made in system screens opened from here (accessibility,
        // notification access, assistant, permissions), since returning to this screen resumes it.
        refreshSwitches();
    }

    @Override
    public void onStop() {
        super.onStop();
        Prefs.unregisterListener(this);
        LocalBroadcastManager.getInstance(Sesame.getContext()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clean up outstanding references to views
        Class<?> clz = getClass();
        try {
            for (Field declaredField : clz.getDeclaredFields()) {
                try {
                    Object fieldValue = declaredField.get(this);
                    if (fieldValue instanceof View) {
                        declaredField.setAccessible(true);
                        declaredField.set(this, null);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            DebugLog.logError("ERROR: could not clean up View references: %s", e.getLocalizedMessage());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change re-reads the entire screen, not only the switch tied to that key.
        refreshSwitches();
    }

    /**
     * Needs the views from onCreateView. Every listener is reattached here, so this is also where
     * user interaction is wired up.
     */
    private void refreshSwitches() {
        // Bind switches to their correct states
        bindSwitch(lockScreenSwitch, lockScreenListener, "lock_screen_enabled", /* defaultValue */true);
        bindSwitch(edgeLaunchSwitch, edgeLaunchListener, "edge_launch_enabled", /* defaultValue */false);
        // These system-state switches take their checked value from SystemHelper, not from prefs.
        bindSwitch(homeLongPressSwitch, homeLongPressListener, SystemHelper.isDefaultAssistant());
        bindSwitch(lockScreenCoverSwitch, lockScreenCoverListener, "lock_screen_cover_enabled", /* defaultValue */true);
        bindSwitch(dailyImageSwitch, dailyImageListener, "lock_screen_daily_img_enabled", /* defaultValue */true);
        bindSwitch(accessibilitySwitch, accessibilityListener, SystemHelper.isAccessibilityServiceEnabled());
        bindSwitch(notificationSwitch, notificationListener, SystemHelper.isNotificationListenerEnabled());
        bindSwitch(essentialServicesSwitch, serviceWarningListener, "service_warning_enabled", true);

        // Show a descriptive string for the show-delay time
        String[] delayLabels = getResources().getStringArray(R.array.showDelayTimeLabels);
        String[] delayValues = getResources().getStringArray(R.array.showDelayTimeValues);
        long currentDelayMs = Prefs.getLong("lock_screen_show_delay", /* default */-1L);
        // Same exact-string lookup as the dialog; the summary shows the label at the matching
        // position.
        int delayIndex = Arrays.asList(delayValues).indexOf(Long.toString(currentDelayMs));
        showDelaySummary.setText(delayLabels[delayIndex]);

        // Evaluate and show any missing, related permissions
        boolean missingContacts = !SystemHelper.hasPermission(Manifest.permission.READ_CONTACTS);
        boolean missingCalling = !SystemHelper.hasPermission(Manifest.permission.CALL_PHONE);
        boolean missingLocation = !SystemHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean missingOverlay = !SystemHelper.canDrawOverlays();
        // Spotify counts as missing only when its app is installed and no grant is stored. Reddit
        // counts whenever no grant is stored.
        boolean missingSpotify = SystemHelper.isPackageInstalled("com.spotify.music")
                && Prefs.getString("spotify_auth_granted", null) == null;
        boolean missingReddit = Prefs.getString("reddit_auth_granted", null) == null;
        boolean anyMissing = missingContacts || missingCalling || missingLocation || missingOverlay || missingSpotify || missingReddit;
        // When nothing is missing, the whole container is hidden and the individual rows keep
        // whatever visibility they last had.
        if (anyMissing) {
            missingPermissionsContainer.setVisibility(View.VISIBLE);
            missingContactsView.setVisibility(missingContacts ? View.VISIBLE : View.GONE);
            missingCallingView.setVisibility(missingCalling ? View.VISIBLE : View.GONE);
            missingLocationView.setVisibility(missingLocation ? View.VISIBLE : View.GONE);
            missingOverlayView.setVisibility(missingOverlay ? View.VISIBLE : View.GONE);
            missingSpotifyView.setVisibility(missingSpotify ? View.VISIBLE : View.GONE);
            missingRedditView.setVisibility(missingReddit ? View.VISIBLE : View.GONE);
        } else {
            missingPermissionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * This avoids the compound button listener being called when the switch state is updated
     *
     * @param listener The listener which will correspond to the key; already created; is stateless;
     */
    private void bindSwitch(SwitchCompat compoundButton, CompoundButton.OnCheckedChangeListener listener, String prefKey, boolean defaultValue) {
        // The listener is detached while setChecked runs and then reattached, so later user taps
        // still reach it. The same listener object is reused on every refresh.
        compoundButton.setOnCheckedChangeListener(null);
        compoundButton.setChecked(Prefs.getBoolean(prefKey, defaultValue));
        compoundButton.setOnCheckedChangeListener(listener);
    }

    /**
     * Overload for switches whose state comes from the system rather than a stored pref.
     */
    private void bindSwitch(SwitchCompat compoundButton, CompoundButton.OnCheckedChangeListener listener, boolean initialState) {
        compoundButton.setOnCheckedChangeListener(null);
        compoundButton.setChecked(initialState);
        compoundButton.setOnCheckedChangeListener(listener);
    }

    /**
     * A listener which toggles a preference indicated in the constructor
     */
    class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * The boolean pref this listener writes; the same key is read back for the switch in
         * refreshSwitches.
         */
        private String prefKey;

        public PrefToggleListener(String prefKey) {
            this.prefKey = prefKey;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The write notifies onSharedPreferenceChanged, which re-reads all switches, including
            // this one.
            Prefs.putBoolean(prefKey, isChecked);
        }
    }

    /**
     * Enabling schedules the recurring job and updates the image at once. Disabling cancels the
     * job and clears daily_img_awaiting_network. Either way, listeners are told through
     * DAILY_IMAGE_UPDATED.
     */
    private class DailyImageToggleListener extends PrefToggleListener {
        public DailyImageToggleListener(String prefKey) {
            super(prefKey);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            super.onCheckedChanged(buttonView, isChecked);
            if (isChecked) {
                DailyImageScheduler.schedule();
                DailyImageScheduler.updateDailyImage();
            } else {
                DailyImageScheduler.cancel();
                Prefs.putBoolean("daily_img_awaiting_network", false);
            }

            LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.DAILY_IMAGE_UPDATED"));
        }
    }

    private class PermissionRequestListener implements View.OnClickListener {
        private String permission;

        public PermissionRequestListener(String permission) {
            this.permission = permission;
        }

        @Override
        public void onClick(View v) {
            String[] permissions = new String[]{permission};
            // Shows the system dialog for this one permission under request code 100.
            // hasPermission is rechecked on each refresh, so the row disappears on a refresh after
            // the permission is granted.
            ActivityCompat.requestPermissions(getActivity(), permissions, 100);
        }
    }
}
