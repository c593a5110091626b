package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;

import net.ixsaza.pocketinformant.Utils;

/**
 * Selected cell background: filled with the last colour and framed with the first one, the
 * frame being the stripe width wide (colours { frame, fill }).
 */
public class FrameDrawable extends StripedDrawable{

	public FrameDrawable(int color[]) {
		super(color);
		mStripeWidth = Utils.scale(3);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawRect(bounds, mPaints[0]);
		canvas.drawRect(bounds.left + mStripeWidth, bounds.top + mStripeWidth, bounds.right - mStripeWidth, bounds.bottom - mStripeWidth, mPaints[mPaints.length - 1]);
	}
}
