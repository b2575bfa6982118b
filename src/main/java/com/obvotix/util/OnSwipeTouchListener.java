/*
 * Turns touch events on a view into a drag callback. onTouch records the touched view and feeds
 * each event to a GestureDetector. The detector's listener reports each scroll to onDrag as the
 * horizontal travel since the down event, expressed as a fraction of that view's width.
 */
package com.obvotix.util;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener  implements View.OnTouchListener {

    private GestureDetector gestureDetector = new GestureDetector(new GestureListener());
    private View parentView;
    
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
    	// Stored before the detector runs because onScroll divides by this view's width, so
    	// scrolls are reported only after onTouch has set it.
    	this.parentView = v;
    	
        return gestureDetector.onTouchEvent(event);
    }

    @SuppressWarnings("unused")
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener 
    {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        
        private int movedDistance = 0;

        @Override
        public boolean onDown(MotionEvent e) 
        {
        	movedDistance = 0;
        	Log.w("InControl", "onDown");
            // Returning true claims the gesture, which GestureDetector needs in order to keep
            // delivering scroll events for it.
            return true;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
        {
        	
        	// Uses the total offset from the down event, not the per-step distanceX. For example,
        	// a finger 150 px right of its start on a 600 px wide view gives 0.25, and 150 px left
        	// gives -0.25.
        	float distancePerc = ((e2.getX() - e1.getX()) / parentView.getWidth());
        	
        	onDrag(distancePerc);
        	
        	Log.w("InControl", "[e3:" + e2.getX() + "] [e1.x:" + e1.getX() + "] [e2.x:" + e2.getX() + "] [X_+_moved:" + (e1.getX() + movedDistance) + "] [moved:" + movedDistance + "] [Perc: " + distancePerc);
        	
        	return true;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) 
        {
	       	Log.w("InControl", "onSingleTapUp");
    		return super.onSingleTapUp(e);
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            return false;
        }
    
    }
    
    /**
     * Empty hook that subclasses override to receive the signed width fraction computed in
     * onScroll.
     */
    public void onDrag(float percentage)
    {
    	
    }
}
