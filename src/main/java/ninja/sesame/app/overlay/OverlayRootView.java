/*
 * Turns the back key into an overlay reset: it starts OverlayService with the reset intent and
 * reports the key as handled. Every other key goes through normal RelativeLayout dispatch.
 */
package ninja.sesame.app.overlay;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import ninja.sesame.app.Sesame;

/**
 * Root view that handles back button press.
 */
public class OverlayRootView extends RelativeLayout {
    public OverlayRootView(Context context) {
        super(context);
    }

    public OverlayRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // The key action is not checked, so both the press and the release start the reset intent,
        // and the back key never reaches child views.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent resetIntent = OverlayService.resetIntent();
            Sesame.getContext().startService(resetIntent);

            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }
}
