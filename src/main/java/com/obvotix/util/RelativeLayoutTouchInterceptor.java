/*
 * A RelativeLayout that detects horizontal slides over the list with id dlList and reports them to
 * an OnSlideListener, together with the row under the initial touch. onInterceptTouchEvent keeps a
 * copy of each down event and takes over the gesture once the finger has moved sideways more than
 * twice the touch slop. Later events then go to onTouchEvent, which reports slide progress and the
 * end of the slide. Setting interceptSlides to false turns all of this off.
 */
package com.obvotix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvotix.incontrol.ha.library.R;

public class RelativeLayoutTouchInterceptor extends RelativeLayout {
	
	private Context context;
	
	/**
	 * Copy of the latest down event; row lookups and deltas are measured from it.
	 */
	protected MotionEvent downStart = null;
	
	private OnSlideListener delegate;
	
	public boolean interceptSlides = true;

	public RelativeLayoutTouchInterceptor(Context context) {
		super(context);
		this.context = context;
	}
	
	public RelativeLayoutTouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public RelativeLayoutTouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent event) 
	{
		if (interceptSlides)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					// The previous gesture's copy is recycled before a new down replaces it.
					if (downStart != null)
						downStart.recycle();
					// obtain makes a copy because the framework reuses the passed event after
					// dispatch.
					downStart = MotionEvent.obtain(event);
					
					Log.i("InControl", "Slide: X: " + event.getX() + "; downStartX: " + downStart.getX());
					
					ListView list = (ListView)findViewById(R.id.dlList);
					if (list != null)
					{
						int pos = this.getPosition(list);
						
						if (delegate != null)
							delegate.onSlideStart(pos);
					}
					
					break;
				}
				
				case MotionEvent.ACTION_MOVE:
				{
					float moveDistance = event.getX() - downStart.getX();
					
					ViewConfiguration vc = ViewConfiguration.get(context);
					// With a scaled touch slop of 8 px, for example, a move more than 16 px left
					// or right of the down point steals the gesture from the children. Vertical
					// movement is not counted here.
					if (Math.abs(moveDistance) > 2*vc.getScaledTouchSlop())
						return true;

					return false;
				}
				
				default:
					break;
			}
		}
		
	    return false;  
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (interceptSlides)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				ListView list = (ListView)findViewById(R.id.dlList);
				if (list != null)
				{
					int pos = this.getPosition(list);
					
					if (delegate != null)
						delegate.onSlideStop(pos);
				}
				// The up event ends the slide and is consumed even when the list is not found.
				return true;
			}
			
			float bounds = this.getWidth() / 4;
			bounds = 10;
			
			// A move counts as a slide when it is more than 10 px sideways and at least twice as
			// wide as it is tall. For example, deltaX 30 and deltaY 10 give a ratio of 3, so
			// onSlide receives 30. A purely horizontal move gives an infinite ratio, which passes.
			float deltaX = event.getX() - downStart.getX();
			float deltaY = event.getY() - downStart.getY();
			boolean horizontal = Math.abs(deltaX) > bounds;
			
			float ratio = Math.abs(deltaX/deltaY);
			
			if (horizontal && ratio > 2)
			{
				ListView list = (ListView)findViewById(R.id.dlList);
				if (list != null)
				{
					int pos = this.getPosition(list);
					
					if (delegate != null)
						delegate.onSlide(pos, deltaX);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Maps the down point to a list row, subtracting the list_header height to turn layout
	 * coordinates into list coordinates. pointToPosition returns ListView.INVALID_POSITION when no
	 * row is there.
	 */
	private int getPosition(ListView list) 
	{
		View view = findViewById(R.id.list_header);
		return list.pointToPosition((int)downStart.getX(), (int)(downStart.getY() - view.getHeight()));
	}
	
	public void setOnSlideListener(OnSlideListener delegate)
	{
		this.delegate = delegate;
	}
	
	public interface OnSlideListener
	{
		public void onSlideStart(int position);
		public void onSlide(int position, float delta);
		public void onSlideStop(int position);
	}

}
