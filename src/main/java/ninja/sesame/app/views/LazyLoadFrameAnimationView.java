/*
 * Extends ImageView to play a frame animation listed in an XML resource while keeping only a few
 * frames decoded at once. Preloading reads each item's raw bytes and duration into a shared list
 * on a pool thread. Starting sets the index to zero and posts a FrameTicker to the main handler,
 * which shows frames, schedules FrameLoadTask decodes and reposts itself. The ticker, the tasks
 * and this view share currentFrame, frameLoadPending and animationStopped. Stopping, the time
 * limit, a finished run or a draw failure all lead to showLastFrame, which notifies once and
 * decodes the final frame.
 */
package ninja.sesame.app.views;

import org.apache.commons.io.IOUtils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ninja.sesame.app.DebugLog;

/**
 * Extension to ImageView that does lazy loading of frames.
 *
 * Frames are described using a standard XML file. They will be pre-loaded, but then will be
 * decoded and discarded as needed in order to save memory.
 */
public class LazyLoadFrameAnimationView extends ImageView {

    // ***********************
    //** constructors
    // ***********************

    public LazyLoadFrameAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyLoadFrameAnimationView(Context context) {
        this(context, null);
    }

    public LazyLoadFrameAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs == null) {
            return;
        }
        // Reads the custom animSrc attribute; when it is set, preloading starts during
        // construction, so frames may still be arriving when startAnimation is called.
        int attrAnimId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "animSrc", -1);
        if (attrAnimId != -1) {
            preloadFrames(attrAnimId);
        }
    }

    // ***********************
    //** other members
    // ***********************

    private boolean completeNotified = false;
    private Runnable onCompleteRunnable = null;
    private boolean lastFrameShown = false;

    /**
     * Callback for when this view has completed it's animation.
     */
    public void setOnCompleteRunnable(Runnable runnable) {
        this.onCompleteRunnable = runnable;
        // Resets the flag so a newly set callback is notified again by the next showLastFrame
        // call.
        completeNotified = false;
    }

    /**
     * Zero or less means no limit; startAnimation and the ticker only act on positive values, in
     * milliseconds.
     */
    long maxAnimTime = -1L;

    public void setMaxAnimTime(long maxAnimTime) {
        this.maxAnimTime = maxAnimTime;
    }

    // ***********************
    //** onDraw
    // ***********************

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
            DebugLog.sendRemoteEcho("WARN: failed to draw animation frame in %s: %s",
                    getClass().getSimpleName(), t.getLocalizedMessage());
            showLastFrame();
        }
    }

    /**
     * Holds one frame: its display time, its encoded bytes, and a drawable that is non-null only
     * while decoded; FrameLoadTask and FrameTicker lock on the instance around the drawable.
     */
    class AnimationFrame {
        long durationMs;
        byte[] data;
        Drawable drawable;

        private AnimationFrame() {}
    }

    /**
     * Synchronized because the preload thread appends while the main thread reads the size and
     * entries.
     */
    List<AnimationFrame> frames = Collections.synchronizedList(new ArrayList<AnimationFrame>());

    // ***********************
    //** preloading
    // ***********************

    public void preloadFrames(int resId) {

        AsyncTask preLoadTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadFrames(params);
            }

            protected Void loadFrames(Object... args) {
                Context context = (Context) args[0];
                int resId = (Integer) args[1];

                XmlResourceParser xml = null;
                try {
                    Resources resources = context.getResources();
                    xml = resources.getXml(resId);
                    int eventType = xml.getEventType();
                    while (eventType != XmlResourceParser.END_DOCUMENT) {
                        if(eventType == XmlResourceParser.START_TAG) {
                            if (xml.getName().equals("item")) {
                                // Items without a duration attribute last 100 ms.
                                int duration = 100;
                                int drawableId = -1;
                                for (int i=0; i<xml.getAttributeCount(); i++) {
                                    String attrName = xml.getAttributeName(i);
                                    if (attrName.equals("drawable")) {
                                        // the value comes back in the form: @2130903075
                                        // so we cut off the @, then parse the int
                                        String drawableIdText = xml.getAttributeValue(i).substring(1);
                                        drawableId = Integer.parseInt(drawableIdText);

                                    } else if (attrName.equals("duration")) {
                                        duration = xml.getAttributeIntValue(i, duration);
                                    }
                                }
                                // Items with no drawable attribute are skipped; next must be
                                // called before continue, or the loop would see the same tag
                                // forever.
                                if (drawableId == -1) {
                                    eventType = xml.next();
                                    continue;
                                }
                                AnimationFrame frame = new AnimationFrame();
                                frame.durationMs = duration;
                                // The whole encoded file is kept in memory; only the decoding is
                                // deferred.
                                try (InputStream frameStream = resources.openRawResource(drawableId)) {
                                    frame.data = IOUtils.toByteArray(frameStream);
                                }
                                frames.add(frame);
                            }
                        }
                        eventType = xml.next();
                    }
                } catch(Throwable t) {
                    DebugLog.logError("ERROR: could not pre-load animation frames");
                    DebugLog.logStackTrace(t);
                } finally {
                    if (xml != null) {
                        xml.close();
                    }
                }


                return null;
            }
        };

        // The context and resource id arrive in loadFrames as args[0] and args[1].
        preLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext(), resId);
    }

    // ***********************
    //** animation
    // ***********************

    Handler handler = new Handler(Looper.getMainLooper());
    Runnable frameTicker = new FrameTicker(this);
    /**
     * Index of the next frame to show; -1 until startAnimation runs, and the ticker increments it
     * after each frame is set.
     */
    int currentFrame = -1;
    /**
     * Set by the ticker when the current frame is not decoded yet; the FrameLoadTask for the next
     * frame clears it and reposts the ticker.
     */
    boolean frameLoadPending = false;
    boolean animationStopped = false;

    /**
     * Starts the animation.
     */
    public void startAnimation() {
        DebugLog.logDebug("starting animation: %d frames", frames.size());
        // With no frames, for instance before preloading has added any, only the completion
        // callback is posted.
        if (frames.isEmpty()) {
            showLastFrame();
            return;
        }

        // A separate timeout enforces maxAnimTime even while the ticker is waiting on a decode.
        if (maxAnimTime > 0L) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAnimation();
                    showLastFrame();
                }
            }, maxAnimTime);
        }

        animationStopped = false;
        currentFrame = 0;
        handler.post(frameTicker);
    }

    /**
     * Stops the animation from continuing.
     */
    public void stopAnimation() {
        // Only sets the flag; the ticker and load tasks check it on their next run and release
        // their frames.
        animationStopped = true;
    }

    /**
     * Shows the last frame of the animation.
     *
     * Also notifies the onCompleteRunnable if needed.
     */
    final void showLastFrame() {
        // completeNotified keeps the callback to at most one post per setOnCompleteRunnable call.
        if (!completeNotified && onCompleteRunnable != null) {
            handler.post(onCompleteRunnable);
            completeNotified = true;
        }

        // Returns early once shown, so repeated calls from the timeout, the ticker and onDraw
        // decode the final frame only once.
        if (lastFrameShown || frames.isEmpty()) {
            return;
        }

        AnimationFrame lastFrame = frames.get(frames.size() - 1);
        // Decoded apart from the ticker's frames, so recycleFrame never recycles this bitmap.
        Bitmap lastFrameBmap = BitmapFactory.decodeByteArray(lastFrame.data, 0, lastFrame.data.length);
        Drawable drawable = new BitmapDrawable(getContext().getResources(), lastFrameBmap);
        setImageDrawable(drawable);
        lastFrameShown = true;
    }
}
