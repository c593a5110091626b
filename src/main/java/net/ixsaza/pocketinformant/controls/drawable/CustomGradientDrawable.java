package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.drawable.GradientDrawable;

import net.ixsaza.pocketinformant.Utils;

/**
 * Vertical gradient background, top to bottom. The one-colour form runs from a lighter to a
 * darker shade of the colour, as the tinted group headers do; the three-colour form uses the
 * given stops.
 */
public class CustomGradientDrawable extends GradientDrawable{

	public CustomGradientDrawable(int baseColor) {
		super(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Utils.getLighterColor(baseColor), Utils.getDarkerColor(baseColor) });
	}

	public CustomGradientDrawable(int color1, int color2, int color3) {
		super(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color1, color2, color3 });
	}
}
