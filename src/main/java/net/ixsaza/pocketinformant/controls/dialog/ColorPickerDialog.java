/*
 * Shows a modal colour chooser: a swatch painting the current colour with its hex code, three
 * 0–255 sliders for red, green and blue, and optional buttons chosen by the constructor flags and
 * setDefaultValue. onCreate builds the view tree through prepareContentView, so setDefaultValue
 * must be called before the dialog first builds its content to have any effect. Every slider move
 * rebuilds the swatch colour from all three slider positions. Results leave only through the
 * listener given to the constructor, as a string: the decimal ARGB integer from OK, or an empty
 * string from the none button. Cancel reports nothing.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.HorizontalSlider;

public class ColorPickerDialog extends Dialog implements HorizontalSlider.OnProgressChangeListener {

	public interface OnColorChangedListener {
		void colorChanged(String color);
	}
	/**
	 * Fixed-size swatch that fills itself with mCenterPaint's colour and centres that colour's hex
	 * text over it in a contrasting colour. The paint is the only store of the chosen colour, and
	 * the OK button reads it back from there.
	 */
	public static class ColorPickerView extends View {
		private final Paint mCenterPaint;

		ColorPickerView(Context c, int color) {
			super(c);
			setBackgroundColor(Color.TRANSPARENT);
			
			mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mCenterPaint.setColor(color);
			mCenterPaint.setStrokeWidth(5);
		}

		protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), mCenterPaint);

			String str = Utils.intToHexColor(mCenterPaint.getColor(), 6);
			
			// Choose appropriate font size.
			int textWidth = getWidth();
			// Leaves a scaled 4-pixel margin on each side for the text.
			textWidth -= Utils.scale(4) * 2;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// Starts at four times the default text size, after Utils.unScaleFloat. The loop below
			// then shrinks it by 5% per pass until the hex string fits, for example 40, then 38,
			// then 36.1.
			float textSize = (Utils.unScaleFloat(paint.getTextSize()) * 4);
			paint.setTextSize(textSize);
			while (Utils.getAdvance(paint, str) > textWidth) {
				textSize *= 0.95;
				paint.setTextSize(textSize);
			}
			
			// Draw text.
			paint.setTextAlign(Align.CENTER);
			paint.setColor(Utils.getContrastColor(mCenterPaint.getColor()));
			// Centres the text vertically: ascent is negative, so subtracting it moves the
			// baseline down from the top of a text-sized box. With height 40, size 20 and ascent
			// -18, the baseline is at 10 + 18 = 28.
			canvas.drawText(str, getWidth() / 2, (int)((getHeight() - paint.getTextSize()) / 2 - paint.getFontMetrics().ascent), paint);
		}

		public int getColor() {
			return mCenterPaint.getColor();
		}

		public void setColor(int color) {
			mCenterPaint.setColor(color);
			// invalidate is needed so onDraw repaints both the fill and the hex label.
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's measure specs and always asks for 100 by 40 scaled units.
			setMeasuredDimension(Utils.scale(100), Utils.scale(40));
		}
	}

	HorizontalSlider mRed;
	HorizontalSlider mGreen;
	HorizontalSlider mBlue;
	ColorPickerView mColorView;
	
    private final OnColorChangedListener mListener;
    private final int mInitialColor;
    private final boolean mNoneAllowed;
    
    /**
     * Zero means no default: the set-default button is only added when this is non-zero, so an
     * all-zero colour cannot be offered as the default.
     */
    int mDefaultValue;
    boolean mOkCancelButtons;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, boolean bNoneAllowed, boolean okCancelButtons) {
		super(context);
		mOkCancelButtons = okCancelButtons;
		mListener = listener;
		mInitialColor = initialColor;
		mNoneAllowed = bNoneAllowed;
		mDefaultValue = 0;
	}
	
	public void setDefaultValue(int defaultValue)
	{
		mDefaultValue = defaultValue;
	}
	
	public View prepareContentView(final OnColorChangedListener listener) {
		
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(10, 10, 10, 10);
		
		mColorView = new ColorPickerView(getContext(), mInitialColor);
		layout.addView(mColorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		mRed = new HorizontalSlider(getContext());
		mRed.setColor(Color.RED);
		mRed.setMax(255);
		// Sliders start at the channels of the initial colour, and the swatch keeps that colour's
		// alpha until a slider moves.
		mRed.setProgress(Color.red(mInitialColor));
		mRed.setOnProgressChangeListener(this);
		mRed.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams)mRed.getLayoutParams()).setMargins(0, 10, 0, 0);
		layout.addView(mRed);
		
		mGreen = new HorizontalSlider(getContext());
		mGreen.setColor(Color.GREEN);
		mGreen.setMax(255);
		mGreen.setProgress(Color.green(mInitialColor));
		mGreen.setOnProgressChangeListener(this);
		mGreen.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams)mGreen.getLayoutParams()).setMargins(0, 10, 0, 0);
		layout.addView(mGreen);
		
		mBlue = new HorizontalSlider(getContext());
		mBlue.setColor(Color.BLUE);
		mBlue.setMax(255);
		mBlue.setProgress(Color.blue(mInitialColor));
		mBlue.setOnProgressChangeListener(this);
		mBlue.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams)mBlue.getLayoutParams()).setMargins(0, 10, 0, 0);
		layout.addView(mBlue);
		
		// The none button reports an empty string instead of a colour number and closes the
		// dialog.
		if (mNoneAllowed)
		{
			Button noneButton = new Button(getContext());
			noneButton.setText(R.string.label_default);
			noneButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LayoutParams)noneButton.getLayoutParams()).setMargins(0, 10, 0, 0);
			noneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mListener.colorChanged("");
					dismiss();
				}
			});
			layout.addView(noneButton);
		}
		if (mDefaultValue != 0)
		{
			Button defaultButton = new Button(getContext());
			defaultButton.setText(R.string.label_set_default);
			defaultButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LayoutParams)defaultButton.getLayoutParams()).setMargins(0, 10, 0, 0);
			defaultButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Updates the swatch directly, then moves each slider to the matching channel
					// of the default.
					mColorView.setColor(mDefaultValue);
					mRed.setProgress(Color.red(mDefaultValue));
					mGreen.setProgress(Color.green(mDefaultValue));
					mBlue.setProgress(Color.blue(mDefaultValue));
				}
			});
			layout.addView(defaultButton);
		}
		if (mOkCancelButtons)
		{
			LinearLayout buttonsContainer = new LinearLayout(getContext());
			buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
			Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			// The OK/Cancel row is two thirds of the display width, split equally by the weight of
			// 1 on each button.
			buttonsContainer.setLayoutParams(new LayoutParams(display.getWidth() * 2 / 3, LayoutParams.WRAP_CONTENT));
			
			Button okButton = new Button(getContext());
			okButton.setText(R.string.button_ok);
			okButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Concatenation turns the ARGB int into a signed decimal string, so opaque
					// red, 0xFFFF0000, is reported as -65536.
					mListener.colorChanged("" + mColorView.getColor());
					dismiss();
				}
			});
			buttonsContainer.addView(okButton);
			Button cancelButton = new Button(getContext());
			cancelButton.setText(R.string.button_cancel);
			cancelButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel closes without calling the listener.
					dismiss();
				}
			});
			buttonsContainer.addView(cancelButton);
			
			layout.addView(buttonsContainer);
		}
				
		return layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OnColorChangedListener l = new OnColorChangedListener() {
			public void colorChanged(String color) {
				mListener.colorChanged(color);
				dismiss();
			}
		};

		setContentView(prepareContentView(l));
		setTitle(R.string.title_select_color);
		
	}

	public void onProgressChanged(View view, int progress) {
		// Whichever slider moved, the colour is rebuilt from all three. Color.rgb sets alpha to
		// 255, so any transparency in the initial colour is lost on the first move.
		mColorView.setColor(Color.rgb(mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress()));
	}
}
