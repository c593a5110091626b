/*
 * Draws a one-line task summary: a rounded pill holding the importance or project name, an
 * optional grey pill holding the context name, and then the task's date range as plain text. The
 * constructor resolves names through the lookup table, sets the pill colours and measures the text
 * once. drawOrMeasure then walks the same layout, either painting onto a canvas or, with a null
 * canvas, only advancing x, so getIntrinsicWidth matches what draw produces. The flag bits choose
 * which name parts are built.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TaskDetailsDrawable extends Drawable{
	public final static int DRAW_IMPORTANCE = 0x01;
	public final static int DRAW_FOLDER = 0x02;
	public final static int DRAW_CONTEXT = 0x04;
	public final static int DRAW_DATES = 0x08;
	public final static int DRAW_ALL = DRAW_IMPORTANCE | DRAW_FOLDER | DRAW_CONTEXT | DRAW_DATES;
	int mFlags;
	ModelTask mModel;
	Paint mTextPaint;
	Paint mFirstBgPaint;
	Paint mSecondBgPaint;
	Paint mBgPaint;
	String mFirstName;
	String mSecondName;
	Rect mFirstBounds;
	Rect mSecondBounds;
	String mDates;
	int mTextMargin;
	int mHeight;
	int mBaseColor;
	
	public TaskDetailsDrawable(MainDbInterface mdb, AppPreferences pref, int flags, ModelTask mod, float textSize) {
		mFlags = flags;
		mModel = mod;
		mTextPaint = new Paint();
		// A zero size keeps the Paint's default text size.
		if(textSize != 0.0)	mTextPaint.setTextSize(textSize);
		mTextPaint.setAntiAlias(true);

		mFirstBgPaint = new Paint();
		mFirstBgPaint.setStyle(Paint.Style.FILL);
		// The paint stays fully transparent until an importance colour is set; the context paint
		// copies this state first, so it stays transparent unless a context is found.
		mFirstBgPaint.setColor(0x00FFFFFF);
		mFirstBgPaint.setAntiAlias(true);

		mSecondBgPaint = new Paint(mFirstBgPaint);
		// See what is in the main part
		if((mFlags & DRAW_IMPORTANCE) != 0 && (mFlags & DRAW_FOLDER) == 0)
			mFirstName = mModel.getImportanceName(mdb.mCtx);
		else if((mFlags & DRAW_FOLDER) != 0){
			// The folder flag takes precedence over importance for the pill text, and a zero or
			// unknown project shows a single space so the pill is still drawn. With neither flag
			// set, mFirstName stays null and no first pill appears. The importance colour applies
			// even when the pill shows the project name.
			long projId = mModel.getProjectID();
			if(projId != 0){
				ModelLookup proj = mdb.mTblLookup.get(projId);
				if(proj != null)
					mFirstName = proj.getValue();
				else
					mFirstName = " ";
			}else
				mFirstName = " ";
		}
		// See if main part has a color
		if((mFlags & DRAW_IMPORTANCE) != 0)
			mFirstBgPaint.setColor(mModel.getImportanceColor(pref));
		// See in there is context info
		if((mFlags & DRAW_CONTEXT) != 0){
			// The second pill exists only when the context id is non-zero and found in the lookup
			// table.
			long ctxId = mModel.getContextID();
			if(ctxId != 0){
				ModelLookup ctx = mdb.mTblLookup.get(ctxId);
				if(ctx != null){
					mSecondName = ctx.getValue();
					mSecondBgPaint.setColor(0xFF666666);
				}
			}
		}
		// Measure the first part
		if(mFirstName != null){
			mFirstBounds = new Rect();
			mTextPaint.getTextBounds(mFirstName, 0, mFirstName.length(), mFirstBounds);
		}
		// Measure the second part
		if(mSecondName != null){
			mSecondBounds = new Rect();
			mTextPaint.getTextBounds(mSecondName, 0, mSecondName.length(), mSecondBounds);
		}
		// Dates
		if(mModel.getDate() != 0){
			if(mModel.getDateStart() != 0){
				// With a start date the text becomes start, a dash, then end; with no start it
				// holds only the end date. With no date at all, mDates stays null and nothing is
				// drawn.
				mDates = Utils.dateToMonthDayStr(mModel.getDateStart());
				mDates += " - ";
			}else
				mDates = "";
			if(mModel.getDateEnd() != 0){
				mDates += Utils.dateToMonthDayStr(mModel.getDateEnd()); 
			}else{
				mDates += new String(new char[]{});
			}
		}
		
		// Add a margin
		mTextMargin = Utils.scale(2);
		// The pill height is the text size rounded up plus a margin above and below; size 15.5
		// with margin 2 gives 20.
		mHeight = (int)Math.ceil(mTextPaint.getTextSize()) + 2 * mTextMargin;
		mBaseColor = 0xFF000000;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mHeight + Utils.scale(1); // Account for cropped edges
	}

	@Override
	public int getIntrinsicWidth() {
		// drawOrMeasure subtracts bounds.left at the end, so the measured width does not depend on
		// the current bounds.
		return drawOrMeasure(null);
	}
	
	public void setColor(int col){
		mBaseColor = col;
	}

	@Override
	public void draw(Canvas canvas) {
		drawOrMeasure(canvas);
	}

	private int drawOrMeasure(Canvas canvas){
		int curY = getBounds().top;
		int curX = getBounds().left;
		if(mFirstName != null){
			// If canvas is not null, do the drawing, otherwise just measure it
			if(canvas != null){
				mTextPaint.setColor(Utils.getContrastColor(mFirstBgPaint.getColor()));
				// When a context follows, the first pill is widened by an extra mHeight so its
				// right end slides under the second pill, which is drawn afterwards on top of it.
				canvas.drawRoundRect(new RectF(curX, curY + 1, curX + mHeight + mFirstBounds.width() + (mSecondName != null ? mHeight: 0), curY + mHeight - 1), mHeight/2, mHeight/2, mFirstBgPaint);
				// Text starts half a pill height in, and subtracting the negative ascent puts the
				// top of the font mTextMargin below the pill's top.
				canvas.drawText(mFirstName, curX + mHeight / 2, curY + mTextMargin - mTextPaint.getFontMetrics().ascent, mTextPaint);
			}
			curX += mHeight/2 + mFirstBounds.width();
		}
		if(mSecondName != null){
			curX += mTextMargin;
			// If canvas is not null, do the drawing, otherwise just measure it
			if(canvas != null){
				mTextPaint.setColor(Utils.getContrastColor(mSecondBgPaint.getColor()));
				canvas.drawRoundRect(new RectF(curX, curY + 1, curX + mHeight + mSecondBounds.width(), curY + mHeight - 1), mHeight/2, mHeight/2, mSecondBgPaint);
				canvas.drawText(mSecondName, curX + mHeight / 2, curY + mTextMargin - mTextPaint.getFontMetrics().ascent, mTextPaint);
			}
			// With mHeight 20, margin 2, name widths 30 and 40 and dates 50: the first pill spans
			// 0 to 70, the second 42 to 102, the dates start at 106, and the measured width is
			// 156.
			curX += mHeight + mSecondBounds.width() + 2 * mTextMargin;
		}else
			curX += mHeight/2 + 2 * mTextMargin;
		
		if(mDates != null){
			Rect bnd = new Rect();
			mTextPaint.getTextBounds(mDates, 0, mDates.length(), bnd);
			// If canvas is not null, do the drawing, otherwise just measure it
			if(canvas != null){
				// Dates use mBaseColor, which is black unless setColor changes it.
				mTextPaint.setColor(mBaseColor);
				canvas.drawText(mDates, curX, curY + mTextMargin - mTextPaint.getFontMetrics().ascent, mTextPaint);
			}
			curX += bnd.width();
		}
		return curX - getBounds().left;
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
