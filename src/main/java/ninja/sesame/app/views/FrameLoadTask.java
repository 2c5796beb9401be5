/*
 * Decodes one frame's stored bytes into a drawable on a pool thread so the ticker can show it
 * later. If the ticker found that frame undecoded and set the pending flag, the task clears the
 * flag and reposts the ticker to the main handler. After the task ends, it releases the frame
 * again if the animation stopped in the meantime.
 */
package ninja.sesame.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

class FrameLoadTask extends AsyncTask {
    final FrameTicker ticker;
    final LazyLoadFrameAnimationView.AnimationFrame frame;
    final Context context;

    FrameLoadTask(FrameTicker ticker, LazyLoadFrameAnimationView.AnimationFrame frame, Context context) {
        super();
        this.ticker = ticker;
        this.frame = frame;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return decodeFrame((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        recycleIfStopped((Void) result);
    }

    protected Void decodeFrame(Void... params) {
        if (!ticker.view.animationStopped) {
            Bitmap bmp = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
            // Locks on the frame, as the ticker does, so the ticker never sees a drawable while
            // the pending flag is still changing.
            synchronized (frame) {
                frame.drawable = new BitmapDrawable(context.getResources(), bmp);

                if (ticker.view.frameLoadPending) {
                    ticker.view.frameLoadPending = false;
                    ticker.view.handler.post(ticker.view.frameTicker);
                }
            }
        }
        return null;
    }

    protected void recycleIfStopped(Void result) {
        // Runs on the main thread, so a frame decoded after a stop is freed rather than left
        // holding a bitmap.
        if (ticker.view.animationStopped) {
            ticker.recycleFrame(frame);
        }
    }
}
