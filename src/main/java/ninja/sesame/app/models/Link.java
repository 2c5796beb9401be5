/*
 * Defines the searchable, launchable items the app stores: apps, contacts, per-contact call, SMS
 * and email actions, stored-intent deep links, two obsolete link kinds and a shared placeholder.
 * Each concrete subclass sets its Type in a private constructor, so outside code builds instances
 * through makeNew. Every launchLink except the placeholder's sets GlobalState.leavingSesame,
 * lastLaunchedId and nothingLaunched, starts an activity, and starts OverlayService with its reset
 * intent. generateSearchedLinks turns a link into zero or more SearchedLink entries, one per label
 * it can be found by. Equality compares the Type's class and getId.
 */
package ninja.sesame.app.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.overlay.OverlayService;

public abstract class Link {
    /**
     * Each value names the subclass it stands for; equals uses that class for its instance check,
     * and makeNew's default branch instantiates it reflectively.
     */
    public enum Type {
        APP_LINK(App.class),
        CONTACT_LINK(Contact.class),

        DEEP_LINK_CONTACT_PHONE_CALL(ContactPhoneCallDeepLink.class),
        DEEP_LINK_CONTACT_PHONE_SMS(ContactPhoneSmsDeepLink.class),
        DEEP_LINK_CONTACT_EMAIL(ContactEmailDeepLink.class),

        DEEP_LINK_DELAYED_INTENT(DelayedIntentDeepLink.class),
        DEEP_LINK_STATIC_INTENT(StaticIntentDeepLink.class),

        DEEP_LINK_CHROME_URL(Obsolete.ChromeDeepLink.class),
        DEEP_LINK_HANGOUTS_CONVO(Obsolete.HangoutsDeepLink.class),

        NONCE_LINK(NonceLink.class),
        ;

        private Class linkClass;
        Type(Class<? extends Link> linkClass) {
            this.linkClass = linkClass;
        }

        public Class getLinkClass() { return linkClass; }
    }

    /**
     * One shared placeholder: every makeNew(NONCE_LINK) call returns this same object rather than
     * a new one.
     */
    private static NonceLink nonceInstance = new NonceLink();

    /**
     * Returns a new, empty link of the requested kind with its type already set; fields such as id
     * are left for the caller to fill. The cast to T is unchecked, so asking for the wrong
     * subclass fails with a ClassCastException where the result is assigned, not inside this
     * method.
     */
    public static <T extends Link> T makeNew(Type type) {
        Link link;
        switch (type) {
            case APP_LINK: link = new App(); break;
            case CONTACT_LINK: link = new Contact(); break;

            case DEEP_LINK_CONTACT_PHONE_CALL: link = new ContactPhoneCallDeepLink(); break;
            case DEEP_LINK_CONTACT_PHONE_SMS: link = new ContactPhoneSmsDeepLink(); break;
            case DEEP_LINK_CONTACT_EMAIL: link = new ContactEmailDeepLink(); break;

            case DEEP_LINK_STATIC_INTENT: link = new StaticIntentDeepLink(); break;
            case DEEP_LINK_DELAYED_INTENT: link = new DelayedIntentDeepLink(); break;

            case DEEP_LINK_CHROME_URL: link = new Obsolete.ChromeDeepLink(); break;
            case DEEP_LINK_HANGOUTS_CONVO: link = new Obsolete.HangoutsDeepLink(); break;
            case NONCE_LINK: link = nonceInstance; break;

            default:
                // Reached only by a Type with no case above. getConstructor finds only a public
                // no-argument constructor, and any failure is rethrown as a RuntimeException
                // naming the type.
                try {
                    link = (Link) (type.getLinkClass().getConstructor().newInstance());
                } catch (Throwable ex) {
                    throw new RuntimeException(String.format("ERROR: no case for type %s", type), ex);
                }
                break;
        }
        return (T) link;
    }

    /**
     * Set by each subclass constructor; equals dereferences it, so it must be non-null by the time
     * links are compared.
     */
    protected Type type;

    public Type getType() {
        return type;
    }

    //-- Universal fields ---------------------------------
    public String
        id,
        displayLabel,
        parentId;
    public Uri iconUri;
    /**
     * TreeSet keeps the child ids sorted and free of duplicates.
     */
    public Set<String> childIds =
                    new TreeSet<>();

    /**
     * -1 means the link has not been used; App.updateUsage replaces it with the launch time in ms.
     */
    public long lastUsed = -1;

    public int openedFromSearchCount = 0;

    public LongArray openTimes = new LongArray();

    //-- top level things ---------------------------------
    public static class App extends Link {
        /**
         * Marked transient, so Java serialization skips the cached icon and its timestamp, and
         * both come back unset on a restored object.
         */
        public transient long lastIconUpdate = -1;
        public transient Drawable iconDrawable = null;

        public String[] searchLabels = null;            // defaults to displayLabel
		public Set<String> deepLinkIds =
                    new TreeSet<>();
        public boolean isUrgent;

        private App() { this.type = Type.APP_LINK; }

        @Override
        public boolean isDeepLink() { return false; }

        @Override
        public void launchLink(Context context) {
            try {
                String id = getId();
                // The id is used as the package name. getLaunchIntentForPackage returns null for a
                // package with no launcher activity. In that case addFlags throws, and the catch
                // below reports the error, logs it and shows a toast instead of crashing.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(id);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK
                );
                // The GlobalState flags are set before startActivity, so they stay set even if the
                // launch then throws.
                GlobalState.leavingSesame = true;
                GlobalState.lastLaunchedId = getId();
                GlobalState.nothingLaunched = false;
                context.startActivity(intent);
                context.startService(OverlayService.resetIntent());
            } catch (Throwable t) {
                String errorMsg = "could not launch package " + getId();
                DebugLog.reportError(AppUtils.buildErrorReport(errorMsg, t, this));
                Log.e("SSM[5324] ", errorMsg, t);
                Toast.makeText(context, "Couldn't launch the app! Sorry. The error has been reported.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            // With no custom labels, the app is found by its display label. Otherwise it is found
            // only by each custom label, so an empty searchLabels array leaves it with no entries.
            // Example: {"Mail", "Inbox"} yields two entries that both point at this app.
            if (searchLabels == null) {
                SearchedLink link = new SearchedLink(this, getDisplayLabel());
                return new SearchedLink[]{ link };
            } else {
                SearchedLink[] links = new SearchedLink[searchLabels.length];
                for (int i = 0; i < links.length; i++) {
                    links[i] = new SearchedLink(this, searchLabels[i]);
                }
                return links;
            }
        }

        /**
         * Uses one timestamp for both fields, so after this call lastUsed equals the entry just
         * appended to openTimes.
         */
        public void updateUsage() {
            lastUsed = System.currentTimeMillis();
            openTimes.add(lastUsed);
        }
    }

    public static class Contact extends Link {
        public String lookupUri;
        public String displayName;
        public int timesContacted;
        public HashSet<String> deepLinkIds;

        private Contact() {
            this.type = Type.CONTACT_LINK;
            this.deepLinkIds = new HashSet<>();
        }

        /**
         * A contact's identity is its lookup URI, not the inherited id field, so equals and
         * lastLaunchedId use lookupUri.
         */
        @Override
        public String getId() {
            return lookupUri;
        }

        @Override
        public String getDisplayLabel() { return displayName; }

        @Override
        public boolean isDeepLink() { return false; }

        @Override
        public void launchLink(Context context) {
            // Opens the contact by viewing its lookup URI. Unlike App.launchLink there is no catch
            // here, so a failure to parse or start propagates to the caller.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intent.setData(Uri.parse(lookupUri));
            GlobalState.leavingSesame = true;
            GlobalState.lastLaunchedId = getId();
            GlobalState.nothingLaunched = false;
            context.startActivity(intent);
            context.startService(OverlayService.resetIntent());
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            // Searchable only by displayName, as a single entry.
            SearchedLink link = new SearchedLink(this, displayName);
            return new SearchedLink[]{ link };
        }
    }

    //-- Deep Links ---------------------------------------

    public static class StaticIntentDeepLink extends Link {
        public String parent;
        public String intentUri;
        public String[] searchLabels;

        private StaticIntentDeepLink() {
            this.type = Type.DEEP_LINK_STATIC_INTENT;
        }

        @Override
        public boolean isDeepLink() { return true; }

        @Override
        public void launchLink(Context context) {
            // A fresh Intent is parsed on every launch, so adding flags never alters the stored
            // intentUri. Null means parsing failed and getStoredIntent has already reported it, so
            // the launch is dropped without any message to the user.
            Intent intent = getStoredIntent();
            if (intent == null) {
                return;
            }
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_TASK_ON_HOME
                        | Intent.FLAG_ACTIVITY_NEW_TASK
            );
            GlobalState.leavingSesame = true;
            GlobalState.lastLaunchedId = getId();
            GlobalState.nothingLaunched = false;
            // Resolution is checked through Sesame.getContext() rather than the given context. If
            // no activity resolves the intent, it is sent as a broadcast instead, so stored
            // intents can also target receivers.
            if (Sesame.getContext().getPackageManager().resolveActivity(intent, 0) != null) {
                context.startActivity(intent);
            } else {
                context.sendBroadcast(intent);
            }
            context.startService(OverlayService.resetIntent());
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            if (searchLabels == null) {
                // Requires parentId to name an App in Sesame.linkStore. The label is prefixed with
                // that app's name: a parent "Mail" with displayLabel "Compose" gives "Mail:
                // Compose".
                App app = Sesame.linkStore.get(parentId);
                String label = app.getDisplayLabel() + ": " + displayLabel;
                SearchedLink link = new SearchedLink(this, label);
                return new SearchedLink[]{ link };
            } else {
                SearchedLink[] links = new SearchedLink[searchLabels.length];
                for (int i = 0; i < links.length; i++) {
                    links[i] = new SearchedLink(this, searchLabels[i]);
                }
                return links;
            }
        }

        public Intent getStoredIntent() {
            Intent intent = null;
            try {
                // intentUri must be in the intent: scheme form that Intent.parseUri accepts with
                // URI_INTENT_SCHEME. On failure this logs, reports, and returns null.
                intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            } catch (Throwable t) {
                Log.e("SSM[5324] ", "ERROR[1/2]: unable to parse URI: " + t.getLocalizedMessage());
                Log.e("SSM[5324] ", "ERROR[2/2]: intentUri=" + intentUri);
                DebugLog.reportError(AppUtils.buildErrorReport("unable to parse stored URI: " + intentUri, t, this));
            }
            return intent;
        }
    }

    /**
     * Goes to the home screen first and leaves the stored intent to an accessibility handler.
     */
    public static class DelayedIntentDeepLink extends StaticIntentDeepLink {
        private DelayedIntentDeepLink() {
            this.type = Type.DEEP_LINK_DELAYED_INTENT;
        }

        @Override
        public void launchLink(Context context) {
            // Uses the same stored intent and null handling as the parent class, but the stored
            // intent is not started here.
            Intent storedIntent = this.getStoredIntent();
            if (storedIntent == null) {
                return;
            }
            storedIntent.addFlags(
                    Intent.FLAG_ACTIVITY_TASK_ON_HOME
                        | Intent.FLAG_ACTIVITY_NEW_TASK
            );
            // The user is sent to the home screen first. The stored intent, with its flags already
            // added, is handed to an IntentLaunchHandler instead.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            context.startService(OverlayService.resetIntent());
            // Calls cancel on every IntentLaunchHandler already in Sesame.handlers. Among handlers
            // of this kind, only the one added next has not been cancelled.
            for (AccessibilityHandler handler : Sesame.handlers) {
                if (handler instanceof AccessibilityHandler.IntentLaunchHandler) {
                    handler.cancel();
                }
            }
            Sesame.handlers.add(
                    new AccessibilityHandler.IntentLaunchHandler(storedIntent));
            // Unlike the other launchers, this one sets the GlobalState flags only after the home
            // activity and the overlay service have been started.
            GlobalState.leavingSesame = true;
            GlobalState.lastLaunchedId = getId();
            GlobalState.nothingLaunched = false;
        }
    }

    public static class ContactPhoneCallDeepLink extends Link {
        public String
            normalizedNumber,
            displayNumber,
            numberType;

        private ContactPhoneCallDeepLink() {
            this.type = Type.DEEP_LINK_CONTACT_PHONE_CALL;
            // The icon is fixed to the app's own call drawable, set at construction.
            this.iconUri = SystemHelper.getResourceUri("ninja.sesame.app", R.drawable.ic_contact_call);
        }

        @Override
        public String getDisplayLabel() {
            // Appends the number type when present: displayNumber "555 0100" with numberType
            // "Mobile" gives "555 0100 (Mobile)". A null or empty type gives just the number.
            return numberType == null || numberType.isEmpty() ?
                    displayNumber : String.format("%s (%s)", displayNumber, numberType);
        }

        @Override
        public boolean isDeepLink() { return true; }

        @Override
        public void launchLink(Context context) {
            Intent intent;
            // With CALL_PHONE granted, the call is placed directly. Without it, ACTION_DIAL only
            // opens the dialer with the number filled in.
            if (SystemHelper.hasPermission(android.Manifest.permission.CALL_PHONE)) {
                intent = new Intent(Intent.ACTION_CALL);
            } else {
                intent = new Intent(Intent.ACTION_DIAL);
            }

            // The normalized number goes into the tel: URI; the display number is used only for
            // the label.
            intent.setData(Uri.parse("tel:" + normalizedNumber));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GlobalState.leavingSesame = true;
            GlobalState.lastLaunchedId = getId();
            GlobalState.nothingLaunched = false;
            context.startActivity(intent);
            context.startService(OverlayService.resetIntent());
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            // Returns an empty array, so this link adds no search entries of its own.
            return new SearchedLink[0];
        }
    }

    public static class ContactPhoneSmsDeepLink extends Link {
        public String
                normalizedNumber,
                displayNumber,
                numberType;

        private ContactPhoneSmsDeepLink() {
            this.type = Type.DEEP_LINK_CONTACT_PHONE_SMS;
            this.iconUri = SystemHelper.getResourceUri("ninja.sesame.app", R.drawable.ic_contact_sms);
        }

        @Override
        public String getDisplayLabel() {
            return (numberType == null || numberType.isEmpty() ?
                    displayNumber : String.format("%s (%s)", displayNumber, numberType));
        }

        @Override
        public boolean isDeepLink() { return true; }

        @Override
        public void launchLink(Context context) {
            // ACTION_SENDTO with an sms: URI opens a messaging app addressed to the normalized
            // number.
            Intent intent = new Intent(Intent.ACTION_SENDTO);

            intent.setData(Uri.parse("sms:" + normalizedNumber));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GlobalState.leavingSesame = true;
            GlobalState.lastLaunchedId = getId();
            GlobalState.nothingLaunched = false;
            context.startActivity(intent);
            context.startService(OverlayService.resetIntent());
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            // Like the call link, this adds no search entries of its own.
            return new SearchedLink[0];
        }
    }

    public static class ContactEmailDeepLink extends Link {
        public String
                emailType,
                address;

        private ContactEmailDeepLink() {
            this.type = Type.DEEP_LINK_CONTACT_EMAIL;
            this.iconUri = SystemHelper.getResourceUri("ninja.sesame.app", R.drawable.ic_contact_email);
        }

        @Override
        public String getDisplayLabel() {
            return (emailType == null) || emailType.isEmpty() ?
                    address : String.format("%s (%s)", address, emailType);
        }

        @Override
        public boolean isDeepLink() { return true; }

        @Override
        public void launchLink(Context context) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The mailto: URI carries no address; the recipient goes in EXTRA_EMAIL as a
            // one-element array.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GlobalState.leavingSesame = true;
            GlobalState.lastLaunchedId = getId();
            GlobalState.nothingLaunched = false;
            context.startActivity(intent);
            context.startService(OverlayService.resetIntent());
        }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            return new SearchedLink[0];
        }
    }

    public static class Obsolete {
        public static class HangoutsDeepLink extends Link {
            /**
             * Each new object gets its own random id, which serves as its link id. Two links for
             * the same conversation therefore are not equal.
             */
            public final String uuid = UUID.randomUUID().toString();
            public String
                    contactName,
                    conversationId,
                    lastMsg;
            public long
                    msgTime,
                    lastUpdateTime;
            public boolean isNew;

            private HangoutsDeepLink() {
                this.type = Type.DEEP_LINK_HANGOUTS_CONVO;
            }

            @Override
            public String getId() {
                return uuid;
            }

            @Override
            public String getDisplayLabel() { return contactName; }

            @Override
            public Uri getIconUri() {
                // The icon comes from the Hangouts package's app icon, not from iconUri.
                return SystemHelper.getAppIconUri("com.google.android.talk");
            }

            @Override
            public boolean isDeepLink() { return true; }

            @Override
            public void launchLink(Context context) {
                // Opens the conversation in the Hangouts package using a MIME type plus the
                // conversation_id extra. The passed context is ignored; the app context from
                // Sesame.getContext() starts it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.google.android.talk");
                intent.setType("vnd.android.cursor.dir/gtalk-messages");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                intent.putExtra("conversation_id", conversationId);

                GlobalState.leavingSesame = true;
                GlobalState.lastLaunchedId = getId();
                GlobalState.nothingLaunched = false;

                Sesame.getContext().startActivity(intent);
                Sesame.getContext().startService(OverlayService.resetIntent());
            }

            @Override
            public SearchedLink[] generateSearchedLinks() {
                SearchedLink link = new SearchedLink(this, String.format("Hangouts: %s", contactName));
                return new SearchedLink[]{ link };
            }
        }

        public static class ChromeDeepLink extends Link {
            public final String uuid = UUID.randomUUID().toString();
            public String url;
            public String domain;
            public long visitTime;

            private ChromeDeepLink() {
                this.type = Type.DEEP_LINK_CHROME_URL;
            }

            @Override
            public String getId() {
                return uuid;
            }

            @Override
            public String getDisplayLabel() {
                return domain;
            }

            @Override
            public Uri getIconUri() {
                return SystemHelper.getAppIconUri("com.android.chrome");
            }

            @Override
            public boolean isDeepLink() { return true; }

            @Override
            public void launchLink(Context context) {
                Context ctx = Sesame.getContext();

                // Because this negates isScreenActiveAndUnlocked, isLocked is true whenever the
                // screen is inactive or locked, and then the URL is not opened directly.
                boolean isLocked = !SystemHelper.isScreenActiveAndUnlocked();
                // url must be non-null. about:blank selects new-tab behaviour in both branches:
                // openInNewTab for the handler, and the create_new_tab extra for Chrome.
                boolean isBlank = url.equals("about:blank");

                Intent intent;
                if (isLocked) {
                    // go home first and let an accessibility handler open the url
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Calls cancel on earlier Chrome handlers before adding this one, so only the
                    // newest carries a live URL.
                    for (AccessibilityHandler existing : Sesame.handlers) {
                        if (existing instanceof AccessibilityHandler.Obsolete.ChromeDeepLinkHandler) {
                            existing.cancel();
                        }
                    }
                    AccessibilityHandler.Obsolete.ChromeDeepLinkHandler handler =
                            new AccessibilityHandler.Obsolete.ChromeDeepLinkHandler(this);
                    handler.url = url;
                    handler.openInNewTab = isBlank;
                    Sesame.handlers.add(handler);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.android.chrome");
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                    // specific to chrome
                    intent.putExtra("create_new_tab", isBlank);
                }
                // visitTime is updated on every launch in either branch, before the activity
                // starts.
                visitTime = System.currentTimeMillis();

                GlobalState.leavingSesame = true;
                GlobalState.lastLaunchedId = getId();
                GlobalState.nothingLaunched = false;

                ctx.startActivity(intent);
                ctx.startService(OverlayService.resetIntent());
            }

            @Override
            public SearchedLink[] generateSearchedLinks() {
                SearchedLink link = new SearchedLink(this, String.format("Chrome: %s", domain));
                return new SearchedLink[]{ link };
            }
        }
    }

    /**
     * Base accessors. Subclasses override getId, getDisplayLabel or getIconUri when their
     * identity, label or icon comes from other fields.
     */
    public String getId() { return id; }
    public String getDisplayLabel() { return displayLabel; }
    public Uri getIconUri() { return iconUri; }
    public abstract boolean isDeepLink();
    public abstract void launchLink(Context context);
    public abstract SearchedLink[] generateSearchedLinks();

    @Override
    public String toString() { return getId(); }

    @Override
    public boolean equals(Object obj) {
        // Equal when obj is an instance of this link's Type class and has the same id. For
        // example, two App links with the same package name as id are equal even as different
        // objects. A null id on this link throws.
        return (this == obj) || (obj != null) && type.getLinkClass().isInstance(obj) && getId().equals(((Link) obj).getId());
    }

    public static final Comparator<Link> alphabeticComparator = new Comparator<Link>() {
        @Override
        public int compare(Link a, Link b) {
            // compareTo is case-sensitive, so upper-case labels sort before lower-case ones: "Zed"
            // comes before "apple". A null label throws NullPointerException.
            return a.getDisplayLabel().compareTo(b.getDisplayLabel());
        }
    };

    private static class NonceLink extends Link {
        private NonceLink() {
            this.type = Type.NONCE_LINK;
        }

        /**
         * Fixed id and label. launchLink does nothing, and no search entries are produced.
         */
        @Override
        public String getId() { return "nonce"; }

        @Override
        public String getDisplayLabel() { return "nonce"; }

        @Override
        public Uri getIconUri() { return SystemHelper.getResourceUri("ninja.sesame.app", R.mipmap.ic_launcher); }

        @Override
        public boolean isDeepLink() { return false; }

        @Override
        public void launchLink(Context context) { /* NOT IMPLEMENTED */ }

        @Override
        public SearchedLink[] generateSearchedLinks() {
            return new SearchedLink[0];
        }
    }
}
