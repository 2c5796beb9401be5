/*
 * Shows a full-screen surface over the keyguard with a daily wallpaper, a clock and date, a card
 * list driven by an on-screen keyboard, and an overflow menu. setScreenState moves the screen
 * between covered, interactive and insta-launch states. Each change rewires touch listeners,
 * animates the clock and backdrop alphas, and swaps which cards the adapter shows. One shared
 * touch listener turns taps into state toggles, forwards key taps, and turns a long drag from the
 * clock into an expanding circle that finishes the activity. A staged first-run walkthrough is
 * kept in Prefs under "ftux_stage": onPause advances it, and setFtuxStage stores a stage and posts
 * runFtuxStage to render it.
 */
package ninja.sesame.app.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.AppConfig;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.background.DailyImageScheduler;
import ninja.sesame.app.behavior.NotificationWatchService;
import ninja.sesame.app.input.KeyboardController;
import ninja.sesame.app.input.SearchAdapter;
import ninja.sesame.app.models.InfoCardTemplate;
import ninja.sesame.app.models.KeyboardKeysMap;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.recycler.SlowFlingRecyclerView;
import ninja.sesame.app.recycler.adapters.HomeCardsAdapter;
import ninja.sesame.app.recycler.ride.NotificationViewHolder;
import ninja.sesame.app.referrals.ShareSesameActivity;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;
import ninja.sesame.app.views.KeyboardKey;

public class LockScreenActivity extends AppCompatActivity {
    /**
     * INSTA_LAUNCH hides cover, clock and tip and shows only links. COVERED fades the wallpaper to
     * transparent, puts a touch-catching overlay in front and shows notifications. INTERACTIVE
     * shows the full wallpaper, keyboard and menu dots with links.
     */
    private enum ScreenState {
        INSTA_LAUNCH,
        COVERED,
        INTERACTIVE
    }

    /**
     * Drag tuning for the clock: at a full swipe (progress 1) the clock alpha drops to 1 - 0.84 =
     * 0.16 and its scale grows to 1 + 0.667 = 1.667.
     */
    private final float alphaFalloff = 0.84f;
    private final float scaleGrowth = 0.667f;

    /**
     * shortDuration drives the clock, keyboard and menu tweens; longDuration drives only the
     * wallpaper fade.
     */
    private final long shortDuration = 200L;
    private final long longDuration = 500L;

    private SlowFlingRecyclerView cardRecycler;
    private HomeCardsAdapter cardAdapter;
    private SearchAdapter searchAdapter;

    private ViewGroup lockScreenBackground;
    private ViewGroup timeDateContainer;
    private View menuDots;
    private PopupMenu overflowMenu;

    private ViewGroup fullScreenOverlay;
    private ViewGroup swipeTip;
    private ImageView circlePointer;
    private TextView timeText;
    private TextView dateText;
    private TextView serviceWarningText;
    /**
     * Pixel sizes and thresholds, set once in onCreate from the laid-out views; -1 marks them
     * unset until then. Each small size is two thirds of the full one, so a 60px time shrinks to
     * 40px.
     */
    private float dateTextSize = -1;
    private float dateTextSmallSize = -1;
    private float timeTextSize = -1;
    private float timeTextSmallSize = -1;
    private float swipeThreshold = -1;
    private float timePaddingTop = -1;

    private ViewGroup queryDisplay;
    private TextView queryText;
    private LinearLayout keysContainer;

    private ViewGroup accessibilityBanner;
    private TextView accessibilityTypeText;

    private ViewGroup firstShortcutOverlay;

    private TextView notificationBanner;
    /**
     * Set in onCreate when the walkthrough is incomplete so that the first onResume does not
     * re-run the stage onCreate already queued; onPause clears it.
     */
    private boolean ftuxJustStarted = false;

    private ViewGroup launchOptionsOverlay;
    private SwitchCompat lockScreenSwitch;
    private SwitchCompat homeSwitch;

    private ViewGroup goodbyeOverlay;

    /**
     * onCreate may assign INTERACTIVE directly, but onStart always calls setScreenState, which
     * overwrites this with the state it chooses.
     */
    private ScreenState screenState = ScreenState.COVERED;

    private Handler handler;

    /**
     * Package names read from an asset on the first preloadMostUsedApps call and kept for later
     * calls.
     */
    private String[] mostUsedPackages = null;

    /**
     * Formats the current time with the system's time format and the weekday and date without the
     * year. Called from onCreate and from timeReceiver on every minute tick, time change or time
     * zone change.
     */
    private void updateClock() {
        long nowMs = System.currentTimeMillis();

        // update time string
        String timeString = DateUtils.formatDateTime(this, nowMs, DateUtils.FORMAT_SHOW_TIME);
        // The test uses a lower-cased copy but the cut is made on the original, so "9:41 PM"
        // becomes "9:41"; 24-hour strings pass through unchanged.
        String timeStringLower = timeString.toLowerCase(Locale.US);
        if (timeStringLower.endsWith("am") || timeStringLower.endsWith("pm")) {
            // drop AM/PM to make it fit on screen better
            timeString = timeString.substring(0, timeString.length() - 2).trim();
        }
        timeText.setText(timeString);

        // update date string
        String dateString = DateUtils.formatDateTime(this, nowMs,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        dateText.setText(dateString);
    }

    /**
     * Applies the daily image to the window background and falls back to a transparent background
     * on out-of-memory. The toast and remote error echo fire only once ever: a stored timestamp
     * replaces the -1 default the first time.
     */
    private void refreshWallpaper() {
        // load wallpaper
        OutOfMemoryError oom = DailyImageScheduler.applyDailyImage(getWindow());
        if (oom != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (Prefs.getLong("daily_img_lock_screen_oom_toast", -1L) == -1L) {
                Toast.makeText(this, "Not enough memory to display HD wallpaper.", Toast.LENGTH_LONG).show();
                Prefs.putLong("daily_img_lock_screen_oom_toast", System.currentTimeMillis());
                DebugLog.sendRemoteEcho(String.format("ERROR: OOM when setting daily image in %s: %s", getClass().getSimpleName(), oom.getCause()));
            }
        }
    }

    /**
     * Touch listeners are cleared before anything else, so only the listener for the new state
     * stays attached. If the cover preference is off, a request for COVERED becomes INTERACTIVE.
     * The card fade runs only when the requested state differs from the previous one, so a
     * repeated COVERED refresh swaps cards without flicker.
     */
    private void setScreenState(ScreenState newState, boolean animate) {
        ScreenState oldState = screenState;
        screenState = newState;

        // always clean up touch listeners first...
        fullScreenOverlay.setOnTouchListener(null);
        timeDateContainer.setOnTouchListener(null);

        boolean coverEnabled = Prefs.getBoolean("lock_screen_cover_enabled", true);
        if (!coverEnabled && screenState == ScreenState.COVERED) {
            screenState = ScreenState.INTERACTIVE;
        }

        switch (screenState) {
            case COVERED:
                fullScreenOverlay.setVisibility(View.VISIBLE);
                // Bringing the overlay to the front makes covered-mode touches reach
                // lockTouchListener before the cards beneath it.
                fullScreenOverlay.bringToFront();
                fullScreenOverlay.setOnTouchListener(lockTouchListener);

                swipeTip.setVisibility(View.VISIBLE);

                circlePointer.setImageResource(R.drawable.circle_pointer);
                circlePointer.setScaleX(1.0f);
                circlePointer.setScaleY(1.0f);
                circlePointer.setVisibility(View.GONE);

                timeDateContainer.setVisibility(View.VISIBLE);

                // Notifications count as unread when the watch service is running and holds any;
                // with none, or no service instance, the clock keeps its full size and padding.
                boolean unreadNotifications = false;
                NotificationWatchService service = NotificationWatchService.getInstance();
                if (service != null) {
                    if (!service.getNotifications().isEmpty()) {
                        unreadNotifications = true;
                    }
                }

                boolean showSwipeTip = Prefs.getBoolean("lock_screen_show_swipe_tip", true);

                // The tip scale is 0 once a swipe has cleared the tip pref, 1.0 with no
                // notifications, and 2/3 when notifications shrink the clock. A top padding of 0
                // lifts the clock to make room for notification cards.
                animateClockLayout(
                        animate,
                        !unreadNotifications ? timePaddingTop : 0,
                        !unreadNotifications ? dateTextSize : dateTextSmallSize,
                        !unreadNotifications ? timeTextSize : timeTextSmallSize,
                        !showSwipeTip ? 0 : !unreadNotifications ? 1.0f : 2.0f / 3.0f
                );

                animateBackgrounds(animate, 0, 0.85f, 0);

                boolean animateCardAlpha = animate && oldState != newState;
                updateCardsVisibility(screenState, animateCardAlpha, coverEnabled);

                // Covering discards any typed query, so the keyboard is empty when the user
                // uncovers the screen.
                keyboardController.clear();
                break;

            case INTERACTIVE:
                fullScreenOverlay.setVisibility(View.GONE);
                circlePointer.setVisibility(View.GONE);

                // In interactive mode only the clock area listens, so swipe-to-exit and
                // tap-to-cover start there, while the cards and keyboard get their own touches.
                timeDateContainer.setOnTouchListener(lockTouchListener);

                swipeTip.setVisibility(View.VISIBLE);
                showSwipeTip = Prefs.getBoolean("lock_screen_show_swipe_tip", true);

                timeDateContainer.setVisibility(View.VISIBLE);

                animateClockLayout(
                        animate,
                        0,
                        dateTextSmallSize,
                        timeTextSmallSize,
                        !showSwipeTip ? 0 : 2.0f / 3.0f
                );

                animateBackgrounds(animate, 1.0f, 1.0f, 1.0f);

                animateCardAlpha = animate && oldState != newState;
                updateCardsVisibility(screenState, animateCardAlpha, coverEnabled);

                // Puts the clock's scale and alpha back in case a drag had changed them.
                resetClock();

                break;

            case INSTA_LAUNCH:
                fullScreenOverlay.setVisibility(View.GONE);

                timeDateContainer.setVisibility(View.GONE);

                swipeTip.setVisibility(View.GONE);

                menuDots.setVisibility(View.VISIBLE);
                menuDots.bringToFront();

                cardAdapter.setShowNotifications(false);
                cardAdapter.setShowLinks(true);

                // Insta-launch jumps straight to full backgrounds. The card refresh is posted, so
                // it runs after the current main-thread message finishes.
                animateBackgrounds(false, 1.0f, 1.0f, 1.0f);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cardAdapter.notifyDataSetChanged();
                    }
                });

                break;
        }

    }

    /**
     * Notifications show while covered, or in every state when the cover is disabled; links show
     * in every state except covered. For example, with the cover off and the state INTERACTIVE,
     * both show. When animated, the recycler fades out over 100 ms, the content swaps when the
     * fade-out ends, and the same listener fades it back in over 100 ms.
     */
    private void updateCardsVisibility(ScreenState state, boolean animate, boolean coverEnabled) {
        final boolean newShowNotifications = !coverEnabled || state == ScreenState.COVERED;
        final boolean newShowLinks = state != ScreenState.COVERED;

        if (animate) {
            final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    cardRecycler.setAlpha(value);
                }
            };

            ValueAnimator alphaOut = ValueAnimator.ofFloat(1.0f, 0.0f);
            alphaOut.setDuration(100L);
            alphaOut.addUpdateListener(listener);
            alphaOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cardAdapter.setShowNotifications(newShowNotifications);
                    cardAdapter.setShowLinks(newShowLinks);
                    cardAdapter.notifyDataSetChanged();

                    ValueAnimator alphaIn = ValueAnimator.ofFloat(0.0f, 1.0f);
                    alphaIn.setDuration(100L);
                    alphaIn.addUpdateListener(listener);
                    alphaIn.start();
                }
            });

            alphaOut.start();

        } else {
            // Without animation the flags change at once and the refresh is posted to the main
            // looper.
            cardAdapter.setShowNotifications(newShowNotifications);
            cardAdapter.setShowLinks(newShowLinks);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    cardAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Moves the date and time text sizes, the container's top padding and the swipe-tip scale to
     * the targets. When animated, the current values are captured and blended with the animator's
     * 0..1 value over shortDuration. For example, a time size going from 60px to 40px reads 50px
     * at value 0.5. Sizes are in pixels, matching getTextSize.
     */
    private void animateClockLayout(boolean animate, final float paddingTop, final float dateSize,
                                    final float timeSize, final float tipScale) {
        if (animate) {
            final float startPadding = timeDateContainer.getPaddingTop();
            final float startDate = dateText.getTextSize();
            final float startTime = timeText.getTextSize();
            final float startTip = swipeTip.getScaleX();

            ValueAnimator transition = ValueAnimator.ofFloat(0.0f, 1.0f);
            transition.setDuration(shortDuration);
            transition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // The deltas are fixed when the listener is built, so each frame only scales them
                // by the current value.
                private final float deltaPadding = paddingTop - startPadding;
                private final float deltaDate = dateSize - startDate;
                private final float deltaTime = timeSize - startTime;
                private final float deltaTip = tipScale - startTip;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    float padding = startPadding + deltaPadding * value;
                    float date = startDate + deltaDate * value;
                    float time = startTime + deltaTime * value;
                    float tipScale = startTip + deltaTip * value;

                    dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, date);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, time);

                    // The padding is truncated to an int on each frame; left, right and bottom
                    // padding are kept as they are.
                    timeDateContainer.setPadding(
                            timeDateContainer.getPaddingLeft(),
                            (int) padding,
                            timeDateContainer.getPaddingRight(),
                            timeDateContainer.getPaddingBottom()
                    );
                    swipeTip.setScaleX(tipScale);
                    swipeTip.setScaleY(tipScale);
                }
            });

            transition.start();

        } else {
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeSize);

            timeDateContainer.setPadding(
                    timeDateContainer.getPaddingLeft(),
                    (int) paddingTop,
                    timeDateContainer.getPaddingRight(),
                    timeDateContainer.getPaddingBottom()
            );

            swipeTip.setScaleX(tipScale);
            swipeTip.setScaleY(tipScale);
        }
    }

    /**
     * Fades the wallpaper drawable's integer alpha (0..255) and the keyboard and menu-dot view
     * alphas (0..1). Targets arrive as fractions, so wallpaper 0 becomes drawable alpha 0 and 1.0
     * becomes 255. The wallpaper uses the longer duration, so it keeps fading after the overlays
     * settle.
     */
    @SuppressLint("NewApi")
    private void animateBackgrounds(boolean animate, float alphaWallpaper, float alphaKeysContainer, float alphaMenuDots) {
        final int targetWallpaperAlpha = Math.round(255 * alphaWallpaper);

        if (animate) {
            final Drawable d = lockScreenBackground.getBackground();

            // wallpaper alpha is a 0-255 integer...
            final int startWallpaperAlpha = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                    d.getAlpha() : 255 - targetWallpaperAlpha;

            final float startKeysAlpha = keysContainer.getAlpha();
            final float startMenuAlpha = menuDots.getAlpha();

            // the keyboard and menu overlays
            final ValueAnimator overlayAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            overlayAnimator.setDuration(shortDuration);
            overlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private final float deltaKeys = alphaKeysContainer - startKeysAlpha;
                private final float deltaMenu = alphaMenuDots - startMenuAlpha;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    float keysAlpha = startKeysAlpha + deltaKeys * fraction;
                    float menuAlpha = startMenuAlpha + deltaMenu * fraction;

                    keysContainer.setAlpha(keysAlpha);
                    menuDots.setAlpha(menuAlpha);
                }
            });

            overlayAnimator.start();

            // the wallpaper
            final ValueAnimator wallpaperAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            wallpaperAnimator.setDuration(longDuration);
            wallpaperAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private final float deltaWallpaper = targetWallpaperAlpha - startWallpaperAlpha;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    // Rounding the scaled delta keeps the alpha an integer, and at value 1 it
                    // lands exactly on the target.
                    int wallpaperAlpha = startWallpaperAlpha + Math.round(deltaWallpaper * fraction);
                    d.setAlpha(wallpaperAlpha);
                }
            });

            wallpaperAnimator.start();

        } else {
            lockScreenBackground.getBackground().setAlpha(targetWallpaperAlpha);
            keysContainer.setAlpha(alphaKeysContainer);
            menuDots.setAlpha(alphaMenuDots);
        }
    }

    /**
     * Treats the targets as a subsequence of the typed query to find the first target character
     * not yet typed in order. It highlights that key in the condensed typeface and clears the
     * highlight from every other key in all. It returns how many targets matched in order: targets
     * "abc" with query "axb" match a then b, return 2 and highlight c. With all three arguments
     * null, every keyboard key is cleared and -1 is returned.
     */
    private int highlightKeys(char[] query, char[] targets, char[] all) {
        // remove any highlights if no query tokens or targets received.
        if (query != null || targets != null || all != null) {

            // determine which target key will be next input.
            int searchStart = 0;
            int nextTargetIndex;
            for (nextTargetIndex = 0; nextTargetIndex < targets.length; nextTargetIndex++) {
                boolean foundMatch = false;
                // searchStart only moves forward, so each query character satisfies at most one
                // target and the order of typing matters.
                for (int j = searchStart; j < query.length; j++) {
                    if (targets[nextTargetIndex] == query[j]) {
                        searchStart = j + 1;
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    break;
                }
            }
            // A space marks that every target was matched; no target key is highlighted in that
            // case.
            char nextTarget = nextTargetIndex < targets.length ? targets[nextTargetIndex] : ' ';

            // apply highlight to next target key.
            if (nextTargetIndex < targets.length) {
                int id = KeyboardKeysMap.get(Character.valueOf(nextTarget));
                KeyboardKey targetKey = (KeyboardKey) keysContainer.findViewById(id);
                targetKey.setHighlighted(true);
                TypefaceUtils.applyTypeface(targetKey, AppCaches.typefaceCondensed);
            }

            // unapply highlight from all other keys
            for (int i = 0; i < all.length; i++) {
                if (all[i] != nextTarget) {
                    int id = KeyboardKeysMap.get(Character.valueOf(all[i]));
                    KeyboardKey key = (KeyboardKey) keysContainer.findViewById(id);
                    key.setHighlighted(false);
                    TypefaceUtils.applyTypeface(key, AppCaches.typefaceIcon);
                }
            }

            return nextTargetIndex;

        } else {
            // remove any existing highlights.
            for (Integer keyId : KeyboardKeysMap.getKeyIds()) {
                KeyboardKey key = (KeyboardKey) keysContainer.findViewById(keyId);
                key.setHighlighted(false);
                TypefaceUtils.applyTypeface(key, AppCaches.typefaceIcon);
            }
            return -1;
        }
    }

    /**
     * Adds or removes each walkthrough view for the given stage: stage 6 shows the type prompt, 7
     * and 8 the banner with different text and emoji, 9 the first-shortcut overlay, 10 the
     * notification banner, 11 the launch options and 12 the goodbye. The clock texts are detached
     * in stages 7, 8 and 10, while banners occupy the same container. With ftuxComplete true,
     * every overlay is removed and the clock restored. Views are inflated on first need and
     * reused, and getParent checks keep adding and removing idempotent.
     */
    private void showFtuxViews(int stage, boolean ftuxComplete) {
        boolean showStandardTextViews = ftuxComplete || !(stage == 7 || stage == 8 || stage == 10) ? true : false;
        boolean showAccessibilityTypeView = ftuxComplete || stage != 6 ? false : true;
        boolean showAccessibilityBannerA = ftuxComplete || stage != 7 ? false : true;
        boolean showAccessibilityBannerB = ftuxComplete || stage != 8 ? false : true;
        boolean showFirstShortcutOverlay = ftuxComplete || stage != 9 ? false : true;
        boolean showNotificationBanner = ftuxComplete || stage != 10 ? false : true;

        boolean showLaunchOptionsOverlay = ftuxComplete || stage != 11 ? false : true;

        boolean showGoodbyeOverlay = ftuxComplete || stage != 12 ? false : true;

        // add/remove standard views
        if (showStandardTextViews) {
            if (timeText.getParent() == null) {
                timeDateContainer.addView(timeText);
            }

            if (dateText.getParent() == null) {
                timeDateContainer.addView(dateText);
            }

        } else {
            if (timeText.getParent() != null) {
                timeDateContainer.removeView(timeText);
            }

            if (dateText.getParent() != null) {
                timeDateContainer.removeView(dateText);
            }

        }

        // add/remove accessibility type view
        if (showAccessibilityTypeView) {
            if (accessibilityTypeText == null) {
                // Inflated without attaching, so the layout params come from the parent but the
                // view is added only below, and only when it has no parent.
                accessibilityTypeText = (TextView) getLayoutInflater().inflate(R.layout.ftux_as_type_s, lockScreenBackground, false);
                accessibilityTypeText.setClickable(false);
                accessibilityTypeText.setLongClickable(false);
                TypefaceUtils.applyTypeface(accessibilityTypeText, AppCaches.typefaceItalic);
            }

            if (accessibilityTypeText.getParent() == null) {
                lockScreenBackground.addView(accessibilityTypeText);
            }

        } else if (accessibilityTypeText != null) {
            if (accessibilityTypeText.getParent() != null) {
                lockScreenBackground.removeView(accessibilityTypeText);
            }
        }

        // add/remove accessibility banner
        if (showAccessibilityBannerA) {
            if (accessibilityBanner == null) {
                accessibilityBanner = (ViewGroup) getLayoutInflater().inflate(R.layout.ftux_as_banner, timeDateContainer, false);
                TypefaceUtils.applyTypeface(accessibilityBanner, AppCaches.typefaceItalic);
            }

            if (accessibilityBanner.getParent() == null) {
                timeDateContainer.addView(accessibilityBanner);
            }

            // The text and emoji are set on every call because stages 7 and 8 share one inflated
            // banner.
            TextView accessibilityBannerText = (TextView) accessibilityBanner.findViewById(R.id.ftux_txtAsBanner);
            Spanned asBannerTextA = TypefaceUtils.replaceStyleTypeface(Html.fromHtml(getString(R.string.ftux_as_banner_00)), Typeface.BOLD, AppCaches.typefaceRegular);
            accessibilityBannerText.setText(asBannerTextA);

            ImageView asBannerImage = (ImageView) accessibilityBanner.findViewById(R.id.ftux_imgEmoji);
            asBannerImage.setImageResource(R.drawable.ic_emoji_grinning_face);

        }

        if (showAccessibilityBannerB) {
            if (accessibilityBanner == null) {
                accessibilityBanner = (ViewGroup) getLayoutInflater().inflate(R.layout.ftux_as_banner, timeDateContainer, false);
                TypefaceUtils.applyTypeface(accessibilityBanner, AppCaches.typefaceItalic);
            }

            if (accessibilityBanner.getParent() == null) {
                timeDateContainer.addView(accessibilityBanner);
            }

            TextView accessibilityBannerText = (TextView) accessibilityBanner.findViewById(R.id.ftux_txtAsBanner);
            Spanned asBannerTextB = TypefaceUtils.replaceStyleTypeface(Html.fromHtml(getString(R.string.ftux_as_banner_01)), Typeface.BOLD, AppCaches.typefaceRegular);
            accessibilityBannerText.setText(asBannerTextB);

            ImageView asBannerImage = (ImageView) accessibilityBanner.findViewById(R.id.ftux_imgEmoji);
            asBannerImage.setImageResource(R.drawable.ic_emoji_winking_face);

        }

        // The shared banner is removed only when neither banner stage is active.
        if (!showAccessibilityBannerA && !showAccessibilityBannerB) {
            if (accessibilityBanner != null && accessibilityBanner.getParent() != null) {
                timeDateContainer.removeView(accessibilityBanner);
            }
        }

        // add/remove first shortcut overlay
        if (showFirstShortcutOverlay) {
            if (firstShortcutOverlay == null) {
                firstShortcutOverlay = (ViewGroup) getLayoutInflater().inflate(R.layout.ftux_as_first_shortcut_overlay, lockScreenBackground, false);
                TextView messageText = (TextView) firstShortcutOverlay.findViewById(R.id.ftux_txtAsFirstShortcutMessage);
                Spanned message = TypefaceUtils.replaceStyleTypeface(Html.fromHtml(getString(R.string.ftux_as_first_shortcut_message)), Typeface.BOLD, AppCaches.typefaceRegular);
                messageText.setText(message);
                TypefaceUtils.applyTypeface(firstShortcutOverlay, AppCaches.typefaceItalic);
            }

            if (firstShortcutOverlay.getParent() == null) {
                lockScreenBackground.addView(firstShortcutOverlay);
            }

        } else if (firstShortcutOverlay != null) {
            if (firstShortcutOverlay.getParent() != null) {
                lockScreenBackground.removeView(firstShortcutOverlay);
            }
        }

        // add/remove notification-watching banner
        if (showNotificationBanner) {
            if (notificationBanner == null) {
                notificationBanner = (TextView) getLayoutInflater().inflate(R.layout.ftux_ns_banner, timeDateContainer, false);
                Spanned asBannerNotificationsText = TypefaceUtils.replaceStyleTypeface(Html.fromHtml(getString(R.string.ftux_ns_banner)), Typeface.BOLD, AppCaches.typefaceRegular);
                notificationBanner.setText(asBannerNotificationsText);
                TypefaceUtils.applyTypeface(notificationBanner, AppCaches.typefaceItalic);
            }

            if (notificationBanner.getParent() == null) {
                timeDateContainer.addView(notificationBanner);
            }

        } else if (notificationBanner != null) {
            if (notificationBanner.getParent() != null) {
                timeDateContainer.removeView(notificationBanner);
            }

        }

        // add/remove launch options overlay
        if (showLaunchOptionsOverlay) {
            if (launchOptionsOverlay == null) {
                launchOptionsOverlay = (ViewGroup) getLayoutInflater().inflate(R.layout.ftux_launch_options_overlay, lockScreenBackground, false);

                // set up lock screen switch
                lockScreenSwitch = (SwitchCompat) launchOptionsOverlay.findViewById(R.id.ftux_switchLockScreen);
                // Both switches start checked, so both launch options default to on.
                Spanned lockScreenLabel = TypefaceUtils.htmlWithTypefaces(this, R.string.ftux_launch_options_lock_screen_label, AppCaches.typefaceRegular, AppCaches.typefaceMedium);
                lockScreenSwitch.setText(lockScreenLabel);
                lockScreenSwitch.setChecked(true);

                // set up home button switch
                homeSwitch = (SwitchCompat) launchOptionsOverlay.findViewById(R.id.ftux_switchHomeButton);
                Spanned homeButtonLabel = TypefaceUtils.htmlWithTypefaces(this, R.string.ftux_launch_options_home_button_label, AppCaches.typefaceRegular, AppCaches.typefaceMedium);
                homeSwitch.setText(homeButtonLabel);
                homeSwitch.setChecked(true);

                TextView textTitle = (TextView) launchOptionsOverlay.findViewById(R.id.ftux_txtTitle);
                Spanned title = TypefaceUtils.htmlWithTypefaces(this, R.string.ftux_launch_options_title, AppCaches.typefaceRegular, AppCaches.typefaceMedium);
                textTitle.setText(title);

                TextView textCaption = (TextView) launchOptionsOverlay.findViewById(R.id.ftux_txtCaption);
                Spanned caption = TypefaceUtils.htmlWithTypefaces(this, R.string.ftux_launch_options_caption, AppCaches.typefaceRegular, AppCaches.typefaceMedium);
                textCaption.setText(caption);

                TypefaceUtils.applyTypeface(launchOptionsOverlay, AppCaches.typefaceItalic);
            }

            if (launchOptionsOverlay.getParent() == null) {
                lockScreenBackground.addView(launchOptionsOverlay);
            }

        } else if (launchOptionsOverlay != null) {
            if (launchOptionsOverlay.getParent() != null) {
                lockScreenBackground.removeView(launchOptionsOverlay);
            }

        }

        // add/remove goodbye overlay
        if (showGoodbyeOverlay) {
            if (goodbyeOverlay == null) {
                goodbyeOverlay = (ViewGroup) getLayoutInflater().inflate(R.layout.ftux_goodbye_overlay, lockScreenBackground, false);
                TextView messageText = (TextView) goodbyeOverlay.findViewById(R.id.ftux_txtGoodbyeMessage);
                Spanned message = TypefaceUtils.replaceStyleTypeface(Html.fromHtml(getString(R.string.ftux_goodbye_message)), Typeface.BOLD, AppCaches.typefaceRegular);
                messageText.setText(message);
                TypefaceUtils.applyTypeface(goodbyeOverlay, AppCaches.typefaceItalic);
            }

            if (goodbyeOverlay.getParent() == null) {
                lockScreenBackground.addView(goodbyeOverlay);
            }

        } else if (goodbyeOverlay != null) {
            if (goodbyeOverlay.getParent() != null) {
                lockScreenBackground.removeView(goodbyeOverlay);
            }

        }
    }

    /**
     * Gives each listed package that has never been used (lastUsed -1) a synthetic usage time
     * above AppConfig.usageBaseTime. Earlier entries get larger values: with 3 packages, index 0
     * gets base+3 and index 2 gets base+1. Links already used are left alone. Any failure, such as
     * a missing or malformed asset, is caught and echoed remotely. The recycler is refreshed 500
     * ms later only if some link changed.
     */
    private void preloadMostUsedApps() {
        boolean refreshUsagePages = false;
        try {
            if (mostUsedPackages == null) {
                String mostUsedPkgsJson = AppUtils.readAsset("json/mostUsedApps.json");
                mostUsedPackages = JsonUtils.gson.fromJson(mostUsedPkgsJson, String[].class);
                DebugLog.logDebug("loaded %d pkgNames", mostUsedPackages.length);
            }

            for (int i = 0; i < mostUsedPackages.length; i++) {
                Link link = Sesame.linkStore.get(mostUsedPackages[i]);
                if (link != null && link.lastUsed == -1L) {
                    // subtract i from total length --> lower indices get higher numbers
                    link.lastUsed = AppConfig.usageBaseTime + (mostUsedPackages.length - i);
                    refreshUsagePages = true;
                    DebugLog.logDebug("    [%d] %s: adding usage at %d", i, mostUsedPackages[i], link.lastUsed);
                }
            }

        } catch (Throwable t) {
            DebugLog.sendRemoteEcho("ERROR: failed to pre-load most common apps: %s", t.getLocalizedMessage());
        }

        if (refreshUsagePages) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cardRecycler.getAdapter() != null) {
                        cardRecycler.getAdapter().notifyDataSetChanged();
                    }
                }
            }, 500L);
        }
    }

    /**
     * Shared by the full-screen overlay while covered and by the clock container while
     * interactive. Hit tests use raw screen coordinates, so both hosts agree. It records the down
     * point and the key under it, and arms the swipe only when the down lands in the clock band.
     * On release it toggles the state for a tap or clicks a key. The event is consumed unless it
     * lands on a notification card.
     */
    private View.OnTouchListener lockTouchListener = new View.OnTouchListener() {
        // Read once from the application context; a release closer than this to the down point
        // counts as a tap.
        private final int touchSlop = ViewConfiguration.get(Sesame.getContext()).getScaledTouchSlop();
        private boolean touching = false;
        private Rect swipeBounds = new Rect();

        private int downKeyId = -1;
        private float downX;
        private float downY;
        private float imageHalfWidth;
        private float imageHalfHeight;

        // Reused buffer for getLocationOnScreen; every use overwrites it before reading.
        private int[] location = new int[2]; // re-usable int array for MotionEvent translations

        // Inclusive bounds test against the view's on-screen rectangle, so a point exactly on the
        // right or bottom edge counts as inside.
        private boolean isPointInView(View v, float rawX, float rawY) {
            v.getLocationOnScreen(location);
            boolean xInBounds = rawX >= location[0] && rawX <= location[0] + v.getWidth();
            boolean yInBounds = rawY >= location[1] && rawY <= location[1] + v.getHeight();
            return xInBounds && yInBounds;
        }

        private float distance(float x1, float y1, float x2, float y2) {
            return (float) Math.hypot(x2 - x1, y2 - y1);
        }

        // Rebuilt on each down because the clock's size and position change between states. The
        // band spans the full display width: time at y 200..320 and date at 330..380 give the
        // rectangle 0, 200, width, 380.
        private void updateSwipeBounds() {
            timeText.getLocationOnScreen(location);
            int timeTop = location[1];
            int timeBottom = timeTop + timeText.getHeight();
            dateText.getLocationOnScreen(location);
            int dateTop = location[1];
            int dateBottom = dateTop + dateText.getHeight();

            int rightWall = SystemHelper.getRealDisplayMetrics().widthPixels;
            int top = Math.min(timeTop, dateTop);
            int bottom = Math.max(timeBottom, dateBottom);

            // set clock's bounds, full-width,
            // from above clock display to below date display.
            swipeBounds.set(0, top, rightWall, bottom);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // test for standard lock-screen swipe-to-exit gesture.
            float x = event.getRawX();
            float y = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    // Reset so that a release over a key never clicks a key remembered from an
                    // earlier down.
                    downKeyId = -1;

                    // determine if down event touches a keyboard key.
                    for (Integer id : KeyboardKeysMap.getKeyIds()) {
                        View key = keysContainer.findViewById(id);

                        if (isPointInView(key, downX, downY)) {
                            downKeyId = id;
                            break;
                        }
                    }

                    // determine if down event begins the swipe-to-exit gesture.
                    updateSwipeBounds();
                    // Only a down inside the clock band arms the drag; otherwise later moves are
                    // ignored.
                    touching = swipeBounds.contains(Math.round(downX), Math.round(downY));
                    if (touching) {
                        showCircle();
                        imageHalfWidth = circlePointer.getDrawable().getIntrinsicWidth() / 2f;
                        imageHalfHeight = circlePointer.getDrawable().getIntrinsicHeight() / 2f;

                        // The pointer is placed with coordinates relative to the touched view,
                        // while the hit tests use raw coordinates. Subtracting half the drawable
                        // size centers the circle.
                        circlePointer.setX(event.getX() - imageHalfWidth);
                        circlePointer.setY(event.getY() - imageHalfHeight);
                        circlePointer.setVisibility(View.VISIBLE);

                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A tap is a release whose straight-line distance from the down point is under
                    // the touch slop.
                    boolean isTap = distance(downX, downY, x, y) < touchSlop;

                    resetClock();
                    touching = false;

                    // A tap on a covered screen uncovers it. Any other tap re-covers the screen,
                    // but only when the cover preference is on.
                    if (isTap) {
                        boolean coverEnabled = Prefs.getBoolean("lock_screen_cover_enabled", true);
                        if (screenState == ScreenState.COVERED) {
                            setScreenState(ScreenState.INTERACTIVE, true);

                        } else if (coverEnabled) {
                            setScreenState(ScreenState.COVERED, true);
                        }
                    }

                    // determine if down event was over a keyboard key
                    // and up event is still within that key.
                    for (int keyId : KeyboardKeysMap.getKeyIds()) {
                        View key = keysContainer.findViewById(keyId);

                        if (isPointInView(key, x, y)) {
                            if (keyId == downKeyId) {
                                key.performClick();
                            }
                            break;
                        }
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touching) {
                        float distance = distance(downX, downY, x, y);
                        // Progress toward the threshold is capped at 1. A 180px drag with a 360px
                        // threshold gives 0.5, which sets alpha to 0.58 and scale to about 1.33.
                        float scrollFactor = distance / swipeThreshold;
                        scrollFactor = Math.min(scrollFactor, 1.0f);

                        float textAlpha = 1.0f - alphaFalloff * scrollFactor;
                        float textScale = 1.0f + scaleGrowth * scrollFactor;

                        timeText.setAlpha(textAlpha);
                        timeText.setScaleX(textScale);
                        timeText.setScaleY(textScale);
                        dateText.setAlpha(textAlpha);
                        dateText.setScaleX(textScale);
                        dateText.setScaleY(textScale);

                        circlePointer.setX(event.getX() - imageHalfWidth);
                        circlePointer.setY(event.getY() - imageHalfHeight);

                        // Crossing the threshold commits the exit. Both listeners are removed so
                        // later moves cannot restart it, and the tip pref is cleared so future
                        // covered screens scale the tip to 0.
                        if (distance > swipeThreshold) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                            fullScreenOverlay.setOnTouchListener(null);
                            timeDateContainer.setOnTouchListener(null);
                            Prefs.putBoolean("lock_screen_show_swipe_tip", false);

                            // determine how big to scale the radius.
                            // find the distance from the touch point to the corner that is farthest away.
                            DisplayMetrics metrics = SystemHelper.getRealDisplayMetrics();
                            float topLeft = distance(0, 0, x, y);
                            float topRight = distance(metrics.widthPixels, 0, x, y);
                            float bottomLeft = distance(0, metrics.heightPixels, x, y);
                            float bottomRight = distance(metrics.widthPixels, metrics.heightPixels, x, y);
                            float radiusScale = Math.max(topLeft, topRight);
                            radiusScale = Math.max(radiusScale, bottomLeft);
                            radiusScale = Math.max(radiusScale, bottomRight);
                            radiusScale /= imageHalfWidth;

                            // swap the pointer for a plain circle, then start animation.
                            circlePointer.setImageResource(R.drawable.circle_plain);
                            circlePointer.animate()
                                    .scaleX(radiusScale)
                                    .scaleY(radiusScale)
                                    .setDuration(500)
                                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // These flags are set before finish, so the onPause
                                            // that follows sees nothingLaunched false and does not
                                            // schedule a screen check.
                                            GlobalState.leavingSesame = true;
                                            GlobalState.nothingLaunched = false;
                                            LockScreenActivity.this.finish();
                                            // Swaps the default exit animation for a fade; it is
                                            // called right after finish to take effect.
                                            LockScreenActivity.this.overridePendingTransition(0, R.anim.lock_screen_fade_out);
                                            Analytics.sendEvent("lockscreen", "click", "exit_swipe");
                                        }
                                    })
                                    .start();
                        }
                    }
                    break;
            }

            // RecyclerViews do their own touch-event dispatching,
            // so let touch events that land on a notification card
            // through to the card recycler.

            if (isPointInView(cardRecycler, x, y)) {
                // translate x,y coordinates from raw screen context
                // to card recycler view context.
                cardRecycler.getLocationOnScreen(location);
                float adjustedX = x - location[0];
                float adjustedY = y - location[1];

                View itemView = cardRecycler.findChildViewUnder(adjustedX, adjustedY);
                if (itemView != null) {
                    RecyclerView.ViewHolder vh = cardRecycler.getChildViewHolder(itemView);
                    if (vh != null && vh instanceof NotificationViewHolder) {
                        // Returning false leaves the event unconsumed, so it can reach the
                        // notification card under it.
                        return false;
                    }
                }
            }

            return true;
        }
    };

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu opens only outside the covered state, in which the menu dots are also faded
            // to alpha 0.
            if (screenState != ScreenState.COVERED) {
                overflowMenu.show();
            }
        }
    };

    /**
     * Each item sets the GlobalState flags before it leaves the screen, and onPause reads them
     * when deciding on a screen check. Settings and share set leavingSesame false, while security
     * and feedback set it true. All of them clear lastLaunchedId and nothingLaunched.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_openSettings:
                    GlobalState.leavingSesame = false;
                    GlobalState.lastLaunchedId = null;
                    GlobalState.nothingLaunched = false;
                    SystemHelper.openMainActivity(LockScreenActivity.this);
                    return true;

                case R.id.menu_openSecurity:
                    GlobalState.leavingSesame = true;
                    GlobalState.lastLaunchedId = null;
                    GlobalState.nothingLaunched = false;
                    Intent securityIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    securityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(securityIntent);
                    return true;

                case R.id.menu_saveWallpaper:
                    // Without storage permission the save waits: request code 102 is answered in
                    // onRequestPermissionsResult, which repeats the same save and toasts.
                    if (!SystemHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(
                                LockScreenActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102
                        );
                    } else {
                        boolean success = DailyImageScheduler.saveWallpaper();
                        if (success) {
                            Toast.makeText(LockScreenActivity.this, "Wallpaper saved!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LockScreenActivity.this, "Unable to save wallpaper to your gallery. :(", Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;

                case R.id.menu_openFeedback:
                    GlobalState.leavingSesame = true;
                    GlobalState.lastLaunchedId = null;
                    GlobalState.nothingLaunched = false;
                    SystemHelper.sendFeedbackEmail(LockScreenActivity.this);
                    return true;

                case R.id.menu_shareSesame:
                    GlobalState.leavingSesame = false;
                    GlobalState.lastLaunchedId = null;
                    GlobalState.nothingLaunched = false;
                    Analytics.sendEvent("refer", "source", "click_menu");
                    SystemHelper.startActivityFromContext(LockScreenActivity.this, ShareSesameActivity.class);
                    return true;
            }
            return false;
        }
    };

    private View.OnClickListener serviceWarningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GlobalState.leavingSesame = false;
            GlobalState.lastLaunchedId = null;
            GlobalState.nothingLaunched = false;
            // Tapping the service warning opens MainActivity with flags that mark the user as
            // staying in the app.
            SystemHelper.startActivityFromContext(LockScreenActivity.this, MainActivity.class);
        }
    };

    /**
     * Installed on the keys during walkthrough stages 6, 7, 8 and 10. Before the key click is
     * passed to the keyboard controller, the stage is stored again: 6 becomes 7, 7 and 8 become 8,
     * and 10 stays 10. Each store posts runFtuxStage, which therefore runs after this click and
     * sees the updated query, so stages 7 and 8 can settle back to 6, 7 or 8 from the query
     * progress.
     */
    private View.OnClickListener ftuxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int stage = Prefs.getInt("ftux_stage", -1);
            switch (stage) {
                case 6:
                    setFtuxStage(7);
                    break;

                case 7:
                case 8:
                    setFtuxStage(8);
                    break;

                case 10:
                    setFtuxStage(10);
                    break;

            }

            keyboardController.onClick(v);
        }
    };

    private void showCircle() {
        circlePointer.setVisibility(View.VISIBLE);
    }

    /**
     * Animates the clock and date back from any drag scale and alpha over 200 ms and hides the
     * pointer circle.
     */
    private void resetClock() {
        dateText.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200L).start();
        timeText.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200L).start();
        circlePointer.setVisibility(View.GONE);
    }

    /**
     * Holds the typed query that runFtuxStage reads, and is cleared on covering and on resume.
     */
    private KeyboardController keyboardController = new KeyboardController();

    /**
     * Handles link-data and notification updates. While covered, it re-applies COVERED so the
     * clock size follows whether notifications exist; the card fade is skipped because the state
     * is unchanged. A notification update redraws only when the home cards adapter is the one
     * attached, while a link update redraws any attached adapter.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adapterExists = cardRecycler.getAdapter() != null;
            boolean adapterIsHomeCards = cardRecycler.getAdapter() instanceof HomeCardsAdapter;
            String action = intent.getAction();

            boolean notificationUpdate = action.equals("ninja.sesame.app.action.UPDATE_NOTIFICATIONS");

            if (screenState == ScreenState.COVERED) {
                setScreenState(ScreenState.COVERED, true);
            }

            // redraw the list when links are updated, or when notifications
            // are received and the list is ready to display them.
            if (adapterExists) {
                if (!notificationUpdate || adapterIsHomeCards) {
                    cardRecycler.getAdapter().notifyDataSetChanged();
                }
            }
        }
    };

    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    private BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends the task to the background rather than finishing the activity.
            moveTaskToBack(true);
        }
    };

    private BroadcastReceiver dailyImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshWallpaper();
        }
    };

    /**
     * Sends walkthrough stages 0-5 to FtuxActivity and queues later stages. It then sets window
     * flags to show over the keyguard, binds views and records base sizes before any state change
     * shrinks them. Finally it wires the keyboard and adapters and registers the receivers that
     * onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper());

        // see if we are doing first-time user experience (FTUX)
        int ftuxStage = Prefs.getInt("ftux_stage", -1);
        boolean ftuxComplete = Prefs.getBoolean("ftux_complete", false);

        if (!ftuxComplete) {
            switch (ftuxStage) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    GlobalState.leavingSesame = false;
                    GlobalState.nothingLaunched = false;
                    SystemHelper.startActivityFromContext(this, FtuxActivity.class);
                    break;

                default:
                    // Other stages are stored again and runFtuxStage is posted, so it runs after
                    // onCreate returns and the views bound below exist.
                    setFtuxStage(ftuxStage);
                    break;

            }

            // An incomplete walkthrough starts interactive, and the flag tells the first onResume
            // to skip the stage already queued.
            screenState = ScreenState.INTERACTIVE;
            ftuxJustStarted = true;
        }

        Window window = getWindow();
        // These window flags let the activity appear above the keyguard and dismiss a non-secure
        // one.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        setContentView(R.layout.activity_lock_screen);
        refreshWallpaper();

        Sesame.initialize();

        fullScreenOverlay = (ViewGroup) findViewById(R.id.vgFullScreenOverlay);

        circlePointer = (ImageView) findViewById(R.id.imgCirclePointer);

        lockScreenBackground = (ViewGroup) findViewById(R.id.bgLockScreen);
        timeDateContainer = (ViewGroup) findViewById(R.id.bgTimeDate);
        swipeTip = (ViewGroup) findViewById(R.id.vgSwipeTip);
        menuDots = findViewById(R.id.imgMenuDots);
        timeText = (TextView) findViewById(R.id.txtTime);
        dateText = (TextView) findViewById(R.id.txtDate);
        serviceWarningText = (TextView) findViewById(R.id.txtServiceWarning);

        serviceWarningText.setOnClickListener(serviceWarningClickListener);

        overflowMenu = new PopupMenu(this, menuDots);
        overflowMenu.inflate(R.menu.lock_screen_overflow);
        overflowMenu.setOnMenuItemClickListener(menuItemListener);

        menuDots.setOnClickListener(menuClickListener);

        if (!ftuxComplete) {
            menuDots.setVisibility(View.GONE);
        }

        // Captured before onStart calls setScreenState, so these hold the layout's full values,
        // which the covered state restores.
        timePaddingTop = timeDateContainer.getPaddingTop();

        DisplayMetrics metrics = SystemHelper.getRealDisplayMetrics();
        // A swipe must travel one third of the real display width, which is 360px on a 1080px
        // display.
        swipeThreshold = metrics.widthPixels * (1.0f / 3.0f);

        dateTextSize = dateText.getTextSize();
        dateTextSmallSize = dateTextSize * (2.0f / 3.0f);
        timeTextSize = timeText.getTextSize();
        timeTextSmallSize = timeTextSize * (2.0f / 3.0f);

        keysContainer = (LinearLayout) findViewById(R.id.keysContainer);
        queryDisplay = (ViewGroup) findViewById(R.id.queryDisplay);
        queryText = (TextView) findViewById(R.id.txtQuery);
        queryText.setText("");

        keyboardController.bindViews(keysContainer);
        // Binds each key's click to the controller. Walkthrough stages rebind keys to
        // ftuxClickListener, and onPause binds them back.
        KeyboardController.bindKeys(keysContainer, keyboardController);

        // set fonts for user-visible text items.
        View decorView = getWindow().getDecorView().getRootView();
        // The light typeface is applied to the whole tree first, and the calls that follow
        // override it for specific views.
        TypefaceUtils.applyTypeface(decorView, AppCaches.typefaceLight);
        TypefaceUtils.applyTypeface(dateText, AppCaches.typefaceLight);
        TypefaceUtils.applyTypeface(timeText, AppCaches.typefaceItalic);
        TypefaceUtils.applyTypeface(swipeTip, AppCaches.typefaceBold);
        TypefaceUtils.applyTypeface(serviceWarningText, AppCaches.typefaceRegular);
        TypefaceUtils.applyTypeface(keysContainer, AppCaches.typefaceIcon);

        cardRecycler = (SlowFlingRecyclerView) findViewById(R.id.cardRecycler);
        cardRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        cardAdapter = new HomeCardsAdapter();
        // The recycler starts on the home cards; the search adapter is handed to the keyboard
        // controller along with it.
        searchAdapter = new SearchAdapter();

        cardRecycler.setAdapter(cardAdapter);

        // connect the keyboard to the card recycler and its adapters.
        keyboardController.attach(cardRecycler, searchAdapter, cardAdapter);

        // register local broadcast receivers
        android.support.v4.content.LocalBroadcastManager lm = android.support.v4.content.LocalBroadcastManager.getInstance(Sesame.getContext());
        lm.registerReceiver(hideReceiver, new IntentFilter("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        lm.registerReceiver(dailyImageReceiver, new IntentFilter("ninja.sesame.app.action.DAILY_IMAGE_UPDATED"));

        IntentFilter appUpdateFilter = new IntentFilter();
        appUpdateFilter.addAction("ninja.sesame.app.action.LINK_DATA_UPDATED");
        appUpdateFilter.addAction("ninja.sesame.app.action.UPDATE_NOTIFICATIONS");
        lm.registerReceiver(updateReceiver, appUpdateFilter);

        // register global broadcast receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeReceiver, filter);

        updateClock();
    }

    /**
     * Chooses the state each time the activity becomes visible: interactive during the
     * walkthrough, covered when the last launch source was the lock screen, and insta-launch
     * otherwise. The state is applied without animation.
     */
    @Override
    public void onStart() {
        super.onStart();

        boolean ftuxComplete = Prefs.getBoolean("ftux_complete", false);
        ScreenState initialState = ScreenState.COVERED;
        if (!ftuxComplete) {
            initialState = ScreenState.INTERACTIVE;
        } else if (Equality.equal(GlobalState.launchSource, "lockscreen")) {
            initialState = ScreenState.COVERED;
        } else {
            initialState = ScreenState.INSTA_LAUNCH;
        }

        setScreenState(initialState, false);
    }

    /**
     * Resets the exit flags to "leaving with nothing launched", which menu actions, swipes and
     * walkthrough dialogs overwrite before pause. It also records the launch source, re-runs the
     * walkthrough stage, refreshes cards, and resets the scroll position, keyboard and pending
     * handlers.
     */
    @Override
    public void onResume() {
        super.onResume();
        GlobalState.screenOn = SystemHelper.isScreenOn();

        GlobalState.leavingSesame = true;
        GlobalState.lastLaunchedId = null;
        GlobalState.nothingLaunched = true;
        GlobalState.leftWithBack = false;

        // Closes an overflow menu left open from an earlier visit.
        overflowMenu.dismiss();

        if (screenState == ScreenState.INSTA_LAUNCH) {
            GlobalState.launchSource = "instalaunch";
        } else {
            GlobalState.launchSource = "lockscreen";
        }

        boolean ftuxComplete = Prefs.getBoolean("ftux_complete", false);
        // Skipped right after onCreate, which already posted the stage, and while the screen is
        // off.
        if (!ftuxComplete && !ftuxJustStarted && GlobalState.screenOn) {
            int ftuxStage = Prefs.getInt("ftux_stage", -1);
            setFtuxStage(ftuxStage);
        }

        if (cardRecycler.getAdapter() != null) {
            cardRecycler.getAdapter().notifyDataSetChanged();
        }

        // request pruning of stored open times
        Intent pruneIntent = new Intent("ninja.sesame.app.action.DELAYED_WORK");
        pruneIntent.putExtra("ninja.sesame.app.extra.WORK_TYPE", "ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES");
        sendBroadcast(pruneIntent);

        // show service warning text if appropriate
        boolean accessibilityEnabled = SystemHelper.isAccessibilityServiceEnabled();
        boolean notificationsEnabled = SystemHelper.isNotificationListenerEnabled();
        boolean serviceWarningEnabled = Prefs.getBoolean("service_warning_enabled", true);
        // The warning appears only after the walkthrough is complete and the pref allows it, and
        // only when either the accessibility service or the notification listener is off.
        boolean showServiceWarning = ftuxComplete && serviceWarningEnabled && (!accessibilityEnabled || !notificationsEnabled);
        serviceWarningText.setVisibility(showServiceWarning ? View.VISIBLE : View.GONE);

        // remove spurious keyboard backgrounds
        keysContainer.setBackgroundColor(Color.TRANSPARENT);

        // restore card stack to normal state
        cardRecycler.scrollToPosition(0);

        // restore keyboard to normal state
        keyboardController.clear();

        // drop pending accessibility handlers left over from earlier launches.
        Iterator<AccessibilityHandler> handlerIterator = Sesame.handlers.iterator();
        while (handlerIterator.hasNext()) {
            AccessibilityHandler h = handlerIterator.next();
            if (h instanceof AccessibilityHandler.Obsolete.ChromeDeepLinkHandler ||
                h instanceof AccessibilityHandler.IntentLaunchHandler) {
                handlerIterator.remove();
            }
        }

        SystemHelper.dismissKeyguardIfNeeded(this, true);

        GlobalState.screenOffSinceResume = false;

        SystemHelper.resetFtuxFlags();
    }

    /**
     * Persists data and advances the walkthrough so the next onResume renders the following step.
     * It also marks display-once info cards as seen, schedules a screen check when leaving with
     * nothing launched, and finishes if the keyguard helper reports a dismissal.
     */
    @Override
    public void onPause() {
        super.onPause();

        sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));

        // advance the first-time user experience stage
        boolean ftuxComplete = Prefs.getBoolean("ftux_complete", false);
        int ftuxStage = Prefs.getInt("ftux_stage", -1);

        // Stages change only while the screen is on, so turning the screen off does not count as
        // leaving a step.
        if (!ftuxComplete && GlobalState.screenOn) {
            switch (ftuxStage) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    GlobalState.leavingSesame = false;
                    GlobalState.nothingLaunched = false;
                    break;

                // Leaving any of stages 6 to 9 jumps to stage 10. If the last launch was the
                // accessibility settings deep link, a result dialog is scheduled 500 ms later and
                // ftux_return_lock_screen is set. leavingSesame is also cleared, so no screen
                // check is scheduled.
                case 6:
                case 7:
                case 8:
                case 9:
                    // if user is leaving to enable AS, show results next...
                    boolean waitingForAS = GlobalState.lastLaunchedId != null
                            && GlobalState.lastLaunchedId.equals("deeplink://com.android.settings/common#AccessibilityServices");
                    if (waitingForAS) {
                        Intent scheduledDialogLauncher = new Intent(this, DialogLauncherActivity.class);
                        scheduledDialogLauncher.putExtra("ninja.sesame.app.extra.RESOURCE", R.layout.ftux_as_dialog);
                        SystemHelper.scheduleIntent(this, scheduledDialogLauncher, 500L);

                        Prefs.putBoolean("ftux_return_lock_screen", true);

                        GlobalState.leavingSesame = false;
                        GlobalState.nothingLaunched = false;
                    }

                    Prefs.putInt("ftux_stage", 10);

                    break;

                case 10:
                    // if user is leaving to enable notification access, show results next...
                    boolean waitingForNS = GlobalState.lastLaunchedId != null
                            && GlobalState.lastLaunchedId.equals("deeplink://com.android.settings/common#NotificationAccess");
                    if (waitingForNS) {
                        Intent scheduledNSDialogLauncher = new Intent(this, DialogLauncherActivity.class);
                        scheduledNSDialogLauncher.putExtra("ninja.sesame.app.extra.RESOURCE", R.layout.ftux_ns_dialog);
                        SystemHelper.scheduleIntent(this, scheduledNSDialogLauncher, 500L);

                        // prepare shared prefs to handle NS access results after return
                        Prefs.putBoolean("ftux_return_lock_screen", true);

                        GlobalState.leavingSesame = false;
                        GlobalState.nothingLaunched = false;
                    }

                    // Leaving stage 10 moves to 11 with the walkthrough still incomplete. Leaving
                    // 11 moves to 12, and leaving 12 marks it complete at 13.
                    Prefs.putInt("ftux_stage", 11);
                    Prefs.putBoolean("ftux_complete", false);

                    break;

                case 11:
                    Prefs.putInt("ftux_stage", 12);
                    Prefs.putBoolean("ftux_complete", false);
                    break;

                case 12:
                    Prefs.putInt("ftux_stage", 13);
                    Prefs.putBoolean("ftux_complete", true);
                    break;

                case 13:
                    // nothing to do
                    break;

            }

            // Restores normal key handling; runFtuxStage binds ftuxClickListener again if the next
            // stage needs it.
            KeyboardController.bindKeys(keysContainer, keyboardController);
        }

        // Uses the stage read before the switch above, so the views of the stage being left stay
        // attached; the new stage is rendered on the next onResume.
        showFtuxViews(ftuxStage, ftuxComplete);

        // clear ftuxJustStarted flag if it has been set.
        ftuxJustStarted = false;

        // check all info card condition prefs
        if (GlobalState.lastLaunchedId != null) {
            for (InfoCardTemplate template : AppCaches.infoCardTemplates.values()) {
                if (template.displayConditions != null && template.displayConditions.afterFirstDeepLink != null) {
                    String firstDeepLinkId = Prefs.getString("first_deep_link_" + template.displayConditions.afterFirstDeepLink, null);
                    if (firstDeepLinkId != null) {
                        if (Equality.equal(GlobalState.lastLaunchedId, firstDeepLinkId)) {
                            if (template.displayOnce) {
                                long lastSeen = Prefs.getLong("last_displayed_" + template.id, -1L);
                                if (lastSeen == -1L) {
                                    Prefs.putLong("last_displayed_" + template.id, System.currentTimeMillis());
                                }
                            }
                        }
                    }
                }
            }
        }

        // The check gets the current links and is scheduled only when the flags still say the user
        // is leaving with nothing launched and the screen is on.
        if (GlobalState.leavingSesame && (GlobalState.nothingLaunched && GlobalState.screenOn)) {
            SystemHelper.scheduleScreenCheck(cardAdapter.getLinks());
        }

        boolean dismissed = SystemHelper.dismissKeyguardIfNeeded(this, false);
        if (dismissed) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expanded card state is dropped whenever the activity stops being visible.
        GlobalState.expandedCards.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver is unregistered from the same manager it was registered with in onCreate.
        android.support.v4.content.LocalBroadcastManager lm = android.support.v4.content.LocalBroadcastManager.getInstance(Sesame.getContext());
        lm.unregisterReceiver(hideReceiver);
        lm.unregisterReceiver(dailyImageReceiver);
        lm.unregisterReceiver(updateReceiver);

        unregisterReceiver(timeReceiver);
    }

    @Override
    public void onBackPressed() {
        // While the goodbye overlay is attached, back re-renders the walkthrough from Prefs. By
        // then the stored stage is 13 and complete, which removes the overlay instead of
        // finishing.
        GlobalState.leftWithBack = true;

        if (goodbyeOverlay != null && goodbyeOverlay.getParent() != null) {
            showFtuxViews(Prefs.getInt("ftux_stage", -1), Prefs.getBoolean("ftux_complete", false));

        } else {
            finish();

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key acts like tapping the menu dots, so it also does nothing while
        // covered.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuDots.performClick();
            return true;

        } else {
            return super.onKeyUp(keyCode, event);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 101 only refreshes the cards. For 102, the storage permission is looked up by
        // name in the parallel result arrays. An empty result, as after a cancelled dialog, yields
        // index -1 and counts as denied.
        switch (requestCode) {
            case 101:
                if (cardRecycler.getAdapter() != null) {
                    cardRecycler.getAdapter().notifyDataSetChanged();
                }
                break;

            case 102:
                int writeStorageIndex = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean granted = writeStorageIndex != -1 && grantResults[writeStorageIndex] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    boolean success = DailyImageScheduler.saveWallpaper();
                    if (success) {
                        Toast.makeText(this, "Wallpaper saved!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Unable to save wallpaper to your gallery. :(", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, "Sesame needs permission to save the wallpaper to your gallery.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Stores the stage first, then posts runFtuxStage to the main looper. Because runFtuxStage
     * reads the stage back from Prefs, every posted run renders the latest stored value.
     */
    public void setFtuxStage(int ftuxStage) {

        Prefs.putInt("ftux_stage", ftuxStage);

        handler.post(new Runnable() {
            @Override
            public void run() {
                runFtuxStage();
            }
        });
    }

    /**
     * Renders the stored stage. Stages 0-5 return to FtuxActivity, and 6-8 guide typing toward
     * target characters, moving between each other based on query progress. Stages 9, 11 and 12
     * show overlays whose buttons advance the walkthrough, and 10 highlights the notification
     * target. Stage 13 and any other value do nothing.
     */
    private void runFtuxStage() {
        final int ftuxStage = Prefs.getInt("ftux_stage", -1);
        final boolean ftuxComplete = Prefs.getBoolean("ftux_complete", false);

        switch (ftuxStage) {
            // move back to FTUX activity to display appropriate pieces
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                SystemHelper.startActivityFromContext(this, FtuxActivity.class);
                break;

            case 6:
                // Detaching the adapter clears all cards during the first typing prompt.
                cardRecycler.setAdapter(null);
                showFtuxViews(ftuxStage, ftuxComplete);

                // configure keyboard
                char[] query = keyboardController.getQuery();
                // With an empty query this highlights the first target character.
                int queryProgress = highlightKeys(query, AppConfig.FtuxStrings.highlightTarget, AppConfig.FtuxStrings.highlightAll);
                KeyboardController.bindKeys(keysContainer, ftuxClickListener);

                // Each analytics event in this method is sent only once: a pref that defaults to
                // true guards it and is cleared straight after.
                boolean firstViewPrompt00 = Prefs.getBoolean("firstrun_view_accessibility_prompt_00", true);
                if (firstViewPrompt00) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_accessibility_prompt_00");
                }
                Prefs.putBoolean("firstrun_view_accessibility_prompt_00", false);
                break;

            case 7:
                query = keyboardController.getQuery();
                queryProgress = highlightKeys(query, AppConfig.FtuxStrings.highlightTarget, AppConfig.FtuxStrings.highlightAll);
                // An empty query returns to stage 6, and more than one target matched moves on to
                // 8; otherwise the stage stays at 7. For example, targets "ab" with query "a" give
                // progress 1.
                if (query.length == 0) {
                    setFtuxStage(6);

                } else if (queryProgress > 1) {
                    setFtuxStage(8);

                } else {
                    showFtuxViews(ftuxStage, ftuxComplete);
                    KeyboardController.bindKeys(keysContainer, ftuxClickListener);

                    boolean firstViewPrompt01 = Prefs.getBoolean("firstrun_view_accessibility_prompt_01", true);
                    if (firstViewPrompt01) {
                        Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_accessibility_prompt_01");
                    }
                    Prefs.putBoolean("firstrun_view_accessibility_prompt_01", false);
                }
                break;

            case 8:
                query = keyboardController.getQuery();
                queryProgress = highlightKeys(query, AppConfig.FtuxStrings.highlightTarget, AppConfig.FtuxStrings.highlightAll);
                // Stage 8 mirrors 7: an empty query goes back to 6, exactly one match goes back to
                // 7, and any other progress stays here.
                if (query.length == 0) {
                    setFtuxStage(6);

                } else if (queryProgress == 1) {
                    setFtuxStage(7);

                } else {
                    showFtuxViews(ftuxStage, ftuxComplete);
                    KeyboardController.bindKeys(keysContainer, ftuxClickListener);

                    boolean firstViewPrompt02 = Prefs.getBoolean("firstrun_view_accessibility_prompt_02", true);
                    if (firstViewPrompt02) {
                        Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_accessibility_prompt_02");
                    }
                    Prefs.putBoolean("firstrun_view_accessibility_prompt_02", false);
                }
                break;

            case 9:
                // All-null arguments clear the highlight from every key.
                highlightKeys(null, null, null);
                showFtuxViews(ftuxStage, ftuxComplete);

                // The overlay exists here because showFtuxViews has just inflated it for stage 9;
                // the click listener is set again each time the stage runs.
                Button btnOk = (Button) firstShortcutOverlay.findViewById(R.id.ftux_btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lockScreenBackground.removeView(firstShortcutOverlay);
                        setFtuxStage(10);

                        boolean firstClickPrompt03 = Prefs.getBoolean("firstrun_click_accessibility_prompt_03", true);
                        if (firstClickPrompt03) {
                            Analytics.sendEvent("lockscreen", "ftux", "firstrun_click_accessibility_prompt_03");
                        }
                        Prefs.putBoolean("firstrun_click_accessibility_prompt_03", false);
                    }
                });

                // Called again in stage 10, where only links that are still unused get a usage
                // time.
                preloadMostUsedApps();

                boolean firstViewPrompt03 = Prefs.getBoolean("firstrun_view_accessibility_prompt_03", true);
                if (firstViewPrompt03) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_accessibility_prompt_03");
                }
                Prefs.putBoolean("firstrun_view_accessibility_prompt_03", false);
                break;

            case 10:
                query = keyboardController.getQuery();
                // Stage 10 ignores the progress value and keeps highlighting the notification
                // target as the user types.
                highlightKeys(query, AppConfig.FtuxStrings.notifyTarget, AppConfig.FtuxStrings.notifyAll);
                showFtuxViews(ftuxStage, ftuxComplete);
                KeyboardController.bindKeys(keysContainer, ftuxClickListener);

                preloadMostUsedApps();

                boolean firstViewNotificationsPrompt = Prefs.getBoolean("firstrun_view_notifications_prompt", true);
                if (firstViewNotificationsPrompt) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_notifications_prompt");
                }
                Prefs.putBoolean("firstrun_view_notifications_prompt", false);
                break;

            case 11:
                highlightKeys(null, null, null);
                showFtuxViews(ftuxStage, ftuxComplete);

                // The OK handler saves the lock-screen switch. It then confirms a both-off choice,
                // opens voice input settings when home insta-launch is on and the platform is
                // Android M or later, or otherwise moves to stage 12.
                ViewGroup btnLaunchOptionsOk = (ViewGroup) launchOptionsOverlay.findViewById(R.id.ftux_btnOk);
                btnLaunchOptionsOk.setOnClickListener(new View.OnClickListener() {
                    // Sends the launch-option events only on the first confirmed click.
                    private void recordLaunchOptionsAnalytics() {
                        boolean firstClick = Prefs.getBoolean("firstrun_click_launchoptions", true);
                        if (firstClick) {
                            Analytics.sendEvent("lockscreen", "ftux", "firstrun_click_launchoptions");
                            if (lockScreenSwitch.isChecked()) {
                                Analytics.sendEvent("lockscreen", "ftux", "firstrun_lockscreen_on");
                            }
                            if (homeSwitch.isChecked()) {
                                Analytics.sendEvent("lockscreen", "ftux", "firstrun_homeinstalaunch_on");
                            }
                        }
                        Prefs.putBoolean("firstrun_click_launchoptions", false);
                    }

                    @Override
                    public void onClick(View v) {
                        boolean lockScreenEnabled = lockScreenSwitch.isChecked();
                        boolean instaLaunchEnabled = homeSwitch.isChecked();
                        boolean bothDisabled = !(instaLaunchEnabled || lockScreenEnabled);
                        boolean supportsVoiceAssist = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                        boolean askAboutVoiceCommands = instaLaunchEnabled && supportsVoiceAssist;

                        Prefs.putBoolean("lock_screen_enabled", lockScreenEnabled);

                        // For a both-off choice, the analytics wait until the user confirms in the
                        // dialog.
                        if (!bothDisabled) {
                            recordLaunchOptionsAnalytics();
                        }

                        if (bothDisabled) {
                            // if both options are disabled, confirm the choice before moving on
                            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(LockScreenActivity.this);
                            dialog.setMessage(R.string.ftux_launch_options_dialog_msg);
                            dialog.setCancelable(true);
                            dialog.setIcon(R.drawable.ic_emoji_astonished_face);
                            dialog.setTitle("Are you sure?");
                            dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // restore defaults to Prefs and onscreen switches:
                                    lockScreenSwitch.setChecked(true);
                                    homeSwitch.setChecked(true);

                                    Prefs.putBoolean("lock_screen_enabled", true);
                                    dialogInterface.dismiss();
                                }
                            });
                            dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    recordLaunchOptionsAnalytics();
                                    setFtuxStage(12);
                                }
                            });
                            dialog.show();

                        } else if (askAboutVoiceCommands) {
                            // open voice input settings and explain the assist setup
                            Intent voiceAssistIntent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
                            v.getContext().startActivity(voiceAssistIntent);

                            // Records the settings intent as the last launch and clears
                            // nothingLaunched so onPause skips the screen check. The stage stays
                            // at 11 until onPause advances it to 12.
                            GlobalState.lastLaunchedId = voiceAssistIntent.toUri(Intent.URI_INTENT_SCHEME);
                            GlobalState.leavingSesame = true;
                            GlobalState.nothingLaunched = false;

                            Intent scheduledDialogLauncher = new Intent(v.getContext(), DialogLauncherActivity.class);
                            scheduledDialogLauncher.putExtra("ninja.sesame.app.extra.RESOURCE", R.layout.info_03_assist_dialog);
                            SystemHelper.scheduleIntent(v.getContext(), scheduledDialogLauncher, 500L);

                            Analytics.sendEvent("lockscreen", "ftux", "info_instalaunch");

                        } else {
                            // otherwise just finish this stage.
                            setFtuxStage(12);

                        }
                    }
                });

                boolean firstViewLaunchOptions = Prefs.getBoolean("firstrun_view_launchoptions", true);
                if (firstViewLaunchOptions) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_launchoptions");
                }
                Prefs.putBoolean("firstrun_view_launchoptions", false);
                break;

            case 12:
                highlightKeys(null, null, null);
                showFtuxViews(ftuxStage, ftuxComplete);

                // The goodbye OK button only removes the overlay; completion was already stored
                // when the stage ran.
                Button btnGoodbyeOk = (Button) goodbyeOverlay.findViewById(R.id.ftux_btnOk);
                btnGoodbyeOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (goodbyeOverlay.getParent() != null) {
                            lockScreenBackground.removeView(goodbyeOverlay);
                        }
                        boolean firstClick = Prefs.getBoolean("firstrun_click_goodbye", true);
                        if (firstClick) {
                            Analytics.sendEvent("lockscreen", "ftux", "firstrun_click_goodbye");
                        }
                        Prefs.putBoolean("firstrun_click_goodbye", false);
                    }
                });

                // Completion is stored as soon as the goodbye shows. A later onPause then skips
                // stage handling and removes every overlay, and onResume stops re-running the
                // walkthrough.
                Prefs.putBoolean("ftux_complete", true);
                Prefs.putInt("ftux_stage", 13);

                boolean firstViewGoodbye = Prefs.getBoolean("firstrun_view_goodbye", true);
                if (firstViewGoodbye) {
                    Analytics.sendEvent("lockscreen", "ftux", "firstrun_view_goodbye");
                }
                Prefs.putBoolean("firstrun_view_goodbye", false);
                break;

            case 13:
                // nothing to do
                break;

        }
    }

}
