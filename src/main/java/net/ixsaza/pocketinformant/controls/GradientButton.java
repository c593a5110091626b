/*
 * Draws a fixed-size button with a vertical two-color gradient made from a tint, cut to a rounded
 * or square outline based on its place in a row of segments, and an optional centered icon on top.
 * setBaseColor and setHighlighted rebuild the normal and pressed gradients through
 * updateDrawables. setHighlightedColor only stores its color, so that color shows after the next
 * rebuild. onDraw paints the gradient and borders into an offscreen bitmap, keeps only the part
 * inside a mask bitmap holding the outline, then copies the result to the screen. Touch handling
 * clears the pressed state on release or cancel and requests a redraw after every event, so the
 * pressed gradient appears and disappears.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import net.ixsaza.pocketinformant.Utils;

public class GradientButton extends View {
    int mBaseColor;
    int mHighlightedColor;
    
    Drawable mIcon;
    
    GradientDrawable mBgDrawable;
    GradientDrawable mBgDrawableSelected;
    
    Paint mMaskPaint;
    Paint mBorderPaint;
    Paint mMaskFillPaint;

    /**
     * Chooses whether updateDrawables builds from mHighlightedColor or mBaseColor.
     */
    boolean mHighlighted;
    
    /**
     * Both start true, which gives a standalone button rounded on all four corners; setFirstLast
     * changes them for segments.
     */
    boolean mFirst;
    boolean mLast;
    
    /**
     * Corner radius in pixels, from Utils.scale(6.0f); onDraw also uses it as the distance an
     * outline reaches past an inner edge to hide that edge's rounding.
     */
    int mRadius;

    /**
     * Both bitmaps are created at the start of each onDraw and recycled at its end, so these
     * fields hold them only during a draw.
     */
    Bitmap mBmpButton;
    Bitmap mBmpMask;
    
    /**
     * Fixed size that onMeasure reports, whatever the parent allows.
     */
    int mWidth;
    int mHeight;
    
    /**
     * An iconResId of 0 means no icon, so the resource lookup is skipped.
     */
    public GradientButton(Context ctx, int baseTintColor, int iconResId, int width, int height) {
        this(ctx, baseTintColor, (iconResId == 0 ? null: ctx.getResources().getDrawable(iconResId)), width, height);
    }
    
    public GradientButton(Context ctx, int baseTintColor, Drawable icon, int width, int height) {
        super(ctx);

        // Transparent background, so nothing shows outside the masked shape at the rounded
        // corners.
        setBackgroundColor(0);

        mRadius = Utils.scale(6.0f);
        
        mHighlighted = false;
        mBaseColor = baseTintColor;
        mHighlightedColor = 0xff3333dd; 
        
        // Runs after both colors and mHighlighted are set, so the first gradients come from the
        // base tint.
        updateDrawables();

        mMaskFillPaint = new Paint();
        mMaskFillPaint.setColor(0xffffffff);
        mMaskFillPaint.setAntiAlias(true);
        mMaskFillPaint.setStyle(Paint.Style.FILL);
        
        mFirst = true;
        mLast = true;
        
        mMaskPaint = new Paint();
        // DST_IN keeps button pixels only where the mask bitmap is opaque, scaled by the mask's
        // alpha; this is what cuts away everything outside the outline.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMaskPaint.setAntiAlias(true);

        mBorderPaint = new Paint();
        // Half-transparent black, the color of the outline copy drawn one pixel lower; onDraw
        // switches it to solid black and back.
        mBorderPaint.setColor(0x80000000);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        
        mIcon = icon;
        
        mWidth = width;
        mHeight = height;
    }
    
    public void setBaseColor(int tintColor) {
        mBaseColor = tintColor;
        updateDrawables();
    }
    
    /**
     * Does not rebuild the gradients or redraw.
     */
    public void setHighlightedColor(int tintColor) {
        mHighlightedColor = tintColor;
    }
    
    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
        updateDrawables();
        // Redraws so the rebuilt gradient shows.
        invalidate();
    }
    
    private void updateDrawables() {
        int tintColor = 0;
        
        if (mHighlighted)
            tintColor = mHighlightedColor;
        else
            tintColor = mBaseColor;
        
        // Normal state: lighter tint at the top, darker at the bottom.
        mBgDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] {
                Utils.getLighterColor(tintColor),
                Utils.getDarkerColor(tintColor)
                });
            
        // Pressed state: the same kind of gradient shifted one step darker.
        mBgDrawableSelected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] {
                Utils.getDarkerColor(tintColor),
                Utils.getDarkerColor(Utils.getDarkerColor(tintColor))
                });
    }
    
    /**
     * Does not invalidate, so call it before the button is drawn, as GradientSegmentButton's
     * constructors do.
     */
    public void setFirstLast(boolean first, boolean last) {
        mFirst = first;
        mLast = last;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas c) {

        // isPressed picks the gradient, so a change in pressed state needs a redraw to show.
        Drawable bg = (isPressed() ? mBgDrawableSelected : mBgDrawable);
        
        mBmpButton = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mBmpMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas cButton = new Canvas(mBmpButton);

        Canvas cMask = new Canvas(mBmpMask);
        
        // The fill paint is shared between steps, so its color is set before each use.
        mMaskFillPaint.setColor(0x00000000);
        
        cButton.drawRect(0, 0, getWidth(), getHeight(), mMaskFillPaint);
        cMask.drawRect(0, 0, getWidth(), getHeight(), mMaskFillPaint);
        
        bg.setBounds(0, 0, getWidth(), getHeight());
        bg.draw(cButton);
        
        // Four outline cases. A first-only segment extends its rounded rect mRadius past the right
        // edge, so the right corners fall outside the bitmap: width 40 and radius 6 give a rect
        // from 0 to 46 with the right rounding between 40 and 46. A last segment extends the same
        // way to the left, and a middle segment uses a plain rect.
        if (mFirst && mLast) {
            mMaskFillPaint.setColor(0xff000000);
            cMask.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRadius, mRadius, mMaskFillPaint);
            
            // A solid black outline, then a half-transparent copy one pixel lower for shading.
            mBorderPaint.setColor(0xff000000);
            cButton.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRadius, mRadius, mBorderPaint);
            mBorderPaint.setColor(0x80000000);
            cButton.drawRoundRect(new RectF(0, 1, getWidth(), getHeight() + 1), mRadius, mRadius, mBorderPaint);
        } else if (mFirst && !mLast) {
            mMaskFillPaint.setColor(0xff000000);
            cMask.drawRoundRect(new RectF(0, 0, getWidth() + mRadius, getHeight()), mRadius, mRadius, mMaskFillPaint);
            
            mBorderPaint.setColor(0xff000000);
            cButton.drawRoundRect(new RectF(0, 0, getWidth() + mRadius, getHeight()), mRadius, mRadius, mBorderPaint);
            // A vertical border at the right edge, where this segment meets the next one.
            cButton.drawLine(getWidth(), 0, getWidth(), getHeight(), mBorderPaint);
            mBorderPaint.setColor(0x80000000);
            cButton.drawRoundRect(new RectF(0, 1, getWidth() + mRadius, getHeight() + 1), mRadius, mRadius, mBorderPaint);
        } else if (!mFirst && mLast) {
            mMaskFillPaint.setColor(0xff000000);
            cMask.drawRoundRect(new RectF(-mRadius, 0, getWidth(), getHeight()), mRadius, mRadius, mMaskFillPaint);
            
            mBorderPaint.setColor(0xff000000);
            cButton.drawRoundRect(new RectF(-mRadius, 0, getWidth(), getHeight()), mRadius, mRadius, mBorderPaint);
            mBorderPaint.setColor(0x80000000);
            cButton.drawRoundRect(new RectF(-mRadius, 1, getWidth(), getHeight() + 1), mRadius, mRadius, mBorderPaint);
        } else if (!mFirst && !mLast) {
            mMaskFillPaint.setColor(0xff000000);
            cMask.drawRect(0, 0, getWidth(), getHeight(), mMaskFillPaint);
            
            mBorderPaint.setColor(0xff000000);
            // Starts at -1 so the left vertical stroke lies outside the bitmap, leaving the top,
            // bottom and right-edge border.
            cButton.drawRect(-1, 0, getWidth(), getHeight(), mBorderPaint);
            cButton.drawLine(getWidth(), 0, getWidth(), getHeight(), mBorderPaint);
            mBorderPaint.setColor(0x80000000);
            cButton.drawRect(-1, 1, getWidth(), getHeight() + 1, mBorderPaint);
        }
        
        // Applies the mask to the button bitmap through DST_IN.
        cButton.drawBitmap(mBmpMask, 0, 0, mMaskPaint);
        
        c.drawBitmap(mBmpButton, 0, 0, new Paint());
        
        // Centers the icon at its intrinsic size, one pixel lower: a 40x30 button with a 16x16
        // icon gives bounds (12,9)-(28,25).
        if (mIcon != null) {
            mIcon.setBounds((getWidth() - mIcon.getIntrinsicWidth()) / 2, 
                    (getHeight() - mIcon.getIntrinsicHeight()) / 2 + 1,
                    (getWidth() + mIcon.getIntrinsicWidth()) / 2,
                    (getHeight() + mIcon.getIntrinsicHeight()) / 2 + 1);
            mIcon.draw(c);
        }
        
        // Frees the pixel memory right away; the next onDraw creates new bitmaps.
        mBmpButton.recycle();
        mBmpMask.recycle();
        
    }
    
    /**
     * super updates the pressed state and fires clicks. The view then clears pressed on up or
     * cancel and redraws after every event.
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
