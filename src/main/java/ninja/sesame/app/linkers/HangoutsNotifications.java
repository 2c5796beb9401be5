/*
 * Keeps one static-intent deep link per Hangouts conversation as a child of the Hangouts app link,
 * driven by notifications that are posted or removed. onHangoutsPosted works out which
 * conversation a notification belongs to and its display name, then updateLink creates or
 * refreshes that conversation's link. onHangoutsRemoved stamps the links of every conversation
 * still listed as active and sends a local update broadcast. Links are matched to conversation ids
 * by the end of the link id, since each id is a deeplink URI whose fragment is the conversation
 * id.
 */
package ninja.sesame.app.linkers;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.SystemHelper;

public class HangoutsNotifications {

    public static void onHangoutsPosted(StatusBarNotification sbn) {
        Link.App app = Sesame.linkStore.get("com.google.android.talk");
        if (app == null) {
            return;
        }

        Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }

        Intent contentIntent = SystemHelper.extractIntent(notification.contentIntent);
        if (contentIntent == null) {
            return;
        }

        Intent deleteIntent = SystemHelper.extractIntent(notification.deleteIntent);
        if (deleteIntent == null) {
            return;
        }

        Bundle extras = SystemHelper.getNotificationExtras(notification);
        if (extras == null) {
            return;
        }

        // A textLines extra marks an inbox-style notification that covers several conversations;
        // their id list comes from the delete intent rather than from a single id in the content
        // intent.
        boolean multiMessageEvent = extras.containsKey("android.textLines");

        List<Link.StaticIntentDeepLink> links = Sesame.linkStore.gatherLinks(app.childIds);

        if (multiMessageEvent) {
            // find the first conversation id that has no link yet
            String conversationIdSetStringCsv = deleteIntent.getStringExtra("conversationIdSetString");
            if (conversationIdSetStringCsv == null) {
                return;
            }
            // Ids are pipe-separated, e.g. 'a|b|c' gives three ids; the first id that has no link
            // yet is taken as the conversation that just got a message.
            String[] conversationIds = conversationIdSetStringCsv.split("\\|");
            int changedIndex = -1;
            for (int i = 0; i < conversationIds.length; i++) {
                String id = conversationIds[i];
                Link.StaticIntentDeepLink link = findLinkBySuffix(links, id);
                if (link == null) {
                    changedIndex = i;
                    break;
                }
            }

            // determine the name
            String displayLabel = AppUtils.nullToEmpty(notification.tickerText);
            // The part of the ticker text before the first colon is used as the sender name, e.g.
            // 'Alice: hi' gives 'Alice'; with no colon the whole text is used, and a null ticker
            // becomes an empty name.
            int colonIndex = displayLabel.indexOf(":");
            if (colonIndex >= 0) {
                displayLabel = displayLabel.substring(0, colonIndex);
            }

            // given the new name and new id, find the changed index
            if (changedIndex == -1) {
                // When every listed conversation already has a link, the changed one is the first
                // link whose label equals the sender name and whose id ends with one of the listed
                // ids.
                search:
                for (Link.StaticIntentDeepLink link : links) {
                    if (link.getDisplayLabel().equals(displayLabel)) {
                        for (int i = 0; i < conversationIds.length; i++) {
                            String id = conversationIds[i];
                            if (id != null) {
                                if (link.getId().endsWith(id)) {
                                    changedIndex = i;
                                    break search;
                                }
                            }
                        }
                    }
                }
            }

            // update the link with new name + timestamp
            if (changedIndex != -1) {
                String conversationId = conversationIds[changedIndex];
                long now = System.currentTimeMillis();
                Link.StaticIntentDeepLink link = findLinkBySuffix(links, conversationId);
                // When the index came from the first loop, this lookup returns null, so updateLink
                // creates the link.
                updateLink(app, link, conversationId, displayLabel, now);

            } else {
                // Neither search found the conversation, so the event is reported remotely with
                // the id list and no link is changed.
                DebugLog.reportError(AppUtils.buildErrorReport("error when parsing incoming hangouts multi-message notification",
                        new IllegalStateException("unable to determine which conversation is updated"),
                        "conversationIds: " + conversationIdSetStringCsv));
            }

        } else {
            Object title = extras.get("android.title");
            if (title == null) {
                return;
            }
            String displayLabel = title.toString();
            // A notification for a single conversation carries its id directly in the content
            // intent and its name in the title extra.
            String conversationId = contentIntent.getStringExtra("conversation_id");
            if (conversationId == null) {
                return;
            }
            long now = System.currentTimeMillis();
            Link.StaticIntentDeepLink link = findLinkBySuffix(links, conversationId);
            // Unlike onHangoutsRemoved, this path sends no update broadcast.
            updateLink(app, link, conversationId, displayLabel, now);
        }
    }

    public static void onHangoutsRemoved(StatusBarNotification sbn) {
        // get handle for the google hangouts application link
        Link.App app = Sesame.linkStore.get("com.google.android.talk");
        if (app == null) {
            return;
        }

        // get the removed notification and then the delete intent
        Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }
        Intent deleteIntent = SystemHelper.extractIntent(notification.deleteIntent);
        if (deleteIntent == null) {
            return;
        }

        // read the list of activeIds, and then mark the links of all given activeIds as used now
        String activeIdsCsv = deleteIntent.getStringExtra("conversationIdSetString");
        if (activeIdsCsv == null) {
            return;
        }
        String[] activeIds = activeIdsCsv.split("\\|");

        long now = System.currentTimeMillis();
        List<Link.StaticIntentDeepLink> links = Sesame.linkStore.gatherLinks(app.childIds);

        // Only existing links are stamped; active ids that have no link are skipped and no link is
        // created for them.
        for (int i = 0; i < activeIds.length; i++) {
            String id = activeIds[i];

            Link.StaticIntentDeepLink link = findLinkBySuffix(links, id);
            if (link != null) {
                link.lastUsed = now;
            }
        }

        broadcastLinksUpdated();
    }

    private static void updateLink(
            Link.App app,
            Link.StaticIntentDeepLink link,
            String conversationId,
            String displayLabel,
            long now) {

        // if the link does not exist, create it
        if (link == null) {
            Uri uri = buildConvoUri(conversationId);
            // The new link is keyed by the conversation URI, so the suffix lookup in
            // findLinkBySuffix finds it on later notifications.
            link = Sesame.linkStore.getOrMake(uri.toString(), Link.Type.DEEP_LINK_STATIC_INTENT);
            Sesame.linkStore.put(link);
        }

        // set properties on the link
        link.displayLabel = displayLabel;
        link.parentId = app.getId();
        link.iconUri = SystemHelper.getAppIconUri("com.google.android.talk");
        link.lastUsed = now;
        link.intentUri = buildConvoIntent(conversationId);

        // in-memory updates
        app.childIds.add(link.getId());
        app.lastUsed = now;
    }

    /**
     * Returns the first link whose id ends with the given id, so list order decides when several
     * links match; an empty id matches the first link that has any id.
     */
    private static Link.StaticIntentDeepLink findLinkBySuffix(List<Link.StaticIntentDeepLink> links, String conversationId) {
        for (Link.StaticIntentDeepLink link : links) {
            String id = link.getId();
            if (id != null && id.endsWith(conversationId)) {
                return link;
            }
        }
        return null;
    }

    private static void broadcastLinksUpdated() {
        LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
    }

    public static Uri buildConvoUri(String conversationId) {
        return new Uri.Builder()
                .scheme("deeplink")
                .authority("com.google.android.talk")
                .encodedPath("convo")
                .encodedFragment(conversationId)
                .build();
    }


    /**
     * NEW_TASK lets the intent start from a context that is not an activity, and TASK_ON_HOME puts
     * the home screen behind the opened task; the id goes in the same conversation_id extra that
     * is read from content intents.
     */
    public static String buildConvoIntent(String conversationId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.google.android.talk");
        intent.setType("vnd.android.cursor.dir/gtalk-messages");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("conversation_id", conversationId);
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }
}
