package ninja.sesame.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

/**
 * Runs on the main looper once per frame. It shows the current frame, frees the previous one,
 * starts decoding the next, then reposts itself after the current frame's duration.
 */
class FrameTicker implements Runnable {
    final LazyLoadFrameAnimationView view;

    FrameTicker(LazyLoadFrameAnimationView view) {
        this.view = view;
        // -1 means not started; it is set when frame 0 is decoded.
        this.frameStartTime = -1L;
    }

    private long frameStartTime;

    final void recycleFrame(LazyLoadFrameAnimationView.AnimationFrame frame) {
        if (frame == null) {
            return;
        }
        if (frame.drawable == null) {
            return;
        }

        ((BitmapDrawable) frame.drawable).getBitmap().recycle();
        frame.drawable = null;
    }

    @Override
    public void run() {
        Context context = view.getContext();
        LazyLoadFrameAnimationView.AnimationFrame prev = null;
        LazyLoadFrameAnimationView.AnimationFrame current = null;
        LazyLoadFrameAnimationView.AnimationFrame next = null;

        if (view.currentFrame > 0) {
            prev = view.frames.get(view.currentFrame - 1);
        }
        if (view.currentFrame < view.frames.size()) {
            current = view.frames.get(view.currentFrame);
        }
        if (view.currentFrame < view.frames.size() - 1) {
            next = view.frames.get(view.currentFrame + 1);
        }

        if (!view.animationStopped) {
            // Frame 0 is decoded synchronously so the time limit counts from when it can actually
            // be shown.
            if (view.currentFrame == 0) {
                // load first frame just so that we get the timer started right
                assert(current != null);
                Bitmap bmp = BitmapFactory.decodeByteArray(current.data, 0, current.data.length);
                current.drawable = new BitmapDrawable(context.getResources(), bmp);
                frameStartTime = System.currentTimeMillis();
            }
        }

        // Measured from frame 0, not from the start of each frame.
        long lifetime = System.currentTimeMillis() - frameStartTime;
        // once stopped or past the max animation time, release the loaded frames
        if (view.animationStopped || (view.maxAnimTime > 0L && lifetime >= view.maxAnimTime)) {
            recycleFrame(prev);
            recycleFrame(current);
            recycleFrame(next);
            view.animationStopped = true;
        }

        boolean prevShown = false;
        if (!view.animationStopped && current != null) {
            synchronized (current) {
                if (current.drawable != null) {
                    view.setImageDrawable(current.drawable);
                    view.currentFrame++;
                } else {
                    // the current frame is not decoded yet; the frame load task
                    // will post the ticker again once it is
                    view.frameLoadPending = true;
                    // The previous frame stays on screen while waiting, so it must not be recycled
                    // yet.
                    prevShown = true;
                }
            }
        }

        // clean up any lingering frames, unless the previous one is still shown
        if (!prevShown) {
            recycleFrame(prev);
        }

        // While a load is pending, that task reposts the ticker, so starting another decode here
        // would duplicate work.
        if (!view.animationStopped && next != null && !view.frameLoadPending) {
            // start up a task to decode the next frame
            FrameLoadTask decodeTask = new FrameLoadTask(this, next, context);
            decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        if (!view.animationStopped && current != null) {
            if (!view.frameLoadPending) {
                // without checking for frameLoadPending, multiple frame load tasks could start up
                // each ticker might schedule the frame load task, once they are all finished, job one
                //   will start the ticker and the rest will be no-ops
                view.handler.postDelayed(view.frameTicker, current.durationMs);
            }
        } else {
            // Reached once stopped, or past the end, where current is null because currentFrame
            // equals frames.size().
            view.showLastFrame();
        }
    }
}
