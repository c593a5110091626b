/*
 * Shows one lookup entry as a full-width radio button, followed by a square edit button. Tapping
 * the edit button opens the LookupEdit activity for that entry's id and type. A null model becomes
 * a "none" option whose edit button is hidden and has no action. onMeasure narrows the radio
 * button so the edit button fits beside it.
 */
package net.ixsaza.pocketinformant.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.editor.LookupEdit;
import net.ixsaza.pocketinformant.model.ModelLookup;

public class LookupView extends LinearLayout
{
	ModelLookup mModel;
	RadioButton mControl;
	ImageButton mTrigger;
	
	public LookupView(Context ctx, final ModelLookup model) {
		super(ctx);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layout);
		
		mModel = model;
		mControl = new RadioButton(ctx);
		if (mModel == null)
			mControl.setText(ctx.getString(R.string.label_none));
		else
			mControl.setText(mModel.getValue());
		mControl.setLayoutParams(layout);
		mControl.setTextColor(0xff000000);
		addView(mControl);
		
		mTrigger = new ImageButton(ctx);
		mTrigger.setBackgroundResource(R.drawable.empty_button);
		mTrigger.setImageResource(android.R.drawable.ic_menu_edit);
		// A click listener is attached only when there is a model, since the handler reads
		// mModel's id and type.
		if (mModel != null)
		mTrigger.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The context must be an Activity for this cast to succeed. The result comes back
				// to that activity's onActivityResult under request code 202.
				Intent i = new Intent((Activity)getContext(), LookupEdit.class);
				i.putExtra("rowId", mModel.getId());
				i.putExtra("type", mModel.getType());
				((Activity)getContext()).startActivityForResult(i, 202);
			}
		});
		addView(mTrigger);
		
		// INVISIBLE keeps the button's space, so a "none" row stays aligned with the other rows.
		if (model == null) {
			mTrigger.setVisibility(INVISIBLE);
		}
	}
	
	public ModelLookup getModel() {
		return mModel;
	}
	
	public RadioButton getControl() {
		return mControl;
	}
	
	/**
	 * After the normal measure pass, the edit button is forced to a 40-unit scaled square. The
	 * radio button is then remeasured exactly, at its previous width minus the edit button's width
	 * and at its previous height. For example, a 300px radio button beside a 40px edit button
	 * becomes 260px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (mControl != null && mTrigger != null) {
			int buttonHeight = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
			int buttonWidth = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
			mTrigger.measure(buttonWidth, buttonHeight);
			mControl.measure(
				MeasureSpec.makeMeasureSpec(mControl.getMeasuredWidth() - mTrigger.getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mControl.getMeasuredHeight(), MeasureSpec.EXACTLY)
			);
		}
	}
	
	/**
	 * The radio button sits at the left, and the edit button follows directly after it. Both are
	 * centered vertically within the height b - t.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int curX = 0;
		
		mControl.layout(curX, (b - t - mControl.getMeasuredHeight())/2,
			curX + mControl.getMeasuredWidth(), (b - t + mControl.getMeasuredHeight())/2);
		curX += mControl.getMeasuredWidth();
		mTrigger.layout(curX, (b - t - mTrigger.getMeasuredHeight())/2,
			curX + mTrigger.getMeasuredWidth(), (b - t + mTrigger.getMeasuredHeight())/2);
	}
}
