/*
 * Turns touches on a view into swipe callbacks. onTouch passes each event to a GestureDetector,
 * whose handler sorts a fling by its main axis and calls the matching overridable method. Up and
 * down do nothing unless overridden.
 */
package app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {

    //region Fields
    private final GestureDetector gestureDetector;
    //endregion


    public SwipeListener(Context context) {
        this.gestureDetector = new GestureDetector(context, new SwipeGestureHandler());
    }

    //region Public Overridable
    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeRight() {
        throw null;
    }

    public void onSwipeUp() { }
    public void onSwipeDown() { }
    //endregion

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whether the detector consumed the event.
        return gestureDetector.onTouchEvent(event);
    }


    //region private class
    private final class SwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown is what keeps the detector tracking the gesture, so that
         * onFling can fire.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * The axis with the larger travel is chosen, and a swipe needs more than 100 pixels of
         * travel and more than 100 pixels per second along that axis. For example, dx -150, dy 30
         * and vx -400 call onSwipeLeft. Exceptions, including those thrown by the callbacks, are
         * printed and the fling is reported as not handled.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                        result = true;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }
    }
    //endregion
}
