/*
 * Adapter for one list with three stacked sections: info cards, then status-bar notifications,
 * then recently used app links. Each position is mapped to a section by subtracting the earlier
 * sections' sizes. reload() rebuilds all three lists. It runs only through the data observer's
 * onChanged, so notifyDataSetChanged while attached refreshes the data. Swipes remove single
 * notifications or cards with item-level notifications, which do not trigger a reload. Swiped
 * notifications are remembered so later reloads keep them hidden while they stay posted.
 */
package ninja.sesame.app.recycler.adapters;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.AppConfig;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.behavior.NotificationWatchService;
import ninja.sesame.app.models.InfoCardTemplate;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.recycler.ride.AppLinksViewHolder;
import ninja.sesame.app.recycler.ride.ContactViewHolder;
import ninja.sesame.app.recycler.ride.InfoCardViewHolder;
import ninja.sesame.app.recycler.ride.NotificationViewHolder;
import ninja.sesame.app.recycler.ride.RecentsViewHolder;
import ninja.sesame.app.recycler.ride.RideViewHolder;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.NotificationHelper;
import ninja.sesame.app.util.Prefs;

public class HomeCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<InfoCardTemplate> cards = Collections.synchronizedList(new ArrayList<>());
    private List<StatusBarNotification> notifications = Collections.synchronizedList(new ArrayList<>());
    /**
     * Notifications the user swiped away; reload() removes them from the shown list and prunes
     * this list to those still posted.
     */
    private List<StatusBarNotification> dismissedNotifications = Collections.synchronizedList(new ArrayList<>());
    private List<ScoredLink> links = Collections.synchronizedList(new ArrayList<>());
    /**
     * Neither flag notifies the adapter; a change takes effect at the next reload().
     */
    private boolean showNotifications = true;
    /**
     * Gates both the info-card section and the app-link section in reload().
     */
    private boolean showLinks = true;
    /**
     * Returns the live list, which reload() clears and refills.
     */
    public List<ScoredLink> getLinks() { return links; }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        ((LinearLayoutManager) rv.getLayoutManager()).setReverseLayout(false);
        // Without this observer, notifyDataSetChanged would redraw the list without calling
        // reload().
        registerAdapterDataObserver(dataObserver);
        // First reload, through the observer registered just above.
        notifyDataSetChanged();
        swipeHelper.attachToRecyclerView(rv);
        NotificationWatchService nws = NotificationWatchService.getInstance();
        // A running but empty watch service is asked, by local broadcast, to supply notifications.
        if (nws != null && nws.isEmpty()) {
            LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.REQUEST_NOTIFICATIONS"));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        unregisterAdapterDataObserver(dataObserver);
        // Clears the shared per-package expanded state, so expanded rows are not restored after
        // the list is detached.
        GlobalState.expandedCards.clear();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < cards.size()) return R.layout.li_info_card_container;
        // Example: with 2 cards and 3 notifications, position 6 becomes 4, then 1, which selects
        // links.get(1).
        position -= cards.size();
        if (position < notifications.size()) return R.layout.li_notification;
        position -= notifications.size();
        final ScoredLink sl = links.get(position);
        if (sl.link.getType() == Link.Type.CONTACT_LINK) {
            return R.layout.li_contact;
        }
        final String appId = sl.link.getId();
        // Ride-service apps get their own layout, matched by package id.
        if (Equality.equal(appId, "com.ubercab") || Equality.equal(appId, "me.lyft.android")) {
            return R.layout.li_ride_service_container;
        }
        // A link with a recents label shows the call-to-action layout, unless it names an override
        // preference and that preference is set.
        if (LinkUtils.getLinkProperty(sl.link, "recentsDisplayLabel") != null) {
            final String testProperty = LinkUtils.getLinkProperty(sl.link, "overrideTest");
            if (testProperty == null || Prefs.getString(testProperty, null) == null) {
                return R.layout.li_app_links_cta;
            }
        }
        return R.layout.li_app_links_container;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(viewType, parent, false);
        // The view type is itself a layout id, so it was inflated directly above; the default
        // branch covers li_app_links_container.
        switch (viewType) {
        case R.layout.li_info_card_container:       return new InfoCardViewHolder(view);
        case R.layout.li_notification:              return new NotificationViewHolder(view);
        case R.layout.li_ride_service_container:    return new RideViewHolder(view);
        case R.layout.li_contact:                   return new ContactViewHolder(view);
        case R.layout.li_app_links_cta:             return new RecentsViewHolder(view);
        default:                                    return new AppLinksViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < cards.size()) {
            final InfoCardTemplate ict = cards.get(position);
            ((InfoCardViewHolder) holder).bindCard(ict);
            return;
        }
        position -= cards.size();
        if (position < notifications.size()) {
            final StatusBarNotification sbn = notifications.get(position);
            ((NotificationViewHolder) holder).bind(sbn);
            return;
        }
        position -= notifications.size();
        // Only the two ride-service packages bind through RideViewHolder; every other link,
        // whatever its view type, is bound through AppLinksViewHolder.bind.
        final ScoredLink sl = links.get(position);
        if (Equality.equal(sl.link.getId(), "com.ubercab") || Equality.equal(sl.link.getId(), "me.lyft.android")) {
            ((RideViewHolder) holder).bind(sl, false, false);
        } else {
            ((AppLinksViewHolder) holder).bind(sl);
        }
    }

    @Override
    public int getItemCount() {
        return cards.size() + notifications.size() + links.size();
    }

    public void setShowNotifications(boolean show) {
        showNotifications = show;
    }

    public void setShowLinks(boolean show) {
        showLinks = show;
    }

    /**
     * Card conditions are alternatives checked in order, and a template is added at the first one
     * that holds. A condition set to null or -1 is skipped. Cards and links are filled only when
     * showLinks is true.
     */
    private void reload() {
        cards.clear();
        if (showLinks) {
            nextTemplate: for (String templateId : AppCaches.infoCardTemplates.keySet()) {
                final InfoCardTemplate template = AppCaches.infoCardTemplates.get(templateId);

                // A displayOnce template is skipped for good once any last-displayed time is
                // stored for its id.
                if (template.displayOnce && Prefs.getLong("last_displayed_" + template.id, -1) != -1) {
                    continue;   // Has been displayed at least once
                }
                if (template.displayConditions.afterFirstDeepLink != null) {
                    final String firstDeepLinkKey = "first_deep_link_" + template.displayConditions.afterFirstDeepLink;
                    if (Prefs.getString(firstDeepLinkKey, null) != null) {
                        cards.add(template);
                        continue;
                    }
                }
                if (template.displayConditions.afterLinkCount != -1) {
                    if (Sesame.linkStore.countUsedLinks(Link.Type.APP_LINK) >= template.displayConditions.afterLinkCount) {
                        cards.add(template);
                        continue;
                    }
                }
                if (template.displayConditions.afterInstall != -1L) {
                    // Both values are in milliseconds, so afterInstall is the minimum age of the
                    // install.
                    if (System.currentTimeMillis() - AppConfig.installTime >= template.displayConditions.afterInstall) {
                        cards.add(template);
                        continue;
                    }
                }
                if (template.displayConditions.afterTimeOfDay != -1) {
                    // afterTimeOfDay is encoded as HHMM
                    final int hours = template.displayConditions.afterTimeOfDay / 100;
                    // Example: 1430 gives hours 14 and minutes 30. At 14:29 the card is not added,
                    // but at 14:30 or 15:05 it is. The check restarts each day at midnight.
                    final int minutes = template.displayConditions.afterTimeOfDay - (hours * 100);
                    final Calendar cal = Calendar.getInstance();
                    final int nowHours = cal.get(Calendar.HOUR_OF_DAY);
                    final int nowMinutes = cal.get(Calendar.MINUTE);
                    if (nowHours > hours || (nowHours == hours && nowMinutes >= minutes)) {
                        cards.add(template);
                        continue;
                    }
                }
                if (template.displayConditions.afterFirstUse != null) {
                    // One opened link among those listed is enough; continuing the outer loop
                    // keeps the template from being added twice.
                    for (String linkId : template.displayConditions.afterFirstUse) {
                        final Link link = Sesame.linkStore.get(linkId);
                        if (link != null && link.openTimes != null && link.openTimes.size > 0) {
                            cards.add(template);
                            continue nextTemplate;
                        }
                    }
                }
            }
            if (!cards.isEmpty()) {
                // Ids are gathered before any removal, so a card dropped here still suppresses
                // others. Example: if A lists B in notIfShowing and B lists A, both are removed.
                final List<String> showingCards = new ArrayList<>(cards.size());
                for (InfoCardTemplate card : cards) showingCards.add(card.id);
                final Iterator<InfoCardTemplate> iter = cards.iterator();
                while (iter.hasNext()) {
                    final InfoCardTemplate ict = iter.next();
                    if (ict.displayConditions.notIfShowing != null) {
                        if (!Collections.disjoint(showingCards, Arrays.asList(ict.displayConditions.notIfShowing))) {
                            iter.remove();
                        }
                    }
                }
            }
        }
        notifications.clear();
        if (showNotifications) {
            final NotificationWatchService nws = NotificationWatchService.getInstance();
            if (nws != null) {
                final List<StatusBarNotification> posts = nws.getNotifications();
                if (!posts.isEmpty()) {
                    notifications.addAll(posts);
                    // Dismissed entries that are no longer posted are forgotten. When no posts
                    // come back, this pruning is skipped.
                    dismissedNotifications.retainAll(posts);
                    notifications.removeAll(dismissedNotifications);
                    Collections.sort(notifications, NotificationHelper.notificationOrder);
                }
            }
        }
        links.clear();
        if (showLinks) {
            long now = System.currentTimeMillis();
            for (final Link link : Sesame.linkStore.gatherShallowLinks()) {
                // Only app links that have been used at least once are kept, and Sesame's own
                // package is excluded.
                if (link.getType() == Link.Type.APP_LINK && link.lastUsed != -1L && !Equality.equal("ninja.sesame.app", link.getId())) {
                    final ScoredLink sl = new ScoredLink(link, LinkUtils.computeRecencyScore(link, now));
                    links.add(sl);
                }
            }
            Collections.sort(links, LinkUtils.scoredLinkComparator);
        }
    }

    /**
     * Only onChanged is overridden, so notifyItemRemoved from a swipe does not run reload().
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            reload();
        }
    };

    private ItemTouchHelper swipeHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Dragging is never allowed; getMovementFlags below gives no drag directions.
            return false;
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (viewHolder instanceof NotificationViewHolder) {
                final NotificationViewHolder vh = (NotificationViewHolder) viewHolder;
                // The index is within the notification section, so the adapter position adds
                // cards.size().
                final int position = notifications.indexOf(vh.statusBarNotification);
                if (position != -1) {
                    dismissedNotifications.add(vh.statusBarNotification);
                    notifications.remove(position);
                    notifyItemRemoved(cards.size() + position);
                }
                // The delete intent is sent even when the notification is no longer in the list.
                vh.sendDeleteIntent();
            } else if (viewHolder instanceof InfoCardViewHolder) {
                final InfoCardViewHolder vh = (InfoCardViewHolder) viewHolder;
                // The card is marked displayed before removal, which lets the displayOnce check in
                // reload() skip it afterwards.
                vh.markDisplayed();
                final int position = cards.indexOf(vh.infoCard);
                if (position != -1) {
                    cards.remove(position);
                    notifyItemRemoved(position);
                }
            }
        }
        @Override public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof NotificationViewHolder) {
                final NotificationViewHolder vh = (NotificationViewHolder) viewHolder;
                final boolean sticky = (vh.statusBarNotification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0;
                final boolean noClear = (vh.statusBarNotification.getNotification().flags & Notification.FLAG_NO_CLEAR) != 0;
                // Ongoing and no-clear notifications cannot be swiped; every other notification
                // and every info card can be swiped left or right.
                return !sticky && !noClear ? makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) : 0;
            } else if (viewHolder instanceof InfoCardViewHolder) {
                return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }
            return 0;
        }
    });
}
