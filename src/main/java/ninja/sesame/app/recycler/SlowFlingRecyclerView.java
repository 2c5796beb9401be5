/*
 * A RecyclerView whose vertical flings start at two thirds of the requested velocity, so flung
 * lists scroll more slowly.
 */
package ninja.sesame.app.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SlowFlingRecyclerView extends RecyclerView {
    public SlowFlingRecyclerView(Context c, AttributeSet as) {
        this(c, as, 0);
    }

    public SlowFlingRecyclerView(Context c, AttributeSet as, int defStyle) {
        super(c, as, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // 2/3f is a float, and the compound assignment casts the product back to int by
        // truncating, so 3000 becomes 2000 and 100 becomes 66.
        velocityY *= 2/3f;
        return super.fling(velocityX, velocityY);
    }
}
