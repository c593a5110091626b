/*
 * Builds one row of a category list: a check box labeled with the category name, with a color
 * swatch and/or an Android icon on its right, followed by a fixed-size edit button that opens the
 * category editor. A null model gives a "no category" row whose edit button is invisible and has
 * no click handler. Measuring lets LinearLayout size the check box first, then narrows it by the
 * button's width; layout places both side by side, centered vertically. Context menu requests on
 * the check box are reported with this row as the source view.
 */
package net.ixsaza.pocketinformant.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.RowDrawable;
import net.ixsaza.pocketinformant.editor.CategoryEdit;
import net.ixsaza.pocketinformant.model.ModelCategory;

/**
 * Composite control showing a category check box with its icons
 * and an editor trigger control.
 * 
 */
public class CategoryView extends LinearLayout {

	/**
	 * Null for the "no category" row; the trigger and its click handler depend on this.
	 */
	ModelCategory				mModel;
	public CheckBox 			mControl;
	ImageButton					mTrigger;
	
	public CategoryView(Context context, ModelCategory model) {
		super(context);
		
		// One params object fills the row width and is shared by the row and its check box.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layout);

        mControl = new CheckBox(context);
        mControl.setLayoutParams(layout);
        mControl.setTextColor(Color.BLACK);
        addView(mControl);
        
		mModel = model;
		if (mModel == null)
			mControl.setText(context.getString(R.string.label_no_category));
		else {
			mControl.setText(mModel.getName());
			Drawable colorDrawable = null;
			String color = mModel.getColor();
			// An empty color string means no swatch, leaving the icon alone or nothing.
			if (color.length() != 0) {
				colorDrawable = new ColorPicker.ColorPickerDrawable(Utils.strToInt(color));
				// Adjust sample size
				Paint paint = new Paint();
				int px = Utils.scale(paint.getTextSize());
				// The swatch is sized from the default paint text size: height = px / 1.5 * 2,
				// width = 1.5 × height. For example, px 12 gives 16 high by 24 wide.
				int oh = (int) ((float) px / 1.5f * 2);
				int ow = (int) ((float) oh * 1.5);
				((ColorPicker.ColorPickerDrawable) colorDrawable).setSize(ow, oh);
							
			}

			// Flag bit 1 marks an Android category
			if ((model.getFlags() & ModelCategory.FLAG_ANDROID_CALENDAR) != 0) {
				Drawable singleDrawable = context.getResources().getDrawable(R.drawable.android_32);
				
				if (colorDrawable == null)
					colorDrawable = singleDrawable;
				else {
					// With both a swatch and the icon set, they are combined side by side with a
					// scaled 4 gap.
					colorDrawable = new RowDrawable(new Drawable[] { colorDrawable, singleDrawable }, Utils.scale(4));
				}
			}
			// Drawables go on the right of the check box text; a null argument shows nothing
			// there.
			mControl.setCompoundDrawablesWithIntrinsicBounds(null, null, colorDrawable, null);
		}

		mTrigger = new ImageButton(context);
		mTrigger.setBackgroundResource(R.drawable.empty_button);
		mTrigger.setImageResource(android.R.drawable.ic_menu_edit);
		if (mModel != null) {
			mTrigger.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Requires an Activity context. The editor receives the category id under
					// "rowId", and request code 104 returns to the host's onActivityResult.
					Intent intent = new Intent((Activity)getContext(), CategoryEdit.class);
	  				intent.putExtra("rowId", mModel.getId());
	  				((Activity)getContext()).startActivityForResult(intent, 104);
				}
			});
		}
        addView(mTrigger);
        // INVISIBLE rather than GONE keeps the button's space, so the "no category" row lines up
        // with the others.
        if (mModel == null)
        	mTrigger.setVisibility(ImageButton.INVISIBLE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (mControl != null && mTrigger != null) {
			int fixedHeight = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
			int fixedWidth = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
			mTrigger.measure(fixedWidth, fixedHeight);
			// After super.onMeasure the check box spans the row. It is remeasured to that width
			// minus the 40-scaled trigger, at its current height, so both fit.
			mControl.measure(MeasureSpec.makeMeasureSpec(mControl.getMeasuredWidth() - mTrigger.getMeasuredWidth(), MeasureSpec.EXACTLY), 
					         MeasureSpec.makeMeasureSpec(mControl.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offset = 0;
		
		// Vertical centering uses this row's own height b - t, since child coordinates are
		// relative to the parent.
		mControl.layout(offset, (b - t - mControl.getMeasuredHeight()) / 2, 
			            offset + mControl.getMeasuredWidth(), (b - t + mControl.getMeasuredHeight()) / 2);
		offset += mControl.getMeasuredWidth();
		mTrigger.layout(offset, (b - t - mTrigger.getMeasuredHeight()) / 2, 
				        offset + mTrigger.getMeasuredWidth(), (b - t + mTrigger.getMeasuredHeight()) / 2);
	}

	public ModelCategory getModel() {
		return mModel;
	}

	public boolean isChecked() {
		return mControl.isChecked();
	}

	public void setChecked(boolean value) {
		mControl.setChecked(value);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mControl.setOnCheckedChangeListener(listener);
	}
	
	@Override
	public void setOnCreateContextMenuListener(final OnCreateContextMenuListener listener) {
		// Registers on the inner check box and passes CategoryView as v, so the listener can
		// recover the model; nothing is registered on the row itself.
		mControl.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				listener.onCreateContextMenu(menu, CategoryView.this, menuInfo);
			}
		});
	}
	
	public CheckBox getControl() {
		return mControl;
	}

	public ImageButton getTrigger() {
		return mTrigger;
	}
}
