/*
 * A ScrollView that, with thumb scrolling on, hides the platform scroll bar and draws its own
 * draggable thumb at the right edge. While dragging, it also shows an overlay with the first
 * character of the subclass's getCurrentSection. Scroll changes place the thumb in proportion to
 * the scroll offset and post a ScrollFade to the handler after 1.5 s without movement. The fade
 * slides the thumb off the edge over 200 ms and then hides it. A touch on the thumb starts a drag,
 * stops any fling, and maps finger movement back to a scroll offset. mThumbY, mThumbVisible,
 * mDragging and mScrollFade.mStarted are shared by the touch, scroll and draw paths.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;

public abstract class FastScrollView extends ScrollView {
	
	/**
	 * Set when the thumb bounds have moved away from the resting right-edge spot (a new drawable
	 * or a fade slide), so onScrollChanged resets them once.
	 */
	private boolean mChangedBounds;
	private Drawable mCurrentThumb;
    private Paint mPaint;
    private RectF mOverlayPos;
    private boolean mDragging, mThumbVisible, mDrawOverlay;
    private Drawable mOverlayDrawable;
    /**
     * mThumbY is the thumb's top relative to the visible viewport, not to the content; drawing
     * adds getScrollY to it.
     */
    private int mOverlaySize, mThumbW, mThumbH, mThumbY;

    private ScrollFade mScrollFade;
    private boolean mScrollCompleted;
    private int mLastScrollPos;
    private String mSectionText;
    private Handler mHandler = new Handler();
	
    /**
     * When false, no custom thumb is drawn and any scroll removes a thumb left over from before.
     */
    boolean mThumbScrolling = false;
    
    public void setThumbScrolling(boolean value) {
    	mThumbScrolling = value;
    	updateThumbScroller();
    }

    private void useThumbDrawable(Drawable drawable) {
        mCurrentThumb = drawable;
        mThumbW = mCurrentThumb.getIntrinsicWidth();
        mThumbH = mCurrentThumb.getIntrinsicHeight();
        // The thumb keeps this fixed half alpha; the fade slides it sideways instead of changing
        // its alpha.
        mCurrentThumb.setAlpha(128);
        mChangedBounds = true;
    }
    
    private void updateThumbScroller() {
    	if (mThumbScrolling) {
    		setVerticalScrollBarEnabled(false);
    	} else {
    		setVerticalScrollBarEnabled(true);
    	}
    	invalidate();
    }

    /**
     * Once started, getAlpha falls linearly from 255 to 0 over 200 ms; at 100 ms it is 255 -
     * 100*255/200 = 255 - 127 = 128.
     */
    public class ScrollFade implements Runnable {
        final static int ALPHA_MAX = 255;
        final static long FADE_DURATION = 200;
        
        long mStartTime;
        long mFadeDuration;
        boolean mStarted;

        void startFade() {
            mFadeDuration = FADE_DURATION;
            mStartTime = SystemClock.uptimeMillis();
            mStarted = true;
        }

        int getAlpha() {
            if (!mStarted) {
                return ALPHA_MAX;
            }
            long now = SystemClock.uptimeMillis();
            if (now > mStartTime + mFadeDuration) {
                return 0;
            }
            return (int) (ALPHA_MAX - (now - mStartTime) * ALPHA_MAX / mFadeDuration);
        }

        /**
         * Runs once per post: it starts the fade and invalidates the thumb strip, and draw keeps
         * invalidating that strip until alpha reaches 0.
         */
        public void run() {
            if (!mStarted) {
                startFade();
                FastScrollView.this.invalidate();
            }

            if (getAlpha() > 0) {
                int y = mThumbY;
                int viewWidth = getWidth();
                FastScrollView.this.invalidate(viewWidth - mThumbW, getScrollY() + y, viewWidth, y + mThumbH + getScrollY());
            } else {
                mStarted = false;
                removeThumb();
            }
        }

    }


	public FastScrollView(Context context) {
		super(context);
		init(context);
	}
	
    private void init(Context context) {
        // Overlay square side; the text size is half of it.
        mOverlaySize = Utils.scale(104);
        final Resources res = context.getResources();
        useThumbDrawable(res.getDrawable(R.drawable.thumb_scroll));
        mOverlayDrawable = res.getDrawable(R.drawable.dialog_full_dark);
    	mScrollCompleted = true;
        // A ViewGroup skips its own drawing by default; clearing that flag lets the draw override
        // paint the thumb.
        setWillNotDraw(false);
        mOverlayPos = new RectF();
        mScrollFade = new ScrollFade();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mOverlaySize / 2);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void removeThumb() {
        if (mThumbVisible) {
            mThumbVisible = false;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mThumbVisible && mThumbScrolling) {
            int y = mThumbY;
            int viewWidth = getWidth();
            // -1 means no fade is running, which falls through to the final branch and keeps the
            // thumb strip redrawing.
            int alpha = -1;
            if (mScrollFade.mStarted) {
                alpha = mScrollFade.getAlpha();
                // The thumb slides right as alpha drops; with a 40 px thumb at alpha 128, left =
                // width - 5120/255 = width - 20, so it is half hidden, and at 0 it is fully
                // off-screen.
                int left = viewWidth - (mThumbW * alpha) / 255; 
                mCurrentThumb.setBounds(left,0, left+mThumbW, mThumbH);
                mChangedBounds = true;
            }
            // Thumb bounds start at y 0, so the canvas is shifted to the scrolled viewport plus
            // mThumbY and then shifted back for the overlay drawing.
            canvas.translate(0, getScrollY() + y);
            mCurrentThumb.draw(canvas);
            canvas.translate(0, -(getScrollY() + y));
            if (mDragging && mDrawOverlay) {
            	canvas.translate(0, getScrollY());
            	mOverlayDrawable.draw(canvas);
                final Paint paint = mPaint;
                float descent = paint.descent();
                final RectF rectF = mOverlayPos;
                // The text is centred on the overlay square; with a 104 px square the 52 px text
                // has its baseline at centre + 26 - descent, which roughly centres the glyph
                // vertically.
                canvas.drawText(mSectionText, (int) (rectF.left + rectF.right) / 2,
                		(int) (rectF.bottom + rectF.top) / 2 + mOverlaySize / 4 - descent, paint);
            	canvas.translate(0, -getScrollY());
            } else if (alpha == 0) {
                mScrollFade.mStarted = false;
                removeThumb();
            } else {
                // Requesting another redraw of the thumb strip is what drives the fade frame by
                // frame.
                invalidate(viewWidth - mThumbW, getScrollY() + y, viewWidth, y + mThumbH + getScrollY());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mCurrentThumb != null)
            mCurrentThumb.setBounds(w - mThumbW, 0, w, mThumbH);
        RectF rectF = mOverlayPos;
        // The overlay square is centred horizontally, a tenth of the way down; e.g. w 480, h 800,
        // side 104 gives left 188, top 80.
        rectF.left = (w - mOverlaySize) / 2;
        rectF.right = rectF.left + mOverlaySize;
        rectF.top = h / 10;
        rectF.bottom = rectF.top + mOverlaySize;
        mOverlayDrawable.setBounds((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    private int getContentHeight() {
        // Content height is the first child's measured height, or 0 with no child.
        return (getChildCount() >= 1) ? getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!mThumbScrolling) {
	    	removeThumb();        	
        } else {
	        // While dragging, the touch handler sets mThumbY itself, so scroll-driven placement is
	        // skipped.
	        if ((getContentHeight() > getMeasuredHeight()) && !mDragging) {
	            // This maps t over 0..(content - viewport) onto 0..(height - thumb); e.g. height
	            // 800, thumb 50, content 2400, t 800 gives 750*800/1600 = 375.
	            mThumbY = ((getHeight() - mThumbH) * t) / (getContentHeight() - getMeasuredHeight());
	            if (mChangedBounds) {
	            	int viewWidth = getWidth();
	                mCurrentThumb.setBounds(viewWidth - mThumbW, 0, viewWidth, mThumbH);
	                mChangedBounds = false;
	            }
	        }
	        mScrollCompleted = true;
	        if (t != mLastScrollPos) {
	            mLastScrollPos = t;
	            if (!mThumbVisible || mScrollFade.mStarted)
	                mThumbVisible = true;
	            // Each new scroll position cancels a pending or running fade and restarts the 1.5
	            // s idle timer, except during a drag, where releasing the finger schedules it.
	            mHandler.removeCallbacks(mScrollFade);
	            mScrollFade.mStarted = false;
	            if (!mDragging)
	                mHandler.postDelayed(mScrollFade, 1500);
	        }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down press inside the visible thumb's box claims the gesture before the children see
        // it and starts a drag.
        boolean intercepted;
        if (mThumbVisible && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > getWidth() - mThumbW && 
        		ev.getY() >= mThumbY && ev.getY() <= mThumbY + mThumbH)
            intercepted = mDragging = true;
        else
            intercepted = super.onInterceptTouchEvent(ev);
        
        return intercepted;
       
    }


    /**
     * position is a fraction of the scroll range; 0.5 with content 2400 and viewport 800 scrolls
     * to y 800. Then only the first character of the current section is shown, and a null or empty
     * section hides the overlay.
     */
    private void scrollTo(float position) {
        if (getContentHeight() > getMeasuredHeight())
            scrollTo(0, (int) ((getContentHeight() - getMeasuredHeight()) * position));
    
        String text = getCurrentSection();
        if (text != null && text.length() > 0) {
            mDrawOverlay = true;
            mSectionText = text.substring(0, 1);
            invalidate();
        } else {
            mDrawOverlay = false;
        }        
    }

    public abstract String getCurrentSection();
    
    private void cancelFling() {
    	// Cancel a scroller ScrollView may have
    	if (getChildCount() >= 1) {
	    	// With no child, nothing is sent; the obtained event is recycled after dispatch.
	    	MotionEvent newEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
	    	getChildAt(0).onTouchEvent(newEvent);
	    	newEvent.recycle();
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > getWidth() - mThumbW && 
        		event.getY() >= mThumbY && event.getY() <= mThumbY + mThumbH) {
            mDragging = true;
            cancelFling();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mDragging) {
                mDragging = false;
                final Handler handler = mHandler;
                handler.removeCallbacks(mScrollFade);
                handler.postDelayed(mScrollFade, 1000);
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && mDragging) {
            int viewHeight = getHeight();
            // The thumb's bottom edge follows 10 px below the finger, clamped so the thumb stays
            // inside the view.
            mThumbY = (int) event.getY() - mThumbH + 10;
            if (mThumbY < 0) {
                mThumbY = 0;
            } else if (mThumbY + mThumbH > viewHeight) {
                mThumbY = viewHeight -  mThumbH;
            }
            if (mScrollCompleted) {
                // Converts the thumb position to a scroll fraction; e.g. viewHeight 800, thumb 50,
                // mThumbY 375 gives 0.5.
                scrollTo((float) mThumbY / (viewHeight - mThumbH));
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
