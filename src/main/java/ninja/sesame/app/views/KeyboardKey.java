package ninja.sesame.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ninja.sesame.app.R;

/**
 * A custom TextView for keyboard keys.
 *
 * This view adds a highlighted drawable state.
 */
public class KeyboardKey extends TextView {
    // constructor overrides that just, well pass along the params we receive
    public KeyboardKey(Context context) { super(context); }
    public KeyboardKey(Context context, AttributeSet attrs) { super(context, attrs); }
    public KeyboardKey(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /**
     * If the view is currently highlighted, then this is true.
     * Otherwise it is false.
     */
    private boolean highlighted;

    /**
     * Lets selectors match a state_highlighted item for this view.
     */
    private static final int[] HIGHLIGHTED_STATE_SET = { R.attr.state_highlighted };

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (highlighted) {
            // Reserves one spare slot in the returned array. mergeDrawableStates writes into that
            // slot and does not grow the array, so without it the extra state would not fit.
            extraSpace += 1;
            int[] drawableState = super.onCreateDrawableState(extraSpace);
            mergeDrawableStates(drawableState, HIGHLIGHTED_STATE_SET);
            return drawableState;
        }
        return super.onCreateDrawableState(extraSpace);
    }

    /**
     * Call this method to set the highlighted state of this view.
     *
     * If this method sets a state that differs from the current state
     * then the view will be refreshed.
     */
    public void setHighlighted(boolean isHighlighted) {
        // Unchanged values return early, so repeated calls don't trigger a drawable refresh.
        if (highlighted != isHighlighted) {
            highlighted = isHighlighted;
            refreshDrawableState();
        }
    }

}
