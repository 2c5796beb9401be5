/*
 * Opens a layout chosen by the caller as a dialog-styled screen. onCreate reads the layout
 * resource from the intent extra, inflates it and gives every view the italic typeface. For the
 * three first-run and assist layouts it also re-renders the message HTML and makes the OK button
 * close the screen. Every way out goes through finish, which turns off the closing animation.
 */
package ninja.sesame.app.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.R;
import ninja.sesame.app.util.TypefaceUtils;

/**
 * Shows the layout whose resource ID is passed in the intent, like a dialog.
 * <p/>
 * We add a generic {@link DialogLauncherActivity#finish()} implementation that calls
 * {@link DialogLauncherActivity#overridePendingTransition(int, int)} with 0 and 0 arguments.
 */
public class DialogLauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Intent intent = getIntent();
        // -1 is what comes back when the extra is missing, so callers must pass a real layout ID
        // or the screen closes at once without showing anything.
        int resourceId = intent.getIntExtra("ninja.sesame.app.extra.RESOURCE", -1);
        if (resourceId == -1) {
            DebugLog.logError("ERROR: no layout resource ID");
            finish();
            return;
        }

        setContentView(resourceId);
        // Runs on the root view after inflation, so every text view in whichever layout was chosen
        // gets the italic face.
        TypefaceUtils.applyTypeface(getWindow().getDecorView().getRootView(), AppCaches.typefaceItalic);

        switch (resourceId) {
            case R.layout.info_03_assist_dialog:
            case R.layout.ftux_as_dialog:
            case R.layout.ftux_ns_dialog:
                TextView text = (TextView) findViewById(R.id.txtMessage);
                if (text != null) {
                    // The message is stored as HTML markup in the layout. Parsing it turns the
                    // tags into spans, and the bold spans are then switched to the regular
                    // typeface.
                    Spanned original = Html.fromHtml(text.getText().toString());
                    Spanned modified = TypefaceUtils.replaceStyleTypeface(original, Typeface.BOLD, AppCaches.typefaceRegular);
                    text.setText(modified);
                }
                View.OnClickListener okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                };
                // Each of these three layouts must contain a view with the ftux_btnOk ID, because
                // the result of findViewById is used without a null check.
                findViewById(R.id.ftux_btnOk).setOnClickListener(okListener);
                break;
            default:
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the exit animation is replaced by none on every path,
        // including the OK button and the missing-resource case.
        overridePendingTransition(0, 0);
    }
}
