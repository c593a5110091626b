/*
 * Focusable, clickable view that draws one icon stretched to fill the view minus its margins, with
 * the platform list-selector background behind it while focused or pressed, unless
 * setDrawFocus(false) was called. Its size is the icon's intrinsic size plus a margin on each
 * side, or an explicit override size. The checked flag is only stored and read back, and does not
 * change drawing.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class IconButton extends View {
    Drawable mIcon;
    
    boolean mChecked;

    /**
     * 0 for both means no override.
     */
    int mOverrideWidth;
    int mOverrideHeight;
    
    int mXMargin;
    int mYMargin;

    Drawable mBgFocusDrawable;

    boolean mDrawFocus;
    
    public IconButton(Context ctx, Drawable icon) {
        this(ctx, icon, 0);
    }
    
    public IconButton(Context ctx, Drawable icon, int margin) {
        super(ctx);
        
        setBackgroundColor(0);

        mChecked = false;
        
        mIcon = icon;

        mXMargin = margin;
        mYMargin = margin;
        
        // The selector is pinned to one pressed/focused state set, so it always shows its
        // highlight look; onDraw decides when to paint it.
        mBgFocusDrawable = ctx.getResources().getDrawable(android.R.drawable.list_selector_background);

        mBgFocusDrawable.setState(new int[] { 
                android.R.attr.state_enabled, 
                android.R.attr.state_focused, 
                android.R.attr.state_window_focused, 
                android.R.attr.state_pressed });   
        
        mDrawFocus = true;

        mOverrideWidth = 0;
        mOverrideHeight = 0;
        
        setFocusable(true);
        setClickable(true);
    }

    /**
     * Stores the margins only; they take effect at the next measure and draw.
     */
    public void setMargin(int margin) {
        mXMargin = margin;
        
        mYMargin = margin;
    }

    public void setMargin(int xMargin, int yMargin) {
        mXMargin = xMargin;
        
        mYMargin = yMargin;
    }
    
    public void setIcon(Drawable icon) {
        mIcon  = icon;
        
        invalidate();
    }
    
    public void setIcon(int iconResId) {
        setIcon(getContext().getResources().getDrawable(iconResId));
    }
    
    public Drawable getIcon() {
        return mIcon;
    }
    
    /**
     * Takes effect at the next measure.
     */
    public void setOverrideSize(int width, int height) {
        mOverrideWidth = width;
        mOverrideHeight = height;
    }
    
    public void setDrawFocus(boolean draw) {
        mDrawFocus = draw;
    }
    
    public boolean isChecked() {
        return mChecked;
    }
    
    public void setChecked(boolean value) {
        mChecked = value;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an icon and without an override the view is 0x0. A nonzero width or height uses
        // both override values, so (48,0) gives 48 wide and 0 high. Otherwise a 32x32 icon with
        // margin 4 gives 40x40.
        if ((mIcon == null) ||
            (mOverrideWidth != 0 || mOverrideHeight != 0)) {
            setMeasuredDimension(mOverrideWidth, mOverrideHeight);
        } else
            setMeasuredDimension(
                    mXMargin * 2 + mIcon.getIntrinsicWidth(), 
                    mYMargin * 2 + mIcon.getIntrinsicHeight());
    }

    @Override
    protected void onDraw(Canvas c) {
        if ((isFocused() || isPressed()) && mDrawFocus) {
            mBgFocusDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
            mBgFocusDrawable.draw(c);
        }
        
        if (mIcon != null) {
            // The icon is stretched to the area inside the margins, not drawn at its intrinsic
            // size.
            mIcon.setBounds(new Rect(mXMargin, mYMargin, getWidth() - mXMargin, getHeight() - mYMargin));
            mIcon.draw(c);
        }
    }

    /**
     * super sets the pressed state. The view clears it on up or cancel and redraws so the focus
     * background follows the press.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event); 

        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            setPressed(false);
        }

        postInvalidate();

        return result;
    }
    
}
