package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;

/**
 * Month cell timeline: one horizontal bar per event of the day, the cell width standing for the
 * 24 hours. A bar from 06:00 to 12:00 covers the second quarter of the width. Bars stack upward
 * from the bottom of the bounds and stop at the upper half, which holds the day number. All-day
 * events span the whole width and are shown only when included.
 */
public class MonthTimelineDrawable extends Drawable{
	final static int DEFAULT_COLOR = 0xFF3366CC;
	boolean mIncludeAllDay;
	// {start, end, colour}, start and end in ten-thousandths of the day
	Vector<int[]> mBars;
	Paint mPaint;

	public MonthTimelineDrawable() {
		mBars = new Vector<int[]>();
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setIncludeAllDay(boolean b){
		mIncludeAllDay = b;
	}

	/**
	 * Takes the day's items; items other than events are skipped. Runs off the UI thread, so the
	 * new bars are built apart and swapped in as one vector.
	 */
	public void update(MainDbInterface db, long date, Vector<BaseModel> events){
		Vector<int[]> vBars = new Vector<int[]>();
		long lDayStart = Utils.truncateDate(date);
		float fDayLength = Utils.addDays(lDayStart, 1) - lDayStart;
		for(BaseModel model : events){
			if(!(model instanceof ModelEvent))
				continue;
			ModelEvent event = (ModelEvent)model;
			if(event.getAllDay() && !mIncludeAllDay)
				continue;
			int[] bar = new int[] { 0, 10000, event.getColor(db) };
			if(!event.getAllDay()){
				bar[0] = (int)Math.max(0, Math.min(10000, (event.getDateStart() - lDayStart) * 10000 / fDayLength));
				bar[1] = (int)Math.max(bar[0], Math.min(10000, (event.getDateEnd() - lDayStart) * 10000 / fDayLength));
			}
			if(bar[2] == 0)
				bar[2] = DEFAULT_COLOR;
			vBars.add(bar);
		}
		mBars = vBars;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Vector<int[]> vBars = mBars;
		int barHeight = Utils.scale(3);
		int y = bounds.bottom - barHeight;
		for(int i = 0; i < vBars.size() && y >= bounds.top + bounds.height() / 2; i++){
			int[] bar = vBars.elementAt(i);
			float left = bounds.left + bar[0] * bounds.width() / 10000f;
			// At least one pixel wide, so short events still show
			float right = Math.max(left + 1, bounds.left + bar[1] * bounds.width() / 10000f);
			mPaint.setColor(bar[2]);
			canvas.drawRect(left, y, right, y + barHeight, mPaint);
			y -= barHeight + 1;
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
