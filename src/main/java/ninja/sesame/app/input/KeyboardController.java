/*
 * Turns taps on an on-screen letter keyboard into a search query and switches the results list
 * between search mode and its previous content. bindKeys wires the clear, backspace and three
 * letter-row views to one listener. bindViews finds the query display and hides it, and attach
 * supplies the results RecyclerView and both adapters; both must run before any onClick, which
 * dereferences those fields. Each click edits a fixed char buffer, animates the query display open
 * or closed, and posts a shared QueryUpdater to the main thread that hands the buffer to the
 * SearchAdapter.
 */
package ninja.sesame.app.input;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.models.KeyboardKeysMap;
import ninja.sesame.app.util.Analytics;

public class KeyboardController implements View.OnClickListener {
    /**
     * Each child of the three rows gets the listener; a child whose id is not in KeyboardKeysMap
     * still reaches onClick but only triggers haptics and a scroll to the top.
     */
    public static void bindKeys(ViewGroup layout, View.OnClickListener listener) {
        layout.findViewById(R.id.btnClear).setOnClickListener(listener);
        layout.findViewById(R.id.key_Backspace).setOnClickListener(listener);

        ViewGroup rowLayout = (LinearLayout) layout.findViewById(R.id.keysFirstRow);
        for(int i = 0; i < rowLayout.getChildCount(); i++) {
            rowLayout.getChildAt(i).setOnClickListener(listener);
        }

        rowLayout = (LinearLayout) layout.findViewById(R.id.keysSecondRow);
        for(int i = 0; i < rowLayout.getChildCount(); i++) {
            rowLayout.getChildAt(i).setOnClickListener(listener);
        }

        rowLayout = (LinearLayout) layout.findViewById(R.id.keysThirdRow);
        for(int i = 0; i < rowLayout.getChildCount(); i++) {
            rowLayout.getChildAt(i).setOnClickListener(listener);
        }
    }

    private ViewGroup queryDisplay;
    private TextView queryText;
    private RecyclerView.Adapter previousAdapter;
    private RecyclerView resultsView;
    private SearchAdapter searchAdapter;

    /**
     * Fixed 128-slot buffer; only the first queryLength chars form the query, and later slots may
     * still hold stale characters.
     */
    private char[] queryChars = new char[128];
    private int queryLength = 0;

    /**
     * Set only for the duration of clear(), so onClick skips haptics and closes the display
     * without animation or analytics.
     */
    private boolean clearing = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private QueryUpdater updater = new QueryUpdater();

    public void bindViews(ViewGroup layout) {
        // starts hidden, as if the keyboard is closed
        queryDisplay = (ViewGroup) layout.findViewById(R.id.queryDisplay);
        queryText = (TextView) layout.findViewById(R.id.txtQuery);
        queryText.setText("");

        // Scale 0 matches the starting point of the open animation in onClick.
        queryDisplay.setVisibility(View.GONE);
        queryDisplay.setScaleY(0f);
    }

    public void attach(RecyclerView resultsView, SearchAdapter searchAdapter, RecyclerView.Adapter previousAdapter) {
        this.resultsView = resultsView;
        this.searchAdapter = searchAdapter;
        this.previousAdapter = previousAdapter;
    }

    /**
     * Reuses the clear-button path of onClick, with btnClear looked up inside the query display;
     * the flag is reset afterwards so later real taps get haptics and animation again.
     */
    public void clear() {
        clearing = true;
        onClick(queryDisplay.findViewById(R.id.btnClear));
        clearing = false;
    }

    /**
     * Returns a new array of exactly queryLength chars, so callers don't see later edits to the
     * buffer.
     */
    public char[] getQuery() {
        final char[] queryCopy = new char[queryLength];
        System.arraycopy(queryChars, 0, queryCopy, 0, queryLength);
        return queryCopy;
    }

    @Override
    public void onClick(View view) {
        if (!clearing) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }

        final int id = view.getId();
        // Display visibility stands for whether the keyboard is open; the two flags are compared
        // after the key is handled to detect opening or closing.
        boolean shouldShowDisplay = queryDisplay.getVisibility() == View.VISIBLE;
        boolean wasShowingDisplay = shouldShowDisplay;
        boolean shouldUpdateQuery = false;

        if (id == R.id.btnClear) {
            queryLength = 0;
            shouldUpdateQuery = true;
            shouldShowDisplay = false;
        }

        // Backspace on an empty query drops to -1, is clamped back to 0 and closes the display;
        // otherwise it shortens the query by one, e.g. length 2 becomes 1, and keeps the display
        // open.
        if (id == R.id.key_Backspace) {
            --queryLength;
            if (queryLength < 0) {
                queryLength = 0;
                shouldShowDisplay = false;
            } else {
                shouldShowDisplay = true;
            }

            shouldUpdateQuery = true;
        } else if (KeyboardKeysMap.containsKey(id)) {
            queryChars[queryLength] = KeyboardKeysMap.get(id);
            // Length is capped at 127, so once the buffer is that full each further key overwrites
            // the last slot.
            queryLength = Math.min(queryLength + 1, queryChars.length - 1);
            shouldUpdateQuery = true;
            shouldShowDisplay = true;
        }

        // look for state change before and after
        if (shouldShowDisplay && !wasShowingDisplay) {
            Analytics.sendEvent(GlobalState.launchSource,"sesame_ui","open_keyboard");

            queryDisplay.setVisibility(View.VISIBLE);
            queryDisplay.setScaleY(0f);
            queryDisplay.animate()
                    .scaleY(1f)
                    .setDuration(300)
                    .setListener(null);
        }

        if (!shouldShowDisplay && wasShowingDisplay) {
            // When clearing programmatically the display is hidden at once, with no close event
            // sent.
            if (clearing) {
                queryDisplay.setVisibility(View.GONE);
                resultsView.setAdapter(previousAdapter);
            } else {
                Analytics.sendEvent(GlobalState.launchSource, "sesame_ui", "close_keyboard");
                queryDisplay.setScaleY(1f);
                queryDisplay.animate()
                        .scaleY(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                queryDisplay.setVisibility(View.GONE);
                            }
                        });
                // The previous adapter is restored as the close animation starts, not when it
                // ends.
                resultsView.setAdapter(previousAdapter);
            }
        }

        if (shouldUpdateQuery) {
            queryText.setText(queryChars, 0, queryLength);
            // When the display is closing the updater is armed with false, so its run does nothing
            // and the previous adapter stays in place.
            updater.setPendingUpdate(shouldShowDisplay);
            // The single updater instance is posted, so several taps before it runs all see the
            // latest buffer and flag.
            handler.post(updater);
        }

        resultsView.scrollToPosition(0);
    }


    /**
     * Runs on the main looper after the click handler returns; it swaps in the search adapter if
     * another one is showing, then passes the live buffer itself, not a copy, with its current
     * length.
     */
    private class QueryUpdater implements Runnable {
        private boolean pendingUpdate = false;

        public void setPendingUpdate(boolean pendingUpdate) {
            this.pendingUpdate = pendingUpdate;
        }

        @Override
        public void run() {
            if (pendingUpdate) {
                if (!(resultsView.getAdapter() instanceof SearchAdapter)) {
                    resultsView.setAdapter(searchAdapter);
                }

                ((SearchAdapter) resultsView.getAdapter()).updateQuery(queryChars, queryLength);
            }
        }
    }
}
