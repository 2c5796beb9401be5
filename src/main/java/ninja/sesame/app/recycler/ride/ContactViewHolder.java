/*
 * Shows one contact row in a search list: a header that opens the contact, and up to three action
 * buttons for messaging, calling and email. The constructor gives each button its own reusable
 * LinkGroupClickListener. bind then sorts the contact's deep link ids, looked up in
 * Sesame.linkStore, into three lists by link type, hands each list to its listener and hides
 * buttons whose list is empty. Every click handler reads the contact field set by the latest bind,
 * so bind must run before any click. A button with several links opens RelayActivity as a chooser;
 * with one link it launches that link directly and records usage on the contact.
 */
package ninja.sesame.app.recycler.ride;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.RelayActivity;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    protected ImageView iconView;
    protected TextView labelView;
    protected View headerView;
    /**
     * Set by bind and read by both listener classes, both to launch links and to update the
     * contact's usage counters.
     */
    private Link.Contact contact;

    private ImageView smsButton;
    private ImageView callButton;
    private ImageView emailButton;

    /**
     * These lists are created once and reused across binds. Each listener's links field points at
     * one of these same list objects.
     */
    private List<Link.ContactPhoneSmsDeepLink> smsLinks;
    private List<Link.ContactPhoneCallDeepLink> callLinks;
    private List<Link.ContactEmailDeepLink> emailLinks;

    private LinkGroupClickListener smsAction;
    private LinkGroupClickListener callAction;
    private LinkGroupClickListener emailAction;

    public ContactViewHolder(View itemView) {
        super(itemView);

        iconView = (ImageView) itemView.findViewById(R.id.li_icon);
        labelView = (TextView) itemView.findViewById(R.id.li_displayLabel);
        headerView = itemView.findViewById(R.id.li_header);
        headerView.setOnClickListener(new ContactCardClickListener());
        TypefaceUtils.applyTypeface(itemView, AppCaches.typefaceItalic);

        smsLinks = new ArrayList<>();
        callLinks = new ArrayList<>();
        emailLinks = new ArrayList<>();

        // The title is sent to the relay dialog, and the suffix builds the analytics label; for
        // example, "_sms" gives "contactcard_sms_searchopen".
        smsAction = new LinkGroupClickListener("Message", "_sms");
        callAction = new LinkGroupClickListener("Call", "_call");
        emailAction = new LinkGroupClickListener("Email", "_email");

        smsButton = (ImageView) itemView.findViewById(R.id.li_smsLink);
        smsButton.setOnClickListener(smsAction);

        callButton = (ImageView) itemView.findViewById(R.id.li_callLink);
        callButton.setOnClickListener(callAction);

        emailButton = (ImageView) itemView.findViewById(R.id.li_emailLink);
        emailButton.setOnClickListener(emailAction);
    }

    public void bind(ScoredLink scoredLink, CharSequence overrideLabel) {

        contact = (Link.Contact) scoredLink.link;
        Uri iconUri = contact.getIconUri();
        // When the contact has no icon, the app's bundled resource is shown instead.
        if (iconUri == null) {
            iconUri = SystemHelper.getResourceUri(
                    "ninja.sesame.app",
                    R.drawable.ic_green_android);
        }
        iconView.setImageURI(iconUri);

        // A null overrideLabel means the contact's own display label is shown.
        CharSequence label = overrideLabel == null ? contact.getDisplayLabel() : overrideLabel;
        labelView.setText(label);

        // The holder is recycled between rows, so links from the previously bound contact must be
        // dropped before refilling.
        smsLinks.clear();
        callLinks.clear();
        emailLinks.clear();

        for(String id : contact.deepLinkIds){
            Link deepLink = Sesame.linkStore.get(id);
            // An id missing from the store is reported remotely and skipped, so one stale id does
            // not stop the rest of the bind.
            if(deepLink == null){
                DebugLog.sendRemoteEcho("null deep link value for key=%s", id);
                continue;
            }

            // Deep links of any other type are ignored and get no button.
            if(deepLink.getType() == Link.Type.DEEP_LINK_CONTACT_PHONE_SMS) {
                smsLinks.add((Link.ContactPhoneSmsDeepLink)deepLink);
            }
            else if(deepLink.getType() == Link.Type.DEEP_LINK_CONTACT_PHONE_CALL) {
                callLinks.add((Link.ContactPhoneCallDeepLink)deepLink);
            }
            else if(deepLink.getType() == Link.Type.DEEP_LINK_CONTACT_EMAIL) {
                emailLinks.add((Link.ContactEmailDeepLink)deepLink);
            }
        }

        smsAction.links = smsLinks;
        callAction.links = callLinks;
        emailAction.links = emailLinks;

        // GONE also removes the button from the layout, so the remaining buttons close up the
        // space.
        smsButton.setVisibility(smsLinks.isEmpty() ? View.GONE : View.VISIBLE);
        callButton.setVisibility(callLinks.isEmpty() ? View.GONE : View.VISIBLE);
        emailButton.setVisibility(emailLinks.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class ContactCardClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Launches first, then stamps the last-used time and bumps the search-open count on
            // the same contact object.
            contact.launchLink(v.getContext());
            contact.lastUsed = System.currentTimeMillis();
            contact.openedFromSearchCount++;

            Analytics.sendEvent(
                GlobalState.launchSource,
                "click",
                "contactcard_contact_searchopen",
                getLayoutPosition());
        }
    }

    private class LinkGroupClickListener implements View.OnClickListener {

        /**
         * Assigned by bind before any click can reach onClick.
         */
        public List<? extends Link> links;

        private final String gaLabel;
        private final String title;

        public LinkGroupClickListener(String title, String gaSuffix){
            // For the "_call" suffix this gives "contactcard_call_searchopen".
            gaLabel = "contactcard" + gaSuffix + "_searchopen";
            this.title = title;
        }

        @Override
        public void onClick(View v) {

            // The list returned by LinkUtils.removeDuplicates is sorted in place with
            // Link.alphabeticComparator, so the order of ids sent to the dialog matches the
            // displayed order.
            List<? extends Link> targetLinks = LinkUtils.removeDuplicates(links);
            Collections.sort(targetLinks, Link.alphabeticComparator);

            // More than one link opens a chooser; otherwise the single link launches directly.
            if(targetLinks.size() > 1){
                String[] keys = LinkUtils.getIds(new ArrayList<>(targetLinks));
                // ids in the sorted order of the links
                for(int i = 0; i < keys.length; i++){
                    keys[i] = targetLinks.get(i).getId();
                }

                // Only ids travel in the intent. The title, analytics label and row position go
                // along as extras.
                Intent intent = new Intent(Sesame.getContext(), RelayActivity.class);
                // This flag lets the activity start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("ninja.sesame.app.action.RELAY_DIALOG");
                intent.putExtra("ninja.sesame.app.extra.DATA", keys);
                intent.putExtra("ninja.sesame.app.extra.TITLE", title);
                intent.putExtra("ninja.sesame.app.extra.DATA_GA_LABEL", gaLabel);
                intent.putExtra("ninja.sesame.app.extra.DATA_POSITION", getLayoutPosition());
                Sesame.getContext().startActivity(intent);
            }
            else {
                // Reached with exactly one link. bind hides buttons whose list is empty, so a
                // click should not arrive here with none.
                targetLinks.get(0).launchLink(v.getContext());
                contact.lastUsed = System.currentTimeMillis();
                contact.openedFromSearchCount++;

                Analytics.sendEvent(
                    GlobalState.launchSource,
                    "click",
                    gaLabel,
                    getLayoutPosition());
            }
        }
    }
}
