/*
 * Lays out a horizontal row of GradientButtons, one per icon, each with its own fixed width and a
 * shared height, and each tagged with its index. Clicks and context-menu requests from any child
 * go to one OnSegmentClickListener together with that child's tag index. setSelectedIndex
 * highlights the child whose tag matches and unhighlights the rest. onMeasure adds up the child
 * widths, and onLayout places the children left to right in child order.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

public class GradientSegmentButton extends ViewGroup implements View.OnClickListener, View.OnCreateContextMenuListener {

    public interface OnSegmentClickListener {
        public void segmentClicked(GradientSegmentButton segmentButton, int selectedIndex);
        public void onCreateSegmentContextMenu(GradientSegmentButton segmentButton, int selectedIndex, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    }
    
    /**
     * -1 matches no tag, so no segment is highlighted until setSelectedIndex is called.
     */
    int mSelectedIndex = -1;

    OnSegmentClickListener mListener;
    
    /**
     * widths needs at least as many entries as icons. With a single icon, the button is both first
     * and last and is rounded on every corner.
     */
    public GradientSegmentButton(Context ctx, int tintColor, Drawable[] icons, int[] widths, int height) {
        super(ctx);
        
        // The first button gets first=true, and the button at icons.length-1 gets last=true. Three
        // icons give (true,false), (false,false), (false,true).
        for (int i = 0; i < icons.length; i++) {
            GradientButton button = new GradientButton(ctx, tintColor, icons[i], widths[i], height);
            if (i == 0)
                button.setFirstLast(true, i == icons.length  - 1);
            else            
                button.setFirstLast(false, i == icons.length  - 1);
            
            button.setOnClickListener(this);
            button.setOnCreateContextMenuListener(this);
            button.setTag(i);
            
            addView(button);
        }
    }

    /**
     * Same as the Drawable constructor but with resource ids; an id of 0 gives a segment with no
     * icon.
     */
    public GradientSegmentButton(Context ctx, int tintColor, int[] icons, int[] widths, int height) {
        super(ctx);
        
        for (int i = 0; i < icons.length; i++) {
            GradientButton button = new GradientButton(ctx, tintColor, icons[i], widths[i], height);
            if (i == 0)
                button.setFirstLast(true, i == icons.length  - 1);
            else            
                button.setFirstLast(false, i == icons.length  - 1);
            
            button.setOnClickListener(this);
            button.setOnCreateContextMenuListener(this);
            button.setTag(i);
            
            addView(button);
        }
    }
    
    /**
     * Replaces the child at index and gives the new button that index as its tag, so callbacks
     * report the same position. The neighbors' first/last flags stay as they were.
     */
    public void replaceButton(GradientButton button, int index) {
        removeViewAt(index);
        addView(button, index);
        
        // Runs after addView, so getChildCount already counts the new button.
        button.setFirstLast(index == 0, index == getChildCount() - 1);
        button.setTag(index);
    }
    
    public void setOnSegmentClickListener(OnSegmentClickListener listener) {
        mListener = listener;
    }
    
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        updateButtonStatus();
    }
    
    private void updateButtonStatus() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            
            if (v instanceof GradientButton) {
                // Compares the tag, not the loop position; constructors and replaceButton keep the
                // two equal.
                int index = (Integer)(v.getTag());
                
                ((GradientButton)v).setHighlighted(index == mSelectedIndex);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The tag is the Integer that setTag(i) boxed in a constructor or replaceButton.
            int index = (Integer)v.getTag();

            mListener.segmentClicked(this, index);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            
            // GradientButton ignores these specs and reports its own fixed size.
            measureChild(v, widthMeasureSpec, heightMeasureSpec);
            
            width += v.getMeasuredWidth();
            // Takes the last child's height; constructor-built children all share one height.
            height = v.getMeasuredHeight();
        }
        
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int curX = 0;
        
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            
            // Each child gets the group's measured height and starts where the previous child
            // ended.
            v.layout(curX, 0, curX + v.getMeasuredWidth(), getMeasuredHeight());
            
            curX += v.getMeasuredWidth();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (mListener != null) {
            int index = (Integer)v.getTag();

            mListener.onCreateSegmentContextMenu(this, index, menu, v, menuInfo);
        }
    }
    
}
