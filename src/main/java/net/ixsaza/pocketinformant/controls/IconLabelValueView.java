/*
 * Builds a horizontal row with three parts: an icon on the left, a vertical stack holding a
 * caption above a larger black value text, and a second icon pushed to the far right. The caption
 * is fixed at construction from a string resource. The value text and both icons are filled in
 * later through setValue and setIcons.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pocketinformant.Utils;

public class IconLabelValueView extends LinearLayout {
	ImageView mLeftIcons;
	ImageView mRightIcons;
	TextView mLabel;
	TextView mValue;
	
	public IconLabelValueView(Context ctx, int labelResId) {
		super(ctx);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		mLeftIcons = new ImageView(ctx);
		mRightIcons = new ImageView(ctx);
		
		mLabel = Utils.getTextLabel(ctx, labelResId);
		
		mValue = new TextView(ctx);
		// getTextSize returns pixels while setTextSize(float) takes scaled pixels, so the value is
		// passed through Utils.unScaleFloat before it is set back. The value text ends up 1.3
		// times the default size.
		mValue.setTextSize(Utils.unScaleFloat(mValue.getTextSize() * 1.3f));
		mValue.setTextColor(0xff000000);
		mValue.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout textContainer = new LinearLayout(ctx);
		textContainer.setOrientation(VERTICAL);
		textContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		textContainer.addView(mLabel);
		textContainer.addView(mValue);
		
		LinearLayout rightContainer = new LinearLayout(ctx);
		rightContainer.setOrientation(HORIZONTAL);
		// This container fills the width left after the icon and the text stack, and its right
		// gravity keeps the right icon at the row's far edge.
		rightContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		rightContainer.setGravity(Gravity.RIGHT);
		rightContainer.addView(mRightIcons);
		
		addView(mLeftIcons);
		addView(textContainer);
		addView(rightContainer);
	}
	
	public void setValue(String strValue) {
		mValue.setText(strValue);
	}
	
	public String getValue() {
		return mValue.getText().toString();
	}
	
	public void setIcons(Drawable leftIcons, Drawable rightIcons) {
		mLeftIcons.setImageDrawable(leftIcons);
		mRightIcons.setImageDrawable(rightIcons);
	}
}
