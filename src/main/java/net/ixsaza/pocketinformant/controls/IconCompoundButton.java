/*
 * A CompoundButton whose button image switches between an active and a non-active drawable with
 * its checked state, sized through LinearLayout params to the active drawable's intrinsic size.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class IconCompoundButton extends CompoundButton {
    public IconCompoundButton(Context ctx, Drawable active, Drawable nonactive) {
    	super(ctx);
    	
    	// StateListDrawable uses the first state that matches, so checked maps to active and
    	// unchecked to nonactive.
    	StateListDrawable ldrawable = new StateListDrawable();
    	
    	ldrawable.addState(new int[] { 
    			android.R.attr.state_checked
    			}, active);	

    	ldrawable.addState(new int[] { 
    			-android.R.attr.state_checked
    			}, nonactive);
    	
    	setButtonDrawable(ldrawable);
    	
    	setLayoutParams(new LinearLayout.LayoutParams(active.getIntrinsicWidth(), active.getIntrinsicHeight()));

    	// The listener runs after a click has toggled the checked state; refreshDrawableState
    	// passes the new state on to the drawable.
    	setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	refreshDrawableState();
            }
        });
    }

}
