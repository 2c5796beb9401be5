package ninja.sesame.app.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ninja.sesame.app.util.SystemHelper;

/**
 * Exposes xFraction and yFraction as animatable properties in screen fractions. For example, 0.5
 * on a 1080 px wide screen puts x at 540.
 */
public class SlidingFrameLayout extends FrameLayout {

    public SlidingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScreenSize();
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreenSize();
    }

    public SlidingFrameLayout(Context context) {
        super(context);
        initScreenSize();
    }

    /**
     * Filled once at construction and never updated afterwards.
     */
    private Point screenSize = new Point();

    private void initScreenSize() {
        SystemHelper.getScreenSize(screenSize);
    }

    // this creates a property where you can animate the x position of
    // this view, specified as a fraction of the screen width

    public float getXFraction() {
        // The result is relative to the screen width, not the parent's width.
        return this.getX() / this.screenSize.x;
    }

    public void setXFraction(float xFraction) {
        this.setX(screenSize.x * xFraction);
    }

    // same as xFraction but for Y position
    public float getYFraction() {
        return this.getY() / this.screenSize.y;
    }

    public void setYFraction(float yFraction) {
        this.setY(screenSize.y * yFraction);
    }

}
