/*
 * Final options page of the account wizard. onCreate builds a scrolling page with Back and Finish
 * buttons and lets createControls add a bold heading, then whatever subclass rows follow it.
 * Finish asks getScaryWarning: a 0 result saves and finishes at once, while any other value shows
 * a Yes/No dialog whose Yes saves and finishes. The protected helpers build plain labels, HTML
 * labels, large buttons and two ButtonSpinner choice lists, all from string resource ids, for
 * subclasses to place in mParentView.
 */
package net.ixsaza.pocketinformant.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;

public abstract class BaseAuthWizardOptions extends Activity {
	
	protected LinearLayout mParentView;

	/**
	 * Return 0 for no warning; otherwise return a string resource id that is shown as a Yes/No
	 * confirmation before saving.
	 */
	public abstract int getScaryWarning();

	/**
	 * Called only after the warning is accepted or when there is none, and always just before
	 * finish.
	 */
	public abstract void save();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Utils.initFormats(this);
		
		// Runs before any view is built.
		setDefaults();

		Intent savedIntent = getIntent();
		savedIntent.getExtras();
		
		ScrollView scrollParent = new ScrollView(this);
		
		Button rbBack = FloatingButtonsLayout.initButton(this, R.string.button_back, 0, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	
		Button rbNext = FloatingButtonsLayout.initButton(this, R.string.button_finish, 0, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    int warning = getScaryWarning();
			    if (warning == 0)
                {
                    save();
                    finish();
    			}
                else
                {
                    // The dialog is built from the clicked button's context, which is this
                    // activity.
                    AlertDialog.Builder alarmScary = new AlertDialog.Builder(arg0.getContext());
                    alarmScary.setMessage(warning);
                    
                    alarmScary.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                            finish();
                        }
                    });
                    
                    // A null listener means No just closes the dialog and leaves the options page
                    // open without saving.
                    alarmScary.setNegativeButton(R.string.button_no, (DialogInterface.OnClickListener) null);
                    alarmScary.show();
                }
			}
		});
		
		setContentView(new FloatingButtonsLayout(this, scrollParent, new Button[] { rbBack, rbNext }));
		
		scrollParent.setPadding(Utils.scale(10), Utils.scale(10), Utils.scale(10), Utils.scale(10));
		
		mParentView = new LinearLayout(this);
		mParentView.setOrientation(LinearLayout.VERTICAL);
		scrollParent.addView(mParentView);

		// A subclass that overrides createControls without calling super loses the heading row.
		createControls();
	}

	public void createControls() {
		TextView label = new TextView(this);
		label.setTextSize(Utils.unScaleFloat(label.getTextSize()) * 1.3f);
		label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		label.setTextColor(Color.BLACK);
		label.setBackgroundColor(0);
		label.setText(R.string.title_sync_options);
		label.setPadding(0, 0, 0, Utils.scale(5));
		mParentView.addView(label);
	}

	public void setDefaults() {
	}

	protected TextView getLabel(int nTitle) {
		TextView label = new TextView(this);
		label.setTextColor(Color.BLACK);
		label.setBackgroundColor(0);
		label.setText(nTitle);
		label.setPadding(Utils.scale(5), 0, 0, 0);
		return label;
	}

	protected TextView getHtmlLabel(int nTitle) {
		TextView label = new TextView(this);
		label.setTextColor(Color.BLACK);
		label.setBackgroundColor(0);
		// Html.fromHtml renders markup held in the string resource, unlike getLabel, which shows
		// the text as it is.
		label.setText(Html.fromHtml(getString(nTitle)));
		label.setPadding(Utils.scale(5), 0, 0, 0);
		return label;
	}

	protected Button createButton(int nTitle) {
		Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.empty_button);
		btn.setTextSize(Utils.unScaleFloat(btn.getTextSize()) * 1.3f);
		btn.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		btn.setText(nTitle);
		
		// Text is centred vertically and combined with whatever gravity Utils.getAlignment
		// returns.
		btn.setGravity(Gravity.CENTER_VERTICAL | Utils.getAlignment(this) );
		btn.setPadding(Utils.scale(5), Utils.scale(10), Utils.scale(5), Utils.scale(10));

		return btn;
	}

	protected ButtonSpinner createMergeControl() {
		ButtonSpinner merging = new ButtonSpinner(this, null);
		
		// The array order sets the option positions: 0, 1 and 2 follow the three ids as listed.
		int[] merge = { R.string.label_sync_options_merge_p_s, R.string.label_sync_options_merge_s_p, R.string.label_sync_options_merge_merge };
		Vector<CharSequence> vOptions = new Vector<CharSequence>();
		for (int i = 0; i < merge.length; i++) {
			vOptions.add(Html.fromHtml(getString(merge[i])));
		}
		merging.setOptions(vOptions);
		merging.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return merging;
	}

	protected ButtonSpinner createPriorityControl() {
		ButtonSpinner priority = new ButtonSpinner(this, null);
		
		// The order server then PI gives positions 0 and 1, the same numbers as
		// BaseSync.PRIORITY_SERVER and PRIORITY_PI.
		int[] priorities = { R.string.label_sync_options_priority_server, R.string.label_sync_options_priority_pi };
		Vector<CharSequence> vOptions = new Vector<CharSequence>();
		for (int i = 0; i < priorities.length; i++) {
			vOptions.add(Html.fromHtml(getString(priorities[i])));
		}
		priority.setOptions(vOptions);
		priority.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return priority;
	}

}
