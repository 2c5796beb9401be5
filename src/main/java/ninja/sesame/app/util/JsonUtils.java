/*
 * Builds one shared Gson instance with custom adapters for app models and Android platform
 * objects. It also offers helpers for reading JSON members with defaults, checking whether text
 * parses, and packing key/value pairs into a JSON string. Links are written and read through the
 * concrete subclass chosen from Link.Type, and URIs are written as plain strings. Accessibility
 * events, nodes, notifications and Node trees are flattened into readable objects. The static
 * block runs once when the class loads, so gson and jsonParser are ready before any helper runs.
 */
package ninja.sesame.app.util;

import static ninja.sesame.app.util.AppUtils.nullToEmpty;

import android.app.Notification;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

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

    /**
     * Type tokens keep generic parameters, such as ConcurrentHashMap<String, Link> in linkMapType,
     * which a plain Class object would lose; they also key the adapters registered below.
     */
    public static Type accessibilityEventType = new com.google.gson.reflect.TypeToken<AccessibilityEvent>() {}.getType();
    public static Type accessibilityNodeInfoType = new com.google.gson.reflect.TypeToken<AccessibilityNodeInfo>() {}.getType();
    public static Type linkType = new com.google.gson.reflect.TypeToken<Link>() {}.getType();
    public static Type linkMapType = new com.google.gson.reflect.TypeToken<ConcurrentHashMap<String, Link>>() {}.getType();
    public static Type longArrayType = new com.google.gson.reflect.TypeToken<LongArray>() {}.getType();
    public static Type nodeType = new com.google.gson.reflect.TypeToken<Node>() {}.getType();
    public static Type statusBarNotificationType = new com.google.gson.reflect.TypeToken<StatusBarNotification>() {}.getType();
    public static Type stringSetMapType = new com.google.gson.reflect.TypeToken<Map<String, Set<String>>>() {}.getType();
    public static Type stringArrayArrayType = new com.google.gson.reflect.TypeToken<String[][]>() {}.getType();
    public static Type uriType = new com.google.gson.reflect.TypeToken<Uri>() {}.getType();

    public static com.google.gson.Gson gson;
    public static JsonParser jsonParser;

    static {
        // registerTypeAdapter binds to the exact type of each token, so Link and Uri each carry a
        // separate serializer and deserializer under one token. serializeNulls makes null fields
        // and JsonNull members appear as null instead of being dropped, so fields like priority or
        // source stay visible in the output.
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder()
                .registerTypeAdapter(accessibilityEventType, new AccessibilityEventSerializer())
                .registerTypeAdapter(accessibilityNodeInfoType, new AccessibilityNodeInfoSerializer())
                .registerTypeAdapter(linkType, new LinkSerializer())
                .registerTypeAdapter(linkType, new LinkDeserializer())
                .registerTypeAdapter(longArrayType, new LongArraySerializer())
                .registerTypeAdapter(nodeType, new NodeSerializer())
                .registerTypeAdapter(statusBarNotificationType, new StatusBarNotificationSerializer())
                .registerTypeAdapter(uriType, new UriSerializer())
                .registerTypeAdapter(uriType, new UriDeserializer())
                .serializeNulls()
                ;
        gson = builder.create();

        jsonParser = new JsonParser();
    }

    /**
     * Falls back to defaultValue when the member is absent or JSON null; a number member such as 5
     * comes back as "5".
     */
    public static String getStringOrDefault(JsonObject obj, String memberName, String defaultValue) {
        String result = defaultValue;
        JsonElement elm = obj.get(memberName);
        if (elm != null && !elm.isJsonNull()) {
            result = elm.getAsString();
        }

        return result;
    }

    /**
     * Falls back to defaultValue when the member is absent, null, an object or array, or a
     * primitive that cannot be read as an int, such as the string "abc" or the boolean true. A
     * numeric string such as "12" yields 12.
     */
    public static int getIntOrDefault(JsonObject obj, String memberName, int defaultValue) {
        int result = defaultValue;
        JsonElement elm = obj.get(memberName);
        if (elm != null && !elm.isJsonNull() && elm.isJsonPrimitive()) {
            try {
                result = elm.getAsInt();
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    /**
     * Reports only whether jsonParser can parse the text; the parsed tree is discarded.
     */
    public static boolean isValidJson(String text) {
        boolean valid = false;

        try {
            jsonParser.parse(text);
            valid = true;
        } catch (JsonSyntaxException ignored) { }

        return valid;
    }

    // expects alternating key/value arguments
    public static String toJson(Object... objects) {
        String output;

        // An odd count cannot be paired, so instead of JSON the caller gets the error report text,
        // built from the message, the exception and the raw arguments.
        if (objects.length % 2 != 0) {
            final String message = "ERROR: could not create JSON string";
            final Exception error = new InvalidParameterException("need even number of parameters, got " + objects.length);
            output = AppUtils.buildErrorReport(message, error, objects);
        } else {
            JsonObject root = new JsonObject();
            // Each key comes from toString and each value is converted with the shared gson, so
            // the registered adapters apply. For example ("count", 3, "name", "a") becomes
            // {"count":3,"name":"a"}, and a repeated key keeps only its last value.
            for (int i = 0; i < objects.length; i += 2) {
                String key = objects[i].toString();
                Object val = objects[i + 1];
                root.add(key, gson.toJsonTree(val));
            }

            output = gson.toJson(root);
        }

        return output;
    }

    /**
     * Picks the concrete Link class from the "type" member and lets Gson fill that class, so each
     * subclass keeps its own fields.
     */
    public static class LinkDeserializer implements com.google.gson.JsonDeserializer {
        /**
         * Static, so only the first failed parse in the process is reported; later failures still
         * return a Link but stay silent.
         */
        private static boolean loggedError = false;

        @Override
        public Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            return parseLink(json, typeOfT, context);
        }

        public Link parseLink(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            Link link = null;
            // A non-object element has no "type" member to dispatch on, so it is echoed for
            // debugging and yields null.
            if (!json.isJsonObject()) {
                DebugLog.sendRemoteEcho("ERROR: %s could not parse json: %s", getClass().getCanonicalName(), json);
                return null;
            }

            try {
                // Any failure here is caught below: a missing "type" member, a name that
                // Link.Type.valueOf does not know, or an error inside the subclass parse.
                JsonElement typeElm = ((JsonObject) json).getAsJsonPrimitive("type");
                Link.Type linkType = Link.Type.valueOf(typeElm.getAsString());
                link = context.deserialize(json, linkType.getLinkClass());
            } catch (Throwable e) {
                if (!loggedError) {
                    DebugLog.reportError(AppUtils.buildErrorReport("could not deserialize Link json", e, json));
                    loggedError = true;
                }

                // Returns a new NONCE_LINK in place of the unreadable entry, so the caller
                // receives a Link rather than an exception.
                link = Link.makeNew(Link.Type.NONCE_LINK);
            }

            return link;
        }
    }

    public static class LinkSerializer implements JsonSerializer<Link> {
        @Override
        public JsonElement serialize(Link src, Type typeOfSrc, JsonSerializationContext context) {
            // Serializes with the class named by the link's own Type rather than the declared Link
            // type, so subclass fields are written. The Link adapter is bound to the exact Link
            // type and does not match that subclass.
            Class linkClass = src.getType().getLinkClass();
            return context.serialize(src, linkClass);
        }
    }

    public static class LongArraySerializer implements JsonSerializer<LongArray> {
        @Override
        public JsonElement serialize(LongArray src, Type typeOfSrc, JsonSerializationContext context) {
            com.google.gson.JsonArray items = new com.google.gson.JsonArray();

            // Writes only the first size entries of items, so capacity past size is left out. For
            // example, size 2 with items {5, 9, 0, 0} gives "size":2 and "items":[5,9].
            for (int i = 0; i < src.size; i++) {
                items.add(new JsonPrimitive(src.items[i]));
            }

            JsonObject wrapper = new JsonObject();
            wrapper.add("ordered", new JsonPrimitive(src.ordered));
            wrapper.add("size", new JsonPrimitive(src.size));
            wrapper.add("items", items);

            return wrapper;
        }
    }

    /**
     * Reduces a notification to a flat object of package, priority, timestamp, visibility,
     * category, flag names and title. Anything the notification or platform level cannot supply is
     * written as JSON null.
     */
    public static class StatusBarNotificationSerializer implements JsonSerializer<StatusBarNotification> {

        /**
         * Maps each single-bit Notification flag to its name. HashMap iteration order is not
         * fixed, so names in the flags array may not follow the order of these puts.
         */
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
        public JsonElement serialize(StatusBarNotification src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject output = new JsonObject();
            Notification notification = src.getNotification();

            String pkgName = nullToEmpty(src.getPackageName());
            JsonElement priority = notification == null ? JsonNull.INSTANCE : new JsonPrimitive(notification.priority);
            JsonElement when = notification == null ? JsonNull.INSTANCE : new JsonPrimitive(notification.when);

            JsonElement visibility = JsonNull.INSTANCE;
            JsonElement category = JsonNull.INSTANCE;

            // visibility and category exist on Notification only from Lollipop, so older platforms
            // keep both as JSON null. A visibility other than the three listed values also stays
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notification != null) {
                if (notification.visibility == Notification.VISIBILITY_PUBLIC) visibility = new JsonPrimitive("VISIBILITY_PUBLIC");
                if (notification.visibility == Notification.VISIBILITY_PRIVATE) visibility = new JsonPrimitive("VISIBILITY_PRIVATE");
                if (notification.visibility == Notification.VISIBILITY_SECRET) visibility = new JsonPrimitive("VISIBILITY_SECRET");
                if (notification.category != null) category = new JsonPrimitive(notification.category);
            }

            com.google.gson.JsonArray flags = new com.google.gson.JsonArray();
            if (notification != null) {
                for (int flagValue : flagNames.keySet()) {
                    // Each flag is one bit, so flags of FLAG_ONGOING_EVENT | FLAG_NO_CLEAR yield
                    // both names; set bits with no entry in flagNames are ignored.
                    if ((notification.flags & flagValue) != 0) {
                        flags.add(flagNames.get(flagValue));
                    }
                }
            }

            JsonElement titleText = JsonNull.INSTANCE;
            // extras exists from KitKat. A missing title becomes "N/A", while no extras or an
            // older platform gives JSON null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && notification != null && notification.extras != null) {
                String title = notification.extras.getCharSequence("android.title", "N/A").toString();
                titleText = new JsonPrimitive(title);
            }

            output.addProperty("packageName", pkgName);
            output.add("priority", priority);
            output.add("when", when);
            output.add("visibility", visibility);
            output.add("category", category);
            output.add("flags", flags);
            output.add("titleText", titleText);

            return output;
        }
    }

    /**
     * Writes the tree fields and recurses into children through the context, which sends each
     * child back to this serializer. parent and src are left out, and parent points back up the
     * tree, so following it would revisit nodes already being written.
     */
    private static class NodeSerializer implements JsonSerializer<Node> {
        @Override
        public JsonElement serialize(Node src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();

            result.addProperty("generation", src.generation);
            result.addProperty("id", src.id);
            result.addProperty("packageName", src.packageName);
            result.addProperty("className", src.className);
            result.addProperty("text", src.text);
            result.addProperty("content", src.content);
            result.add("actions", context.serialize(src.actions));
            result.add("boundsInScreen", context.serialize(src.boundsInScreen));
            result.add("children", context.serialize(src.children));

            return result;
        }
    }

    private static class UriDeserializer implements com.google.gson.JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            return parseUri(json, typeOfT, context);
        }

        /**
         * Accepts either an object holding a "uriString" member or a bare string, which is the
         * form UriSerializer writes. Any other shape is echoed for debugging and yields null.
         */
        public Uri parseUri(JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            String uriString = null;
            Uri uri = null;

            if (json.isJsonObject()) {
                uriString = ((JsonObject) json).getAsJsonPrimitive("uriString").getAsString();
                uri = Uri.parse(uriString);
            } else if (json.isJsonPrimitive() && ((JsonPrimitive) json).isString()) {
                uriString = json.getAsString();
                uri = Uri.parse(uriString);
            } else {
                DebugLog.sendRemoteEcho("ERROR: %s could not parse json: %s", getClass().getCanonicalName(), json);
            }

            return uri;
        }
    }

    private static class UriSerializer implements JsonSerializer<Uri> {
        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    private static class AccessibilityNodeInfoSerializer implements JsonSerializer<AccessibilityNodeInfo> {
        @Override
        public JsonElement serialize(AccessibilityNodeInfo src, Type typeOfSrc, JsonSerializationContext context) {
            // Flattens one node into string fields without following its children. Actions become
            // the Arrays.toString text of getActionNames, such as "[ACTION_FOCUS, ACTION_CLICK]",
            // and bounds use Rect.toShortString, such as "[0,0][1080,200]".
            String id = src.getViewIdResourceName();
            // A missing value stays null, which addProperty stores as JSON null, rather than being
            // turned into text.
            String packageName = src.getPackageName() == null ? null : nullToEmpty(src.getPackageName());
            String className = src.getClassName() == null ? null : nullToEmpty(src.getClassName());
            String text = src.getText() == null ? null : nullToEmpty(src.getText());
            String contentDesc = src.getContentDescription() == null ? null : nullToEmpty(src.getContentDescription());

            String actionNames = Arrays.toString(NodeTreeUtils.getActionNames(src));
            // One Rect is reused: the screen bounds are copied into a string before
            // getBoundsInParent overwrites it.
            Rect tmpRect = new Rect();

            src.getBoundsInScreen(tmpRect);
            String boundsInScreen = tmpRect.toShortString();

            src.getBoundsInParent(tmpRect);
            String boundsInParent = tmpRect.toShortString();

            JsonObject output = new JsonObject();
            output.addProperty("id", id);
            output.addProperty("packageName", packageName);
            output.addProperty("className", className);
            output.addProperty("text", text);
            output.addProperty("content", contentDesc);
            output.addProperty("actions", actionNames);
            output.addProperty("boundsInScreen", boundsInScreen);
            output.addProperty("boundsInParent", boundsInParent);

            return output;
        }
    }

    private static class AccessibilityEventSerializer implements JsonSerializer<AccessibilityEvent> {
        @Override
        public JsonElement serialize(AccessibilityEvent src, Type typeOfSrc, JsonSerializationContext context) {
            String packageName = src.getPackageName() == null ? null : nullToEmpty(src.getPackageName());
            String className = src.getClassName() == null ? null : nullToEmpty(src.getClassName());

            // Text from the event and from every record is gathered into one list before being
            // joined. The same list is then cleared and reused for content descriptions, with one
            // entry for the event plus one per record.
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
            // getSource hands the caller its own node, so it is serialized through the
            // AccessibilityNodeInfo adapter first and only then recycled; recycling first would
            // clear the data being read.
            AccessibilityNodeInfo node = src.getSource();
            JsonElement source = node == null ? JsonNull.INSTANCE : context.serialize(node);

            if (node != null) {
                node.recycle();
            }

            JsonObject output = new JsonObject();
            // eventType and action become constant names rather than raw ints, so the output reads
            // without a lookup table.
            output.addProperty("eventType", AccessibilityEvent.eventTypeToString(src.getEventType()));
            output.addProperty("packageName", packageName);
            output.addProperty("className", className);
            output.addProperty("eventText", eventText);
            output.addProperty("contentDesc", contentDesc);
            output.addProperty("action", NodeTreeUtils.actionToString(src.getAction()));
            output.add("source", source);

            return output;
        }
    }


}
