/*
 * Filters and orders status-bar notifications. filterNotifications removes entries that fail
 * shouldKeep, then groups the rest by getGroupKey and reduces any group with several members to
 * its summary, if it has one. shouldKeep combines notification fields with two package rule lists
 * checked by matchesRules: one list drops notifications, the other keeps them. notificationOrder
 * sorts the surviving notifications, and getNotificationKey and getGroupKey give string identities
 * that fall back to package, tag and id on platforms before Lollipop.
 */
package ninja.sesame.app.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationHelper {
    /**
     * A negative result puts p1 first. Checks run in this order: insistent before not insistent,
     * newer when first, ongoing first, then higher priority. Ongoing status and priority therefore
     * only decide between notifications with exactly equal timestamps. For example, two
     * notifications both posted at 1000 where only one is ongoing put the ongoing one first.
     */
    public static final Comparator<StatusBarNotification> notificationOrder = new Comparator() {
        private final int lessThan;
        private final int greaterThan;
        {
            //most recent and high priority notifications go on top
            greaterThan = 1;
            lessThan = -1;
        }

        @Override
        public int compare(Object p1, Object p2)
        {
            return compareNotifications((StatusBarNotification) p1, (StatusBarNotification) p2);
        }

        public int compareNotifications(StatusBarNotification p1, StatusBarNotification p2)
        {
            Notification n1 = p1.getNotification();
            Notification n2 = p2.getNotification();

            boolean n1Insistent = (n1.flags & Notification.FLAG_INSISTENT) != 0;
            boolean n2Insistent = (n2.flags & Notification.FLAG_INSISTENT) != 0;
            if (n1Insistent && !n2Insistent)
                return lessThan;
            if (!n1Insistent && n2Insistent)
                return greaterThan;

            if (n1.when > n2.when)
                return lessThan;
            if (n1.when < n2.when)
                return greaterThan;

            boolean n1Ongoing = (n1.flags & Notification.FLAG_ONGOING_EVENT) != 0;
            boolean n2Ongoing = (n2.flags & Notification.FLAG_ONGOING_EVENT) != 0;
            if (n1Ongoing && !n2Ongoing)
                return lessThan;
            if (!n1Ongoing && n2Ongoing)
                return greaterThan;

            if (n1.priority > n2.priority)
                return lessThan;
            if (n1.priority < n2.priority)
                return greaterThan;

            return 0;
        }
    };

    //notifications in these categories are always kept
    @SuppressLint("InlinedApi")
    private static final List<String> priorityCategories = Arrays.asList(
            Notification.CATEGORY_ALARM,
            Notification.CATEGORY_CALL,
            Notification.CATEGORY_EMAIL,
            Notification.CATEGORY_EVENT,
            Notification.CATEGORY_MESSAGE,
            Notification.CATEGORY_TRANSPORT);    
    
    /**
     * Before Lollipop the key is built as package|tag|id with a null tag written as empty, e.g.
     * package "p", no tag and id 7 give "p||7".
     */
    public static String getNotificationKey(StatusBarNotification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return notification.getKey();
        else {
            String pkg = AppUtils.nullToEmpty(notification.getPackageName());
            String tag = AppUtils.nullToEmpty(notification.getTag());
            int id = notification.getId();
            return String.format(Locale.US, "%s|%s|%d", pkg, tag, id);
        }
    }

    /**
     * Before Lollipop there is no group key, so every notification from one package falls into a
     * single group.
     */
    public static String getGroupKey(StatusBarNotification notification) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? notification.getGroupKey()
                : notification.getPackageName();
    }


    //remove unimportant notifications
    public static void filterNotifications(List<StatusBarNotification> notifications) {
        // The list is changed in place through the iterator and later cleared and refilled, so
        // callers must pass a modifiable list.
        for (Iterator<StatusBarNotification> itr = notifications.iterator(); itr.hasNext(); ) {
            StatusBarNotification sbn = itr.next();
            if (!shouldKeep(sbn))
                itr.remove();
        }

        //group by group key; of a group with several notifications keep only its summary, if it has one
        Map<String, List> groups = new HashMap<>();
        for (StatusBarNotification sbn : notifications) {
            String key = getGroupKey(sbn);
            if (!groups.containsKey(key))
                groups.put(key, new ArrayList());
            groups.get(key).add(sbn);
        }

        // The list is rebuilt from the HashMap, so the output order follows map iteration rather
        // than input order; sort afterwards, for example with notificationOrder, if order matters.
        notifications.clear();
        for (String key : groups.keySet()) {
            List group = groups.get(key);
            if (group.size() == 1)
                notifications.add((StatusBarNotification) group.get(0));
            else {
                // Only the first summary found in the group is kept. A group of three with one
                // summary becomes one entry, while a group of two without a summary keeps both.
                boolean foundSummary = false;
                for (StatusBarNotification sbn : (Iterable<StatusBarNotification>) group) {
                    foundSummary = isGroupSummary(sbn);
                    if (foundSummary) {
                        notifications.add(sbn);
                        break;
                    }
                }
                if (!foundSummary)
                    notifications.addAll(group);
            }
        }
    }

    /**
     * Checks run in order, so the drop rules win over the keep rules: a missing notification,
     * missing views before API 24, a missing content intent, or a match in carrierRules drops it
     * before any category or priority check. Before Lollipop the category is "", which is never in
     * priorityCategories.
     */
    private static boolean shouldKeep(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null)
            return false;

        Notification notification = sbn.getNotification();
        String category = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? notification.category : "";

        // from API 24 on the views are usually left to the builder and made when shown
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && notification.contentView == null && notification.bigContentView == null)
            return false;

        if (notification.contentIntent == null)
            return false;

        if (matchesRules(sbn, carrierRules))
            return false;

        if (priorityCategories.contains(category))
            return true;

        // Notification priority runs from -2 to 2, so this keeps the high and max levels.
        if (notification.priority > 0)
            return true;

        if (notification.priority > 0 && (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            return true;

        // Every messagingAppRules entry uses GREATER than -3, which any priority from -2 to 2
        // satisfies. So any notification from a listed package is kept once it has passed the
        // earlier checks.
        return matchesRules(sbn, messagingAppRules);
    }

    @SuppressLint("InlinedApi")
    private static boolean isGroupSummary(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
            return true;
        return false;
    }

    /**
     * Rules for other packages are skipped. The first rule whose comparison holds returns true, so
     * several rules for one package act as an OR. An empty list returns false.
     */
    private static boolean matchesRules(StatusBarNotification sbn, List<PriorityRule> rules) {
        for (PriorityRule rule : rules) {
            if (!rule.packageName.equals(sbn.getPackageName()))
                continue;

            switch (rule.comparison) {
                case GREATER:
                    if (sbn.getNotification().priority > rule.threshold)
                        return true;
                    break;
                case EQUAL:
                    if (sbn.getNotification().priority == rule.threshold)
                        return true;
                    break;
                case LESSER:
                    if (sbn.getNotification().priority < rule.threshold)
                        return true;
                    break;
            }
        }
        return false;
    }

    //notifications matching these rules are dropped
    private static final List<PriorityRule> carrierRules = Arrays.asList(
            new PriorityRule("com.sprint.w.v8", PriorityRule.Comparison.GREATER, -3));

    //notifications matching these rules are kept
    private static final List<PriorityRule> messagingAppRules = Arrays.asList(
            new PriorityRule("com.aleskovacic.messenger", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.android.calendar", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.android.dialer", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.android.email", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.android.mms", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.cloudmagic.mail", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.facebook.orca", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.apps.inbox", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.apps.maps", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.apps.messaging", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.calendar", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.deskclock", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.dialer", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.gm", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.music", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.google.android.talk", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.groupme.android", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.htc.android.worldclock", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.klinker.android.evolve_sms", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.microsoft.office.outlook", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.playstation.mobilemessenger", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.samsung.android.email.ui", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.sec.android.app.clockpackage", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.sec.android.app.music", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.skype.raider", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.Slack", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.snapchat.android", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.snoggdoggler.android.applications.doggcatcher.v1_0", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.spotify.music", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.sonyericsson.music", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.textra", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.verizon.messaging", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.viber.voip", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.waze", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.whatsapp", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("com.yahoo.mobile.client.android.mail", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("jp.naver.line.android", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("kik.android", PriorityRule.Comparison.GREATER, -3),
            new PriorityRule("me.bluemail.mail", PriorityRule.Comparison.GREATER, -3));

    /**
     * One package-and-priority test: a notification matches when its package equals packageName
     * exactly and its priority compares to threshold as comparison says.
     */
    private static class PriorityRule {
        public enum Comparison {
            GREATER,
            EQUAL,
            LESSER
        }

        public String packageName;
        public int threshold;
        public Comparison comparison;


        public PriorityRule(String packageName, Comparison comparison, int threshold) {
            this.packageName = packageName;
            this.threshold = threshold;
            this.comparison = comparison;
        }
    }
}
