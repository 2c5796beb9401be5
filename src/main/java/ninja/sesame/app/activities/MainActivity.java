/*
 * Sends the user either to the first run or to settings. onCreate opens the general settings
 * fragment when the stored first-run stage is past 0 or the first run is marked complete.
 * Otherwise it resets the stage to 0, starts the lock screen and finishes. It also handles
 * permission and Spotify auth results sent to it, starting a contact refresh when contacts access
 * is granted and either exchanging the Spotify code or explaining a failure in a dialog. Every
 * stop broadcasts a store-data action.
 */
package ninja.sesame.app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.Toast;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.util.Arrays;
import java.util.Locale;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.BackgroundTasks.ContactRefreshTask;
import ninja.sesame.app.background.BackgroundTasks.PostTask;
import ninja.sesame.app.linkers.DialogUtils;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.views.TitleColorSpan;

public class MainActivity extends AppCompatActivity {
    /**
     * Tag under which the settings fragment is added to the content view.
     */
    private final String settingsFragmentTag = "settings_fragment";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        int ftuxStage = Prefs.getInt("ftux_stage", -1);
        boolean ftuxComplete = Prefs.getBoolean("ftux_complete", false);
        // Any stage other than -1 (never started) or 0 (loading) opens settings, for example stage
        // 6 after the welcome screen. Those two values start the first run over.
        if ((ftuxStage != -1 && ftuxStage != 0) || ftuxComplete) {
            if (Prefs.getBoolean("firstrun_settings", true)) {
                Analytics.sendEvent("settings", "ftux", "firstrun_settings");
                Prefs.putBoolean("firstrun_settings", false);
            }
            Sesame.onSettingsOpened();
            // Replacing into android.R.id.content puts the fragment in the activity's root view,
            // so no layout file is needed.
            getFragmentManager().beginTransaction().replace(
                    android.R.id.content,
                    new SettingsGeneralFragment(),
                    settingsFragmentTag).commit();
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                SpannableString title = new SpannableString(
                        getResources().getString(R.string.act_name_settings));
                // The span covers the whole title, from 0 to its length, giving it the bold title
                // style.
                title.setSpan(
                        new TitleColorSpan(AppCaches.typefaceBold),
                        0,
                        title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(title);
            }

        } else {
            // Resets to stage 0 before the lock screen starts, then this activity closes.
            Prefs.putInt("ftux_stage", 0);
            Prefs.putBoolean("ftux_complete", false);
            SystemHelper.startLockScreen(this);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemHelper.resetFtuxFlags();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Broadcast on every stop. Whatever receives this action does the storing.
        Intent intent = new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA");
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] outcomes) {
        super.onRequestPermissionsResult(requestCode, perms, outcomes);

        int readContactsIndex =
                Arrays.asList(perms).indexOf(Manifest.permission.READ_CONTACTS);
        // The bounds check covers an outcomes array shorter than perms. Only a grant of
        // READ_CONTACTS starts a contact refresh.
        if (
                readContactsIndex != -1 &&
                        outcomes.length - 1 >= readContactsIndex &&
                        outcomes[readContactsIndex] == PackageManager.PERMISSION_GRANTED) {
            new ContactRefreshTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
            // Response types other than ERROR, EMPTY and CODE are ignored.
            switch (response.getType()) {
                case ERROR:
                case EMPTY:
                    // The ERROR reason is upper-cased with a fixed locale so the switch below
                    // matches on any device language. EMPTY is treated as the user cancelling.
                    String status = response.getType() == AuthenticationResponse.Type.ERROR
                            ? response.getError().toUpperCase(Locale.US)
                            : "USER_CANCEL";
                    DebugLog.logError("WARN: could not authenticate with Spotify: %s", status);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    DialogInterface.OnClickListener dismiss = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    DialogInterface.OnClickListener enablePermission =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the auth flow again, and its result comes back into
                                    // this method.
                                    DialogUtils.requestSpotifyAuth(MainActivity.this);
                                    dialog.dismiss();
                                }
                            };

                    // A refusal or cancel gets a second chance to authorize. Not being logged in
                    // offers to open Spotify. An internal error asks the user to check the
                    // connection. Every other reason gets a generic retry message.
                    switch (status) {
                        case "ACCESS_DENIED":
                        case "USER_CANCEL":
                            builder.setMessage("Are you sure? The data never leaves your phone and Spotify shortcuts are a popular feature, but the choice is yours.");
                            builder.setNegativeButton("Exit", dismiss);
                            builder.setPositiveButton("Enable permission", enablePermission);
                            break;

                        case "NOT_LOGGED_IN":
                            builder.setMessage("We tried to connect to Spotify but got a response saying you weren't logged in. If you log in and try this again we'll add rad shortcuts to your music.");
                            builder.setNegativeButton("Cancel", dismiss);
                            builder.setPositiveButton("Open Spotify", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SystemHelper.launchApp("com.spotify.music");
                                    dialog.dismiss();
                                }
                            });
                            break;

                        case "INTERNAL_ERROR":
                            builder.setMessage("We tried to connect to Spotify but aren't getting a response. Can you check your connection and try again?");
                            builder.setNeutralButton("OK", dismiss);
                            break;

                        default:
                            builder.setMessage("We tried to connect to Spotify but were unable to. Sorry! Please try again.");
                            builder.setNeutralButton("OK", dismiss);
                            break;
                    }

                    // Cancelable, so back closes the dialog without any action.
                    builder.setCancelable(true);
                    builder.create().show();
                    break;


                case CODE:
                    // Same code exchange as in the first run. The toast only says the request was
                    // sent, since the shortcuts appear later.
                    String code = response.getCode();
                    new PostTask(new DialogUtils.Options(true)).execute(
                            "https://api.example/app/auth/spotify_exchange.php",
                            "code",
                            code,
                            "redirect_uri",
                            "sesame://com.spotify.music/callback/oauth2");

                    Toast.makeText(this, "Good job! We're connecting to Spotify. It takes a couple of minutes for shortcuts to be ready.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
