/*
 * Turns horizontal flings into single page steps on a HorizontalScrollView made of equal-width
 * pages. It keeps the current page index itself, scrolls to index times the view's measured width,
 * then reports the direction to its listener.
 */
package za.co.dalveria.chcontrol;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class SimpleGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = CHControl.TAG + " - SimpleGestureDetector";
    /**
     * The page index starts at 0 and is never read back from the scroll view, so it only changes
     * through flings.
     */
    private int mActiveFeature = 0;
    private HorizontalScrollView hsv;
    private int numPages = 0;
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    private SimpleCallBackListener cbl;

    public SimpleGestureDetector(HorizontalScrollView hsv, int numPages, SimpleCallBackListener cbl) {
        super();
        this.hsv = hsv;
        this.numPages = numPages;
        this.cbl = cbl;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // The finger moved left by more than 5 px with more than 300 px/s horizontal speed:
            // advance one page, capped at numPages - 1. Example: 3 pages, width 1080, at page 1
            // goes to page 2 and scrolls to x 2160; at page 2 it stays there.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                int featureWidth = hsv.getMeasuredWidth();
                mActiveFeature = (mActiveFeature < (numPages - 1)) ? mActiveFeature + 1
                        : numPages - 1;
                hsv.smoothScrollTo(mActiveFeature * featureWidth, 0);

                cbl.callback(1);
                return true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                int featureWidth = hsv.getMeasuredWidth();
                mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
                hsv.smoothScrollTo(mActiveFeature * featureWidth, 0);

                cbl.callback(0);
                return true;
            }
        } catch (Exception e) {
            // Any exception, such as a null event or listener, is logged and the fling reported as
            // not handled.
            Log.e(TAG, "There was an error processing the Fling event:" + e.getMessage());
        }
        return false;
    }
}
