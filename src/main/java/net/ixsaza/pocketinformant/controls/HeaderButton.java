/*
 * Draws a button from two drawable resources, swapping to the active one while pressed, with an
 * optional icon centered one pixel low. Its size is fixed at construction from the normal
 * background's intrinsic size, and onMeasure reports that size whatever the parent allows. Touch
 * handling clears the pressed state on release or cancel and redraws after every event.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import net.ixsaza.pocketinformant.R;

public class HeaderButton extends View {
    Drawable mBgDrawableSelected;
    Drawable mBgDrawable;

    Drawable mIcon;

    int mWidth;
    int mHeight;
    
    /**
     * An Icon of 0 skips the resource lookup and leaves the button without an icon.
     */
    public HeaderButton(Context ctx, int Icon) {
        super(ctx);

        setBackgroundColor(0);

        mBgDrawable = ctx.getResources().getDrawable(R.drawable.header_button);
        mBgDrawableSelected = ctx.getResources().getDrawable(R.drawable.header_button_active);

        if (Icon != 0)
            mIcon = ctx.getResources().getDrawable(Icon);
        
        // Only the normal background's size is read; the active drawable is stretched to the same
        // bounds.
        mWidth = mBgDrawable.getIntrinsicWidth();
        mHeight = mBgDrawable.getIntrinsicHeight();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas c) {

        Drawable bg = (isPressed() ? mBgDrawableSelected : mBgDrawable);
        
        bg.setBounds(0, 0, getWidth(), getHeight());
        bg.draw(c);
        
        if (mIcon != null) {
            mIcon.setBounds((getWidth() - mIcon.getIntrinsicWidth()) / 2, 
                    (getHeight() - mIcon.getIntrinsicHeight()) / 2 + 1,
                    (getWidth() + mIcon.getIntrinsicWidth()) / 2,
                    (getHeight() + mIcon.getIntrinsicHeight()) / 2 + 1);
            mIcon.draw(c);
        }
    }
    
    /**
     * super sets the pressed state. The view clears it on up or cancel and redraws so the
     * background swaps.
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
