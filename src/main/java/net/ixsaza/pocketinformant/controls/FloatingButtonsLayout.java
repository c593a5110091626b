/*
 * A ViewGroup that stacks an optional header at the top, a content view beneath it, and one or
 * more rows of buttons pinned to the bottom. When there are two or more rows, a separator sits
 * just above the bottom row. Each row is a LinearLayout whose own onLayout lines
 * MATCH_PARENT-width children up from the left and pins other children to the right edge.
 * onMeasure gives the content whatever height the header and rows leave. On tablet hardware the
 * content may be shorter and the whole layout shrinks to fit; elsewhere it fills the given height.
 * setHeader and setFooter replace the header or all button rows after construction.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.SimpleBackgroundDrawable;

public class FloatingButtonsLayout extends ViewGroup {
	View mHeader, mContent, mSeparator;
	View[] mButtonsContainer;
	boolean mMarginAboveButtons;

	public FloatingButtonsLayout(Context ctx, View content, Button buttons[]) {
		// A single row is wrapped as a one-row array; null buttons still mean no rows.
		this(ctx, content, buttons == null ? null : new Button[][] {buttons});
	}

	public FloatingButtonsLayout(Context ctx, View content, final Button buttons[][]) {
		super(ctx);

		int padding = Utils.scale(4);
		content.setPadding(padding, padding, padding, padding);

		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundDrawable(new SimpleBackgroundDrawable(ctx, R.drawable.main_view_background));
		
		mHeader = null;
		mContent = content;
		addView(mContent);
		mMarginAboveButtons = true;

        if (buttons != null) {
	        // Held as View[] so setFooter can later store any view as the only row.
	        mButtonsContainer = new LinearLayout[buttons.length];
	
	        for (int i = 0; i < buttons.length; i++) {
	        	mButtonsContainer[i] = new LinearLayout(ctx) {
	        		@Override
	        		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			            // Children are placed in order; two MATCH_PARENT buttons measured 240 wide
			            // land at 0-240 and 240-480, while any other child is laid flush right
			            // whatever left has reached.
			            int left = 0;
			            for (int i = 0; i < getChildCount(); i++) {
			                View child = getChildAt(i);
			                if (child.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
			                    child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			                    left += child.getMeasuredWidth();
			                } else {
			                    child.layout(getMeasuredWidth() - child.getMeasuredWidth(), 0, getMeasuredWidth(), child.getMeasuredHeight());
			                 }
			            }
	        		}
	        	};
	    		mButtonsContainer[i].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
	    		for (int j = 0; j < buttons[i].length; j++) {
	    			// Null entries are skipped, so a row may hold fewer buttons than its array.
	    			if (buttons[i][j] != null) {
	    				buttons[i][j].setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	    				((LinearLayout) mButtonsContainer[i]).addView(buttons[i][j]);
	    			}
	    		}
	    		
	    		addView(mButtonsContainer[i]);
	    	}
	
	    	// The separator exists only with two or more rows and is placed just above the bottom
	    	// row.
	    	if (buttons.length > 1) {
	    		mSeparator = Utils.getSeparatorView(ctx);
	    		addView(mSeparator);
	    	}
        }
	}

	public void setHeader(View header) {
		try {
			if (mHeader != null) {
				removeView(mHeader);
			}
		} catch (Exception e) {
			// ignored
		}

		mHeader = header;
		// The header is inserted at index 0, ahead of the content and rows; exceptions from
		// removing the old one are swallowed.
		addView(mHeader, 0);
	}

	public void setFooter(View footer) {
		try {
	        for (int i = 0; i < mButtonsContainer.length; i++) {
	        	removeView(mButtonsContainer[i]);				
			}
		} catch (Exception e) {
			// ignored, there may be no buttons yet
		}
		
		// A single footer replaces all rows, so the separator between rows is dropped as well.
		if (mSeparator != null) {
			removeView(mSeparator);
			mSeparator = null;
		}

		mButtonsContainer = new View[1];
		mButtonsContainer[0] = footer;
		addView(mButtonsContainer[0]);
	}

	/**
	 * A stringId of 0 gives empty text and a drawableId of 0 gives no icon; otherwise the scaled
	 * icon goes on the left. Weight 1 makes the buttons in a row share its width equally.
	 */
	public static Button initButton(Context ctx, int stringId, int drawableId, View.OnClickListener clickListener) {
		Button button = new Button(ctx);
		button.setGravity(Gravity.CENTER);
		button.setText(stringId == 0 ? "" : ctx.getString(stringId));
		if (drawableId != 0) {
			BitmapDrawable bmd = Utils.getScaledIcon(ctx, drawableId);
			button.setCompoundDrawables(bmd, null, null, null);
		}
		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		button.setOnClickListener(clickListener);

		return button;
	}

	/**
	 * Returns this for chaining; it only affects tablet measuring, where it adds a 20-unit scaled
	 * gap above the buttons.
	 */
	public FloatingButtonsLayout setMarginAboveButtons(boolean margin) {
		mMarginAboveButtons = margin;
		return this;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		
		int headerHeight = 0, footerHeight = 0;
		
		if (mHeader != null) {
			measureChild(mHeader, widthMeasureSpec, heightMeasureSpec);
			headerHeight = mHeader.getMeasuredHeight();
		}
		
		if (mButtonsContainer != null) {
	        for (int i = 0; i < mButtonsContainer.length; i++) {
	    		measureChild(mButtonsContainer[i], MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
	    		footerHeight += mButtonsContainer[i].getMeasuredHeight();
	    	}
	    	if (mSeparator != null) {
	    		mSeparator.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
	    		// Adds the separator height plus 4 + 1 scaled px of margin, the same amount
	    		// onLayout steps past.
	    		footerHeight += mSeparator.getMeasuredHeight() + Utils.scale(4) + Utils.scale(1);
	    	}
		}

		// E.g. h 800, header 60, and two 70 px rows with a 1 px separator and 5 px margin give
		// 146, leaving 594 for the content.
		int maxContentHeight = h - footerHeight - headerHeight;
		// AT_MOST on tablets lets the content come out shorter than the space; elsewhere it is
		// forced to fill it exactly.
		mContent.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxContentHeight, Utils.isTabletHardware() ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));

		if (Utils.isTabletHardware()) {
			int contentHeight = mContent.getMeasuredHeight() + footerHeight + headerHeight;
			// The tablet height is content + rows + header, plus the optional margin, capped at
			// the available h.
			if (footerHeight != 0 && mMarginAboveButtons) contentHeight += Utils.scale(20);
			if (contentHeight > h) contentHeight = h;
			setMeasuredDimension(w, contentHeight);
		} else {
			setMeasuredDimension(w, h);
		}
	}
	
	@Override
	protected void onLayout(boolean arg0, int l, int t, int r, int b) {
		// The header and content stack from the top, while the rows stack upward from the bottom
		// edge, so any spare height ends up between the content and the buttons.
		int childLeft = 0, childTop = 0;
		if (mHeader != null) {
			mHeader.layout(childLeft, childTop, childLeft + mHeader.getMeasuredWidth(), childTop + mHeader.getMeasuredHeight());
			childTop += mHeader.getMeasuredHeight();
		}
		mContent.layout(childLeft, childTop, childLeft + mContent.getMeasuredWidth(), childTop + mContent.getMeasuredHeight());

		if (mButtonsContainer != null) {
			childTop = b - t;

	        for (int i = mButtonsContainer.length - 1; i >= 0; i--) {
	        		mButtonsContainer[i].layout(childLeft, childTop - mButtonsContainer[i].getMeasuredHeight(), 
	        			childLeft + mButtonsContainer[i].getMeasuredWidth(), childTop);
	        	childTop -= mButtonsContainer[i].getMeasuredHeight();
	    		
	    		// The separator is laid out only right after the bottom row, and only when there
	    		// are several rows, 4 scaled px above that row.
	    		if (mSeparator != null && i == mButtonsContainer.length - 1 && i != 0) { 
	    			mSeparator.layout(childLeft, childTop - mSeparator.getMeasuredHeight() - Utils.scale(4), 
	    					childLeft + mSeparator.getMeasuredWidth(), childTop - Utils.scale(4));
	    	      	childTop -= (mSeparator.getMeasuredHeight() + Utils.scale(4) + Utils.scale(1));
	    		}
	        }
		}
	}

}
