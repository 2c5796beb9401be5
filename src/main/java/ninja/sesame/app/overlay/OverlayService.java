/*
 * Runs a system-alert overlay window that is either a small click strip on the right edge of the
 * screen or a full-screen dimmed panel with recent app icons, a keyboard and search results.
 * Intents from startIntentForMode, resetIntent and stopIntent reach onStartCommand. That method,
 * the click listeners and onConfigurationChanged all change state through setMode. setMode stores
 * the mode, resizes the window with updateLayoutParams, shows the matching views with
 * refreshViews, runs the entry animation with animateShow, and then pushes the window layout to
 * the window manager. onCreate builds the views and adds the window, and onDestroy removes it.
 */
package ninja.sesame.app.overlay;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.input.KeyboardController;
import ninja.sesame.app.input.SearchAdapter;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.recycler.SlowFlingRecyclerView;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;

public class OverlayService extends Service {
    /**
     * Window parameters shared by onCreate, updateLayoutParams and setMode. updateLayoutParams
     * edits them in place, and only setMode and onCreate hand them to the window manager.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Real display sides ordered by length, so the portrait geometry in updateLayoutParams does
     * not depend on which way the device was held when the service was constructed.
     */
    private final int screenShortSide, screenLongSide;
    /**
     * Background color for the recents and typing modes, read once at construction.
     */
    private final int dimColor;

    /**
     * The root view layout.
     */
    private ViewGroup edgeRoot, clickArea;
    private ViewGroup keysContainer, recentsView;
    /**
     * Parallel to recentIconIds and filled in onCreate. Each icon's tag holds the Link it
     * launches, or null when the slot is unused.
     */
    private ImageView[] recentIcons;
    /**
     * Ten slots for recent apps. refreshViews fills them in this order from the sorted links, so
     * the array order is the display ranking.
     */
    private final int[] recentIconIds = new int[]{
            R.id.edge_imgRecentsIcon_00,
            R.id.edge_imgRecentsIcon_01,
            R.id.edge_imgRecentsIcon_02,
            R.id.edge_imgRecentsIcon_03,
            R.id.edge_imgRecentsIcon_04,
            R.id.edge_imgRecentsIcon_10,
            R.id.edge_imgRecentsIcon_11,
            R.id.edge_imgRecentsIcon_12,
            R.id.edge_imgRecentsIcon_13,
            R.id.edge_imgRecentsIcon_14,
    };

    private SlowFlingRecyclerView recyclerView;
    private SearchAdapter linkAdapter;

    /**
     * Timings used by animateShow for the background fade, the icon slide-in and the keys
     * slide-up.
     */
    private final long fadeDurationMs = 150;
    private final long noDelay = 0;
    private final long iconAnimDurationMs = 200;
    /**
     * Each icon's start is delayed by its index times this step, so the tenth icon (i = 9) starts
     * 135 ms after the first.
     */
    private final long iconStaggerMs = 15;
    private final long keysAnimDurationMs = 300;

    /**
     * The keys start 100 ms after the fade and icons, so they overlap the 200 ms icon animation.
     */
    private final long keysStartDelayMs = 100;

    /**
     * Reads only through the application context from Sesame, because the service's own context is
     * not attached until after its constructor runs.
     */
    public OverlayService() {
        DisplayMetrics displayMetrics = SystemHelper.getRealDisplayMetrics();
        // Example: a reading of 1080x1920 and a reading of 1920x1080 both give a short side of
        // 1080 and a long side of 1920.
        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            screenShortSide = displayMetrics.widthPixels;
            screenLongSide = displayMetrics.heightPixels;
        } else {
            screenShortSide = displayMetrics.heightPixels;
            screenLongSide = displayMetrics.widthPixels;
        }

        dimColor = Sesame.getContext().getResources().getColor(R.color.black_opacity_80);
    }

    /**
     * Actions handled by onStartCommand. The extra carries one of the MODE_ constants for a start
     * request.
     */
    public static final String ACTION_EDGE_LAUNCH_START = "ninja.sesame.app.action.EDGE_LAUNCH_START";
    public static final String ACTION_EDGE_LAUNCH_RESET = "ninja.sesame.app.action.EDGE_LAUNCH_RESET";
    public static final String ACTION_EDGE_LAUNCH_STOP = "ninja.sesame.app.action.EDGE_LAUNCH_STOP";
    public static final String EXTRA_EDGE_LAUNCH_MODE = "ninja.sesame.app.extra.EDGE_LAUNCH_MODE";

    /**
     * Default start request, which opens in the edge-strip mode.
     */
    public static Intent startIntent() {
        return startIntentForMode(MODE_EDGE);
    }

    /**
     * onStartCommand may still replace the requested mode with MODE_NONE when the device is in
     * landscape.
     */
    public static Intent startIntentForMode(int mode) {
        Intent intent = new Intent(Sesame.getContext(), OverlayService.class);
        intent.setAction(ACTION_EDGE_LAUNCH_START);
        intent.putExtra(EXTRA_EDGE_LAUNCH_MODE, mode);
        return intent;
    }

    /**
     * Asks the service to return to the edge strip with animation, or to hide in landscape. Used
     * by the back key, the close-system-dialogs broadcast and after a link launch.
     */
    public static Intent resetIntent() {
        Intent intent = new Intent(Sesame.getContext(), OverlayService.class);
        intent.setAction(ACTION_EDGE_LAUNCH_RESET);
        return intent;
    }

    /**
     * onStartCommand answers this with stopSelf(startId).
     */
    public static Intent stopIntent() {
        Intent intent = new Intent(Sesame.getContext(), OverlayService.class);
        intent.setAction(ACTION_EDGE_LAUNCH_STOP);
        return intent;
    }

    /**
     * From refreshViews: EDGE is the narrow click strip, RECENTS is full screen with recent icons
     * and keys, TYPING is full screen with keys and results, and NONE hides the root view.
     */
    public static final int MODE_EDGE = 0;
    public static final int MODE_RECENTS = 1;
    public static final int MODE_TYPING = 2;
    public static final int MODE_NONE = 3;

    /**
     * Overlay is displayed in different "modes" depending on user interaction.
     */
    private int mode = MODE_EDGE;

    // state info for recents
    private List<ScoredLink> links = Collections.synchronizedList(new ArrayList<ScoredLink>());

    // state info for fuzzy search
    private KeyboardController keyboard = new KeyboardController();

    /**
     * Tapping the strip toggles the panel. From the edge it opens recents with animation; from
     * either full-screen mode it collapses to the edge without animation.
     */
    private View.OnClickListener clickAreaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mode) {
                case MODE_EDGE:
                    setMode(MODE_RECENTS, true);
                    break;

                case MODE_RECENTS:
                case MODE_TYPING:
                    setMode(MODE_EDGE, false);
                    break;

                case MODE_NONE:
                    // do nothing at all; we should never get here anyway
                    break;
            }
        }
    };

    /**
     * Taps on the dimmed background collapse the overlay with animation. refreshViews makes the
     * root non-clickable in edge and typing modes, and makes it clickable again in recents by
     * setting this listener.
     */
    private View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mode != MODE_EDGE) {
                setMode(MODE_EDGE, true);
            }
        }
    };

    /**
     * Runs before the keyboard controller sees the key, so searchChars is the query as it was
     * before this press.
     */
    private View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            char[] searchChars = keyboard.getQuery();
            boolean isBackspaceOnEmpty = searchChars.length == 0 && v.getId() == R.id.key_Backspace;
            boolean isResettingQuery = v.getId() == R.id.btnClear;
            boolean isFirstCharacter = searchChars.length == 0 && v.getId() != R.id.key_Backspace && v.getId() != R.id.btnClear;
            // Backspace on an empty query, or the clear button, drops back to recents. setMode
            // does nothing if the overlay is already in recents.
            if (isBackspaceOnEmpty || isResettingQuery) {
                setMode(MODE_RECENTS, false);
            }

            // Order matters here: setMode(MODE_TYPING) calls keyboard.clear(), so it must run
            // before keyboard.onClick adds the first character, or that character would be wiped.
            if (isFirstCharacter) {
                setMode(MODE_TYPING, true);
            }

            keyboard.onClick(v);
        }
    };

    /**
     * When the system asks dialogs to close, the overlay collapses through the reset intent.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startService(OverlayService.resetIntent());
        }
    };

    /**
     * Called by the system when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Both checks are repeated in onStartCommand. Returning here leaves edgeRoot null and the
        // receiver unregistered, and onDestroy tolerates both.
        if (!SystemHelper.canDrawOverlays()) {
            DebugLog.logError("WARN: onCreate: system overlay no granted; quitting %s", OverlayService.class.getSimpleName());
            this.stopSelf();
            return;
        }

        if (!Prefs.getBoolean("edge_launch_enabled", false)) {
            DebugLog.logError("WARN: onCreate: edge launch not enabled; quitting %s", OverlayService.class.getSimpleName());
            this.stopSelf();
            return;
        }

        // Inflated with a null parent because the view becomes the root of its own window below.
        LayoutInflater inflater = LayoutInflater.from(Sesame.getContext());
        edgeRoot = (ViewGroup) inflater.inflate(R.layout.overlay_edge_layout, null);
        clickArea = (ViewGroup) edgeRoot.findViewById(R.id.edge_clickArea);
        recentsView = (ViewGroup) edgeRoot.findViewById(R.id.edge_recents);

        edgeRoot.setOnClickListener(rootClickListener);
        clickArea.setOnClickListener(clickAreaListener);

        recentIcons = new ImageView[recentIconIds.length];
        for (int i = 0; i < recentIconIds.length; i++) {
            int iconId = recentIconIds[i];
            recentIcons[i] = (ImageView) edgeRoot.findViewById(iconId);
            // Each icon gets its own listener instance. The Link to launch is read from the view's
            // tag, which refreshViews sets.
            recentIcons[i].setOnClickListener(new LinkClickListener());
        }

        keysContainer = (ViewGroup) edgeRoot.findViewById(R.id.keysContainer);
        // keyListener is bound to every key, so mode changes happen before the controller updates
        // the query.
        keyboard.bindViews(keysContainer);
        KeyboardController.bindKeys(keysContainer, keyListener);

        recyclerView = (SlowFlingRecyclerView) edgeRoot.findViewById(R.id.edge_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        linkAdapter = new SearchAdapter();

        // Links the keyboard controller to the result list and its adapter.
        keyboard.attach(recyclerView, linkAdapter, null);

        // The window draws under translucent system bars with no layout limits. The margins grow
        // by the bar heights so the keys and results stay clear of the navigation bar and status
        // bar.
        ViewGroup.MarginLayoutParams keysLayoutParams = (ViewGroup.MarginLayoutParams) keysContainer.getLayoutParams();
        keysLayoutParams.bottomMargin += SystemHelper.getNavigationBarHeight();
        keysContainer.setLayoutParams(keysLayoutParams);

        ViewGroup.MarginLayoutParams recyclerViewLayoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        recyclerViewLayoutParams.topMargin += SystemHelper.getStatusBarHeight();
        recyclerView.setLayoutParams(recyclerViewLayoutParams);

        // Starts empty. updateLayoutParams fills in the size and position for the current mode
        // before the window is added.
        layoutParams = new WindowManager.LayoutParams();

        // See docs: selecting this type means that you must request the permission "android.permission.SYSTEM_ALERT_WINDOW".
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // These flags match edge mode: the window does not take key focus. updateLayoutParams
        // clears NOT_FOCUSABLE and ALT_FOCUSABLE_IM in the full-screen modes so the overlay can
        // receive keys such as back.
        layoutParams.flags = 0
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        ;

        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        layoutParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE;
        // Top-left gravity makes x and y absolute offsets from the top-left corner of the screen,
        // which updateLayoutParams relies on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // privateFlags and PRIVATE_FLAG_NO_MOVE_ANIMATION are not public API, so they are reached
        // by reflection. They stop the window from animating when setMode moves and resizes it.
        // Any failure is logged, and the overlay keeps the default movement.
        try {
            Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");

            Field fieldPrivateFlags = layoutParamsClass.getField("privateFlags");
            Field fieldNoMoveAnim = layoutParamsClass.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");

            int currentPrivateFlags = fieldPrivateFlags.getInt(layoutParams);
            int newPrivateFlags = currentPrivateFlags | fieldNoMoveAnim.getInt(layoutParams);

            fieldPrivateFlags.setInt(layoutParams, newPrivateFlags);
        } catch (Throwable t) {
            DebugLog.logError("ERROR: could not turn off animations with reflection: %s", t.getLocalizedMessage());
            DebugLog.logStackTrace(t);
        }

        // Must run before addView so the window starts at the size and position for the current
        // mode.
        updateLayoutParams();
        refreshViews();

        TypefaceUtils.applyTypeface(edgeRoot, AppCaches.typefaceLight);
        TypefaceUtils.applyTypeface(keysContainer, AppCaches.typefaceIcon);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(edgeRoot, layoutParams);

        // Registered last. onDestroy unregisters it inside a try because onCreate may have
        // returned before reaching this point.
        registerReceiver(closeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked on every command, not only at creation, because the permission or the preference
        // can change while the service is alive.
        if (!SystemHelper.canDrawOverlays()) {
            DebugLog.logError("WARN: onStartCommand: system overlay no granted; quitting %s", OverlayService.class.getSimpleName());
            this.stopSelf();
            return START_NOT_STICKY;
        }

        if (!Prefs.getBoolean("edge_launch_enabled", false)) {
            DebugLog.logError("WARN: onStartCommand: edge launch not enabled; quitting %s", OverlayService.class.getSimpleName());
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent, as with a sticky restart, skips the switch and keeps the service running.
        if (intent != null) {

            // The action must be non-null, because a String switch on null throws a
            // NullPointerException. Every intent built by this class sets an action.
            switch (intent.getAction()) {

                case ACTION_EDGE_LAUNCH_START: {
                    int mode = intent.getIntExtra(EXTRA_EDGE_LAUNCH_MODE, MODE_EDGE);
                    // Landscape overrides any requested mode so the overlay stays hidden.
                    // onConfigurationChanged brings the strip back when the device returns to
                    // portrait.
                    if (SystemHelper.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        mode = MODE_NONE;
                    }

                    setMode(mode, false);

                    return START_STICKY;
                }

                case ACTION_EDGE_LAUNCH_RESET:
                    // A reset animates. If the overlay is already in the target mode, setMode
                    // returns early and does nothing.
                    setMode(SystemHelper.getOrientation() != Configuration.ORIENTATION_LANDSCAPE ? MODE_EDGE : MODE_NONE, true);
                    return START_STICKY;

                case ACTION_EDGE_LAUNCH_STOP:
                    // stopSelf(startId) stops the service only if this is the most recent start
                    // request.
                    this.stopSelf(startId);
                    return START_NOT_STICKY;

            }
        }

        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation hides or restores the strip without animation. Other orientation values leave
        // the mode unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setMode(MODE_EDGE, false);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMode(MODE_NONE, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both steps can fail when onCreate returned early, so each is guarded and its failure
        // ignored.
        try {
            if (edgeRoot != null) {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.removeView(edgeRoot);
            }
        } catch (Throwable ignored) {
        }

        try {
            unregisterReceiver(closeReceiver);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Started-only service: binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The mode is stored before the equality check, so an unchanged mode returns without layout,
     * view, keyboard or analytics work. Otherwise the order is: window params, view state, the
     * optional animation (which reads what refreshViews just set), keyboard reset, launch-source
     * bookkeeping, and finally the window update.
     */
    private void setMode(int newMode, boolean animate) {
        int oldMode = this.mode;
        this.mode = newMode;

        if (this.mode == oldMode) {
            return;
        }

        updateLayoutParams();
        refreshViews();

        if (animate) {
            animateShow(oldMode);
        }

        keyboard.clear();

        if (this.mode == MODE_RECENTS || this.mode == MODE_TYPING) {
            GlobalState.launchSource = "edgelaunch";

            // An open is reported only when coming from the strip, so switching between recents
            // and typing is not counted as a new show.
            if (oldMode == MODE_EDGE) {
                Analytics.sendEvent("edgelaunch", "show", "edgelaunch");
            }
        } else {
            // Edge and hidden modes clear the launch-source marker that the full-screen modes set.
            GlobalState.launchSource = null;
        }

        // Without this call the edited layoutParams would never reach the window, because
        // updateLayoutParams only changes the local object.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.updateViewLayout(edgeRoot, layoutParams);
    }

    /**
     * Sets focus flags and geometry from the mode alone, always in portrait terms using the
     * ordered screen sides.
     */
    private void updateLayoutParams() {
        switch (mode) {
            case MODE_EDGE:
            case MODE_NONE:
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

                // The strip sits against the right side and is centered vertically. Example: with
                // a 1080x1920 screen and a 100x400 strip, x = 1080 - 100 = 980 and y = (1920 -
                // 400) / 2 = 760.
                int edgeWidth = getResources().getDimensionPixelSize(R.dimen.edge_clickAreaWidth);
                int edgeHeight = getResources().getDimensionPixelSize(R.dimen.edge_clickAreaHeight);
                layoutParams.width = edgeWidth;
                layoutParams.height = edgeHeight;
                layoutParams.x = screenShortSide - edgeWidth;
                layoutParams.y = (screenLongSide - edgeHeight) / 2;
                break;

            case MODE_RECENTS:
            case MODE_TYPING:
                // The full-screen modes drop the focus-blocking flags so the window can receive
                // key events, such as the back key in OverlayRootView.
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                layoutParams.width = screenShortSide;
                layoutParams.height = screenLongSide;
                layoutParams.x = 0;
                layoutParams.y = 0;
                break;
        }
    }

    /**
     * Shows and hides child views for each mode. Entering recents also rebuilds the ranked list of
     * recent apps and fills the icon slots.
     */
    private void refreshViews() {

        switch (mode) {
            case MODE_EDGE:
                edgeRoot.setVisibility(View.VISIBLE);
                recentsView.setVisibility(View.GONE);
                keysContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                clickArea.setVisibility(View.VISIBLE);
                // bringToFront keeps the strip above the larger panels so they do not take its
                // taps.
                clickArea.bringToFront();
                edgeRoot.setBackgroundColor(Color.TRANSPARENT);
                // With the root non-clickable, edge-mode taps are handled only by the click strip.
                edgeRoot.setClickable(false);
                keysContainer.setClickable(false);
                break;

            case MODE_RECENTS:
                edgeRoot.setVisibility(View.VISIBLE);
                recentsView.setVisibility(View.VISIBLE);
                keysContainer.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the result list's space in the layout.
                recyclerView.setVisibility(View.INVISIBLE);
                clickArea.setVisibility(View.VISIBLE);
                clickArea.bringToFront();
                edgeRoot.setBackgroundColor(dimColor);
                edgeRoot.setOnClickListener(rootClickListener);
                keysContainer.setClickable(true);

                // Rebuilt from scratch each time recents opens, so recency scores are computed
                // against the current time.
                links.clear();
                long now = System.currentTimeMillis();
                List<Link> appLinks = Sesame.linkStore.gatherAllLinks(Link.Type.APP_LINK);

                for (Link link : appLinks) {
                    // Only app links used at least once (lastUsed not -1) qualify, and the link
                    // whose id is ninja.sesame.app is excluded.
                    if (link.getType() == Link.Type.APP_LINK
                            && link.lastUsed != -1L
                            && !Equality.equal("ninja.sesame.app", link.getId())) {
                        ScoredLink scoredLink = new ScoredLink(link, LinkUtils.computeRecencyScore(link, now));
                        links.add(scoredLink);
                    }
                }

                // Sorted with LinkUtils.scoredLinkComparator. The first ten links fill the icons
                // in recentIconIds order.
                Collections.sort(links, LinkUtils.scoredLinkComparator);

                for (int i = 0; i < recentIcons.length; i++) {
                    // Slots past the end of the list are hidden and their tags cleared, so no
                    // stale link stays attached. Example: with 3 qualifying apps, slots 0 to 2
                    // show icons and slots 3 to 9 are gone.
                    if (links.size() <= i) {
                        recentIcons[i].setTag(null);
                        recentIcons[i].setVisibility(View.GONE);
                    } else {
                        Link.App appLink = (Link.App) links.get(i).link;
                        Drawable drawable = LinkUtils.getIcon(appLink);
                        if (drawable != null) {
                            recentIcons[i].setImageDrawable(drawable);
                        } else {
                            // Falls back to the link's icon URI when LinkUtils has no drawable for
                            // it.
                            recentIcons[i].setImageURI(appLink.iconUri);
                        }

                        recentIcons[i].setVisibility(View.VISIBLE);
                        recentIcons[i].setTag(appLink);
                    }
                }

                break;

            case MODE_TYPING:
                edgeRoot.setVisibility(View.VISIBLE);
                recentsView.setVisibility(View.GONE);
                keysContainer.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                clickArea.setVisibility(View.VISIBLE);
                clickArea.bringToFront();
                edgeRoot.setBackgroundColor(dimColor);
                edgeRoot.setClickable(false);
                keysContainer.setClickable(true);
                break;

            case MODE_NONE:
                // Only the root is hidden. Child visibility stays as the previous mode left it,
                // and the next mode's branch sets it again.
                edgeRoot.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Launches the link stored in the tapped icon's tag, records its use time, and collapses the
     * overlay.
     */
    private class LinkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Slots without a link are GONE and cannot be tapped, so a missing tag is treated as
            // an error rather than ignored.
            if (tag == null || !(tag instanceof Link)) {
                throw new RuntimeException("ERROR: link not found in tag of ImageView " + v.getResources().getResourceEntryName(v.getId()));
            }

            long now = System.currentTimeMillis();
            Link link = (Link) tag;
            link.launchLink(v.getContext());
            // The same timestamp is copied to a deep link's parent and to an app's canonical deep
            // link, so these entries share one last-use time.
            link.lastUsed = now;

            if (link.isDeepLink() && link.parentId != null) {
                Link parent = Sesame.linkStore.get(link.parentId);
                if (parent != null) {
                    parent.lastUsed = now;
                }
            }

            if (link.getType() == Link.Type.APP_LINK) {
                String deepId = LinkUtils.canonicalDeepLink(link.getId());
                Link.StaticIntentDeepLink deepLink = (Link.StaticIntentDeepLink) Sesame.linkStore.get(deepId);
                if (deepLink != null) {
                    deepLink.lastUsed = now;
                }
            }

            // The GlobalState fields record that a launch happened and which id was launched,
            // before the reset intent collapses the overlay.
            GlobalState.leavingSesame = true;
            GlobalState.nothingLaunched = false;
            GlobalState.lastLaunchedId = link.getId();
            OverlayService.this.startService(OverlayService.resetIntent());

            // Reports the link's own id for app links and the parent id for any other link.
            Analytics.sendEvent("edgelaunch", "click", link.getType() == Link.Type.APP_LINK ? link.getId() : link.parentId);
        }
    }

    /**
     * Only entering recents animates: the dim background fades in, the icons slide into place with
     * staggered starts, and the keys rise from below. NewApi is suppressed because the
     * Drawable.getAlpha call is guarded by the KitKat check.
     */
    @SuppressLint("NewApi")
    private void animateShow(int oldMode) {
        switch (mode) {

            case MODE_RECENTS: {
                Drawable background = edgeRoot.getBackground();
                // Starts from the background's current alpha where Drawable.getAlpha exists
                // (KitKat and later), otherwise from 0, and ends fully opaque at 255.
                final int startValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? background.getAlpha() : 0;
                final int endValue = 255;
                ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
                animator.setDuration(fadeDurationMs);
                animator.setStartDelay(noDelay);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        background.setAlpha(value);
                    }
                });
                animator.start();

                int recentWidth = getResources().getDimensionPixelSize(R.dimen.edge_recentsIconWidth);
                int recentHeight = getResources().getDimensionPixelSize(R.dimen.edge_recentsIconHeight);
                // Icons start offset to the right by 4/3 of an icon width and down by 1/3 of its
                // height, then move back by the same amounts. Example: a 48 px icon starts 64 px
                // right and 16 px low.
                float iconTranslateX = recentWidth * (4f / 3f);
                float iconTranslateY = recentHeight * (1f / 3f);

                OvershootInterpolator iconInterpolator = new OvershootInterpolator();
                for (int i = 0; i < recentIcons.length; i++) {
                    ImageView icon = recentIcons[i];
                    icon.setTranslationX(iconTranslateX);
                    icon.setTranslationY(iconTranslateY);
                    // Offset and alpha are reset on every entry, so reopening recents replays the
                    // animation from the start.
                    icon.setAlpha(0f);

                    icon.animate()
                            .setInterpolator(iconInterpolator)
                            .setDuration(iconAnimDurationMs)
                            .setStartDelay(i * iconStaggerMs)
                            .translationXBy(-iconTranslateX)
                            .translationYBy(-iconTranslateY)
                            .alpha(1f);
                }

                int keysHeight = getResources().getDimensionPixelSize(R.dimen.kb_keyHeight);
                keysContainer.setAlpha(0f);
                // The keys begin one key height lower and transparent, then slide up to their
                // laid-out position while fading in.
                keysContainer.setTranslationY(keysHeight);
                keysContainer.animate()
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(keysAnimDurationMs)
                        .setStartDelay(keysStartDelayMs)
                        .translationYBy(-keysHeight)
                        .alpha(1f);

                break;
            }

            case MODE_EDGE:
            case MODE_TYPING:
            case MODE_NONE:
                break;
        }

    }
}
