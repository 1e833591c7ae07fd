/*
 * Turns horizontal swipes into whole-page scrolls of one view width each and keeps a row of dot
 * images in step by enlarging the selected dot. setPageIndicator must be called first to set the
 * page count and build the dots. Every touch goes through onTouchEvent, which records the down
 * point and decides on the up point. animation steps back and forth across the pages for automatic
 * paging.
 */
package com.symevio.SymeVio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViewPagerCompatHorizontalScrollView extends HorizontalScrollView {
	
	/**
	 * One dot per page, in page order; indexed by pageSelected.
	 */
	ImageView[] mDots;
	private float downX, downY, upX, upY;

	static final int LEFT = 0;
	static final int RIGHT = 1;
	
	/**
	 * Distance in the event's pixel coordinates; a movement of 5 or less on both axes is not a
	 * swipe.
	 */
	static final int MIN_DISTANCE = 5;

	/**
	 * Used only by animation to remember which way it is stepping.
	 */
	private int direction = RIGHT;
	private Context context;
	private int pageNumber, pageSelected;
	
	private boolean banner;

	public ViewPagerCompatHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		banner = false;
	}

	/**
	 * Intercepting with the same result means a down passes to children (false), while a
	 * recognized swipe on the up is consumed. Because onTouchEvent never calls the superclass, the
	 * built-in drag scrolling never runs; the view moves only by page steps.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return onTouchEvent(event);
	}

	/**
	 * Scrolling by the view width assumes each page is exactly one view wide; on a 1080-pixel-wide
	 * view, page 0 to 1 scrolls 1080 pixels.
	 */
	public void onRightToLeftSwipe() {
		if (pageSelected < pageNumber-1) {
			pageSelected++;
			smoothScrollBy(getWidth(), 0);
			
			// setScaleX exists only from Honeycomb; on older systems all dots keep one size.
			if (Utilities.hasHoneycomb()) {
 				for(int i=0 ; i < pageNumber ; i++) {
					mDots[i].setScaleX(0.5f);
					mDots[i].setScaleY(0.5f);
				}
 				mDots[pageSelected].setScaleX(0.8f);
 				mDots[pageSelected].setScaleY(0.8f);
 			}
		}
	}

	public void onLeftToRightSwipe() { 
		if (pageSelected > 0) {
			pageSelected--;
			smoothScrollBy(-getWidth(), 0);
			
			if (Utilities.hasHoneycomb()) {
 				for(int i=0 ; i < pageNumber ; i++) {
 					mDots[i].setScaleX(0.5f);
 					mDots[i].setScaleY(0.5f);
 				}
 				mDots[pageSelected].setScaleX(0.8f);
 				mDots[pageSelected].setScaleY(0.8f);
 			}
		}
	}
	
	/**
	 * Vertical swipes are consumed but do nothing.
	 */
	public void onTopToBottomSwipe() {   
		
	}

	public void onBottomToTopSwipe() {   
		
	}
	
	public void setPageIndicator(LinearLayout indicator, int nPage) { 
		
		// With 0 or 1 pages no dots are built and mDots stays null; a swipe with pageNumber 0
		// or 1 never indexes it because of the range checks.
		if (nPage > 1) {
		
			// Old dots are removed so that repeated calls replace the row instead of adding to it.
			indicator.removeAllViews();
	
			pageNumber = nPage;
			// New pages start again from the first one, with its dot.
			pageSelected = 0;
			scrollTo(0, 0);
			mDots = new ImageView[pageNumber];
			for(int i=0 ; i < pageNumber ; i++) {
				mDots[i] = new ImageView(context);
				mDots[i].setImageDrawable(context.getResources().getDrawable(R.drawable.icn_dot));
				indicator.addView(mDots[i]);
			}
			
			if (Utilities.hasHoneycomb()) {
	 			for(int i=0 ; i < pageNumber ; i++) {
					mDots[i].setScaleX(0.5f);
					mDots[i].setScaleY(0.5f);
				}
	 			mDots[0].setScaleX(0.8f);
	 			mDots[0].setScaleY(0.8f);
	 		}
		
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			return false;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			// A positive value means the finger moved left. For example, down at 500 and up at 300
			// gives 200, which is a right-to-left swipe to the next page.
			float deltaX = downX - upX;

			float deltaY = downY - upY;

			// swipe vertical
			if (Math.abs(deltaY) > MIN_DISTANCE && Math.abs(deltaY) > Math.abs(deltaX)) {								
				
				if (deltaY < 0) { 
					this.onTopToBottomSwipe();
					return true;
				}
				if (deltaY > 0) { 
					this.onBottomToTopSwipe();
					return true;
				}

			} else {
				
				// swipe horizontal?
				if (Math.abs(deltaX) > MIN_DISTANCE) {

					// left or right
					if (deltaX < 0) {
							this.onLeftToRightSwipe();
							return true;
						}
					if (deltaX > 0) {
							this.onRightToLeftSwipe();
							return true;
						}

				} else {
					return false; // We don't consume the event
				}

			}
			
			return false;

		}
		}
		// Moves and any other actions are not consumed.
		return false;
	}
	
	public void setBanner(boolean b) {
		this.banner = b;
	}
	
	/**
	 * Ping-pongs across the pages. With 3 pages the page goes 0, 1, 2, then direction flips, then
	 * 1, 0 and it flips back. With 0 or 1 page, nothing moves and the direction just toggles.
	 */
	public void animation() {
		if (direction == RIGHT) {
			this.onRightToLeftSwipe();
			if (pageSelected >= pageNumber-1) direction = LEFT;
		} else {
			this.onLeftToRightSwipe();
			if (pageSelected <= 0) direction = RIGHT;
		}
	}
	
}
