/*
 * Turns the edge-launch switch into a saved preference plus an overlay service command. The
 * inherited handler writes the boolean first; the service then gets its start or stop intent, and
 * an analytics toggle event is recorded.
 */
package ninja.sesame.app.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import ninja.sesame.app.Sesame;
import ninja.sesame.app.overlay.OverlayService;
import ninja.sesame.app.util.Analytics;

/**
 * Toggle listener for the "Edge Launch" Pref which just has custom behavior
 * after we change the state.
 */
class EdgeLaunchToggleListener extends SettingsGeneralFragment.PrefToggleListener {
    EdgeLaunchToggleListener(SettingsGeneralFragment fragment, String prefKey) {
        // The qualified super call makes the given fragment the enclosing instance of the
        // inherited inner PrefToggleListener.
        fragment.super(prefKey);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);

        Context appContext = Sesame.getContext();
        if (isChecked) {
            Intent edgeLaunchIntent = OverlayService.startIntent();
            appContext.startService(edgeLaunchIntent);
        } else {
            // Stopping is also sent through startService, with the stop intent as the payload.
            Intent disableEdgeLaunchIntent = OverlayService.stopIntent();
            appContext.startService(disableEdgeLaunchIntent);
        }


        Analytics.sendEvent("settings", "toggle", isChecked ? "edgelaunch_on" : "edgelaunch_off");
    }
}
