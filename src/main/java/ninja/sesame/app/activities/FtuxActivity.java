/*
 * Runs the first-run setup as a numbered stage machine stored in the ftux_stage preference.
 * setStage writes a stage and posts runStage to the main handler, and runStage reads the
 * preference back and builds that stage's screen. Stage 0 scans launcher apps, 1 plays the intro
 * animation, 2 shows a permissions primer, 3 asks for the contacts and calling permissions, 4 asks
 * for Spotify authorization, and 5 shows the welcome screen. Permission and auth callbacks move
 * the stage forward. onPause sends stages 0 to 4 back to 2 unless an outside permission or auth
 * screen is open.
 */
package ninja.sesame.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.BackgroundTasks.ContactRefreshTask;
import ninja.sesame.app.background.BackgroundTasks.PostTask;
import ninja.sesame.app.linkers.DialogUtils;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.LinkBlacklist;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;
import ninja.sesame.app.views.LazyLoadFrameAnimationView;

/**
 * First-run flow: scans the installed apps, asks for permissions and Spotify access, then shows a
 * welcome screen. The current stage is kept in the "ftux_stage" preference.
 */
@SuppressLint("CommitPrefEdits")
public class FtuxActivity extends AppCompatActivity {
    /**
     * Main-looper handler that carries every stage change, scan step and delay. onDestroy clears
     * all of its pending callbacks.
     */
    private Handler handler;
    /**
     * Set when stage 0 starts. The scanner uses it to keep the loading screen up for at least 2500
     * ms.
     */
    private long startTime;
    /**
     * Holds -1 until a layout is set. Stages 0 and 5 compare against it so that running a stage
     * again does not inflate its layout a second time.
     */
    private long currentLayout;
    private LazyLoadFrameAnimationView animationView;
    private TextView openingText;
    private TextView scanningText;
    /**
     * Format string with two integer arguments, the 1-based position and the total count, filled
     * in by appScanner.
     */
    private String scanningFormat;
    /**
     * True while a system permission dialog or the Spotify auth screen this activity opened is in
     * front. It stops onPause from resetting stages 2 to 4 when that screen pauses this one, and
     * onResume clears it.
     */
    private boolean awaitingPermissionResult = false;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        handler = new Handler(Looper.getMainLooper());
        // -1 matches neither layout ID, so whichever of stage 0 or 5 runs first inflates its
        // layout.
        currentLayout = -1;
        // Picks up at the stored stage, so a new instance continues where the last one left off.
        // If no stage is stored (-1), no case matches and no layout is shown.
        runStage();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        awaitingPermissionResult = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (animationView != null) {
            animationView.stopAnimation();
        }

        // A pause during loading or animation jumps ahead to the primer. A pause in stages 2 to 4
        // also falls back to the primer unless it came from the permission or Spotify screen.
        int currentStage = Prefs.getInt("ftux_stage", -1);
        switch (currentStage) {
            case 0:
            case 1:
                Prefs.putInt("ftux_stage", 2);
                break;

            case 2:
            case 3:
            case 4:
                if (!awaitingPermissionResult) {
                    Prefs.putInt("ftux_stage", 2);
                }
                break;

            // Stages 6 to 10, 12 and 13 close the activity as soon as it is paused.
            case 6:
            case 7:
                finish();
                break;

            case 8:
            case 9:
                finish();
                break;

            case 10:
                finish();
                break;

            case 12:
            case 13:
                finish();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending stage posts, scan steps and delayed timers so that none of them run
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        int currentStage = Prefs.getInt("ftux_stage", -1);
        // On the loading screens, back opens the home screen instead of finishing. The onPause
        // that follows moves the stage to 2.
        boolean onLoadingScreen = currentStage == 0 || currentStage == 1;

        if (onLoadingScreen) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (currentStage == 5) {
            // Back on the welcome screen records stage 6, the same stage the OK button writes.
            Prefs.putInt("ftux_stage", 6);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }

        // Set on every back press, whichever branch ran.
        GlobalState.leftWithBack = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] outcomes) {
        super.onRequestPermissionsResult(requestCode, perms, outcomes);

        // Reads outcomes by the same index as perms, so it expects one outcome for each requested
        // permission.
        for (int index = 0; index < perms.length; index++) {
            String perm = perms[index];
            int outcome = outcomes[index];

            // The first_run flag makes each analytics event fire only on the first result for that
            // permission. After that the flag stays false.
            if (
                    perm.equals(Manifest.permission.READ_CONTACTS) &&
                            Prefs.getBoolean("firstrun_grantperm_contacts", true)) {
                if (outcome == PackageManager.PERMISSION_GRANTED) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_contacts_yes");
                } else {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_contacts_no");
                }
                Prefs.putBoolean("firstrun_grantperm_contacts", false);
            }

            if (
                    perm.equals(Manifest.permission.CALL_PHONE) &&
                            Prefs.getBoolean("firstrun_grantperm_calling", true)) {
                if (outcome == PackageManager.PERMISSION_GRANTED) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_calling_yes");
                } else {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_calling_no");
                }
                Prefs.putBoolean("firstrun_grantperm_calling", false);
            }
        }

        // A separate lookup with a bounds check, so a contact refresh starts only when
        // READ_CONTACTS was granted in this result.
        int readContactsIndex = Arrays.asList(perms).indexOf(Manifest.permission.READ_CONTACTS);
        if (readContactsIndex != -1 && outcomes.length > readContactsIndex) {
            int readContactsOutcome = outcomes[readContactsIndex];
            if (readContactsOutcome == PackageManager.PERMISSION_GRANTED) {
                new ContactRefreshTask().execute();
            }
        }

        // Moves to the Spotify stage even when permissions were denied. Stage 4 goes straight on
        // to 5 whenever no auth screen is opened.
        setStage(4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 is the request code this activity matches for the Spotify auth result.
        if (requestCode == 1002) {

            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
            // Only an authorization code is exchanged. Error, empty and other responses take the
            // else branch and are counted as a refusal.
            if (response.getType() == AuthenticationResponse.Type.CODE) {
                String code = response.getCode();
                // The arguments after the URL are alternating names and values: the code, and the
                // redirect URI it was issued for.
                new PostTask(new DialogUtils.Options(true)).execute(
                        "https://api.example/app/auth/spotify_exchange.php",
                        "code",
                        code,
                        "redirect_uri",
                        "sesame://com.spotify.music/callback/oauth2");

                if (Prefs.getBoolean("firstrun_grantperm_spotify", true)) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_spotify_yes");
                }
                Prefs.putBoolean("firstrun_grantperm_spotify", false);

            } else {
                if (Prefs.getBoolean("firstrun_grantperm_spotify", true)) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_spotify_no");
                }
                Prefs.putBoolean("firstrun_grantperm_spotify", false);
            }

            // Whether or not auth succeeded, the flow continues to the welcome screen at stage 5.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setStage(5);
                }
            });

        }
    }

    /**
     * Scans launcher apps one per handler message, so the main thread can redraw the progress text
     * between steps. The first run queries the app list and keeps it in these fields together with
     * a cursor. Later runs pick up from the cursor until the list is used up.
     */
    private Runnable appScanner = new Runnable() {
        private int index = -1;
        private List<ResolveInfo> launchers = null;

        @Override
        public void run() {
            if (index == -1) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchers = getPackageManager().queryIntentActivities(intent, 0);
                index = 0;
            }

            // Once past the last app, it loads the shared link data and then waits out the rest of
            // the 2500 ms minimum. For example, a scan taking 900 ms waits 1600 ms, while a scan
            // taking 3000 ms gives max(0, -500) = 0 and moves to stage 1 at once.
            if (index >= launchers.size()) {
                Sesame.linkStore.loadCommonLinks();
                Sesame.linkStore.loadLinkExtras();

                long totalRuntime = System.currentTimeMillis() - startTime;
                long minRuntime = 2500;
                long remainingWaitTime = Math.max(0, minRuntime - totalRuntime);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setStage(1);
                    }
                }, remainingWaitTime);

            } else {
                String packageName = launchers.get(index).activityInfo.packageName;
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

                // Apps with no launch intent, or on the blacklist, still count toward progress but
                // get no link.
                boolean isGoodApp = launchIntent != null;
                boolean blacklisted = LinkBlacklist.onList(packageName, null);

                if (isGoodApp && !blacklisted) {
                    // The result is cast to Link.App, so the store must return that subtype for
                    // APP_LINK. Label, icons and update time are then filled in from the system
                    // for this package.
                    Link.App link = (Link.App) Sesame.linkStore.getOrMake(packageName, Link.Type.APP_LINK);
                    link.displayLabel = SystemHelper.getAppLabel(link.getId());
                    link.iconUri = SystemHelper.getAppIconUri(link.getId());
                    link.iconDrawable = SystemHelper.getAppIcon(link.getId());
                    link.lastIconUpdate = System.currentTimeMillis();
                    LinkUtils.createStaticDeepLink(link, launchIntent);
                }

                // Shows 1-based progress: with 40 apps, the first step shows 1 and 40. The cursor
                // moves only after the text is set.
                scanningText.setText(String.format(scanningFormat, index + 1, launchers.size()));
                index++;
                // Posts itself again instead of looping, which gives control back to the main
                // looper between apps.
                handler.post(this);
            }
        }
    };

    private void runStage() {
        int stage = Prefs.getInt("ftux_stage", -1);
        boolean complete = Prefs.getBoolean("ftux_complete", false);

        switch (stage) {
            case 0: {
                // currentLayout holds the ID of the loading layout once it is shown
                if (currentLayout != 2130968601L) {
                    setContentView(R.layout.activity_ftux_loading);
                    currentLayout = 2130968601L;

                    animationView = (LazyLoadFrameAnimationView) findViewById(R.id.ftux_imgAnim);
                    scanningText = (TextView) findViewById(R.id.ftux_txtScanning);
                    openingText = (TextView) findViewById(R.id.ftux_txtOpeningSesame);
                    scanningFormat = getResources().getString(R.string.ftux_scanning_progress);
                    Spanned html = Html.fromHtml(
                            getResources().getString(R.string.ftux_opening_sesame));
                    openingText.setText(html, TextView.BufferType.SPANNABLE);

                    TypefaceUtils.applyTypeface(getWindow().getDecorView().getRootView(), AppCaches.typefaceItalic);
                    TypefaceUtils.applyTypeface(openingText, AppCaches.typefaceBold);
                }

                // Timing starts once the layout is ready, and the first scan step runs on a later
                // handler turn.
                startTime = System.currentTimeMillis();
                handler.post(appScanner);
                // Each firstrun_* flag starts as true and is cleared right after its event is
                // sent, so the event fires once until preferences are cleared.
                if (Prefs.getBoolean("firstrun_view_init", true)) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_init");
                }
                Prefs.putBoolean("firstrun_view_init", false);
                break;
            }

            case 1:
                // The completion callback waits another 2000 ms before moving to stage 2. The
                // animation's time is capped at 2500 ms.
                if (animationView != null) {
                    animationView.setOnCompleteRunnable(new Runnable() {
                        @Override
                        public void run() {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setStage(2);
                                }
                            }, 2000);
                        }
                    });

                    animationView.setMaxAnimTime(2500);
                    animationView.startAnimation();
                }
                break;

            case 2: {
                // The loading views are hidden, not replaced, so the primer dialog appears over
                // the now empty loading layout.
                if (animationView != null) {
                    animationView.setVisibility(View.INVISIBLE);
                }
                if (openingText != null) {
                    openingText.setVisibility(View.INVISIBLE);
                }
                if (scanningText != null) {
                    scanningText.setVisibility(View.INVISIBLE);
                }

                int messageResource = -1;
                final int afterDialogStage;
                // Runtime permission requests exist only from Android M on, so earlier versions
                // skip stage 3.
                boolean needsContacts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                boolean needsSpotify = SystemHelper.isPackageInstalled("com.spotify.music");
                // Chooses the primer text and the stage that follows it. If contacts are needed,
                // stage 3 comes first. With only Spotify, it goes to 4. With neither, there is
                // nothing to explain and stage 5 follows.
                if (needsContacts && needsSpotify) {
                    afterDialogStage = 3;
                    messageResource = R.string.ftux_permissions_explanation_with_spotify;
                } else if (needsContacts && !needsSpotify) {
                    afterDialogStage = 3;
                    messageResource = R.string.ftux_permissions_explanation_without_spotify;
                } else if (!needsContacts && needsSpotify) {
                    afterDialogStage = 4;
                    messageResource = R.string.ftux_permissions_explanation_only_spotify;
                } else {
                    afterDialogStage = 5;
                }

                // -1 means no primer text was chosen, so the dialog is skipped.
                if (messageResource == -1) {
                    setStage(afterDialogStage);
                    return;
                }

                Spanned html = Html.fromHtml(getResources().getString(messageResource));
                html = TypefaceUtils.replaceStyleTypeface(html, Typeface.BOLD, AppCaches.typefaceRegular);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ftux_permissions_explanation_title);
                builder.setMessage(html);
                builder.setPositiveButton("OK, Got It", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setStage(afterDialogStage);
                    }
                });
                // Dismissing the dialog with back or an outside touch advances just like OK, so
                // the flow never waits on it.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setStage(afterDialogStage);
                    }
                });
                builder.create().show();
                if (Prefs.getBoolean("firstrun_view_permissionsprimer", true)) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_permissionsprimer");
                }
                Prefs.putBoolean("firstrun_view_permissionsprimer", false);
                break;
            }

            case 3: {
                // Only missing permissions are requested. onRequestPermissionsResult handles the
                // answer whatever the request code.
                boolean readContacts = SystemHelper.hasPermission(Manifest.permission.READ_CONTACTS);
                boolean callPhone = SystemHelper.hasPermission(Manifest.permission.CALL_PHONE);

                ArrayList<String> requestPerms = new ArrayList<>();
                if (!readContacts) {
                    requestPerms.add(Manifest.permission.READ_CONTACTS);
                }
                if (!callPhone) {
                    requestPerms.add(Manifest.permission.CALL_PHONE);
                }

                if (requestPerms.size() > 0) {
                    // Set before the request, so the pause caused by the system dialog leaves the
                    // stage at 3.
                    awaitingPermissionResult = true;
                    android.support.v4.app.ActivityCompat.requestPermissions(this, requestPerms.toArray(new String[requestPerms.size()]), 100);
                } else {
                    // Both permissions are already held, so no request is made. The flow goes on
                    // to Spotify auth only if Spotify is installed.
                    boolean needsSpotify = SystemHelper.isPackageInstalled("com.spotify.music");
                    setStage(needsSpotify ? 4 : 5);
                }
                break;
            }

            case 4:
                // A false return means no auth screen was opened, so the flow goes on to the
                // welcome screen. Otherwise onActivityResult continues it.
                if (!DialogUtils.requestSpotifyAuth(this)) {
                    setStage(5);
                } else {
                    awaitingPermissionResult = true;
                }
                break;

            case 5: {
                // currentLayout holds the ID of the welcome layout once it is shown
                if (currentLayout != 2130968602L) {
                    setContentView(R.layout.activity_ftux_welcome);
                    currentLayout = 2130968602L;

                    TextView welcomeText = (TextView) findViewById(R.id.ftux_txtWelcomeMessage);
                    View welcomeTitle = findViewById(R.id.ftux_txtWelcomeTitle);
                    Button okButton = (Button) findViewById(R.id.ftux_btnOk);
                    Spanned html = Html.fromHtml(
                            getResources().getString(R.string.ftux_welcome_message));
                    html = TypefaceUtils.replaceStyleTypeface(html, Typeface.BOLD, AppCaches.typefaceRegular);
                    welcomeText.setText(html);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stage 6 makes MainActivity open settings on its next launch instead
                            // of starting the first run again.
                            Prefs.putInt("ftux_stage", 6);
                            Prefs.putBoolean("ftux_complete", false);
                            if (Prefs.getBoolean("firstrun_click_welcome", true)) {
                                Analytics.sendEvent("lockscreen", "ftux", "firstrun_click_welcome");
                            }
                            Prefs.putBoolean("firstrun_click_welcome", false);
                            finish();
                        }
                    });

                    TypefaceUtils.applyTypeface(getWindow().getDecorView().getRootView(), AppCaches.typefaceItalic);
                    TypefaceUtils.applyTypeface(welcomeTitle, AppCaches.typefaceBold);
                    if (Prefs.getBoolean("firstrun_view_welcome", true)) {
                        Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_welcome");
                    }
                    Prefs.putBoolean("firstrun_view_welcome", false);
                }
                break;
            }
        }
    }

    /**
     * Writes the stage first and runs it on a later handler turn. Callers, including dialog
     * listeners and system callbacks, return before the next stage's screen is built, and a
     * restart resumes at the stored stage.
     */
    private void setStage(int stage) {
        Prefs.putInt("ftux_stage", stage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                runStage();
            }
        });
    }


}
