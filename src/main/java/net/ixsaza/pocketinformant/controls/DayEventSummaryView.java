/*
 * Draws a one-day strip: the whole width in the non-working colour, a working-hours band, a bar
 * for each timed event, then hour divider lines and a bottom rule. Horizontal position is
 * proportional to time within the day, using Utils.getHoursInDay so 23- and 25-hour days scale
 * correctly. onMeasure fixes the width and recomputes the per-hour cell widths that onDraw uses to
 * place the dividers.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class DayEventSummaryView extends View {

	/**
	 * Below this many pixels per hour, dividers are drawn for 12 slots instead of every hour.
	 */
	static final int MINIMUM_HOUR_WIDTH = 8;
	
	int mHeight;
	int mWidth;
	int mHoursNumber;
	int mHoursInDay;
	int mWorkingHoursStart;
	int mWorkingHoursEnd;
	/**
	 * Pixel width of each slot between dividers, excluding the one-pixel divider lines.
	 */
	int[] maHourWidth;
	
	boolean mUseFullHeightForEvents;
	
	Vector<ModelEvent> mvEvents;
	long mCurDay;
	Paint mPaintWorkingHour;
	Paint mPaintNonWorkingHour;
	Paint mPaintEvent;
	Paint mPaintLineThick;
	Paint mPaintLineThin;
	
	public DayEventSummaryView(Context ctx) {
		// Default height is two thirds of a default Paint's text size, scaled.
		this(ctx, Utils.scale((new Paint().getTextSize() / 1.5f)), 0, null, 0, 0);
	}
	
	public DayEventSummaryView(Context ctx, int height, long lCurDay, Vector<ModelEvent> vEvents, int iWorkingHoursStart, int iWorkingHoursEnd) {
		super(ctx);
		setBackgroundColor(Color.TRANSPARENT);
		if (Utils.isIceCream()) {
			setAlpha(0.8f);
		}
		mHeight = height;
		setCurrentDay(lCurDay, iWorkingHoursStart, iWorkingHoursEnd);
		setEvents(vEvents);
		mUseFullHeightForEvents = false;
		
		AppPreferences prefs = new AppPreferences(ctx, false);
		mPaintWorkingHour = new Paint();
		mPaintWorkingHour.setColor(prefs.getInt("ColorWork_1"));
		mPaintWorkingHour.setStyle(Paint.Style.FILL);
		mPaintNonWorkingHour = new Paint();
		mPaintNonWorkingHour.setColor(prefs.getInt("ColorNonWork_1"));
		mPaintNonWorkingHour.setStyle(Paint.Style.FILL);
		mPaintEvent = new Paint();
		mPaintEvent.setColor(Color.BLUE);
		mPaintEvent.setStyle(Paint.Style.FILL);
		mPaintLineThick = new Paint();
		mPaintLineThick.setColor(Color.BLACK);
		mPaintLineThick.setStyle(Paint.Style.FILL);
		mPaintLineThin = new Paint();
		mPaintLineThin.setColor(0xFF999999);
		mPaintLineThin.setStyle(Paint.Style.FILL);
		setBackgroundColor(Color.WHITE);
	}
	
	public void setUseFullHeightForEvents(boolean bValue) {
		mUseFullHeightForEvents = bValue;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, mHeight);
		mWidth = width;
		updateHourSizes();
	}

	public void updateHourSizes() {

		// With width 100 on a 24-hour day, 100/24 is 4, under 8, so 12 slots are used.
		mHoursNumber = ((mWidth / mHoursInDay) < MINIMUM_HOUR_WIDTH) ? 12 : mHoursInDay;
		
		// One pixel per divider plus one is reserved: (100 - 12 - 1) / 12 gives 7.25 per slot.
		float fHourBaseWidth = (mWidth - mHoursNumber - 1.0f) / mHoursNumber;
		
		maHourWidth = new int[mHoursNumber];
		
		float fAccumulator = 0;
		int iIntAccumulator = 0;
		// Rounding each running total spreads the fractions: 7.25 yields widths 7, 7, 7, 8
		// repeating, summing to 87, so no pixel drift builds up.
		for (int i = 0; i < mHoursNumber; ++i) {
			fAccumulator += fHourBaseWidth;
			maHourWidth[i] = (int) (fAccumulator - iIntAccumulator);
			iIntAccumulator += maHourWidth[i];
		}
	}
	
	public void setCurrentDay(long lCurDay, int iWorkingHoursStart, int iWorkingHoursEnd) {
		mCurDay = lCurDay;
		// Working hours are minutes from midnight, as onDraw divides them by mHoursInDay * 60.
		mHoursInDay = Utils.getHoursInDay(mCurDay);
		mWorkingHoursStart = iWorkingHoursStart;
		mWorkingHoursEnd = iWorkingHoursEnd;
		// Times after 180 minutes are shifted by an hour on 25- or 23-hour days; if either bound
		// is 0, none are.
		if (mWorkingHoursStart != 0 && mWorkingHoursEnd != 0) {
			if (mHoursInDay == 25) {
				if (mWorkingHoursStart > 180) {
					mWorkingHoursStart += 60;
				}
				if (mWorkingHoursEnd > 180) {
					mWorkingHoursEnd += 60;
				}
			} else if (mHoursInDay == 23) {
				if (mWorkingHoursStart > 180) {
					mWorkingHoursStart -= 60;
				}
				if (mWorkingHoursEnd > 180) {
					mWorkingHoursEnd -= 60;					
				}
			}
		}
		updateHourSizes();
		invalidate();
	}
	
	public void setEvents(Vector<ModelEvent> vEvents) {
		mvEvents = vEvents;
		invalidate();
	}

	public void setModels(Vector<BaseModel> vModels) {
		// Keeps only ModelEvent entries, in their original order.
		Vector<ModelEvent> vEvents = new Vector<ModelEvent>();
		Enumeration<BaseModel> e = vModels.elements();
		while (e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if (model instanceof ModelEvent) {
				vEvents.add((ModelEvent) model);
			}
		}
		setEvents(vEvents);
	}
	
	protected void onDraw(Canvas c) {
		if (maHourWidth == null) {
			return;
		}
		c.drawRect(0, 0, mWidth, mHeight, mPaintNonWorkingHour);
		// Minutes map to pixels: start 540 on a 24-hour day at width 240 gives 540 * 240 / 1440 -
		// 1 = 89.
		int iXStart = (int) (((float) mWorkingHoursStart * mWidth / (mHoursInDay * 60)) - 1);
		int iXEnd = (int) (((float) mWorkingHoursEnd * mWidth / (mHoursInDay * 60)) - 1);
		c.drawRect(iXStart, 0, iXEnd, mHeight, mPaintWorkingHour);
		// Unless full height is requested, event bars leave a sixth of the height free above and
		// below: height 30 draws from 5 to 25.
		int iYStart = (mUseFullHeightForEvents) ? 0 : mHeight / 6;
		int iEventHeight = mHeight - iYStart * 2;
		if (mvEvents != null) {
			for (int i = 0; i < mvEvents.size(); ++i) {
				ModelEvent event = mvEvents.elementAt(i);
				if (!event.getAllDay()) {
					long lStart = event.getDateStart();
					// Events are clipped to this day, ending one millisecond before the next day
					// starts.
					if (lStart < mCurDay) {
						lStart = mCurDay;
					}
					long lEnd = event.getDateEnd();
					if (lEnd > Utils.addDays(mCurDay, 1) - 1) {
						lEnd = Utils.addDays(mCurDay, 1) - 1;
					}
					// The product is computed in long, so a day's milliseconds times the width
					// does not overflow int.
					int iXEventStart = (int) (((lStart - mCurDay) * mWidth + 1) / ((long) mHoursInDay * 60 * 60 * 1000));
					int iXEventEnd = (int) (((lEnd - mCurDay) * mWidth + 1) / ((long) mHoursInDay * 60 * 60 * 1000));
					c.drawRect(iXEventStart, iYStart, iXEventEnd, iYStart + iEventHeight, mPaintEvent);
				}
			}
		}
		
		// Vertical lines
		c.drawRect(iXStart, 0, iXStart + 2, mHeight, mPaintLineThick);
		c.drawRect(iXEnd, 0, iXEnd + 2, mHeight, mPaintLineThick);
			
		int iXPos = 0;
		for (int i = 0; i < mHoursNumber; ++i) {
			// The first slot's left edge gets no line, nor does a slot edge that falls on the
			// two-pixel working-hour lines drawn above.
			if (i != 0 && iXPos != iXStart && iXPos != iXStart + 1 && iXPos != iXEnd && iXPos != iXEnd + 1) {
				// The middle slot boundary, midday on a 24-hour day, gets a thick line.
				if (i == mHoursNumber / 2) {
					c.drawRect(iXPos, 0, iXPos + 2, mHeight, mPaintLineThick);
				} else {
					c.drawRect(iXPos, 0, iXPos + 1, mHeight, mPaintLineThin);
				}
			}
			// Each slot advances by its width plus the one-pixel divider reserved in
			// updateHourSizes.
			iXPos += maHourWidth[i] + 1;
		}
		// Horizontal line
		c.drawRect(0, mHeight - 1, mWidth, mHeight, mPaintLineThick);
	}
}
