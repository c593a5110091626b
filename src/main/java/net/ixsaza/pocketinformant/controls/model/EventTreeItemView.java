/*
 * Builds one row of an event list: a borderless button whose HTML title holds the subject, an
 * optional location, color and italics, with a DateTimeDrawable on its left showing times, a date
 * or an all-day icon, and the event's icons on its right. When built with multiselect, an
 * ImageButton selector sits to the right of the button; tapping it toggles the selected state and
 * reports it to the parent TreeViewGroup. Tapping the title opens the event, and a long press
 * builds its context menu. onMeasure gives both children one shared height, onLayout places them
 * side by side, and onDraw paints a rounded category-color background and a bottom separator line.
 */
package net.ixsaza.pocketinformant.controls.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Displays a single Event item in a list of hierarchical events.
 */
public class EventTreeItemView extends LinearLayout
implements View.OnCreateContextMenuListener, View.OnClickListener, TreeViewGroup.MultiselectTreeItemView {
	ModelEvent mModel;
	boolean mShowDate; // Whether to display Dates
	/**
	 * Reference day for the time column when dates are hidden: a start before it shows an up
	 * arrow, and an end later than one day after it shows a down arrow.
	 */
	long mCurDate;
	/**
	 * Multiselect state; setMultiselected swaps the selector image to match it.
	 */
	boolean mSelected;
	boolean mMultiselect;
	Paint mBg;
	/**
	 * Category color painted behind the row; 0x00000000 means onDraw paints no background, and a
	 * dark value switches the icons and times to light variants.
	 */
	int mBgColor;
	Paint mSeparatorPaint;
	protected Button mEvent;
	/**
	 * Created only when the constructor gets multiselect true, otherwise null, in which case
	 * layout and drawing leave room for the button alone.
	 */
	ImageButton mSelector;

	MainDbInterface mDb;
	AppPreferences mPrefs;
	/**
	 * May be null; selection changes are reported to it only when it is set.
	 */
	TreeViewGroup mParent;

	Drawable mIconsDrawable;
	Drawable mDateTimeDrawable;

	// Draws the event's start/end times (or date, or an all-day icon) as the
	//	left compound drawable of the event button.
	public class DateTimeDrawable extends Drawable {
		Paint mTimePaint;
		Drawable mDrawableAllDay;
		/**
		 * Arrow heights: each arrow's intrinsic height, clamped to the text size so the arrow fits
		 * in one half of the two-line height.
		 */
		int mDrawableToSize, mDrawableFromSize;
		Drawable mDrawableTo, mDrawableFrom;
		/**
		 * Lines of text; a null line is drawn as its arrow drawable if there is one, or left
		 * blank.
		 */
		String mStrTimeFrom, mStrTimeTo;
		int mWidth, mHeight;
		int mRightMargin;

		/**
		 * Inner class that reads the outer mShowDate, mModel and mCurDate, so it must be built
		 * after the outer constructor has assigned them.
		 */
		public DateTimeDrawable(float fontScale, int textColor, boolean italic, boolean bgIsDark) {
			mTimePaint = new Paint();
			mTimePaint.setColor(0xFF000000);
			mTimePaint.setAntiAlias(true);
			// Text size is the default Paint text size passed through Utils.scaleFloat and then
			// multiplied by fontScale; the black set just before is replaced by textColor.
			mTimePaint.setTextSize(Utils.scaleFloat(mTimePaint.getTextSize()) * fontScale);
			mTimePaint.setColor(textColor);
			if (italic)
				mTimePaint.setTextSkewX(-0.25f);
			mRightMargin = Utils.scale(5);
			// Two text lines tall, so the start sits above the end; the all-day icon branch
			// replaces this with the icon's own height.
			mHeight = (int)(2*mTimePaint.getTextSize());

			if (mShowDate) {
				long lStart = mModel.getDateStart();
				long lEnd = mModel.getDateEnd();
				if (mModel.getAllDay()) {
					// An all-day event spanning several days shows its start weekday over its end
					// date, while a single-day one shows one line and leaves mStrTimeTo null.
					if (Utils.truncateDate(lStart) != Utils.truncateDate(lEnd)) {
						mStrTimeFrom = Utils.dateToWeekDayStr(lStart);
						mStrTimeTo = Utils.dateToWeekDayYearShortStr(lEnd);
					} else {
						mStrTimeFrom = Utils.dateToWeekDayYearShortStr(lStart);
						mStrTimeTo = null;
					}
				} else {
					// Timed events show the start date and time on the first line and only the end
					// time on the second.
					mStrTimeFrom = Utils.dateToWeekDayYearShortStr(lStart) + " " + Utils.dateToHoursMinutesStr(lStart);
					mStrTimeTo = Utils.dateToHoursMinutesStr(lEnd);
				}
				// Width is that of the wider of the two lines.
				mWidth = (int)mTimePaint.measureText(mStrTimeFrom, 0, mStrTimeFrom.length());
				if (mStrTimeTo != null)
					mWidth = Math.max(mWidth, (int)mTimePaint.measureText(mStrTimeTo, 0, mStrTimeTo.length()));
			} else if (!mModel.getAllDay()) {
				long dateFrom = mModel.getDateStart();
				int drawableMaxSize = (int)mTimePaint.getTextSize();
				// A start before the reference day shows an up arrow in place of the start time.
				if (dateFrom < mCurDate) {
					mDrawableFrom = EventTreeItemView.this.getContext().getResources().getDrawable(R.drawable.time_button_up);
					mDrawableFromSize = mDrawableFrom.getIntrinsicHeight();
					if (mDrawableFromSize > drawableMaxSize)
						mDrawableFromSize = drawableMaxSize;
				} else {
					mStrTimeFrom = Utils.dateToHoursMinutesStr(dateFrom);
				}

				long dateTo = mModel.getDateEnd();
				// An end later than one day after mCurDate shows a down arrow in place of the end
				// time.
				if (dateTo > Utils.addDays(mCurDate, 1)) {
					mDrawableTo = EventTreeItemView.this.getContext().getResources().getDrawable(R.drawable.time_button_down);
					mDrawableToSize = mDrawableTo.getIntrinsicHeight();
					if (mDrawableToSize > drawableMaxSize)
						mDrawableToSize = drawableMaxSize;
				} else {
					mStrTimeTo = Utils.dateToHoursMinutesStr(dateTo);
				}
				// Width comes from a fixed sample string rather than the actual times, so timed
				// rows in this mode share one column width and their titles line up.
				String strLongestTime = " 99:99AM";
				mWidth = (int)mTimePaint.measureText(strLongestTime, 0, strLongestTime.length());
			} else {
				// Use an "All-Day" logo image...
				mDrawableAllDay = EventTreeItemView.this.getContext().getResources().getDrawable(bgIsDark ? R.drawable.all_day_icon_white : R.drawable.all_day_icon);
				mWidth = mDrawableAllDay.getIntrinsicWidth();
				mHeight = mDrawableAllDay.getIntrinsicHeight();
			}
		}

		@Override
		public int getIntrinsicHeight() {
			return mHeight;
		}
		@Override
		public int getIntrinsicWidth() {
			// The right margin keeps a gap between the time column and the title text.
			return mWidth + mRightMargin;
		}
		@Override
		public void setAlpha(int value) {
		}
		@Override
		public void setColorFilter(ColorFilter value) {
		}
		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void draw(Canvas canvas) {
			int top, lastTop;
			Paint.FontMetrics fm = mTimePaint.getFontMetrics();
			// One-line case (the all-day icon, or an all-day date with no end line), centered
			// vertically in mHeight.
			if (mModel.getAllDay() && (!mShowDate || mStrTimeTo == null)) {
				top = (int)((mHeight - mTimePaint.getTextSize())/2);
				if (canvas != null) {
					if (mShowDate) {
						// Right-aligned within mWidth; the baseline is top minus the font ascent,
						// because the ascent is negative.
						canvas.drawText(mStrTimeFrom, 0, mStrTimeFrom.length(), mWidth - (int)mTimePaint.measureText(mStrTimeFrom, 0, mStrTimeFrom.length()), top-fm.ascent, mTimePaint);
					} else {
						mDrawableAllDay.setBounds(0, 0, mWidth, mHeight);
						mDrawableAllDay.draw(canvas);
					}
				}
			} else {
				// Two-line case: mHeight is twice the text size here, so top is normally 0 and the
				// second line starts one text size lower.
				top = (int)((mHeight - (mTimePaint.getTextSize() * 2))/2);
				if (canvas != null) {
					if (mStrTimeFrom != null) {
						canvas.drawText(mStrTimeFrom, 0, mStrTimeFrom.length(), (mWidth - (int)mTimePaint.measureText(mStrTimeFrom, 0, mStrTimeFrom.length()))/2, top-fm.ascent, mTimePaint);
					} else if (mDrawableFrom != null) {
						// Arrow centered in the upper half: with mWidth 60, mHeight 40 and a size
						// of 20, the bounds run from x 20 to 40 and from y 0 to 20.
						mDrawableFrom.setBounds((mWidth - mDrawableFromSize)/2, ((mHeight/2)-mDrawableFromSize)/2, (mWidth+mDrawableFromSize)/2, ((mHeight/2)+mDrawableFromSize)/2);
						mDrawableFrom.draw(canvas);
					}
				}

				lastTop = top;
				top = (int)(lastTop + mTimePaint.getTextSize());
				if (canvas != null) {
					if (mStrTimeTo != null) {
						canvas.drawText(mStrTimeTo, 0, mStrTimeTo.length(), (mWidth - (int)mTimePaint.measureText(mStrTimeTo, 0, mStrTimeTo.length()))/2, top-fm.ascent, mTimePaint);
					} else if (mDrawableTo != null) {
						// Same centering in the lower half: with mHeight 40 and a size of 20, y
						// runs from 20 to 40.
						mDrawableTo.setBounds((mWidth - mDrawableToSize)/2, (mHeight/2)+((mHeight/2)-mDrawableToSize)/2, (mWidth+mDrawableToSize)/2, (mHeight/2)+((mHeight/2)+mDrawableToSize)/2);
						mDrawableTo.draw(canvas);
					}
				}
			}
		}
	}

	/**
	 * Children are added first, then the title HTML is built; %LABEL_COLOR% is filled in only
	 * after the color branch has chosen textColor.
	 */
	public EventTreeItemView(TreeViewGroup parent, ModelEvent value, long curDate, boolean showDate, AppPreferences prefs, MainDbInterface db, String fontSizeKey, boolean multiselect) {
		super(prefs.mCtx);
		Context ctx = db.mCtx;
		mParent = parent;
		mMultiselect = multiselect;

		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER_VERTICAL);

		mDb = db;
		mPrefs = prefs;
		mShowDate = showDate;
		mModel = value;
		mCurDate = curDate;
		this.setBackgroundColor(0x00000000);

		// The main Event button
		mEvent = new Button(ctx, null, 0);
		mEvent.setBackgroundResource(R.drawable.empty_button);
		mEvent.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(mEvent);
		if (mMultiselect) {
			mSelector = new ImageButton(ctx);
			mSelector.setBackgroundResource(R.drawable.empty_button);
			mSelector.setImageResource(R.drawable.multiselect_button);
			this.addView(mSelector);
		}

		float mainFontScale;
		// A null fontSizeKey falls back to a scale of 1.2.
		if (fontSizeKey != null)
			mainFontScale = mPrefs.getFontSizeMultiplierByKey(fontSizeKey);
		else
			mainFontScale = 1.2f;

		// Prepare data for display
		String strTitle = Utils.tag(TextUtils.htmlEncode(value.getDisplaySubject(ctx, mDb)), "b");
		if (value.getLocation() != null && value.getLocation().length() != 0)
			strTitle = strTitle + Utils.tagFontSize(" (" + TextUtils.htmlEncode(value.getLocation()) + ")", mainFontScale * 0.8f);
		strTitle = Utils.tag(strTitle, "font", "color=\"" + "%LABEL_COLOR%" + "\"");
		int textColor = Color.BLACK;
		int timeColor;
		// Events that have already ended get grey times.
		if (mModel.getDateEnd() < System.currentTimeMillis())
			timeColor = 0xFF666666;
		else
			timeColor = Color.BLACK;
		strTitle = Utils.tagFontSize(strTitle, mainFontScale / 1.1f);
		boolean applyItalic = false;
		// Past events are italicized only when the EventPastItalic preference is on; the same flag
		// also skews the time paint.
		if (mModel.getDateEnd() < System.currentTimeMillis() && mPrefs.getBoolean("EventPastItalic")) {
			strTitle = Utils.tag(strTitle, "i");
			applyItalic = true;
		}

		// Finalize display
		mSeparatorPaint = new Paint();
		mSeparatorPaint.setColor(0xFFCCCCCC);
		mBg = new Paint();
		mBg.setStyle(Paint.Style.FILL);
		mBg.setAntiAlias(true);
		mBgColor = 0x00000000;

		// Category color as text: the text takes the event's own text color, or else its category
		// color, and no background is drawn. Otherwise the category color fills the background,
		// and the text uses the event's text color or a contrast of that background.
		if (Utils.isEventCategoryColorText()) {
			int catTextColor = value.getTextColor(mPrefs);
			if (catTextColor == 0)
				catTextColor = value.getColor(mDb);
			if (catTextColor != 0)
				textColor = catTextColor;
			mBgColor = 0x00000000;
		} else {
			mBgColor = value.getColor(mDb);
			int catTextColor = value.getTextColor(mPrefs);
			if (catTextColor == 0)
				catTextColor = Utils.getContrastColor(mBgColor);
			if (catTextColor != 0) {
				textColor = catTextColor;
				// On a dark background the times become white, or light grey for past events.
				if (Utils.isDarkColor(mBgColor)) {
					if (timeColor == Color.BLACK)
						timeColor = 0xFFFFFFFF;
					else
						timeColor = 0xFF999999;
				}
			}
		}

		strTitle = strTitle.replaceAll("%LABEL_COLOR%", Utils.htmlColor(textColor));
		strTitle = strTitle.replaceAll("%TIME_COLOR%", Utils.htmlColor(timeColor));

		mEvent.setGravity(Utils.getAlignment(ctx) | Gravity.CENTER_VERTICAL);
		mEvent.setText(Html.fromHtml(strTitle, null, new Utils.ExtraTagsHandler()));
		mEvent.setPadding(Utils.scale(4), Utils.scale(2), Utils.scale(4), Utils.scale(2));

		// The icons and the all-day icon choose their variant from whether the final mBgColor is
		// dark, so both are built after the color choice.
		mIconsDrawable = mModel.getIconsDrawable(ctx, mPrefs, false, Utils.isDarkColor(mBgColor), true);
		mDateTimeDrawable = new DateTimeDrawable(mainFontScale, timeColor, applyItalic, Utils.isDarkColor(mBgColor));
		mEvent.setCompoundDrawablesWithIntrinsicBounds(mDateTimeDrawable, null, mIconsDrawable, null);

		mEvent.setOnCreateContextMenuListener(this);
		mEvent.setOnClickListener(this);
		if (mSelector != null)
			mSelector.setOnClickListener(this);
	}

	public ModelEvent getModel() {
		return mModel;
	}

	/**
	 * Needs mSelector, which exists only when the view was built with multiselect; the parent is
	 * notified before the image is swapped.
	 */
	public void setMultiselected(boolean value) {
		mSelected = value;
		this.invalidate();
		if (mParent != null)
			mParent.onMultiselectChanged(this);
		if (mSelected)
			mSelector.setImageResource(R.drawable.multiselect_selected);
		else
			mSelector.setImageResource(R.drawable.multiselect_button);
	}
	public boolean getMultiselected() {
		return mSelected;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is drawn only when the row is idle and colored, so the button's pressed
		// or focused state shows through; it stops short of the selector.
		if (!this.isFocused() && !this.isPressed() && mBgColor != 0x00000000) {
			mBg.setColor(mBgColor);
			canvas.drawRoundRect(new RectF(0, 0, this.getMeasuredWidth() - (mSelector == null ? 0 : mSelector.getMeasuredWidth()), this.getMeasuredHeight()), Utils.scale(5), Utils.scale(5), mBg);
		}
		super.onDraw(canvas);

		// Separator on the last pixel row, across the full width, drawn after the children.
		canvas.drawLine(0, this.getMeasuredHeight()-1, this.getMeasuredWidth(), this.getMeasuredHeight()-1, mSeparatorPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The selector is forced to a square of Utils.scale(40), then the button is re-measured to
		// the width left of it, with an unlimited height.
		if (mEvent != null && mSelector != null) {
			int minHeight = Utils.scale(40);
			mSelector.measure(MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.EXACTLY));
			mEvent.measure(MeasureSpec.makeMeasureSpec(mEvent.getMeasuredWidth() - mSelector.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		}
		// Both children are stretched to the taller height: if the button measures 50 and the
		// selector 60, the button is re-measured to exactly 60 and the row becomes 60 tall.
		int maxHeight = mSelector == null ? mEvent.getMeasuredHeight() : Math.max(mEvent.getMeasuredHeight(), mSelector.getMeasuredHeight());
		if (mEvent.getMeasuredHeight() < maxHeight)
			mEvent.measure(MeasureSpec.makeMeasureSpec(mEvent.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
		if (mSelector != null && mSelector.getMeasuredHeight() < maxHeight)
			mSelector.measure(MeasureSpec.makeMeasureSpec(mSelector.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(this.getMeasuredWidth(), maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The button sits at the left edge with the selector right after it, each centered
		// vertically in the row.
		int x = 0;
		mEvent.layout(x, (bottom-top - mEvent.getMeasuredHeight())/2, x + mEvent.getMeasuredWidth(), (bottom-top + mEvent.getMeasuredHeight())/2);
		x += mEvent.getMeasuredWidth();
		if (mSelector != null)
			mSelector.layout(x, (bottom-top - mSelector.getMeasuredHeight())/2, x + mSelector.getMeasuredWidth(), (bottom-top + mSelector.getMeasuredHeight())/2);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ActionMenu.createContextMenu(getContext(), menu, mDb, mModel);
	}

	@Override
	public void onClick(View v) {
		// Tapping the title opens the event; tapping the selector toggles its selection.
		if (v == mEvent) {
			ActionModel.openItem(this.getContext(), mDb, mModel);
		}	else if (v == mSelector) {
			setMultiselected(!getMultiselected());
		}
	}

	static class DrawableFrom {}
}
