/*
 * A centred, focusable TextView that paints the platform list selector behind its text while
 * focused or pressed. The drawable is fixed at construction to a combined enabled, focused,
 * window-focused and pressed state, so both cases look the same.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

public class FocusableTextView extends TextView {
	Drawable mFocusDrawable;
	
	public FocusableTextView(Context ctx) {
		super(ctx);
		setGravity(Gravity.CENTER);
		mFocusDrawable = ctx.getResources().getDrawable(
				android.R.drawable.list_selector_background);
		mFocusDrawable.setState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused,
				android.R.attr.state_window_focused,
				android.R.attr.state_pressed });
		setFocusable(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (isFocused() || isPressed()) {
			mFocusDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
			mFocusDrawable.draw(canvas);
		}
		// The selector is painted first, so the text drawn by super lands on top of it.
		super.onDraw(canvas);
	}

}
