/*
 * Builds a task detail screen as a vertical stack of views inside a ScrollView, from one ModelTask
 * plus related rows read through the database interface. load() fills mControls in display order,
 * and the constructor adds that vector to the layout once. Which optional rows appear depends on a
 * per-field visibility table from preferences. The inline buttons (day shift, GTD status, project,
 * context, calendar, importance, complete) and the progress swipe write changes through the task
 * table or hand off to action helpers. Because of that, isModified, save and onActivityResult have
 * nothing to track.
 */
package net.ixsaza.pocketinformant.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionCalendar;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controller.utils.CategoryControls;
import net.ixsaza.pocketinformant.controls.drawable.EmptyBadgeDrawable;
import net.ixsaza.pocketinformant.controls.drawable.TextButtonDrawable;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ControllerTaskView extends BaseController {

	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900,000.
	 */
	public static final long TIME_UNIT = 15 * 60 * 1000;
	
	ModelTask mModel;
	/**
	 * Rows in display order, rebuilt by load(); the constructor copies them into mParentView.
	 */
	Vector<View> mControls;

	/**
	 * Maps field keys such as "DateStart" or "Notes" to whether that row is shown.
	 */
	AppPreferences.PreferenceBooleanHashtable mVisibility;
		
	ViewGroup mParentView;
	ScrollView mScrollParent;
	Runnable mReload;
	
	public ControllerTaskView(Context parent, MainDbInterface db, ModelTask model) {
		super(parent, db, false);
		
		mModel = model;
		// Built from the saved preference string and falls back to the edit screen's default
		// visibility table. It must exist before load(), which queries it for every optional row.
		mVisibility = new AppPreferences.PreferenceBooleanHashtable(
				mPrefs.getString("TaskVisibleFields_7"),
				ControllerTaskEdit.getDefaultVisibility());
		
		// Must run before the loop below, since that loop adds whatever mControls holds at this
		// point.
		load(false);
		
		mScrollParent = new ScrollView(mCtx);
		
		// The ScrollView holds this single vertical LinearLayout, and every row goes into it.
		mParentView = new LinearLayout(mCtx);
		((LinearLayout)mParentView).setOrientation(LinearLayout.VERTICAL);
		mScrollParent.addView(mParentView);
		
		for (View v : mControls) {
			mParentView.addView(v);
		}
	}

	@Override
	public View getParentView() {
		return mScrollParent;
	}
	
	@Override
	public ViewGroup getLayoutView() {
		return mParentView;
	}

	@Override
	public boolean isModified(Vector<BaseModel> model) {
		// Edits made from this screen are committed as they happen, so there is never pending
		// state to report.
		return false;
	}

	@Override
	public void load(boolean applyingTemplate) {
		// Starts a fresh vector on each call; earlier rows are dropped from this list.
		mControls = new Vector<View>();
		
		// The status bar is always the first row, whatever the visibility settings say.
		mControls.add(new TaskStatusControl());
		
		int textButtonSize = Utils.scale(44);
		String minusDay = mCtx.getString(R.string.button_munus_day);
		String plusDay = mCtx.getString(R.string.button_plus_day);
		String plusTime = mCtx.getString(R.string.button_event_plus_15_min);
		// Both start and due rows share this pair: index 0 is the minus-day button and index 1 the
		// plus-day button, matching the order of each row's runnables. The plusTime text only sets
		// the text size, so both buttons get the same size.
		Drawable[] plusMinusDrawable = new Drawable[]{
				new TextButtonDrawable(minusDay, textButtonSize, textButtonSize).setTextSizeToFit(plusTime),
				new TextButtonDrawable(plusDay, textButtonSize, textButtonSize).setTextSizeToFit(plusTime)
		};
		
        // A start of 0 means no start date, so the row is skipped even when the field is visible.
        // The time is appended only when the task has a start time.
        if (mVisibility.get("DateStart") && mModel.getDateStart() != 0L) {
        	String taskStart = Utils.dateToWeekDateMonth(mModel.getDateStart());
        	if (mModel.getTimeStart()) {
        		taskStart += ", " + Utils.dateToHoursMinutesStr(mModel.getDateStart());
        	}
        	mControls.add(new ModelFieldView(mCtx, mCtx.getString(R.string.label_task_start),
        			taskStart, 0, null, plusMinusDrawable, new Runnable[]{ 
        				new Runnable() {
							@Override
							public void run() {
								// Moving the start earlier cannot put it after the due date, so no
								// adjustment of the end is needed.
								mModel.setDateStart(Utils.addDays(mModel.getDateStart(), -1));
					        	mModel.modify();
					        	mDb.mTblTask.commit(mModel);					        	
							}
        				}, 
        				new Runnable() {
							@Override
							public void run() {
								mModel.setDateStart(Utils.addDays(mModel.getDateStart(), 1));
								if (mModel.getDateEnd() != 0L) {
									// Keeps start no later than due by pushing the due date
									// forward one day at a time. Example: start and due both on
									// the 10th; plus gives start 11th > due 10th, so due moves to
									// the 11th and the loop stops.
									while (mModel.getDateStart() > mModel.getDateEnd()) {
										mModel.setDateEnd(Utils.addDays(mModel.getDateEnd(), 1));
									}
								}
					        	mModel.modify();
					        	mDb.mTblTask.commit(mModel);					        	
							}
        				}      				
        			}));
        }
        // Same rule as the start row: a due date of 0 hides the row.
        if (mVisibility.get("DateEnd") && mModel.getDateEnd() != 0L) {
        	String taskEnd = Utils.dateToWeekDateMonth(mModel.getDateEnd());
        	if (mModel.getTimeEnd()) {
        		taskEnd += ", " + Utils.dateToHoursMinutesStr(mModel.getDateEnd());
        	}
        	mControls.add(new ModelFieldView(mCtx, mCtx.getString(R.string.label_task_due),
        			taskEnd, 0, null, plusMinusDrawable, new Runnable[]{
					new Runnable() {
						@Override
						public void run() {
							mModel.setDateEnd(Utils.addDays(mModel.getDateEnd(), -1));
							if (mModel.getDateStart() != 0L) {
								// Mirror of the start-plus case: when the due date moves earlier
								// than the start, the start is pulled back a day at a time until
								// start <= due. This runs only if a start date exists.
								while (mModel.getDateStart() > mModel.getDateEnd()) {
									mModel.setDateStart(Utils.addDays(mModel.getDateStart(), -1));
								}
							}
				        	mModel.modify();
				        	mDb.mTblTask.commit(mModel);					        	
						}
					}, 
					new Runnable() {
						@Override
						public void run() {
							// Moving the due date later keeps start <= due, so no loop is needed
							// here.
							mModel.setDateEnd(Utils.addDays(mModel.getDateEnd(), 1));
				        	mModel.modify();
				        	mDb.mTblTask.commit(mModel);					        	
						}
					}      				
                    }));
        }
        // Shown only when the task is completed and has a completion time; the time of day is
        // always appended.
        if (mModel.getDateCompleted() != 0L && mModel.isCompleted()) {
        	String taskCompleted = Utils.dateToWeekDateMonth(mModel.getDateCompleted());
        	taskCompleted += ", " + Utils.dateToHoursMinutesStr(mModel.getDateCompleted());
        	mControls.add(new ModelFieldView(mCtx, mCtx.getString(R.string.label_task_completed),
        			taskCompleted, 0, null, (Drawable[]) null, null));       	
        }
        mControls.add(Utils.getWideSeparatorView(mCtx, Utils.scale(2)));

        /* children */
        Vector<ModelTask> childTasks = mDb.mTblTask.getChildren(mModel.getId());
        if (!childTasks.isEmpty()) {
        	mDb.mTblTask.sortList(childTasks, false);
        	
            TextView label = new TextView(mCtx);
	        label.setPadding(Utils.scale(5), Utils.scale(2), 0, Utils.scale(2));
	        label.setText(Html.fromHtml("<big><b>" + mCtx.getString(R.string.label_task_children) + "</b></big>"));            	
            mControls.add(label);
        	for (ModelTask child : childTasks) {
        		TaskTreeItemView childView = new TaskTreeItemView(null, child, 
        				mPrefs, mDb, null, false);
        		mControls.add(childView);
        	}
	        mControls.add(Utils.getWideSeparatorView(mCtx, Utils.scale(2)));
        }

        /* parent */
        if (mModel.getParentId() != 0L) {
            ModelTask parent = mDb.mTblTask.get(mModel.getParentId());
	        if (parent != null) {
	            TextView label = new TextView(mCtx);
		        label.setPadding(Utils.scale(5), Utils.scale(2), 0, Utils.scale(2));
		        label.setText(Html.fromHtml("<big><b>" + mCtx.getString(R.string.label_task_parent) + "</b></big>"));            	
	            mControls.add(label);
	        	TaskTreeItemView parentView = new TaskTreeItemView(null, parent, 
        				mPrefs, mDb, null, false);
	        	mControls.add(parentView);
		        mControls.add(Utils.getWideSeparatorView(mCtx, Utils.scale(2)));
	        }
        }
        
		// Lets the project, context and GTD rows share one trailing separator, added only if at
		// least one of them was shown.
		boolean isSeparationRequired = false;
        if (mVisibility.get("Project")) {
        	mControls.add(getLookupField(ModelLookup.TYPE_PROJECT));
        	isSeparationRequired = true;
        }
        if (mVisibility.get("Context")) {
        	mControls.add(getLookupField(ModelLookup.TYPE_CONTEXT));
        	isSeparationRequired = true;
        }
        if (mVisibility.get("GtdStatus")) {
        	int action = mModel.getGtdStatus();
        	// Out-of-range status codes at or above the label array length fall back to "none", so
        	// the label and icon array lookups below stay in bounds.
        	if (action >= ModelTask.LABELS_GTD_STATUS.length)
        		action = ModelTask.GTD_STATUS_NONE;
        	// The ExtraTagsHandler is passed so the non-standard ssmall tag is processed. When the
        	// status is "none", a small extra line break is inserted here instead of the icon
        	// added below.
        	SpannableStringBuilder label = new SpannableStringBuilder(Html.fromHtml("<big><b>" + 
        			TextUtils.htmlEncode(mCtx.getString(R.string.label_task_gtd_status)) + 
        				"</b></big><br>" + 
        			(action != ModelTask.GTD_STATUS_NONE ? "" : "<ssmall><br></ssmall>"), 
        			null, new Utils.ExtraTagsHandler()));

        	label.append(mCtx.getString(ModelTask.LABELS_GTD_STATUS[action]));
        	if (action != ModelTask.GTD_STATUS_NONE) {
        		// Three spaces are appended, and the last one is replaced by the status icon
        		// through an ImageSpan covering just that final character.
        		label.append("   ");
        		label.setSpan(
        				new ImageSpan(mCtx, ModelTask.ICONS_GTD_STATUS[action], 
        						ImageSpan.ALIGN_BOTTOM), 
        				label.length() - 1, label.length(), 
        				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
        	
        	// This constructor takes a plain-text value and the styled label separately. The
        	// single edit icon is paired with the one runnable that opens the GTD status chooser.
        	ModelFieldView ctlField = new ModelFieldView(mCtx, 
        			mCtx.getString(R.string.label_task_gtd_status), 
        			mCtx.getString(ModelTask.LABELS_GTD_STATUS[action]),  
        			label,
        			0, null, 
        			new int[] { android.R.drawable.ic_menu_edit }, 
        			new Runnable[] { 
        					new Runnable() {
								@Override
								public void run() {
									ActionTask.setAction(mCtx, mDb, mModel);
								}
        					} 
        			});
        	ctlField.setLeftIcon(R.drawable.next_action);
        	mControls.add(ctlField);
        	isSeparationRequired = true;
        }
        if (isSeparationRequired) {
        	mControls.add(Utils.getWideSeparatorView(mCtx, Utils.scale(2)));
        }
        
        if (mVisibility.get("Recurrence")) {
        	// No row when the task has no recurrence pattern. Recur-details values other than due,
        	// completed or start add no suffix.
        	ModelRecur recur = mModel.getPattern(mDb);
        	if (recur != null) {
        		String recurText = recur.toString(mCtx);
        		if (mModel.getRecurDetails() == ModelTask.RECUR_DUE) {
            		recurText += ", " + mCtx.getString(R.string.label_task_recur_details_desc_due);
        		} else if (mModel.getRecurDetails() == ModelTask.RECUR_COMPLETED) {
            		recurText += ", " + mCtx.getString(R.string.label_task_recur_details_desc_completed);        			
        		} else if (mModel.getRecurDetails() == ModelTask.RECUR_START) {
            		recurText += ", " + mCtx.getString(R.string.label_task_recur_details_desc_start);        			
        		}
        		ModelFieldView ctlField = new ModelFieldView(mCtx, 
        				mCtx.getString(R.string.label_task_recur), recurText, 0, null, 
            			(Drawable[]) null, null);
        		mControls.add(ctlField);        		
        	}
        }
        
        // The alarm row reads, for example, "<date>, <time> (in 2 hours)" for a future alarm, or
        // uses the passed label once the alarm time has gone by.
        if (mVisibility.get("DateAlarm") && mModel.getDateAlarm() != 0) {
        	StringBuffer taskAlarm = new StringBuffer();
        	taskAlarm.append(Utils.dateToWeekDateMonth(mModel.getDateAlarm()));
        	taskAlarm.append(", ").append(Utils.dateToHoursMinutesStr(mModel.getDateAlarm()));
        	taskAlarm.append(" (");
        	if (mModel.getDateAlarm() > System.currentTimeMillis()) {
        		taskAlarm.append(mCtx.getString(R.string.label_alarms_in));
        		taskAlarm.append(" ");
        		taskAlarm.append(Utils.formatInterval(mCtx, mModel.getDateAlarm() - System.currentTimeMillis(), false));
        	} else {
        		taskAlarm.append(mCtx.getString(R.string.label_alarms_passed));	        		
        	}
        	taskAlarm.append(")");
        	
			ModelFieldView ctlField = new ModelFieldView(mCtx,
					mCtx.getString(R.string.label_task_alarm), 
					taskAlarm.toString(), 0, null, (Drawable[]) null, null);
			mControls.add(ctlField);	
        }
        
        if (mVisibility.get("Categories")) {
        	mControls.add(CategoryControls.getCategoryViewControl(mCtx, mDb, mModel));
        }
        
        if (mVisibility.get("Calendar")) {
    		long calendarId = mModel.getCalendarId();
    		ModelCalendar calendar = mDb.mTblCalendar.get(calendarId);
    		// An id with no calendar row hides the calendar field entirely.
    		if (calendar != null) {
    			CharSequence calendarFormatted = calendar.getCharSequence(0.8f);
    			SpannableStringBuilder label = new SpannableStringBuilder(Html.fromHtml("<big><b>" + 
    					TextUtils.htmlEncode(mCtx.getString(R.string.label_event_calendar)) + 
    						"</b></big><br><ssmall><br></ssmall>", 
    					null, new Utils.ExtraTagsHandler()));
    			label.append(calendarFormatted);
    			String labelStr = calendarFormatted.toString();
    			
    			ModelFieldView ctlField = new ModelFieldView(mCtx, 
    	    			mCtx.getString(R.string.label_event_calendar), 
    	    			labelStr,  
    	    			label, 0, null, 
    	    			new int[] { android.R.drawable.ic_menu_edit }, 
    	    			new Runnable[] { 
    	    					new Runnable() {
    									@Override
    									public void run() {
    										ActionCalendar.setCalendar(mPrefs, mDb, mModel, null);
    									}
    	    					} 
    	    			});
    			mControls.add(ctlField);
    		}
        }
        
        // Null and empty notes are both treated as absent.
        if (mVisibility.get("Notes") && mModel.getNote() != null && mModel.getNote().length() != 0) {
        	ModelFieldView ctlField = new ModelFieldView(mCtx, 
        			mCtx.getString(R.string.label_task_note), mModel.getNote(), 0, null, 
        			(Drawable[]) null, null);
        	mControls.add(ctlField);
        }
	}
	
	/**
	 * Top status row: completion toggle on the left, status text in the middle, importance badge
	 * on the right. A progress bar is drawn behind them. Swiping horizontally across the text
	 * changes progress, and the change is committed on release.
	 */
	class TaskStatusControl extends ViewGroup {
		
	    /**
	     * Horizontal travel, in scaled pixels, before a drag counts as a progress swipe.
	     */
	    public int         MIN_SWIPE = Utils.scale(10);
	    /**
	     * Scaled pixels of drag per one percent of progress.
	     */
	    public int         SWIPE_PRECISION = Utils.scale(5);

	    /**
	     * True between crossing MIN_SWIPE and the end of the gesture.
	     */
	    boolean            mTrackingStarted;
	    float              mDownX;
	    /**
	     * X where tracking began; progress is measured from here, not from mDownX, so the first
	     * MIN_SWIPE pixels do not count.
	     */
	    float              mTrackX;
		/**
		 * Progress snapshot at tracking start. It is used to compute the new value, to decide on
		 * commit, and to restore on cancel.
		 */
		int                mProgress;
		/**
		 * Completion date snapshot, restored if the gesture is cancelled.
		 */
		long               mDateCompleted;

	    Paint              mSeparatorPaint;
	    Paint              mProgressBg;

		ImageButton        mBtnComplete;
		ImageButton        mBtnImportance;
		TextView           mInfoView;
		
		public TaskStatusControl() {
			super(mCtx);
			
			// Fixed row height of 52 scaled pixels, full parent width.
			setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					Utils.scale(52)));

	        mSeparatorPaint = new Paint();
	        mSeparatorPaint.setColor(0xFFCCCCCC);
	        
	        mProgressBg = new Paint();
	        mProgressBg.setStyle(Paint.Style.FILL);
	        // Translucent fill for the progress bar drawn by onDraw.
	        mProgressBg.setColor(0x33333333);
	        
			mBtnComplete = new ImageButton(mCtx);
			mBtnComplete.setBackgroundResource(R.drawable.empty_button);
			mBtnComplete.setLayoutParams(new ViewGroup.LayoutParams(Utils.scale(52), 
					ViewGroup.LayoutParams.FILL_PARENT));
			mBtnComplete.setImageResource(mModel.isCompleted() ? R.drawable.multiselect_checked : R.drawable.multiselect_unchecked);
			mBtnComplete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon is flipped to the opposite of the current state right away, before
					// completeTask runs.
					mBtnComplete.setImageResource(mModel.isCompleted() ? R.drawable.multiselect_unchecked : R.drawable.multiselect_checked);
					ActionTask.completeTask(mCtx, mDb, mModel, true);
				}
			});
			addView(mBtnComplete);
			
			mBtnImportance = new ImageButton(mCtx);
			mBtnImportance.setBackgroundResource(R.drawable.empty_button);
			mBtnImportance.setLayoutParams(new ViewGroup.LayoutParams(Utils.scale(52), 
					ViewGroup.LayoutParams.FILL_PARENT));
			int importance = mModel.getImportance();
			
			// Coloured badge whose colour comes from the importance level through the preferences.
			Drawable drawable = new EmptyBadgeDrawable(Utils.scale(32), Utils.scale(32), 
					Utils.scale(24), Utils.scale(24),
					ModelTask.getImportanceColor(mPrefs, importance));		
			mBtnImportance.setImageDrawable(drawable);
			
			mBtnImportance.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionTask.setImportance(mCtx, mDb, mModel);
				}
			});
			addView(mBtnImportance);
			
			mInfoView = new TextView(mCtx);
			// Transparent so the progress bar painted by this ViewGroup shows through behind the
			// text.
			mInfoView.setBackgroundColor(0x00000000);
			mInfoView.setTextColor(0xFF000000);
			mInfoView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			mInfoView.setGravity(Gravity.CENTER_VERTICAL);
			mInfoView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
			        switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			            // Only the down position is recorded; tracking waits until the finger
			            // moves past MIN_SWIPE.
			            mDownX = event.getX();
		                mTrackingStarted = false;
			            break;
			        case MotionEvent.ACTION_UP:
			        	if (mTrackingStarted) { 
			        		// Writes to the database only when the swipe actually changed progress
			        		// from the snapshot.
			        		if(mProgress != mModel.getProgress()) {
					        	mModel.modify();
					        	mDb.mTblTask.commit(mModel);
			        		}
			        	}
			            mTrackingStarted = false;			        	
			            break;
			        case MotionEvent.ACTION_CANCEL:
			        	if (mTrackingStarted) {
			        		// Puts back the snapshot values, undoing the live preview made during
			        		// the gesture.
			        		mModel.setProgress(mProgress);
			        		mModel.setDateCompleted(mDateCompleted);
			        		updateLabel();
			        		invalidate();
			        	}
			            mTrackingStarted = false;
			            break;
			        case MotionEvent.ACTION_MOVE:
			        	if(!mTrackingStarted) {
			        		// On first crossing the threshold, the current progress and completion
			        		// date are saved as the baseline for this swipe.
			        		if (Math.abs(mDownX - event.getX()) > MIN_SWIPE) {
			        			mTrackX = event.getX();
			        			mProgress = mModel.getProgress();
			        			mDateCompleted = mModel.getDateCompleted();
			        			mTrackingStarted = true;
			        		}
			        	} else {
			        		// Example at scale 1: baseline 40%, drag 50 px right gives 40 + 50/5 =
			        		// 50%. Values are clamped to 0..100 just below.
			        		mModel.setProgress(mProgress + 
			        				(int)((event.getX() - mTrackX) / SWIPE_PRECISION));
			        		if (mModel.getProgress() < 0) {
			        			mModel.setProgress(0);
			        		}
			        		if (mModel.getProgress() >= 100) {
			        			mModel.setProgress(100);
					        	// The completion time is stamped only when the swipe reaches 100
					        	// from a baseline below 100.
					        	if (mProgress != 100) {
					        		mModel.setDateCompleted(System.currentTimeMillis());
					        	}
			        		}
			        	}
			        	// Runs on every move, so the label and bar update while the finger drags.
			        	updateLabel();
						invalidate();
			            break;
			        }
			        // Returning true for every event keeps the rest of the gesture coming to this
			        // listener.
			        return true;
				}
			});
			addView(mInfoView);
			
			updateLabel();
			// ViewGroups skip onDraw by default; this is what lets the progress bar and separator
			// paint.
			setWillNotDraw(false);
		}
		
	    @Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Both buttons get exactly 52 scaled px of width, and the text view gets the rest.
			// Example at scale 1 with width 480: 480 - 52 - 52 = 376.
			int width =  MeasureSpec.getSize(widthMeasureSpec);
			mBtnComplete.measure(
					MeasureSpec.makeMeasureSpec(Utils.scale(52), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			mBtnImportance.measure(
					MeasureSpec.makeMeasureSpec(Utils.scale(52), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			
			int mainButtonWidth = width 
					- mBtnComplete.getMeasuredWidth() - mBtnImportance.getMeasuredWidth(); 
			mInfoView.measure(
					MeasureSpec.makeMeasureSpec(mainButtonWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			// Row height is the tallest of 52 scaled px and the three children. Any child of a
			// different height is measured again at exactly that height, so all three fill the
			// row.
			int height = Math.max(Math.max(Utils.scale(52), 
					mInfoView.getMeasuredHeight()), 
					Math.max(mBtnComplete.getMeasuredHeight(), 
							mBtnImportance.getMeasuredHeight()));
			if (mBtnComplete.getMeasuredHeight() != height) {
				mBtnComplete.measure(
						MeasureSpec.makeMeasureSpec(mBtnComplete.getMeasuredWidth(), MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));				
			}
			if (mBtnImportance.getMeasuredHeight() != height) {
				mBtnImportance.measure(
						MeasureSpec.makeMeasureSpec(mBtnImportance.getMeasuredWidth(), MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));				
			}
			if (mInfoView.getMeasuredHeight() != height) {
				mInfoView.measure(
						MeasureSpec.makeMeasureSpec(mInfoView.getMeasuredWidth(), MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));				
			}
			setMeasuredDimension(width, height);
	    }
	    
	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    	// Laid out left to right as complete, info, importance. This differs from the order
	    	// they were added in.
	    	int curX = 0;
	        mBtnComplete.layout(curX, 0, 
	        		curX + mBtnComplete.getMeasuredWidth(), mBtnComplete.getMeasuredHeight()); 
	        curX += mBtnComplete.getMeasuredWidth();
	        
	        mInfoView.layout(curX, 0, 
	        		curX + mInfoView.getMeasuredWidth(), mInfoView.getMeasuredHeight()); 
	        curX += mInfoView.getMeasuredWidth();
	        
	        mBtnImportance.layout(curX, 0, 
	        		curX + mBtnImportance.getMeasuredWidth(), mBtnImportance.getMeasuredHeight());
	    }
	    
	    
	    public void updateLabel() {
	        String str = "", info = "";
			// Status priority: completed first, then undated, then overdue, otherwise active or in
			// progress. Each branch may also set a secondary info line.
			if (mModel.isCompleted()) {
				str = mCtx.getString(R.string.label_task_completed);
				/* info */
				if (mModel.getDateCompleted() != 0L &&
						mModel.getDateCompleted() < System.currentTimeMillis()) {
					info = String.format(mCtx.getString(R.string.label_task_completed_template),
							Utils.formatInterval(mCtx, 
									Math.abs(System.currentTimeMillis() - mModel.getDateCompleted()), false));
				}
			} else if (mModel.isUndated()) {
				/* ACTIVE - UNDATED */
				str = mCtx.getString(R.string.label_task_undated);								
			} else if (mModel.isOverdue()) {
				/* ACTIVE - OVERDUE */
				str = mCtx.getString(R.string.label_task_overdue);
				/* info */
				if (mModel.getTimeEnd() && mModel.getDateEnd() < System.currentTimeMillis()) {
					info = String.format(mCtx.getString(R.string.label_task_overdue_template),
							Utils.formatInterval(mCtx, 
									Math.abs(System.currentTimeMillis() - mModel.getDateEnd()), false));
				} else if (!mModel.getTimeEnd() &&
						Utils.truncateDate(mModel.getDateEnd()) < Utils.getToday()) {
					if (Utils.truncateDate(mModel.getDateEnd()) == 
							Utils.addDays(Utils.getToday(), -1)) {
						info = mCtx.getString(R.string.label_task_due_yesterday);
					} else {
						info = String.format(mCtx.getString(R.string.label_task_overdue_template),
								Utils.formatIntervalDays(mCtx, mModel.getDateEnd(), System.currentTimeMillis()));
					}
				}				
			} else {
				/* active and not OVERDUE/UNDATED */
				String infoStart = "";
				// The start date decides whether the status reads "in progress" (started already,
				// or starting today) and what the start-based info says. A start in the future
				// leaves str empty, so "active" is used.
				if (mModel.getDateStart() != 0L) {
					if (mModel.getTimeStart() && mModel.getDateStart() < System.currentTimeMillis()) {
						str = mCtx.getString(R.string.label_task_in_progress);
						/* info */
						infoStart = String.format(mCtx.getString(R.string.label_task_started_template),
								Utils.formatInterval(mCtx, 
										Math.abs(System.currentTimeMillis() - mModel.getDateStart()), false));
					} else if (!mModel.getTimeStart() && 
							Utils.truncateDate(mModel.getDateStart()) <= Utils.getToday()) {
						str = mCtx.getString(R.string.label_task_in_progress);
						/* info */
						if (Utils.truncateDate(mModel.getDateStart()) == Utils.getToday()) {
							infoStart = mCtx.getString(R.string.label_task_started_today);
						} else if (Utils.truncateDate(mModel.getDateStart()) == 
								Utils.addDays(Utils.getToday(), -1)) {
							infoStart = mCtx.getString(R.string.label_task_started_yesterday);
						} else {
							infoStart = String.format(mCtx.getString(R.string.label_task_started_template),
									Utils.formatIntervalDays(mCtx, mModel.getDateStart(), System.currentTimeMillis()));
						}
					}
				}
				if (str.length() == 0) {
					str = mCtx.getString(R.string.label_task_active);
				}
				/* info */
				if (mModel.getTimeEnd() && mModel.getDateEnd() > System.currentTimeMillis()) {
					info = String.format(mCtx.getString(R.string.label_task_due_template),
							Utils.formatInterval(mCtx, 
									Math.abs(mModel.getDateEnd() - System.currentTimeMillis()), false));
				} else if (!mModel.getTimeEnd() &&
						Utils.truncateDate(mModel.getDateEnd()) >= Utils.getToday()) {
					if (Utils.truncateDate(mModel.getDateEnd()) == Utils.getToday()) {
						info = mCtx.getString(R.string.label_task_due_today);
					} else if (Utils.truncateDate(mModel.getDateEnd()) ==
							Utils.addDays(Utils.getToday(), 1)) {
						info = mCtx.getString(R.string.label_task_due_tomorrow);							
					} else {
						info = String.format(mCtx.getString(R.string.label_task_due_template),
								Utils.formatIntervalDays(mCtx, mModel.getDateEnd(), System.currentTimeMillis()));
					}
				}
				// When both exist, start and due info are joined as "start, due"; otherwise
				// whichever one is present is used.
				if (info.length() == 0) {
					info = infoStart;
				} else if (infoStart.length() != 0) {
					info = infoStart + ", " + info;
				}
			}
			
			// Progress is shown only when partial. For example 40 appends " (40%)", while 0 and
			// 100 append nothing.
			if (mModel.getProgress() != 0 && mModel.getProgress() != 100) {
				str = str + " (" + mModel.getProgress() + "%)";
			}

			// Text is HTML-encoded before being wrapped in markup, so characters such as < in
			// localized strings do not break parsing.
			str = "<big><b>" + TextUtils.htmlEncode(str) + "</b></big>";
			if (info.length() != 0) {
				str = str + "<br><ssmall><br></ssmall>" +
					TextUtils.htmlEncode(info);
			}
			mInfoView.setText(Html.fromHtml(str, null, new Utils.ExtraTagsHandler()));
	    }
	    
	    @Override
	    protected void onDraw(Canvas c) {
	    	// The bar width is proportional to progress: a 400 px row at 25% fills 100 px. It is
	    	// painted here, before the children draw, so it stays behind them.
	    	c.drawRect(0, 0, getWidth() * mModel.getProgress() / 100, getHeight(), mProgressBg);
	    	super.onDraw(c);
	        // draw bottom separator
	    	c.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mSeparatorPaint);
	    }
	}

	/**
	 * TYPE_PROJECT selects the project and any other value selects the context. A missing lookup
	 * shows the "none" label and still offers the edit action.
	 */
	ModelFieldView getLookupField(final int type) {
		// Only TYPE_PROJECT reads the project id; every other type reads the context id.
		long id = (type == ModelLookup.TYPE_PROJECT) ? 
				mModel.getProjectID() : mModel.getContextID();    		
		ModelLookup lookup = mDb.mTblLookup.get(id);

		ModelFieldView ctlField = new ModelFieldView(mCtx, 
				mCtx.getString(type == ModelLookup.TYPE_PROJECT ? 
						R.string.label_task_project : R.string.label_task_context), 
				lookup == null ? mCtx.getString(R.string.label_none) : 
					lookup.getValue(), 0, null, 
				new int[] { android.R.drawable.ic_menu_edit }, 
				new Runnable[] { 
						new Runnable() {
							@Override
							public void run() {
								// The type captured from the enclosing call decides which chooser
								// the edit button opens.
								if (type == ModelLookup.TYPE_PROJECT) {
									ActionTask.setProject(mCtx, mDb, mModel); 
								} else {
									ActionTask.setContext(mCtx, mDb, mModel); 							
								}
							}
						} 
				});
		// The left icon follows the same project/context split as the label.
		ctlField.setLeftIcon(type == ModelLookup.TYPE_PROJECT ? 
				R.drawable.folder : R.drawable.context);
		return ctlField;    		
	}
	
	@Override
	public void save() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
