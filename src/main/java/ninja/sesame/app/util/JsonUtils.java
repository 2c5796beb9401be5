package ninja.sesame.app.util;

import static ninja.sesame.app.util.AppUtils.nullToEmpty;

import android.app.Notification;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.a.l;
import com.google.a.n;
import com.google.a.o;
import com.google.a.q;
import com.google.a.r;
import com.google.a.s;
import com.google.a.t;
import com.google.a.u;

import java.lang.reflect.Type;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.LongArray;
import ninja.sesame.app.models.Node;

public class JsonUtils {

    public static Type accessibilityEventType = new com.google.a.c.a_2<AccessibilityEvent>() {}.getType();
    public static Type accessibilityNodeInfoType = new com.google.a.c.a_2<AccessibilityNodeInfo>() {}.getType();
    public static Type linkType = new com.google.a.c.a_2<Link>() {}.getType();
    public static Type linkMapType = new com.google.a.c.a_2<ConcurrentHashMap<String, Link>>() {}.getType();
    public static Type longArrayType = new com.google.a.c.a_2<LongArray>() {}.getType();
    public static Type nodeType = new com.google.a.c.a_2<Node>() {}.getType();
    public static Type statusBarNotificationType = new com.google.a.c.a_2<StatusBarNotification>() {}.getType();
    public static Type stringSetMapType = new com.google.a.c.a_2<Map<String, Set<String>>>() {}.getType();
    public static Type stringArrayArrayType = new com.google.a.c.a_2<String[][]>() {}.getType();
    public static Type uriType = new com.google.a.c.a_2<Uri>() {}.getType();

    public static com.google.a.f gson;
    public static q jsonParser;

    static {
        com.google.a.g builder = new com.google.a.g()
                .a(accessibilityEventType, new AccessibilityEventSerializer())
                .a(accessibilityNodeInfoType, new AccessibilityNodeInfoSerializer())
                .a(linkType, new LinkSerializer())
                .a(linkType, new LinkDeserializer())
                .a(longArrayType, new LongArraySerializer())
                .a(nodeType, new NodeSerializer())
                .a(statusBarNotificationType, new StatusBarNotificationSerializer())
                .a(uriType, new UriSerializer())
                .a(uriType, new UriDeserializer())
                .a()
                ;
        gson = builder.c();

        jsonParser = new q();
    }

    public static String getStringOrDefault(o obj, String memberName, String defaultValue) {
        String result = defaultValue;
        l elm = obj.b(memberName);
        if (elm != null && !elm.k()) {
            result = elm.c();
        }

        return result;
    }

    public static int getIntOrDefault(o obj, String memberName, int defaultValue) {
        int result = defaultValue;
        l elm = obj.b(memberName);
        if (elm != null && !elm.k() && elm.j()) {
            try {
                result = elm.f();
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    public static boolean isValidJson(String text) {
        boolean valid = false;

        try {
            jsonParser.a(text);
            valid = true;
        } catch (u ignored) { }

        return valid;
    }

    // expects alternating key/value arguments
    public static String toJson(Object... objects) {
        String output;

        if (objects.length % 2 != 0) {
            final String message = "ERROR: could not create JSON string";
            final Exception error = new InvalidParameterException("need even number of parameters, got " + objects.length);
            output = AppUtils.buildErrorReport(message, error, objects);
        } else {
            o root = new o();
            for (int i = 0; i < objects.length; i += 2) {
                String key = objects[i].toString();
                Object val = objects[i + 1];
                root.a(key, gson.a(val));
            }

            output = gson.a(root);
        }

        return output;
    }

    public static class LinkDeserializer implements com.google.a.k {
        private static boolean loggedError = false;

        @Override
        public Object b(l json, java.lang.reflect.Type typeOfT, com.google.a.j context) {
            return parseLink(json, typeOfT, context);
        }

        public Link parseLink(l json, java.lang.reflect.Type typeOfT, com.google.a.j context) {
            Link link = null;
            if (!json.i()) {
                DebugLog.sendRemoteEcho("ERROR: %s could not parse json: %s", getClass().getCanonicalName(), json);
                return null;
            }

            try {
                l typeElm = ((o) json).c("type");
                Link.Type linkType = Link.Type.valueOf(typeElm.c());
                link = (Link) context.a(json, linkType.getLinkClass());
            } catch (Throwable e) {
                if (!loggedError) {
                    DebugLog.reportError(AppUtils.buildErrorReport("could not deserialize Link json", e, json));
                    loggedError = true;
                }

                link = Link.makeNew(Link.Type.NONCE_LINK);
            }

            return link;
        }
    }

    public static class LinkSerializer implements t<Link> {
        @Override
        public l a(Link src, Type typeOfSrc, s context) {
            Class linkClass = src.getType().getLinkClass();
            return context.a(src, linkClass);
        }
    }

    public static class LongArraySerializer implements t<LongArray> {
        @Override
        public l a(LongArray src, Type typeOfSrc, s context) {
            com.google.a.i items = new com.google.a.i();

            for (int i = 0; i < src.size; i++) {
                items.a(new r(src.items[i]));
            }

            o wrapper = new o();
            wrapper.a("ordered", new r(src.ordered));
            wrapper.a("size", new r(src.size));
            wrapper.a("items", items);

            return wrapper;
        }
    }

    public static class StatusBarNotificationSerializer implements t<StatusBarNotification> {

        private final static Map<Integer, String> flagNames = new HashMap<Integer, String>();
        static {
            flagNames.put(Notification.FLAG_SHOW_LIGHTS, "FLAG_SHOW_LIGHTS");
            flagNames.put(Notification.FLAG_ONGOING_EVENT, "FLAG_ONGOING_EVENT");
            flagNames.put(Notification.FLAG_INSISTENT, "FLAG_INSISTENT");
            flagNames.put(Notification.FLAG_ONLY_ALERT_ONCE, "FLAG_ONLY_ALERT_ONCE");
            flagNames.put(Notification.FLAG_AUTO_CANCEL, "FLAG_AUTO_CANCEL");
            flagNames.put(Notification.FLAG_NO_CLEAR, "FLAG_NO_CLEAR");
            flagNames.put(Notification.FLAG_FOREGROUND_SERVICE, "FLAG_FOREGROUND_SERVICE");
            flagNames.put(Notification.FLAG_HIGH_PRIORITY, "FLAG_HIGH_PRIORITY");
            flagNames.put(Notification.FLAG_LOCAL_ONLY, "FLAG_LOCAL_ONLY");
            flagNames.put(Notification.FLAG_GROUP_SUMMARY, "FLAG_GROUP_SUMMARY");
        }

        @Override
        public l a(StatusBarNotification src, Type typeOfSrc, s context) {
            o output = new o();
            Notification notification = src.getNotification();

            String pkgName = nullToEmpty((CharSequence) src.getPackageName());
            l priority = notification == null ? n.a : new r(notification.priority);
            l when = notification == null ? n.a : new r(notification.when);

            l visibility = n.a;
            l category = n.a;

            if (Build.VERSION.SDK_INT >= 21 && notification != null) {
                if (notification.visibility == Notification.VISIBILITY_PUBLIC) visibility = new r("VISIBILITY_PUBLIC");
                if (notification.visibility == Notification.VISIBILITY_PRIVATE) visibility = new r("VISIBILITY_PRIVATE");
                if (notification.visibility == Notification.VISIBILITY_SECRET) visibility = new r("VISIBILITY_SECRET");
                if (notification.category != null) category = new r(notification.category);
            }

            com.google.a.i flags = new com.google.a.i();
            if (notification != null) {
                for (int flagValue : flagNames.keySet()) {
                    if ((notification.flags & flagValue) != 0) {
                        flags.a(flagNames.get(flagValue));
                    }
                }
            }

            l titleText = n.a;
            if (Build.VERSION.SDK_INT >= 19 && notification != null && notification.extras != null) {
                String title = notification.extras.getString("android.title", "N/A");
                titleText = new r(title);
            }

            output.a("packageName", pkgName);
            output.a("priority", priority);
            output.a("when", when);
            output.a("visibility", visibility);
            output.a("category", category);
            output.a("flags", flags);
            output.a("titleText", titleText);

            return output;
        }
    }

    private static class NodeSerializer implements t<Node> {
        @Override
        public l a(Node src, Type typeOfSrc, s context) {
            o result = new o();

            result.a("generation", src.generation);
            result.a("id", src.id);
            result.a("packageName", src.packageName);
            result.a("className", src.className);
            result.a("text", src.text);
            result.a("content", src.content);
            result.a("actions", context.a(src.actions));
            result.a("boundsInScreen", context.a(src.boundsInScreen));
            result.a("children", context.a(src.children));

            return result;
        }
    }

    private static class UriDeserializer implements com.google.a.k {
        @Override
        public Object b(l json, Type typeOfT, com.google.a.j context) {
            return parseUri(json, typeOfT, context);
        }

        public Uri parseUri(l json, Type typeOfT, com.google.a.j context) {
            String uriString = null;
            Uri uri = null;

            if (json.i()) {
                uriString = ((o) json).c("uriString").c();
                uri = Uri.parse(uriString);
            } else if (json.j() && ((r) json).q()) {
                uriString = json.c();
                uri = Uri.parse(uriString);
            } else {
                DebugLog.sendRemoteEcho("ERROR: %s could not parse json: %s", getClass().getCanonicalName(), json);
            }

            return uri;
        }
    }

    private static class UriSerializer implements t<Uri> {
        @Override
        public l a(Uri src, Type typeOfSrc, s context) {
            return new r(src.toString());
        }
    }

    private static class AccessibilityNodeInfoSerializer implements t<AccessibilityNodeInfo> {
        @Override
        public l a(AccessibilityNodeInfo src, Type typeOfSrc, s context) {
            String id = src.getViewIdResourceName();
            String packageName = src.getPackageName() == null ? null : nullToEmpty(src.getPackageName());
            String className = src.getClassName() == null ? null : nullToEmpty(src.getClassName());
            String text = src.getText() == null ? null : nullToEmpty(src.getText());
            String contentDesc = src.getContentDescription() == null ? null : nullToEmpty(src.getContentDescription());

            String actionNames = Arrays.toString(NodeTreeUtils.getActionNames(src));
            Rect tmpRect = new Rect();

            src.getBoundsInScreen(tmpRect);
            String boundsInScreen = tmpRect.toShortString();

            src.getBoundsInParent(tmpRect);
            String boundsInParent = tmpRect.toShortString();

            o output = new o();
            output.a("id", id);
            output.a("packageName", packageName);
            output.a("className", className);
            output.a("text", text);
            output.a("content", contentDesc);
            output.a("actions", actionNames);
            output.a("boundsInScreen", boundsInScreen);
            output.a("boundsInParent", boundsInParent);

            return output;
        }
    }

    private static class AccessibilityEventSerializer implements t<AccessibilityEvent> {
        @Override
        public l a(AccessibilityEvent src, Type typeOfSrc, s context) {
            String packageName = src.getPackageName() == null ? null : nullToEmpty(src.getPackageName());
            String className = src.getClassName() == null ? null : nullToEmpty(src.getClassName());

            List strings = new ArrayList<>();
            strings.addAll(src.getText());
            for (int i = 0; i < src.getRecordCount(); i++) {
                strings.addAll(src.getRecord(i).getText());
            }

            String eventText = AppUtils.listToString(strings);

            strings.clear();
            strings.add(nullToEmpty(src.getContentDescription()));
            for (int i = 0; i < src.getRecordCount(); i++) {
                strings.add(nullToEmpty(src.getRecord(i).getContentDescription()));
            }

            String contentDesc = AppUtils.listToString(strings);
            AccessibilityNodeInfo node = src.getSource();
            l source = node == null ? n.a : context.a(node);

            if (node != null) {
                node.recycle();
            }

            o output = new o();
            output.a("eventType", AccessibilityEvent.eventTypeToString(src.getEventType()));
            output.a("packageName", packageName);
            output.a("className", className);
            output.a("eventText", eventText);
            output.a("contentDesc", contentDesc);
            output.a("action", NodeTreeUtils.actionToString(src.getAction()));
            output.a("source", source);

            return output;
        }
    }


}
