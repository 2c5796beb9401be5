/*
 * Renders one info card into a container, building its view from an InfoCardTemplate whose layout,
 * element ids and text sources are resource names resolved at runtime with
 * Resources.getIdentifier. bindCard does nothing if the same card id is already bound. Otherwise
 * it inflates the card layout and fills it in two passes: first the content, then click behaviour
 * chosen by card id. The first pass special-cases the first-deep-link cards and handles every
 * other card element by element. The finished view replaces whatever the container held.
 * markDisplayed stores the current time under a key built from the card id and is called from
 * several click handlers. UriClickListener launches a card's onClickIntent.
 */
package ninja.sesame.app.recycler.ride;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.DialogLauncherActivity;
import ninja.sesame.app.models.InfoCardTemplate;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.overlay.OverlayService;
import ninja.sesame.app.referrals.ShareSesameActivity;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;

public class InfoCardViewHolder extends RecyclerView.ViewHolder {

    private ViewGroup container;
    private LayoutInflater inflater;
    private Resources resources;

    /**
     * Holds the card bound most recently. It is null after binding null, and markDisplayed reads
     * it.
     */
    public InfoCardTemplate infoCard;

    public InfoCardViewHolder(View itemView) {
        super(itemView);
        container = (ViewGroup) itemView.findViewById(R.id.li_infoCardContainer);
        inflater = LayoutInflater.from(itemView.getContext());
        resources = itemView.getResources();
    }

    public void bindCard(final InfoCardTemplate card) {

        // A null card on either side maps to an empty id. Binding null twice therefore returns
        // here, and rebinding an unchanged id skips rebuilding the view.
        String thisId = infoCard != null ? infoCard.id : "";
        String nextId = card != null ? card.id : "";
        if(Equality.equal(thisId, nextId)){
            return;
        }

        infoCard = card;
        // Binding null stores null and returns before anything is inflated, so the container is
        // left as it was.
        if(infoCard == null){
            return;
        }

        // With null type and package, getIdentifier expects a fully qualified "package:type/entry"
        // name and returns 0 when nothing matches.
        int layoutId = resources.getIdentifier(card.contentLayout, null, null);
        // The container supplies layout params only; the view is attached at the end, after the
        // old views are removed.
        ViewGroup cardView = (ViewGroup) inflater.inflate(layoutId, container, false);
        switch (card.id){
            case "info://ninja.sesame/edu#01_ChromeFirstDeepLink":
            case "info://ninja.sesame/edu#02_SpotifyFirstDeepLink": {
                // afterFirstDeepLink holds an app id. The preference "first_deep_link_" plus that
                // id stores the id of a link in linkStore.
                String firstDeepLinkAppId = card.displayConditions.afterFirstDeepLink;
                String firstDeepLinkCandidateId = Prefs.getString(
                    "first_deep_link_" + firstDeepLinkAppId,
                    null);
                // Each missing piece breaks out of the switch, leaving the layout's own default
                // content in place.
                if(firstDeepLinkCandidateId == null){
                    break;
                }

                Link firstDeepLink = Sesame.linkStore.get(firstDeepLinkCandidateId);
                if(firstDeepLink == null || card.content == null || card.content.length < 1){
                    break;
                }

                InfoCardTemplate.ContentElement textElement = card.content[0];
                int textResId = resources.getIdentifier(textElement.src, null, null);

                String displayLabel = firstDeepLink.displayLabel;
                // The upper-cased first letter is the second format argument; a label "music"
                // gives "M".
                String firstLetter = displayLabel.substring(0, 1).toUpperCase();
                String text = resources.getString(textResId, displayLabel, firstLetter);
                Spanned spanned = TypefaceUtils.replaceStyleTypeface(
                    Html.fromHtml(text),
                    Typeface.BOLD,
                    AppCaches.typefaceRegular);

                int textViewId = resources.getIdentifier(textElement.id, null, null);
                TextView view = (TextView) cardView.findViewById(textViewId);
                view.setText(spanned);

                ImageView appIconView = (ImageView) cardView.findViewById(R.id.info_imgIcon);
                Drawable appIcon = SystemHelper.getAppIcon(firstDeepLinkAppId);
                appIconView.setImageDrawable(appIcon);
                break;
            }
            default:
                // Elements whose type is neither TextView nor ImageView are skipped.
                for (int i = 0; i < card.content.length; i++) {
                    InfoCardTemplate.ContentElement element = card.content[i];

                    int resElId = resources.getIdentifier(element.id, null, null);
                    int resSrcId = resources.getIdentifier(element.src, null, null);

                    switch (element.type) {
                        case "android.widget.TextView":

                            // When src does not name a string resource (id 0), src itself is used
                            // as the HTML text.
                            String text = resSrcId == 0 ? element.src : resources.getString(resSrcId);
                            Spanned spanned = TypefaceUtils.replaceStyleTypeface(
                                Html.fromHtml(text, AppUtils.imageGetter, null),
                                Typeface.BOLD,
                                AppCaches.typefaceRegular);

                            TextView view = (TextView) cardView.findViewById(resElId);
                            view.setText(spanned);
                            break;

                        case "android.widget.ImageView":

                            ImageView image = (ImageView) cardView.findViewById(resElId);

                            // A src that is not a resource is first tried as a package name for
                            // its app icon, then as a linkStore id. Any deep-link fallback only
                            // runs if no app icon was found.
                            if(resSrcId == 0){
                                // "src" may be a separate resource, referenced by resource id or
                                // it can be a valid package name (and we'll grab its app icon) or a deeplink Id
                                Drawable icon = null;
                                if(AppUtils.isValidPackageName(element.src)){
                                    icon = SystemHelper.getAppIcon(element.src);
                                }
                                if(icon == null){
                                    icon = LinkUtils.getIcon(Sesame.linkStore.get(element.src));
                                }
                                image.setImageDrawable(icon);
                            }
                            else{
                                image.setImageResource(resSrcId);
                            }
                            break;
                    }
                }
                break;
        }

        // Second pass: attach click behaviour chosen by card id to the view built above.
        switch (card.id) {

            case "info://ninja.sesame/edu#13_ShareSesame_NewInstalls":

                // -1 means no view event has been recorded yet. Both share cards use this same
                // key, so only the first of them to be shown sends a view event.
                if(Prefs.getLong("info_share_card_view_event_time", -1) == -1){
                    Analytics.sendEvent("refer", "source", "view_threedays");
                    Prefs.putLong("info_share_card_view_event_time", System.currentTimeMillis());
                }

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Unlike the voice-settings card below, this handler sets leavingSesame
                        // false and clears lastLaunchedId.
                        GlobalState.leavingSesame = false;
                        GlobalState.lastLaunchedId = null;
                        GlobalState.nothingLaunched = false;

                        Analytics.sendEvent("refer", "source", "click_threedays");
                        SystemHelper.startActivityFromContext(Sesame.getContext(), ShareSesameActivity.class);
                        markDisplayed();
                    }
                });
                break;

            case "info://ninja.sesame/edu#14_ShareSesame_Upgrade":

                if(Prefs.getLong("info_share_card_view_event_time", -1) == -1){
                    Analytics.sendEvent("refer", "source", "view_onupdgrade");
                    Prefs.putLong("info_share_card_view_event_time", System.currentTimeMillis());
                }

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        GlobalState.leavingSesame = false;
                        GlobalState.lastLaunchedId = null;
                        GlobalState.nothingLaunched = false;

                        Analytics.sendEvent("refer", "source", "click_onupgrade");
                        SystemHelper.startActivityFromContext(Sesame.getContext(), ShareSesameActivity.class);
                        markDisplayed();
                    }
                });
                break;

            case "info://ninja.sesame/edu#03_NewFeatureHomeLongPress":

                // Below Android M, or with no content, this case skips to the lines that make the
                // card non-clickable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && card.content != null) {
                    InfoCardTemplate.ContentElement textElement = null;
                    for(int i = 0; i < card.content.length; i++){
                        String type = card.content[i].type;
                        if(type.equals("android.widget.TextView")){
                            textElement = card.content[i];
                            break;
                        }
                    }

                    // With no TextView element, break exits the whole switch, so the
                    // click-disabling lines below are also skipped.
                    if(textElement == null){
                        break;
                    }
                    int helpTextId = resources.getIdentifier(textElement.src, null, null);
                    // The element's help text and the shared bottom line are joined with a space
                    // before HTML parsing.
                    Spanned text = TypefaceUtils.replaceStyleTypeface(
                        Html.fromHtml(resources.getString(helpTextId) + " " + resources.getString(R.string.info_03_bottom_line)),
                        Typeface.BOLD,
                        AppCaches.typefaceRegular);

                    TextView textView = (TextView) cardView.findViewById(
                        resources.getIdentifier(textElement.id, null, null));
                    textView.setText(text);

                    final String cardId = card.id;
                    cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                GlobalState.lastLaunchedId = cardId;
                                GlobalState.leavingSesame = true;
                                GlobalState.nothingLaunched = false;

                                // Opens the voice input settings, resets the overlay, then hands
                                // scheduleIntent a DialogLauncherActivity intent carrying the
                                // assist dialog layout, with a delay of 500.
                                Intent intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
                                v.getContext().startActivity(intent);
                                v.getContext().startService(OverlayService.resetIntent());

                                intent = new Intent(v.getContext(), DialogLauncherActivity.class);
                                intent.putExtra(
                                        "ninja.sesame.app.extra.RESOURCE",
                                        R.layout.info_03_assist_dialog);

                                SystemHelper.scheduleIntent(v.getContext(), intent, 500L);
                                Analytics.sendEvent("lockscreen", "ftux", "info_instalaunch");
                            } catch (ActivityNotFoundException e) {

                                DebugLog.sendRemoteEcho(
                                    "ERROR: unable to launch intent for '%s': %s",
                                    Settings.ACTION_VOICE_INPUT_SETTINGS,
                                    e.getLocalizedMessage());

                                Toast toast = Toast.makeText(
                                    v.getContext(),
                                    "Sorry, we're unable to launch the phone's Voice Input settings.",
                                    Toast.LENGTH_SHORT
                                );
                                toast.show();
                            }

                            markDisplayed();
                        }
                    });
                    break;
                }

                // Reached on pre-M devices or when content is null.
                cardView.setClickable(false);
                cardView.setLongClickable(false);
                break;

            case "info://ninja.sesame/edu#04_NewFeatureQuickSearch":

                // Returning true consumes the long press on the icon, so nothing else handles it
                // after the toast.
                cardView.findViewById(R.id.info_imgIcon).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast toast = Toast.makeText(v.getContext(), "Ouch! Try an app, not an emoji.", Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                });
                break;

            case "info://ninja.sesame/edu#05_NewFeatureRideService":

                // Stores the current time under the key markDisplayed would use for card 06, that
                // is "last_displayed_" plus its id.
                Prefs.putLong("last_displayed_info://ninja.sesame/edu#06_FirstUseRideService", System.currentTimeMillis());
                break;

            default:

                // A card with onClickIntent launches it on tap; otherwise the card is made
                // non-clickable. Long clicks are disabled either way.
                if(card.onClickIntent != null){
                    cardView.setOnClickListener(new UriClickListener(card.onClickIntent));
                }
                else{
                    cardView.setClickable(false);
                }
                cardView.setLongClickable(false);
                break;
        }

        // The old views are removed only now, so the container never sits empty while the new card
        // is being built. The typeface is applied afterwards to the whole container.
        container.removeAllViews();
        container.addView(cardView);
        TypefaceUtils.applyTypeface(container, AppCaches.typefaceItalic);
    }

    public void markDisplayed(){
        // Requires a non-null infoCard; here it is called from click handlers, which only exist on
        // a bound card.
        Prefs.putLong("last_displayed_" + infoCard.id, System.currentTimeMillis());
    }

    private class UriClickListener implements View.OnClickListener {

        private String uri;

        public UriClickListener(String uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(View v) {
            try {
                // URI_INTENT_SCHEME parses "intent:" style URIs. Parse errors and missing
                // activities are only logged.
                Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                v.getContext().startService(OverlayService.resetIntent());
            } catch (URISyntaxException | ActivityNotFoundException e) {
                DebugLog.logError("ERROR [1/2]: failed to parse and launch intent: %s", uri);
                DebugLog.logError("ERROR [2/2]: exception: %s", e.getLocalizedMessage());
            }
        }
    }
}
