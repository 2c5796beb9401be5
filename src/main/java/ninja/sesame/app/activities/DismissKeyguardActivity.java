/*
 * Opens a window flagged to dismiss the keyguard, then finishes itself 500 ms later on the main
 * thread so the lockscreen can be dropped before the screen goes away.
 */
package ninja.sesame.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * Dismisses the system keyguard (aka lockscreen), then finishes after a short delay.
 */
public class DismissKeyguardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The same value is used as both flag and mask, so only the dismiss bit changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
