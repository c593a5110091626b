/*
 * Shows a dialog where the user types hours and minutes digit by digit on an on-screen keypad,
 * with an AM/PM toggle when the system uses 12-hour time. TimeIndicatorView holds the four digits
 * and tracks which one is active. Each KeypadView press writes into the active digit, moves
 * activity to the next digit, and enables only the keys valid for the new position, using
 * getMaximumValue. Pressing OK rebuilds a timestamp from the digits on the indicator's base date
 * and passes it to the listener. OK and Cancel both dismiss, and the digit and AM/PM views share
 * the dialog's focus drawable for their pressed look.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Enhanced time picker dialog
 */
public class TimePickerDialogEx extends Dialog implements View.OnClickListener {
	/**
	 * Listener interface for time change
	 */
	public interface OnTimeChangedListener {
		/**
		 * Receives the chosen time in milliseconds, with seconds and milliseconds zeroed and the
		 * date taken from the base date derived from the initial time; it is called only when OK
		 * is pressed.
		 */
		void timeChanged(long newTime);
	}
	
	/**
	 * Listener
	 */
	private final OnTimeChangedListener mListener;
	
	/**
	 * Current time
	 */
	long mTime;
	
	/**
	 * OK button
	 */
	Button mOkButton;
	
	/**
	 * Cancel button
	 */
	Button mCancelButton;
	
	/**
	 * 24 hour
	 */
	boolean m24;

	/**
	 * Time indicator view
	 */
	TimeIndicatorView mTimeIndicator;
	
	/**
	 * Keypad view
	 */
	KeypadView mKeypad;
	
	/**
	 * Selection background
	 */
	Drawable mBgFocusDrawable;
	
	/**
	 * Preferences
	 */
	AppPreferences mPrefs;

	/**
	 * Extended time picker dialog
	 * @param context
	 * @param listener
	 * @param initialTime
	 */
	public TimePickerDialogEx(Context context, OnTimeChangedListener listener, long initialTime) { 
		super(context);
		
		// The 24-hour choice follows the device's system setting and fixes, for the dialog's
		// lifetime, whether an AM/PM view exists and which hour limits apply.
		m24 = DateFormat.is24HourFormat(context);
		mPrefs = new AppPreferences(context, false);
		mListener = listener;
		// This is read once, when prepareContentView hands it to the time indicator; later edits
		// live in the digit views, not here.
		mTime = initialTime;
	}
	
	/**
	 * The indicator must be created before the keypad because KeypadView.updateControls asks
	 * mTimeIndicator for the limit of its active digit.
	 */
	public View prepareContentView() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// A non-tablet screen that is wider than it is tall gets the side-by-side landscape
		// layout; tablet hardware always gets the stacked portrait layout.
		boolean bPortrait = true;
		if (!Utils.isTabletHardware() && display.getHeight() < display.getWidth())
			bPortrait = false;
		
		// Indicators
		mTimeIndicator = new TimeIndicatorView(getContext());
		mTimeIndicator.setTime(mTime);

		// Keypad
		mKeypad = new KeypadView(getContext());
		// Disables keys above the first digit's limit right away; for example, in 24-hour mode
		// keys 3 to 9 are off, because the hour tens is at most 2.
		mKeypad.updateControls();
		
		// Buttons
		mOkButton = new Button(getContext()); 
			mOkButton.setText(getContext().getString(R.string.button_ok));
			// Weight 1 on both buttons splits the row's width equally between OK and Cancel.
			mOkButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			mOkButton.setOnClickListener(this);
		mCancelButton = new Button(getContext()); 
			mCancelButton.setText(getContext().getString(R.string.button_cancel));
			mCancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			mCancelButton.setOnClickListener(this);
		final LinearLayout buttonsContainer = new LinearLayout(getContext());
			buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
			buttonsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			buttonsContainer.setGravity(Gravity.CENTER);
			buttonsContainer.addView(mOkButton);
			buttonsContainer.addView(mCancelButton);
			
		ViewGroup content = null;
		if (bPortrait) {
			LinearLayout cont = new LinearLayout(getContext());
			cont.setOrientation(LinearLayout.VERTICAL);
			cont.setGravity(Gravity.CENTER);
			cont.setPadding(10, 10, 10, 10);
			cont.addView(mTimeIndicator);
			cont.addView(mKeypad);
			cont.addView(buttonsContainer);
			
			content = cont;
		} else {
			// Places the keypad on the left, the time indicator to its right at the top, and the
			// OK/Cancel row beneath the indicator at the layout's bottom edge.
			class LandscapeLayout extends ViewGroup {
				public LandscapeLayout(Context context) {
					super(context);
				}

				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
					int heightSize = MeasureSpec.getSize(heightMeasureSpec);
					
					// The indicator is measured first, so the keypad gets exactly the width left
					// over and the button row exactly the indicator's width.
					mTimeIndicator.measure(widthMeasureSpec, heightMeasureSpec);
					mKeypad.measure(MeasureSpec.makeMeasureSpec(widthSize - mTimeIndicator.getMeasuredWidth(), MeasureSpec.EXACTLY), 
							heightMeasureSpec);
					buttonsContainer.measure(MeasureSpec.makeMeasureSpec(mTimeIndicator.getMeasuredWidth(), MeasureSpec.EXACTLY), 
							heightMeasureSpec);
					
					// Adds a Utils.scale(4) margin on both horizontal sides but only one
					// vertically; the height follows the keypad alone, and the indicator and
					// button row are not counted in it.
					setMeasuredDimension(mTimeIndicator.getMeasuredWidth() + mKeypad.getMeasuredWidth() + Utils.scale(4) * 2, 
							mKeypad.getMeasuredHeight() + Utils.scale(4));
				}

				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					int curL = Utils.scale(4);
					int curT = Utils.scale(4);
					mKeypad.layout(curL, curT, curL + mKeypad.getMeasuredWidth(), curT + mKeypad.getMeasuredHeight());
					
					curL += mKeypad.getMeasuredWidth();
					mTimeIndicator.layout(curL, curT, curL + mTimeIndicator.getMeasuredWidth(), curT + mTimeIndicator.getMeasuredHeight());
					
					// The button row is pinned to the bottom edge instead of stacked under the
					// indicator, so any spare height falls between the two.
					curT = getHeight() - buttonsContainer.getMeasuredHeight();
					buttonsContainer.layout(curL, curT, curL + buttonsContainer.getMeasuredWidth(), curT + buttonsContainer.getMeasuredHeight());
				}
			}

			content = new LandscapeLayout(getContext());
			
			content.addView(mTimeIndicator);
			content.addView(mKeypad);
			content.addView(buttonsContainer);
		}
		
		return content;
	}
	
	/**
	 * Create dialog content 
	 * @param savedInstance
	 */
    @Override
	protected void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);

		// The no-title feature has to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(prepareContentView());		
	}

	
	/**
	 * Button click event handler
	 */
	@Override
	public void onClick(View v) {
		// Only OK reports a time; Cancel closes without calling the listener, and any other view
		// reaching this handler is ignored.
		if (v == mOkButton) {
			mListener.timeChanged(mTimeIndicator.getTime());
		}
		if (v == mOkButton || v == mCancelButton)
			TimePickerDialogEx.this.dismiss();
	}
	
	/**
	 * Time indicator
	 */
    public class TimeIndicatorView extends ViewGroup implements View.OnClickListener {
		/**
		 * Indices 0 and 1 are the hour tens and units, and indices 2 and 3 are the minute tens and
		 * units.
		 */
		public static final int DIGITS = 4;

		/**
    	 * Base date
    	 */
    	long mBaseDate;

		/**
		 * Digits
		 */
		DigitIndicatorView[] mDigits;
		
		/**
		 * Separator
		 */
		DigitSeparatorView mSeparator;
		
		/**
		 * AM/PM indicator
		 */
		AMPMIndicatorView mAMPM;
		
		/**
		 * Digit horizontal margin
		 */
		int mDigitsMarginX;
		
		/**
		 * Constructor
		 * @param context
		 */
		public TimeIndicatorView(Context context) {
			super(context);
			
			mBaseDate = Utils.getToday();
			mDigits = new DigitIndicatorView[DIGITS];
			for (int i = 0; i < DIGITS; i++) {
				mDigits[i] = new DigitIndicatorView(context);
				addView(mDigits[i]);
				mDigits[i].setOnClickListener(this);
				// The hour tens starts active, so typing begins at the hours.
				if (i == 0)
					mDigits[i].setActive(true);
			}

			// This drawable is stored on the dialog and drawn by every digit and by the AM/PM
			// view; its state set includes pressed and focused, so it always draws the highlighted
			// look.
			mBgFocusDrawable = context.getResources().getDrawable(android.R.drawable.list_selector_background);
			mBgFocusDrawable.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused, 
					android.R.attr.state_window_focused, android.R.attr.state_pressed });
			
			mSeparator = new DigitSeparatorView(context);
			addView(mSeparator);
			
			// In 24-hour mode mAMPM stays null, which is why every use of it is guarded by !m24.
			if (!m24) {
				mAMPM = new AMPMIndicatorView(context);
				mAMPM.setOnClickListener(this);
				addView(mAMPM);
			}
			
			mDigitsMarginX = Utils.scale(4);
		}

		/**
		 * Set time value
		 * @param time
		 * Note: the edits preserve the date component of the time value
		 */
		public void setTime(long time) {
			mBaseDate = Utils.truncateDate(time);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(time));
			// In 12-hour mode Calendar.HOUR runs 0 to 11, so midnight and noon both read 0 and are
			// shown as 12; for example, 00:30 becomes digits 1,2,3,0 with AM, and 13:05 becomes
			// 0,1,0,5 with PM.
			int hour = cal.get(m24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
			if (hour == 0 && !m24)
				hour = 12;
			
			mDigits[0].setValue(hour / 10);
			mDigits[1].setValue(hour % 10);
			int minute = cal.get(Calendar.MINUTE);
			mDigits[2].setValue(minute / 10);
			mDigits[3].setValue(minute % 10);
			if (!m24) {
				mAMPM.setAM(cal.get(Calendar.AM_PM) == Calendar.AM);
			}
		}

		/**
		 * Get time value
		 * @return
		 * Note: the date component is taken from the base date
		 */
		public long getTime() {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(mBaseDate));
			
			// Hours and minutes are rebuilt from their tens and units digits; seconds and
			// milliseconds are zeroed below.
			int hour = mDigits[0].getValue() * 10 + mDigits[1].getValue();
			int minute = mDigits[2].getValue() * 10 + mDigits[3].getValue();

			if (m24) {
				cal.set(Calendar.HOUR_OF_DAY, hour);
			} else {
				// Maps the 12-hour display back to the calendar. "12 AM" becomes hour 0 with AM.
				// "12 PM" keeps hour 12 with AM_PM set to AM, and the default lenient calendar
				// turns that into noon. A plain 3 PM gives hour 3 with PM, which is 15:00.
				if (hour == 12 && mAMPM.getAM())
					hour = 0;
				cal.set(Calendar.HOUR, hour);
				cal.set(Calendar.AM_PM, (mAMPM.getAM() != (hour == 12)) ? Calendar.AM : Calendar.PM);		
			}
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			return cal.getTime().getTime();
		}
		
		/**
		 * Set digit value event handler
		 * @param digitValue
		 */
		public void setActiveValue(int digitValue) {
			// Writes the keypad value into the single active digit, then moves activity on; after
			// the minute units it wraps back to the hour tens.
			for (int i = 0; i < DIGITS; i++)
				if (mDigits[i].getActive()) {
					mDigits[i].setValue(digitValue);
					mDigits[i].setActive(false);
					mDigits[(i + 1) % DIGITS].setActive(true);
					// Activity has already moved to the units digit, so getMaximumValue returns
					// that digit's limit. The existing units digit is clamped to it; for example,
					// in 24-hour mode 19 followed by typing 2 gives 23, and in 12-hour mode 09
					// followed by 1 gives 12.
					if (i == 0 && mDigits[1].getValue() > getMaximumValue())
						mDigits[1].setValue(getMaximumValue());
					break;
				}
		}
		
		/**
		 * Get maximum value for active digit value
		 * @return
		 */
		public int getMaximumValue() {
			// The limit depends on the hour tens already entered, which keeps hours within 00 to
			// 23 in 24-hour mode, 00 to 12 in 12-hour mode, and minutes within 00 to 59.
			for (int i = 0; i < DIGITS; i++) {
				if (!mDigits[i].getActive())
					continue;
				
				switch (i) {
				case 0:
					return (m24 ? 2 : 1);
				case 1:
					if (mDigits[0].getValue() == 0)
						return 9;
					if (m24)
						return (mDigits[0].getValue() == 1) ? 9 : 3;
					return 2;
				case 2:
					return 5;
				case 3:
					return 9;
				}
			}
			
			// Fallback when no digit is active; it leaves every key enabled.
			return 9;
		}

		/**
		 * The width sums the digits, the separator and the AM/PM view with Utils.scale(4) gaps
		 * between them; the height is the tallest child plus Utils.scale(4).
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measure digits
			int ampmHeight = 0;
			int width = 0;
			int height = 0;
			for (int i = 0; i < DIGITS; i++) {
				mDigits[i].measure(widthMeasureSpec, heightMeasureSpec);
				width += mDigits[i].getMeasuredWidth();
				height = Math.max(mDigits[i].getMeasuredHeight(), height);
				if (i != 0)
					width += mDigitsMarginX;
				// The AM/PM view is later forced to the height of the first digit, so it lines up
				// with the digit boxes.
				if (!m24 && ampmHeight == 0)
					ampmHeight = mDigits[i].getMeasuredHeight();
			}
			
			// Measure separator
			mSeparator.measure(widthMeasureSpec, heightMeasureSpec);
			width += mSeparator.getMeasuredWidth();
			height = Math.max(mSeparator.getMeasuredHeight(), height);
			width += mDigitsMarginX;

			// Calculate target height
			height += Utils.scale(4);
			
			// Measure AM/PM indicator
			if (!m24) {
				int w = MeasureSpec.getSize(widthMeasureSpec);
				// The AM/PM view ignores the width passed here and reports its own text width;
				// only its height is fixed by this call.
				mAMPM.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(ampmHeight, MeasureSpec.EXACTLY));
				width += mAMPM.getMeasuredWidth();
				height = Math.max(mAMPM.getMeasuredHeight(), height);
				width += mDigitsMarginX;
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int curL = 0;
			
			// Layout digits
			for (int i = 0; i < DIGITS; i++) {
				// Every child is centred vertically within the indicator's measured height.
				int curT = (getMeasuredHeight() - mDigits[i].getMeasuredHeight()) / 2;
				mDigits[i].layout(curL, curT, curL + mDigits[i].getMeasuredWidth(), 
						curT + mDigits[i].getMeasuredHeight());
				curL += mDigits[i].getMeasuredWidth() + mDigitsMarginX;
				// The separator follows the hour units digit, giving the order H H : M M and then
				// AM/PM.
				if (i == 1) {
					// Slot for separator
					int curT2 = (getMeasuredHeight() - mSeparator.getMeasuredHeight()) / 2;
					mSeparator.layout(curL, curT2, curL + mSeparator.getMeasuredWidth(), 
							curT2 + mSeparator.getMeasuredHeight());
					curL += mSeparator.getMeasuredWidth() + mDigitsMarginX;
				}
			}
			
			// Layout AM/PM indicator
			if (!m24) {
				int curT = (getMeasuredHeight() - mAMPM.getMeasuredHeight()) / 2;
				mAMPM.layout(curL, curT, curL + mAMPM.getMeasuredWidth(),
						curT + mAMPM.getMeasuredHeight());
			}
		}

		/**
		 * Digit or AM/PM label click event handler
		 */
		@Override
		public void onClick(View v) {
			// Clears the pressed state straight away, so the shared highlight does not stay lit
			// after the click.
			v.setPressed(false);			
			v.postInvalidate();
			
			if (v == mAMPM)
				mAMPM.setAM(!mAMPM.getAM());
				
			// Tapping a digit makes it the only active one, so the next keypad press overwrites
			// it, and the keypad is limited again for that position.
			if (v instanceof DigitIndicatorView) {
				// Change active digit
				for (int i = 0; i < DIGITS; i++)
					mDigits[i].setActive(mDigits[i] == v);
				mKeypad.updateControls();
			}
		}
    }
   
    /**
     * Digit view
     */
   public class DigitIndicatorView extends View {
 		/**
 		 * Digit drawing paint
 		 */
 		Paint mDigitPaint;
 		
 		/**
 		 * Activation paint
 		 */
 		Paint mActivePaint;
 		
 		/**
 		 * Border paint
 		 */
 		Paint mBorderPaint;

 		/**
 		 * Border margin
 		 */
 		int mBorderMargin;
 		
 		/**
 		 * Digit value
 		 */
 		int mValue = 0;
 		
 		/**
 		 * Active flag
 		 */
 		boolean mActive = false;
 		
    	/**
    	 * Cell width
    	 */
    	int mWidth;
    	
    	/**
    	 * Cell height
    	 */
    	int mHeight;
    	
 		/**
 		 * Constructor
 		 * @param context
 		 */
    	public DigitIndicatorView(Context context) {
    		// A transparent background leaves the green active fill and the border as the only
    		// visible box.
    		super(context);
    		
    		setBackgroundColor(0);
    		mBorderMargin = Utils.scale(6);
    		
    		// Paints
    		mDigitPaint = new Paint(); 
    			// Digits are drawn at five times the paint's default text size, passed through
    			// Utils.scaleFloat.
    			mDigitPaint.setTextSize(Utils.scaleFloat(5.0f * mDigitPaint.getTextSize()));
    			mDigitPaint.setColor(0xFFCCCCCC); 
    			mDigitPaint.setAntiAlias(true);
    			mDigitPaint.setTextAlign(Align.CENTER);
    			
    		// Measure maximum height and width for text
    		mWidth = 0;
    		// The box fits the widest and tallest of the ten digits, so its size does not change
    		// with the value.
    		for (int i = 0; i <= 9; i++) {
    			mWidth = Math.max(Utils.getAdvance(mDigitPaint, "" + i), mWidth);
    			mHeight = Math.max(Utils.getHeight(mDigitPaint,  "" + i), mHeight);
    		}
    		
    		// Calculate height and width for the control, including the border
    		mWidth += mBorderMargin * 2;
    		mHeight += mBorderMargin * 2;
    		
    		// Paints
    		mActivePaint = new Paint();
    			mActivePaint.setColor(0xFF006600);
    			mActivePaint.setStyle(Style.FILL);
    		mBorderPaint = new Paint();
    			mBorderPaint.setColor(0xFF999999);
    			mBorderPaint.setStyle(Style.STROKE);
    			
    		// Focusable and clickable so that taps reach TimeIndicatorView.onClick and the pressed
    		// state is tracked.
    		setFocusable(true);
	    	setClickable(true);
    	}
 		
 		/**
 		 * Get digit value
 		 * @return
 		 */
 		public int getValue() {
 			return mValue;
 		}
 		
 		/**
 		 * Set digit value
 		 */
 		public void setValue(int value) {
 			mValue = value;
 			invalidate();
 		}

 		/**
 		 * Get active flag
 		 * @return
 		 */
 		public boolean getActive() {
 			return mActive;
 		}
 		
 		/**
 		 * Set active flag
 		 */
 		public void setActive(boolean active) {
 			mActive = active;
 			invalidate();
 		}
 		
  		/**
		 * Layout view, update internal dimensions
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mWidth, mHeight);
		}
		
		/**
		 * Drawing order matters: the active fill goes first, the pressed or focus highlight over
		 * it, then the border and the digit on top.
		 */
		@Override
		protected void onDraw(Canvas c) {
			// Draw activation rectangle
			if (mActive)
				c.drawRect(new Rect(0, 0, getWidth(), getHeight()), mActivePaint);
			
			// Draw focus/selection
	        if (isFocused() || isPressed()) {
		    	mBgFocusDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
		    	mBgFocusDrawable.draw(c);
	        }
	        
	        // Draw rectangle
	        c.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), mBorderPaint);
	        // Uses mWidth and mHeight because onMeasure always reports exactly these; the baseline
	        // is set so the digit's text height is centred in the box.
	        int x = mWidth / 2;
	        int y = (mHeight + Utils.getHeight(mDigitPaint, mValue + "")) / 2;
	        c.drawText(mValue + "", x, y, mDigitPaint);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Redraws after every touch, so the pressed highlight appears and clears as the finger
			// goes down and up.
			boolean result = super.onTouchEvent(event);
			postInvalidate();
			
			return result;
		}
   }

   /**
    * Digits separator indicator
    */
   public class DigitSeparatorView extends View {
		/**
		 * Separator paint
		 */
		Paint mSeparatorPaint;
		
    	/**
    	 * Cell width
    	 */
    	int mWidth;
    	
    	/**
    	 * Cell height
    	 */
    	int mHeight;

		/**
		 * Constructor
		 * @param context
		 */
		public DigitSeparatorView(Context context) {
			super(context);

			setBackgroundColor(0);
    		mSeparatorPaint = new Paint();
    			mSeparatorPaint.setTextSize(Utils.scaleFloat(6.0f * mSeparatorPaint.getTextSize()));
    			mSeparatorPaint.setColor(0xFFCCCCCC);
    			mSeparatorPaint.setAntiAlias(true);
    			mSeparatorPaint.setTextAlign(Align.CENTER);
    		mWidth = Utils.getAdvance(mSeparatorPaint, ":");
    		// The colon box gets Utils.scale(5) of extra height beyond the text, and its size
    		// never depends on the space offered.
    		mHeight = Utils.getHeight(mSeparatorPaint, ":") + Utils.scale(5);
		}
		
  		/**
		 * Layout view, update internal dimensions
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mWidth, mHeight);
		}
		
		@Override
		protected void onDraw(Canvas c) {
	        int x = mWidth / 2;
	        int y = (mHeight + Utils.getHeight(mSeparatorPaint, ":")) / 2;
	        c.drawText(":", x, y, mSeparatorPaint);
		}
   }
   
   /**
    * AM/PM indicator control
    */
   public class AMPMIndicatorView extends View {
	   /**
	    * The AM/PM labels are fixed text, not taken from resources or the locale.
	    */
	   private static final String TEXT_AM = "AM";
	   private static final String TEXT_PM = "PM";
	   
	   /**
	    * AM flag
	    */
	   boolean mAM = true;
	   
	   /**
	    * Text drawing paint
	    */
	   Paint mTextPaint;

  	   /**
  	    * Box outside border paint
  	    */
	   Paint mBorderPaint;
	   
	   /**
	    * Border margin
	    */
	   int mBorderMargin;
	   
	   /**
	    * Width
	    */
	   int mWidth;

	   /**
	    * Constructor
	    * @param context
	    */
	   public AMPMIndicatorView(Context context) {
		   super(context);

		   setBackgroundColor(0);
		   mBorderMargin = Utils.scale(6);
		   
		   // Paints
		   mTextPaint = new Paint();
			   mTextPaint.setTextSize(Utils.scaleFloat(3.0f * mTextPaint.getTextSize()));
			   mTextPaint.setColor(0xFFCCCCCC);
			   mTextPaint.setAntiAlias(true);
			   mTextPaint.setTextAlign(Align.CENTER);
			   
		   mBorderPaint = new Paint();
		   	mBorderPaint.setColor(0xFF999999);
		   	mBorderPaint.setStyle(Style.STROKE);
		   	
		   // Measure text
		   mWidth = Utils.getAdvance(mTextPaint, TEXT_AM);
		   // The width fits the wider of the two labels plus margins, so toggling never resizes
		   // the view.
		   mWidth = Math.max(Utils.getAdvance(mTextPaint, TEXT_PM), mWidth);
		   
		   // Margins
		   mWidth += mBorderMargin * 2;
		   
		   setFocusable(true);
		   setClickable(true);
	   }
	   
	   /**
	    * Get AM flag
	    * @return
	    */
	   public boolean getAM() {
		   return mAM;
	   }
	   
	   /**
	    * Set AM flag
	    * @param am
	    */
	   public void setAM(boolean am) {
		   mAM = am;
		   invalidate();
	   }

	   @Override
	   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		   // The height is whatever the parent offers; TimeIndicatorView passes the digit height
		   // exactly.
		   setMeasuredDimension(mWidth, MeasureSpec.getSize(heightMeasureSpec));
	   }

	   /**
	    * Drawing event handler
	    */
	   @Override
	   protected void onDraw(Canvas c) {
			// Draw focus/selection
	        if (isFocused() || isPressed()) {
		    	mBgFocusDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
		    	mBgFocusDrawable.draw(c);
	        }
	        
	        // Draw rectangle
	        c.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), mBorderPaint);
	        int x = getWidth() / 2;
	        // Centres the text using the laid-out size, since this view's height comes from the
	        // parent.
	        int y = (getHeight() + Utils.getHeight(mTextPaint, mAM ? TEXT_AM : TEXT_PM)) / 2;
	        c.drawText(mAM ? TEXT_AM : TEXT_PM, x, y, mTextPaint);

	   }

	   @Override
	   public boolean onTouchEvent(MotionEvent event) {
		   boolean result = super.onTouchEvent(event);
		   postInvalidate();
		   
		   return result;
	   }
   };
   
   /**
    * Ten number keys in a phone-style grid: 1 to 9 in three rows, and 0 alone in the middle of a
    * fourth. Each press writes into the time indicator's active digit.
    */
   public class KeypadView extends ViewGroup implements View.OnClickListener {
	   /**
	    * Buttons
	    */
	   Button[] mButtons;
	   
	   /**
	    * Constructor
	    * @param context
	    */
	   public KeypadView(Context context) {
		   super(context);
		   
		   // Button indices 0 to 8 carry the labels 1 to 9, and index 9 carries 0; getButtonValue
		   // relies on the same mapping.
		   mButtons = new Button[10];
		   for (int i = 0; i < mButtons.length; i++) {
			   mButtons[i] = new Button(context);
			   mButtons[i].setOnClickListener(this);
			   if (i == mButtons.length - 1)
				   mButtons[i].setText("0");
			   else
				   mButtons[i].setText("" + (i + 1));
			   // The default text size in pixels is enlarged 1.3 times and passed through
			   // Utils.unScaleFloat before setTextSize, which reads its argument as scaled pixels.
			   mButtons[i].setTextSize(Utils.unScaleFloat(mButtons[i].getTextSize() * 1.3f));
			   addView(mButtons[i]);
		   }
	   }
	   
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			// Keys are square, using the smaller of a third of the width and a quarter of the
			// height, capped at Utils.scale(60); for example, 300 by 480 gives min(100, 120) = 100
			// before the cap.
			int buttonWidth = width / 3;
			int buttonHeight = height / 4;
			int buttonSize = Math.min(buttonWidth, buttonHeight);
			buttonSize = Math.min(buttonSize, Utils.scale(60));

			for (int i = 0; i < mButtons.length; i++)
				mButtons[i].measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
			
			// Reports only the grid's size, which can be less than the space offered.
			setMeasuredDimension(buttonSize * 3, buttonSize * 4);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int curL = 0;
			int curT = 0;

			for (int i = 0; i < mButtons.length; i++) {
				// Shifts the 0 key one column right, so it sits centred under 8.
				if (i == mButtons.length - 1)
					curL += mButtons[i].getMeasuredWidth();
				mButtons[i].layout(curL, curT, curL + mButtons[i].getMeasuredWidth(), curT + mButtons[i].getMeasuredHeight());
				
				// After every third key the row wraps to the left edge, one key height lower.
				if (i % 3 == 2) {
					curL = 0;
					curT += mButtons[i].getMeasuredHeight();
				} else
					curL += mButtons[i].getMeasuredWidth();
			}
		}
		
		/**
		 * Get value for button
		 * @param v
		 * @return
		 */
		public int getButtonValue(View v) {
			// Maps a key back to its digit by its position in the array; any view that is not a
			// key gives 0.
			for (int i = 0; i < mButtons.length; i++)
				if (mButtons[i] == v)
					return (i == mButtons.length - 1) ? 0 : (i + 1);

			return 0;
		}
		
		/**
		 * Update control states
		 */
		public void updateControls() {
			// Keys above the active digit's limit are disabled, so invalid digits cannot be typed;
			// for example, on the minute tens keys 6 to 9 are off.
			int maxValue = mTimeIndicator.getMaximumValue();
			for (int i = 0; i < mButtons.length; i++) {
				mButtons[i].setEnabled(getButtonValue(mButtons[i]) <= maxValue);
			}
		}
		
		/**
		 * Button keypress handler
		 */
		@Override
		public void onClick(View v) {
			mTimeIndicator.setActiveValue(getButtonValue(v));
			// Refreshes after the indicator has moved to the next digit, so the keys match that
			// digit's limit.
			updateControls();
		}
   };
}
