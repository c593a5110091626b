/*
 * A TextView with optional left and right icons, text 1.5 times its starting size, vertical
 * centering, and full parent width inside a LinearLayout. setFocusDisplay can make it a focusable,
 * clickable item that paints the platform list-selector background behind the text while focused
 * or pressed.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pocketinformant.Utils;

public class IconLabel extends TextView {
    Drawable mBgFocusDrawable;

    boolean mDrawFocus;
    
    public IconLabel(Context ctx, Drawable iconLeft, Drawable iconRight) {
        super(ctx);
        
        setCompoundDrawablesWithIntrinsicBounds(iconLeft, null, iconRight, null);
        
        // getTextSize returns pixels while setTextSize(float) takes sp, so the enlarged pixel
        // value goes through Utils.unScaleFloat first.
        setTextSize(Utils.unScaleFloat(getTextSize() * 1.5f));
        
        setGravity(Gravity.CENTER_VERTICAL);
        
        mDrawFocus = false;
        
        // Pinned to one pressed/focused state set so it always shows its highlight look when
        // painted.
        mBgFocusDrawable = ctx.getResources().getDrawable(android.R.drawable.list_selector_background);

        mBgFocusDrawable.setState(new int[] { 
                android.R.attr.state_enabled, 
                android.R.attr.state_focused, 
                android.R.attr.state_window_focused, 
                android.R.attr.state_pressed });   
        
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Focusability, clickability and the highlight are switched together.
     */
    public void setFocusDisplay(boolean enable) {
        setFocusable(enable);
        setClickable(enable);
        mDrawFocus = enable;
    }
    
    @Override
    protected void onDraw(Canvas c) {
        if (mDrawFocus && (isFocused() || isPressed())) {
            mBgFocusDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
            mBgFocusDrawable.draw(c);
        }
        
        // The highlight is painted first so the text and icons from super draw on top of it.
        super.onDraw(c);
    }
    
    /**
     * Redraws after every touch event so the highlight follows the press state.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event); 

        postInvalidate();
        
        return result;
    }    
}
