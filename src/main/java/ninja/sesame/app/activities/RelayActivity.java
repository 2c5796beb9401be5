package ninja.sesame.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.SystemHelper;

/**
 * Relays to the right place: with the RELAY_DIALOG action it lets the user choose one of several
 * links and launches it; as the assist handler (home long-press) it opens Sesame in insta-launch mode.
 */
public class RelayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Intent intent = getIntent();
        if (Equality.equal(intent.getAction(), "ninja.sesame.app.action.RELAY_DIALOG")) {
            showChoiceDialog(intent);
        } else {
            // Home long-press: open the lock screen in its insta-launch state
            GlobalState.launchSource = "instalaunch";
            SystemHelper.startLockScreen(this);
            finish();
        }
    }

    private void showChoiceDialog(Intent intent) {
        String[] ids = intent.getStringArrayExtra("ninja.sesame.app.extra.DATA");
        String title = intent.getStringExtra("ninja.sesame.app.extra.TITLE");
        final String gaLabel = intent.getStringExtra("ninja.sesame.app.extra.DATA_GA_LABEL");
        final int position = intent.getIntExtra("ninja.sesame.app.extra.DATA_POSITION", -1);

        final List<Link> links = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Link link = Sesame.linkStore.get(id);
                if (link != null) {
                    links.add(link);
                }
            }
        }
        if (links.isEmpty()) {
            DebugLog.logError("ERROR: no links to relay");
            finish();
            return;
        }

        CharSequence[] items = new String[links.size()];
        for (int i = 0; i < links.size(); i++) items[i] = links.get(i).getDisplayLabel();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Link link = links.get(which);
                link.launchLink(RelayActivity.this);

                // the contact the link belongs to records the use
                Link parent = link.parentId == null ? null : Sesame.linkStore.get(link.parentId);
                if (parent != null) {
                    parent.lastUsed = System.currentTimeMillis();
                    parent.openedFromSearchCount++;
                }

                Analytics.sendEvent(GlobalState.launchSource, "click", gaLabel, position);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }
}
