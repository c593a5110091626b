/*
 * Draws a full-width header bar with a grey top-to-bottom gradient and centered white text, used
 * to separate sections. The text can be given at construction or set later.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LabelSeparator extends LinearLayout {
	TextView label;
	
	public LabelSeparator(Context ctx, String strLabel) {
		// This delegates to the plain constructor first so the label view exists before setLabel
		// is called.
		this(ctx);
		setLabel(strLabel);
	}
	
	public LabelSeparator(Context ctx) {
		super(ctx);
		setLayoutParams(new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff999999, 0xff666666 } ));
		setGravity(Gravity.CENTER);
		label = new TextView(ctx);
		label.setTextColor(Color.WHITE);
		label.setBackgroundColor(Color.TRANSPARENT);
		addView(label);
	}
	
	public void setLabel(String text) {
		label.setText(text);
	}
}
