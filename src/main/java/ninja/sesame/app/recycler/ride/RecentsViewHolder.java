/*
 * Extends the app-link row for recent apps, adjusting it after the base bind from optional link
 * properties: a replacement label and a replacement launch intent on the label. If the link's
 * "overrideTest" property names a preference that holds a value, both adjustments are skipped.
 */
package ninja.sesame.app.recycler.ride;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import ninja.sesame.app.overlay.OverlayService;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;

public class RecentsViewHolder extends AppLinksViewHolder {

    public RecentsViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(ScoredLink scoredLink) {
        super.bind(scoredLink);

        // The override check runs first, so a set preference leaves the base binding untouched.
        String overrideTest = LinkUtils.getLinkProperty(app, "overrideTest");
        if(overrideTest != null && Prefs.getString(overrideTest, null) != null){
            return;
        }

        String recentsDisplayLabel = LinkUtils.getLinkProperty(app, "recentsDisplayLabel");
        if(recentsDisplayLabel != null){
            label.setText(recentsDisplayLabel);
        }

        String recentsLaunchIntent = LinkUtils.getLinkProperty(app, "recentsLaunchIntent");
        if(recentsLaunchIntent != null){

            try{
                // Parsed with flags 0. On any parse error the label keeps the click listener the
                // base bind gave it.
                Intent intent = Intent.parseUri(recentsLaunchIntent, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                label.setOnClickListener(new IntentClickListener(intent));
            }
            catch (Throwable t){
                Log.e("SSM[5324] ", "ERROR[1/2]: unable to parse URI: " + t.getLocalizedMessage());
                Log.e("SSM[5324] ", "ERROR[2/2]: intentUri=" + recentsLaunchIntent);
            }
        }
    }

    private class IntentClickListener implements View.OnClickListener {

        private Intent intent;

        public IntentClickListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onClick(View v) {
            // Starts the parsed intent, then sends the overlay reset to the service.
            v.getContext().startActivity(intent);
            v.getContext().startService(OverlayService.resetIntent());
        }
    }
}
