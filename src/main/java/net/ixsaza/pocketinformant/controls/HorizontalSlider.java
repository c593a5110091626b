/*
 * Turns a horizontal ProgressBar into a slider: a touch-down or move sets progress from the
 * finger's x position and tells an optional listener. Until setColor is called, drawing falls back
 * to the standard ProgressBar look. After that it draws a rounded gray gradient track, then the
 * same rounded shape in the chosen color, clipped to the progress fraction. Both shapes share one
 * RoundRectShape, and their vertical gradients come from GradientShaderFactory.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import net.ixsaza.pocketinformant.Utils;

public class HorizontalSlider extends ProgressBar {

    public interface OnProgressChangeListener {
        public void onProgressChanged(View v, int progress);
    }

    /**
     * Pixel inset at each end of the touch range: x=padding maps to 0 and x=width-padding maps to
     * max.
     */
    private static int padding = 2;
    private Drawable mBgDrawable;
    private Drawable mBarDrawable;
    private int mColor;

    private OnProgressChangeListener listener; 
    
    public HorizontalSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public HorizontalSlider(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public HorizontalSlider(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener l) {
        listener = l;
    }
    
    public void setColor(int color) {
        mColor = color;
        
        // Eight values give an x and y radius for each of the four corners; the null inset makes
        // the shape solid.
        float arc = Utils.scaleFloat (4);
        
        Shape shape = new RoundRectShape(new float[]{ arc, arc, arc, arc, arc, arc, arc, arc }, null, null);
        
        mBgDrawable = new ShapeDrawable(shape);
        
        ((ShapeDrawable)mBgDrawable).setShaderFactory(
                new GradientShaderFactory(0xFF666666)
                );
        
        mBarDrawable = new ShapeDrawable(shape);
        
        ((ShapeDrawable)mBarDrawable).setShaderFactory(
                new GradientShaderFactory(color)
                );
    }
    
    @Override
    protected void onDraw(Canvas c) {
        if (mBgDrawable == null)
            super.onDraw(c);
        else {
            mBgDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
            mBgDrawable.draw(c);
            
            // Multiplies before dividing so integer math keeps precision; width 200, progress 30,
            // max 100 give 60. getMax() must be nonzero.
            int rightBorder = getWidth() * getProgress() / getMax();
            
            // The bar is drawn at full width but shows only left of rightBorder, so its left
            // corners stay rounded and its right end is a straight cut.
            c.clipRect(0, 0, rightBorder, getHeight());
            
            mBarDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
            mBarDrawable.draw(c);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        
        if((MotionEvent.ACTION_DOWN == action)||(MotionEvent.ACTION_MOVE == action))
        {
            float x_mouse = event.getX() - padding;
            float width = getWidth() - 2 * padding;
            // Width 204 gives a usable 200; a touch at x=102 gives x_mouse 100 and, with max 100,
            // progress 50. Negative results become 0, and setProgress limits values above max; the
            // listener gets the value computed here.
            int progress = Math.round(getMax() * (x_mouse / width));
            
            if (progress < 0)
                progress = 0;
            
            setProgress(progress);
            
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
        }
        
        // Returns true for every event so the view keeps getting the move events of the gesture.
        return true;
    }
    
    /**
     * resize gets the drawable's current size, so each gradient runs from the lighter color at the
     * top to the darker at the bottom over the full height.
     */
    class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
        int mColor1;
        int mColor2;
        
        GradientShaderFactory(int Color) {
            mColor1 = Utils.getLighterColor(Color);
            mColor2 = Utils.getDarkerColor(Color);
        }
        
        public Shader resize(int width, int height) {
            return new LinearGradient(0, 0, 0, height,
                    new int[] { mColor1, mColor2 }, null, Shader.TileMode.CLAMP);
        }
    }
}
