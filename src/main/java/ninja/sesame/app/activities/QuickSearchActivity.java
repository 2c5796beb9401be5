package ninja.sesame.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.SystemHelper;

/**
 * Asks for a search term and searches for it inside the app whose package is passed in the intent.
 * Each search is kept as a "quicksearch" deep link of that app.
 */
public class QuickSearchActivity extends Activity {
    private String packageName;
    private AlertDialog dialog;
    private EditText queryText;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        packageName = getIntent().getStringExtra("ninja.sesame.app.extra.DATA");
        if (packageName == null) {
            DebugLog.logError("ERROR: no package to quick search");
            finish();
            return;
        }

        queryText = new EditText(this);
        queryText.setSingleLine(true);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.setHint("Search " + SystemHelper.getAppLabel(packageName));
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
        builder.setTitle(SystemHelper.getAppLabel(packageName));
        builder.setView(queryText);
        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                search();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    private void search() {
        String query = queryText.getText().toString().trim();
        if (query.isEmpty()) {
            return;
        }

        Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
        searchIntent.setPackage(packageName);
        searchIntent.putExtra(SearchManager.QUERY, query);

        String linkId = new Uri.Builder().scheme("deeplink").authority(packageName).encodedPath("quicksearch").fragment(query).build().toString();
        Link.StaticIntentDeepLink link = Sesame.linkStore.getOrMake(linkId, Link.Type.DEEP_LINK_STATIC_INTENT);
        link.parentId = packageName;
        link.displayLabel = query;
        link.intentUri = searchIntent.toUri(Intent.URI_INTENT_SCHEME);
        Link app = Sesame.linkStore.get(packageName);
        if (app != null) {
            link.iconUri = app.getIconUri();
            app.childIds.add(link.getId());
        }

        link.launchLink(this);
        link.lastUsed = System.currentTimeMillis();
        link.openedFromSearchCount++;
        sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));

        dialog.dismiss();
    }
}
