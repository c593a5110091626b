/*
 * Builds and runs a scrolling task editor form. The constructor reads the field-visibility and
 * time-display preferences, creates the controls, fills them through load, then adds only the
 * visible ones to a vertical LinearLayout inside a ScrollView. Data goes from model to UI through
 * load (or applyTemplate), back from UI to model through save, and isModified compares the same
 * fields without writing anything. Project, context and parent picks go out in onClick through
 * startActivityForResult and come back as row ids in onActivityResult. onDateTimeChanged and
 * onStopTrackingTouch keep the start, due, alarm and completed dates and the progress consistent
 * with one another, drawing on the two nested custom row ViewGroups.
 */
package net.ixsaza.pocketinformant.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Vector;

import net.ixsaza.pocketinformant.LookupSelectorActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.TaskParentSelectorActivity;
import net.ixsaza.pocketinformant.TemplateListActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controller.utils.CalendarControls;
import net.ixsaza.pocketinformant.controller.utils.CategoryControls;
import net.ixsaza.pocketinformant.controller.utils.ImportanceControls;
import net.ixsaza.pocketinformant.controller.utils.PrivacyControls;
import net.ixsaza.pocketinformant.controller.utils.RecurrenceControls;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.controls.DateTimePicker;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.LabelButtonTrigger;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.dialog.TimePickerDialogEx;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Controller class for task edit fields
 */
public class ControllerTaskEdit extends BaseController implements View.OnClickListener,
	DateTimePicker.OnDateTimeChangeListener, SeekBar.OnSeekBarChangeListener {
	
	// Keys of the configurable fields
	public static final String KEY_STARRED = "Starred";
	/**
	 * These strings are the keys of mVisibility and the entries returned by getConfigureKeys, so a
	 * renamed value no longer matches the same entry in the visibility table.
	 */
	public static final String KEY_CALENDAR = "Calendar";
	public static final String KEY_DATE_START = "DateStart";
	public static final String KEY_DATE_END = "DateEnd";
	public static final String KEY_DATE_ALARM = "DateAlarm";
	public static final String KEY_PROGRESS = "Progress";
	public static final String KEY_IMPORTANCE = "Importance";
	public static final String KEY_PROJECT = "Project";
	public static final String KEY_CONTEXT = "Context";
	public static final String KEY_GTD_STATUS = "GtdStatus";
	public static final String KEY_PARENT = "Parent";
	public static final String KEY_RECURRENCE = "Recurrence";
	public static final String KEY_CATEGORIES = "Categories";
	public static final String KEY_PRIVACY = "Privacy";
	public static final String KEY_COLOR = "Color";
	public static final String KEY_NOTE = "Notes";
	
	// Task being edited
	ModelTask mModel;
	
	// Flag to indicate if all fields should be shown
	boolean mAllFields;
	
	// Flag to indicate if we're in template mode
	boolean mTemplate;
	
	// Visibility settings for this UI
	AppPreferences.PreferenceBooleanHashtable mVisibility;

	// Controls
	CategoryControls mCategories;
	CalendarControls mCalendar;
	TextView mTemplateLabel;
	EditText mTemplateField;
	TextView mSubjectField;
	IconButton mStarred;
	IconButton mTemplateTriggerField;
	LinearLayout mSubjectFieldContainer;
	/**
	 * Start and due rows follow the TaskShowTimeV2 setting, while the alarm and completed rows are
	 * built with SHOW_TIME_ALWAYS.
	 */
	DateTimeControls mDateStart;
	DateTimeControls mDateEnd;
	DateTimeControls mDateAlarm;
	ProgressControls mProgress;
	DateTimeControls mDateCompleted;
	ButtonComboBox mImportance;
	LabelButtonTrigger mProjectTrigger;
	LabelButtonTrigger mContextTrigger;
	ButtonComboBox mGtdStatus;
	LabelButtonTrigger mParentTaskTrigger;
	RecurrenceControls mRecurrence;
	ButtonSpinner mRecurrenceDetails;
	PrivacyControls mPrivacy;
	ColorPicker mColor;
	EditText mNoteField;
	
	// Controller state
	long mProjectId; // Hold project #
	/**
	 * Lookup row ids held outside the model: load copies them from the task, the selector results
	 * replace them, and only save writes them back.
	 */
	long mContextId; // Hold context #
	/**
	 * Zero means no parent; updateParentChildrenLabels skips the database lookup for it.
	 */
	long mParentTaskId; // Hold parent task id
	
	// Scroll/parent section for controls
	ScrollView mScrollParent;
	/**
	 * Vertical LinearLayout inside mScrollParent that holds every row plus the optional footer.
	 */
	ViewGroup mParentView;
	View mFooter;
	
	/**
	 * Constructor
	 */
	public ControllerTaskEdit(Context ctx, MainDbInterface db, ModelTask model, boolean template, boolean allFields) {
		super(ctx, db, true);

		mModel = model;
		mAllFields = allFields;
		mTemplate = template;
		
		// Template and all-fields modes show every field; otherwise use stored settings
		if (allFields || mTemplate) {
			// Use full settings
			mVisibility = getDefaultVisibility();
		} else {
			// Get settings
			mVisibility = new AppPreferences.PreferenceBooleanHashtable(mPrefs.getString("TaskVisibleFields_7"), getDefaultVisibility());
			// The stored string is parsed with the full default table as fallback, and the
			// resulting table is written back straight away as a string.
			mPrefs.setString("TaskVisibleFields_7", mVisibility.toString());
		}
		
		// Get show task time setting
		int showTaskTimeSetting = DateTimeControls.SHOW_TIME_OPTIONAL;
		// Any stored value other than the two named constants leaves the start and due times
		// optional.
		String showTaskTimeStr = mPrefs.getString("TaskShowTimeV2");
		if (showTaskTimeStr.equals(AppPreferences.TASK_SHOW_TIME_ALWAYS))
			showTaskTimeSetting = DateTimeControls.SHOW_TIME_ALWAYS;
		else if (showTaskTimeStr.equals(AppPreferences.TASK_SHOW_TIME_NEVER))
			showTaskTimeSetting = DateTimeControls.SHOW_TIME_NEVER;
		
		// Construct controls
		mCategories = new CategoryControls(mCtx, db);
		mCalendar = new CalendarControls(db, false, true);

		// The template label and name field exist only in template mode, so every later use of
		// mTemplateField is guarded by mTemplate.
		if (mTemplate) {
			mTemplateLabel = Utils.getTextLabel(ctx, R.string.label_task_template);
			mTemplateField = new EditText(mCtx);
			mTemplateField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}

		mSubjectField = new EditText(mCtx);
		mSubjectField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mSubjectField.setHint(R.string.label_task_subject);
		
		mStarred = new IconButton(mCtx, null);
		// Pads the star by half the width difference between the two drawables so both trigger
		// buttons take the same width; for example, icons 48 and 32 pixels wide give a margin of
		// 8.
		mStarred.setMargin(
				(mCtx.getResources().getDrawable(R.drawable.apply_template_button).getIntrinsicWidth() - 
				mCtx.getResources().getDrawable(R.drawable.starred).getIntrinsicWidth()) / 2);
		mStarred.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clear the pressed state
				v.setPressed(false);
				v.postInvalidate();
				
				mStarred.setChecked(!mStarred.isChecked());
				mStarred.setIcon(mStarred.isChecked() ? R.drawable.starred : R.drawable.star_grey);
			}});

		mSubjectField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mTemplateTriggerField = new IconButton(mCtx, ctx.getResources().getDrawable(R.drawable.apply_template_button));
		mTemplateTriggerField.setMargin(0, (mTemplateTriggerField.getIcon().getIntrinsicWidth() - mTemplateTriggerField.getIcon().getIntrinsicHeight()) / 2);
		mTemplateTriggerField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the task template list in select mode under request code 500;
				// onActivityResult in this class acts only on codes 200, 201 and 203.
				Intent i = new Intent(mCtx, TemplateListActivity.class);
				i.putExtra("templateType", TemplateListActivity.TEMPLATE_TYPE_TASK);
				i.putExtra("mode", TemplateListActivity.MODE_SELECT);

				((Activity)mCtx).startActivityForResult(i, 500);
			}});
		// The star button goes into the subject row only when KEY_STARRED is visible; otherwise
		// null is passed in its place.
		mSubjectFieldContainer = new FieldTriggerContainer(mCtx, mSubjectField, mTemplateTriggerField, mVisibility.get(KEY_STARRED) ? mStarred : null);

		mDateStart = new DateTimeControls(mCtx, R.string.label_task_start, showTaskTimeSetting, this);
		mDateEnd = new DateTimeControls(mCtx, R.string.label_task_due, showTaskTimeSetting, this);
		mDateAlarm = new DateTimeControls(mCtx, R.string.label_task_date_alarm, DateTimeControls.SHOW_TIME_ALWAYS, this);
		mProgress = new ProgressControls(ctx, this);
		mDateCompleted = new DateTimeControls(mCtx, R.string.label_task_completed, DateTimeControls.SHOW_TIME_ALWAYS, this);
		
		mImportance = new ImportanceControls(mCtx, mPrefs);
		
		mProjectTrigger = new LabelButtonTrigger(mCtx, R.string.label_task_project);
		mProjectTrigger.setOnClickListener(this);
		mProjectTrigger.setIconLeft(mCtx.getResources().getDrawable(R.drawable.folder));

		mContextTrigger = new LabelButtonTrigger(mCtx, R.string.label_task_context);
		mContextTrigger.setOnClickListener(this);
		mContextTrigger.setIconLeft(mCtx.getResources().getDrawable(R.drawable.context));

		mGtdStatus = new ButtonComboBox(mCtx, R.string.label_task_gtd_status, null);
		Vector<CharSequence> actions = new Vector<CharSequence>();
		// Builds one option per GTD status label, so an option's index is the status value that
		// load and save pass through setSelectedIndex and getSelectedIndex.
		for (int i = 0; i < ModelTask.LABELS_GTD_STATUS.length; i++)
			actions.add(ModelTask.getActionCharSequence(mCtx, i));
		mGtdStatus.setOptions(actions);
		mGtdStatus.setOverrideLabel(mCtx.getString(ModelTask.LABELS_GTD_STATUS[0]));
		mGtdStatus.setIconLeft(mCtx.getResources().getDrawable(R.drawable.next_action));
		mGtdStatus.getLabelControl().setPadding(0, 0, 0, 0);

		mParentTaskTrigger = new LabelButtonTrigger(mCtx, R.string.label_task_parent);
		mParentTaskTrigger.setOnClickListener(this);
		mParentTaskTrigger.setIconLeft(mCtx.getResources().getDrawable(R.drawable.task_parent));

		
		mRecurrence = new RecurrenceControls(mCtx);
		// Recurrence details
		mRecurrenceDetails = new ButtonSpinner(mCtx, null);
		// Order matters: index 0 is due, 1 is completed and 2 is start. That index is what gets
		// stored as the model's recur details and read from the TaskRecurLogic_1 default.
		Vector<CharSequence> recurrenceDetailsList = new Vector<CharSequence>();
		recurrenceDetailsList.add(Utils.capitalize(mCtx.getString(R.string.label_task_recur_details_desc_due)));
		recurrenceDetailsList.add(Utils.capitalize(mCtx.getString(R.string.label_task_recur_details_desc_completed)));
		recurrenceDetailsList.add(Utils.capitalize(mCtx.getString(R.string.label_task_recur_details_desc_start)));
		mRecurrenceDetails.setOptions(recurrenceDetailsList);
		mRecurrenceDetails.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The spinner is handed to the recurrence controls as an extra control, so it appears only
		// where the recurrence row is added.
		mRecurrence.addExtraControl(mRecurrenceDetails);

		mPrivacy = new PrivacyControls(mCtx);
		mColor = new ColorPicker(mCtx, R.string.label_color, true);

		mNoteField = new EditText(mCtx);
		mNoteField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_NORMAL|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mNoteField.setSingleLine(false);
		mNoteField.setHint(R.string.label_task_note);
		
		// Populate UI
		load(false);
		
		// Create scrollview and parent
		mScrollParent = new ScrollView(mCtx);
		// load has already filled the controls by this point, so each row holds its values before
		// it is first laid out.
		mParentView = new LinearLayout(mCtx);
		((LinearLayout)mParentView).setOrientation(LinearLayout.VERTICAL);
		mScrollParent.addView(mParentView);
		
		// Add controls
		if (mTemplate) {
			mParentView.addView(mTemplateLabel);
			mParentView.addView(mTemplateField);
			mParentView.addView(Utils.getSeparatorView(mCtx));
		}
		
		mParentView.addView(mSubjectFieldContainer);
		mParentView.addView(Utils.getSeparatorView(mCtx));

		// Date and alarm rows are left out in template mode; save and isModified skip the same
		// dates when mTemplate is set.
		if (!mTemplate) {
			if (mVisibility.get(KEY_DATE_START))
				mParentView.addView(mDateStart);
			if (mVisibility.get(KEY_DATE_END))
				mParentView.addView(mDateEnd);
			// A single separator follows the start and due rows whenever either one is shown.
			if (mVisibility.get(KEY_DATE_START) || mVisibility.get(KEY_DATE_END))
				mParentView.addView(Utils.getSeparatorView(mCtx));
			if (mVisibility.get(KEY_DATE_ALARM)) {
				mParentView.addView(mDateAlarm);
				mParentView.addView(Utils.getSeparatorView(mCtx));
			}
		}
		
		if (mVisibility.get(KEY_PROGRESS))
			mParentView.addView(mProgress);
		// The completed row is added whatever the visibility settings are.
		mParentView.addView(mDateCompleted);
		mParentView.addView(Utils.getSeparatorView(mCtx));
		if (mVisibility.get(KEY_IMPORTANCE)) {
			mParentView.addView(mImportance);
			mParentView.addView(Utils.getSeparatorView(mCtx));
		}
		if (mVisibility.get(KEY_PROJECT))
			mParentView.addView(mProjectTrigger);
		if (mVisibility.get(KEY_CONTEXT))
			mParentView.addView(mContextTrigger);
		if (mVisibility.get(KEY_GTD_STATUS))
			mParentView.addView(mGtdStatus);
		if (mVisibility.get(KEY_PROJECT) || mVisibility.get(KEY_CONTEXT) || mVisibility.get(KEY_GTD_STATUS))
			mParentView.addView(Utils.getSeparatorView(mCtx));
		// The parent row appears only when it is visible and the task is new or has no children
		// according to mTblTask.hasChildren, so a task that already has subtasks cannot be given a
		// parent here.
		if (mVisibility.get(KEY_PARENT) && (mModel.isNew() || !mDb.mTblTask.hasChildren(mModel.getId()))) {
			mParentView.addView(mParentTaskTrigger);
			mParentView.addView(Utils.getSeparatorView(mCtx));
		}
		
		// Unlike the other optional rows, the recurrence row is added without a following
		// separator.
		if (mVisibility.get(KEY_RECURRENCE))
			mParentView.addView(mRecurrence);			
		if (mVisibility.get(KEY_CATEGORIES)) {
			mParentView.addView(mCategories);
			mParentView.addView(Utils.getSeparatorView(mCtx));
		}
		if (mVisibility.get(KEY_CALENDAR)) {
			mParentView.addView(mCalendar);
			mParentView.addView(Utils.getSeparatorView(mCtx));
		}
		if (mVisibility.get(KEY_PRIVACY)) {
			mParentView.addView(mPrivacy);
			mParentView.addView(Utils.getSeparatorView(mCtx));
		}
		if (mVisibility.get(KEY_COLOR)) {
			mParentView.addView(mColor);
			mParentView.addView(Utils.getSeparatorView(mCtx));
		}
		if (mVisibility.get(KEY_NOTE))
			mParentView.addView(mNoteField);			
	}

	/**
	 * Set/update footer view
	 */
	public void setFooter(View footer) {
		// Removing the old footer first keeps at most one footer, placed last below the note
		// field; passing null just removes the current one.
		if (mFooter != null)
			mParentView.removeView(mFooter);
		
		mFooter = footer;
		
		if (mFooter != null)
			mParentView.addView(mFooter);
	}
	
	/**
	 * Return parent view
	 */
	public View getParentView() {
		return mScrollParent;
	}

	/**
	 * Return parent layout view, so additional controls can be added as needed
	 */
	public ViewGroup getLayoutView() {
		return mParentView;
	}

	public boolean getAllFields() {
		return mAllFields;
	}
	
	/**
	 * Apply values from specified template to the UI, overwriting current values
	 */
	public void applyTemplate(ModelTask model) {
		// Save main model
		ModelTask mainModel = mModel;
		
		// Set template model to working model
		mModel = model;
		
		// Populate UI
		load(model.isTemplate());
		
		// Restore main model
		mModel = mainModel;
	}
	
	/**
	 * Populate UI from model
	 */
	public void load(boolean applyingTemplate) {
		// With no model the controls keep their construction-time defaults.
		if (mModel == null)
			return;
		
		// When a template is applied, categories, note and subject are overwritten only if the
		// template's value is non-empty, so blank template fields keep what the user typed.
		if (!applyingTemplate || mModel.getCategories().length() > 0)
			mCategories.load(mModel.getCategories());
		
		if (!applyingTemplate || mModel.getNote().length() > 0)
			mNoteField.setText(mModel.getNote());
		
		// Calendar, project, context and parent are always taken from the model, even while a
		// template is applied.
		mCalendar.setSelectedCalendar(mModel.getCalendarId());
		mProjectId = mModel.getProjectID();
		mContextId = mModel.getContextID();
		mParentTaskId = mModel.getParentId();
		// The parent label is refreshed here; the project and context labels are refreshed at the
		// end of load, after their ids are set.
		updateParentChildrenLabels();
		
		if (mTemplate)
			mTemplateField.setText(mModel.getTemplateName());
		
		if (!applyingTemplate || mModel.getSubject().length() > 0)
			mSubjectField.setText(mModel.getSubject());
		
		mStarred.setChecked(mModel.getStarred());
		mStarred.setIcon(mModel.getStarred() ? R.drawable.starred : R.drawable.star_grey);
		
		// Dates are left untouched while a template is applied.
		if (!applyingTemplate) {
			if (mModel.getDateStart() != 0)
				mDateStart.setDate(true, mModel.getDateStart(), mModel.getTimeStart());
			else {
				// An unset start is shown disabled but preloaded with LastSelectedDate plus the
				// TaskStartTime offset, so tapping the add button reveals that value. For
				// instance, a day's midnight plus 32400000 ms preloads 9:00 on that day.
				mDateStart.setDate(false, 
						(mPrefs.getLong("LastSelectedDate") + 
						 mPrefs.getLong("TaskStartTime")), mModel.getTimeStart());
			}
			
			if (mModel.getDateEnd() != 0) {
				mDateEnd.setDate(true, mModel.getDateEnd(), mModel.getTimeEnd());
				// A stored due date also becomes the recurrence parent date; onDateTimeChanged
				// does the same whenever the due row changes.
				mRecurrence.setToParentDate(mModel.getDateEnd());
			} else {
				mDateEnd.setDate(false, (mPrefs.getLong("LastSelectedDate") + 
						mPrefs.getLong("TaskEndTime")), mModel.getTimeEnd());
			}
			
			// The alarm row is always loaded with time enabled; an unset alarm is preloaded with
			// LastSelectedDate and shown disabled.
			if (mModel.getDateAlarm() != 0)
				mDateAlarm.setDate(true, mModel.getDateAlarm(), true);
			else
				mDateAlarm.setDate(false, mPrefs.getLong("LastSelectedDate"), true);
		}
		
		mProgress.setProgress(mModel.getProgress());

		// Whether the completed row is shown follows isCompleted; a missing completion date is
		// preloaded with the current time.
		if (mModel.getDateCompleted() != 0)
			mDateCompleted.setDate(mModel.isCompleted(), mModel.getDateCompleted(), true);
		else
			mDateCompleted.setDate(mModel.isCompleted(), System.currentTimeMillis(), true);
		
		mImportance.setSelectedIndex(mModel.getImportance());
		mGtdStatus.setSelectedIndex(mModel.getGtdStatus());
		
		// A template with no recurrence pattern leaves the current recurrence settings in place.
		if (!applyingTemplate || mModel.getPattern(mDb) != null)
			mRecurrence.load(mModel, mModel.getPattern(mDb));
		
		// New tasks take the recur-details default from the TaskRecurLogic_1 preference string
		// converted by Utils.strToInt; existing tasks use their stored index.
		if (mModel.isNew())
			mRecurrenceDetails.setSelectedIndex(Utils.strToInt(mPrefs.getString("TaskRecurLogic_1")));
		else
			mRecurrenceDetails.setSelectedIndex(mModel.getRecurDetails());
		
		mPrivacy.setSelectedIndex(mModel.getPrivacy());
		
		mColor.setColor(mModel.getModelColor());
		
		updateProjectContextLabels();
	}

	/**
	 * Load project/contexts
	 */
	public void updateProjectContextLabels() {
		// Get project label
		ModelLookup project = mDb.mTblLookup.get(mProjectId);
		// A project id with no lookup row gives null, and the trigger then shows the none label;
		// the context label below works the same way.
		mProjectTrigger.setText(project == null ? mCtx.getString(R.string.label_none) : project.getValue());

		// Get context label
		ModelLookup context = mDb.mTblLookup.get(mContextId);
		mContextTrigger.setText(context == null ? mCtx.getString(R.string.label_none) : context.getValue());
	}

	/**
	 * Load parent tasks/children
	 */
	public void updateParentChildrenLabels() {
		// Get parent task label
		ModelTask parentTask = mParentTaskId == 0 ? null : mDb.mTblTask.get(mParentTaskId);
		
		// The parent label is written only when mEditable is set; otherwise the trigger keeps its
		// earlier text.
		if (mEditable) {
			mParentTaskTrigger.setText(parentTask == null ? mCtx.getString(R.string.label_none) : 
				parentTask.getDisplaySubject(mCtx));
		}
	}
	
	/**
	 * Process activity result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent results)
	{		
		// Route result to categories service as well
		mCategories.onActivityResult(requestCode, resultCode, results);
			
		// Categories has already seen the result whatever the result code. These request codes
		// match the ones used in onClick, and each result carries the chosen row id in the rowId
		// extra.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 200:
				mProjectId = results.getExtras().getLong("rowId");
				updateProjectContextLabels();
			break;
			case 201:
				mContextId = results.getExtras().getLong("rowId");
				updateProjectContextLabels();
			break;
			case 203:
				mParentTaskId = results.getExtras().getLong("rowId");
				updateParentChildrenLabels();
			break;
			}
		}
	}

	/**
	 * Check for changes in UI
	 */
	public boolean isModified(Vector<BaseModel> model) {
		// Only the first element of the vector is used, and it must be a ModelTask.
		ModelTask task = (ModelTask)model.elementAt(0);
		
		// A single chained OR that stops at the first difference found. The template name counts
		// only in template mode, dates only outside it, and the completion date only at 100%
		// progress, matching what save writes.
		return ((mTemplate && (!task.getTemplateName().equals(mTemplateField.getText().toString()))) ||
			(task.getStarred() != mStarred.isChecked()) ||
			(task.getProjectID() != mProjectId) ||
			(task.getContextID() != mContextId) ||
			(task.getGtdStatus() != mGtdStatus.getSelectedIndex()) ||
			(task.getParentId() != mParentTaskId) ||
			(!task.getSubject().equals(mSubjectField.getText().toString())) ||
			(!mTemplate && ((task.getDateStart() != mDateStart.getDate()) ||
			 (task.getDateEnd() != mDateEnd.getDate()) ||
			 (task.getTimeStart() != mDateStart.getTimeEnabled()) ||
			 (task.getTimeEnd() != mDateEnd.getTimeEnabled()) ||
			 (task.getDateAlarm() != mDateAlarm.getDate()))) ||
			(task.getProgress() != mProgress.getProgress()) ||
			 ((mProgress.getProgress() == 100) && (task.getDateCompleted() != mDateCompleted.getDate())) ||
			(task.getRecurDetails() != mRecurrenceDetails.getSelectedIndex()) ||
			(task.getImportance() != mImportance.getSelectedIndex()) ||
			(!task.getCategories().equals(mCategories.getSelectedCategories())) ||
			(task.getCalendarId() != mCalendar.getSelectedCalendar()) ||
			(task.getPrivacy() != mPrivacy.getSelectedIndex()) ||
			(!task.getNote().equals(mNoteField.getText().toString())) ||
			(!task.getModelColor().equals(mColor.getColor())) ||
			mRecurrence.isModified());
	}
	
	/**
	 * Save UI into model
	 */
	public void save() {
		// Copies each control back into mModel; after applyTemplate this is the main task, because
		// applyTemplate restores the original model.
		if (mTemplate)
			mModel.setTemplateName(mTemplateField.getText().toString());
		mModel.setStarred(mStarred.isChecked());
		mModel.setProjectID(mProjectId);
		mModel.setContextID(mContextId);
		mModel.setGtdStatus(mGtdStatus.getSelectedIndex());
		mModel.setCalendarId(mCalendar.getSelectedCalendar());
		mModel.setParentId(mParentTaskId);
		
		mModel.setSubject(mSubjectField.getText().toString());
		if (!mTemplate) {
			// A new task whose start row is hidden is saved with start 0, so the preloaded default
			// from load is never stored; in that branch the start time flag is not written.
			// Otherwise getDate gives 0 when the row is disabled.
			if (mModel.isNew() && !mVisibility.get(KEY_DATE_START))
				mModel.setDateStart(0);
			else {
				mModel.setDateStart(mDateStart.getDate());
				mModel.setTimeStart(mDateStart.getTimeEnabled());
			}
			
			// Same rule as the start date: a new task with the due row hidden gets due 0 instead
			// of the preloaded default.
			if (mModel.isNew() && !mVisibility.get(KEY_DATE_END))
				mModel.setDateEnd(0);
			else {
				mModel.setDateEnd(mDateEnd.getDate());
				mModel.setTimeEnd(mDateEnd.getTimeEnabled());
			}
			// The alarm is taken from the control as it stands, so a disabled alarm row saves 0.
			mModel.setDateAlarm(mDateAlarm.getDate());
		}
		mModel.setProgress(mProgress.getProgress());

		// A completion date is kept only at exactly 100% progress; any other progress clears it to
		// 0.
		if (mProgress.getProgress() == 100)
			mModel.setDateCompleted(mDateCompleted.getDate());
		else
			mModel.setDateCompleted(0);
		mModel.setRecurDetails(mRecurrenceDetails.getSelectedIndex());

		mModel.setImportance(mImportance.getSelectedIndex());
		mModel.setCategories(mCategories.getSelectedCategories());
		mModel.setPrivacy(mPrivacy.getSelectedIndex());
		
		mModel.setModelColor(mColor.getColor());
		mModel.setNote(mNoteField.getText().toString());
	}

	/**
	 * Access recurrence model
	 */
	public ModelRecur getRecurModel() {
		return mRecurrence.getRecurModel();
	}

	/**
	 * Set recurrence model
	 */
	public void setRecurModel(ModelRecur model) {
		// Reloads the recurrence controls with the given pattern against the current task.
		mRecurrence.load(mModel, model);
	}
	
	/**
	 * onClick listener
	 */
	public void onClick(View v) {
		// Each branch matches the clicked view against a trigger's control and opens a selector
		// with the current id preselected, under the request code that onActivityResult maps back
		// to that field.
		if (v == mProjectTrigger.getControl()) {
			Intent i = new Intent(mCtx, LookupSelectorActivity.class);
			i.putExtra("rowId", mProjectId);
			i.putExtra("type", ModelLookup.TYPE_PROJECT);
			((Activity)mCtx).startActivityForResult(i, 200);
		} else if (v == mContextTrigger.getControl()) {
			Intent i = new Intent(mCtx, LookupSelectorActivity.class);
			i.putExtra("rowId", mContextId);
			i.putExtra("type", ModelLookup.TYPE_CONTEXT);
			((Activity)mCtx).startActivityForResult(i, 201);
		} else if (v == mParentTaskTrigger.getControl()) {
			Intent i = new Intent(mCtx, TaskParentSelectorActivity.class);
			// The task's own id is sent as a string so the selector can leave the task out of its
			// list of possible parents.
			i.putExtra("excludeTaskId", mModel.getId() + ""); // Circular reference prevention
			i.putExtra("rowId", mParentTaskId);
			((Activity)mCtx).startActivityForResult(i, 203);
		}
	}

	/**
	 * DateTimePicker changed listener
	 */
	public void onDateTimeChanged(View v, long dateTimeBefore, boolean dateChanged) {
		// Resolve start/end dates
		if (v == mDateStart) {
			// Moving the start shifts the due date by the same delta, whether or not the due row
			// is enabled, and keeps its enabled and time flags. Example: start moved from 9:00 to
			// 10:00 gives a delta of 3600000 ms, so a 12:00 due becomes 13:00. The add/delete
			// button passes the current value as the before time, so toggling it causes no shift.
			if ((mDateStart.getDate() != 0) && (mDateEnd.getDateIgnoreEnabled() != 0)) {
				// Shift the end date by the same difference
				long dateDiff = mDateStart.getDate() - dateTimeBefore;
				mDateEnd.setDate(mDateEnd.getDateEnabled(), (mDateEnd.getDateIgnoreEnabled() + dateDiff), mDateEnd.getTimeEnabled());
			}

			// An empty alarm is preloaded from the new start but left disabled.
			if ((mDateStart.getDate() != 0) && (mDateAlarm.getDate() == 0)) {
				mDateAlarm.setDate(false, mDateStart.getDate(), true);
			}
		} else if (v == mDateEnd) {
			// Adjust recurrence model
			mRecurrence.setToParentDate(mDateEnd.getDate());

			// A due date earlier than the start pulls the start to 1800000 ms (30 minutes) before
			// the due; for example, due 9:00 with start 10:00 moves the start to 8:30.
			if ((mDateEnd.getDate() < mDateStart.getDate()) && (mDateEnd.getDate() != 0)) {
				// Move start to half an hour before end
				mDateStart.setDate(mDateStart.getDateEnabled(), 
						(mDateEnd.getDateIgnoreEnabled() - 1800000L), 
						mDateStart.getTimeEnabled());
			}
			
			if (mDateEnd.getDate() < mDateEnd.getDate()) {
				if (!dateChanged && (Utils.truncateDate(mDateEnd.getDate()) == Utils.truncateDate(mDateEnd.getDate()))) {
					// Prompt whether to move the end date forward by one day
					AlertDialog.Builder alert = new AlertDialog.Builder(mCtx);
					alert.setMessage(R.string.dialog_update_start_date);
					alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mDateEnd.setDate(mDateEnd.getDateEnabled(), Utils.addDays(mDateEnd.getDate(), 1), 
									mDateEnd.getTimeEnabled());
						}});
					alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mDateStart.setDate(mDateStart.getDateEnabled(), (mDateEnd.getDate() - 1800000L), mDateStart.getTimeEnabled());
						}});
					
					AlertDialog dlg = alert.create();
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (mDateEnd.getDate() < mDateStart.getDate())
								mDateStart.setDate(mDateStart.getDateEnabled(), (mDateEnd.getDate() - 1800000L), mDateStart.getTimeEnabled());
						}						
					});
					dlg.show();
				} else {
					// Move start to half an hour before end
					mDateStart.setDate(mDateStart.getDateEnabled(), (mDateEnd.getDate() - 1800000L), mDateStart.getTimeEnabled());
				}
			}
			
			// The alarm is preloaded from the due date, disabled, only when neither a start nor an
			// alarm is set.
			if ((mDateEnd.getDate() != 0) && (mDateStart.getDate() == 0) && (mDateAlarm.getDate() == 0)) {
				mDateAlarm.setDate(false, mDateEnd.getDate(), true);
			}
		} else if (v == mDateCompleted) {
			// Set progress % accordingly
			long completed = mDateCompleted.getDate();
			// Clearing the completion date drops 100% progress to 0, and setting one forces 100%;
			// progress in between is left alone only when the date state already agrees.
			if ((completed == 0) && (mProgress.getProgress() == 100))
				mProgress.setProgress(0);
			else if ((completed != 0) && (mProgress.getProgress() != 100))
				mProgress.setProgress(100);
		}			
	}

	/**
	 * Every field is visible; used for template and all-fields modes and as the fallback for keys
	 * missing from the stored settings.
	 */
	public static AppPreferences.PreferenceBooleanHashtable getDefaultVisibility() {
		AppPreferences.PreferenceBooleanHashtable v = new AppPreferences.PreferenceBooleanHashtable();
		
		v.put(KEY_STARRED, true);
		v.put(KEY_PROJECT, true);
		v.put(KEY_CONTEXT, true);
		v.put(KEY_GTD_STATUS, true);
		v.put(KEY_PARENT, true);
		v.put(KEY_DATE_START, true);
		v.put(KEY_DATE_END, true);
		v.put(KEY_DATE_ALARM, true);
		v.put(KEY_IMPORTANCE, true);
		v.put(KEY_PROGRESS, true);
		v.put(KEY_RECURRENCE, true);
		v.put(KEY_CATEGORIES, true);
		v.put(KEY_CALENDAR, true);
		v.put(KEY_PRIVACY, true);
		v.put(KEY_COLOR, true);
		v.put(KEY_NOTE, true);
		
		return v;		
	}

	/**
	 * The order here pairs index by index with getConfigureLabels: both hold 16 entries, and a
	 * change to one needs the same change to the other.
	 */
	public static String[] getConfigureKeys() {
		return new String[] { 
			KEY_STARRED,
			KEY_DATE_START,
			KEY_DATE_END,
			KEY_DATE_ALARM,
			KEY_PROGRESS,
			KEY_IMPORTANCE,
			KEY_PROJECT,
			KEY_CONTEXT,
			KEY_GTD_STATUS,
			KEY_PARENT,
			KEY_RECURRENCE,
			KEY_CATEGORIES,
			KEY_CALENDAR,
			KEY_PRIVACY,
			KEY_COLOR,
			KEY_NOTE
		};		
	}

	/**
	 * Label i names key i from getConfigureKeys; the recurrence entry uses the generic recurrence
	 * type label.
	 */
	public static int[] getConfigureLabels() {
		return new int[] { 
			R.string.label_task_starred,
			R.string.label_task_date_start,
			R.string.label_task_date_end,
			R.string.label_task_date_alarm,
			R.string.label_task_progress,
			R.string.label_task_importance,
			R.string.label_task_project,
			R.string.label_task_context,
			R.string.label_task_gtd_status,
			R.string.label_task_parent,
			R.string.label_recurrence_type,
			R.string.label_task_categories,
			R.string.label_calendar,
			R.string.label_privacy,
			R.string.label_color,
			R.string.label_task_note
		};		
	}
	
	/**
	 * Progress change listener
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * Start tracking touch event
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Stop tracking touch event
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Runs when the bar is released and when a percentage is picked from the selector.
		// Reaching 100% shows the completed row with the current time; leaving 100% hides it but
		// keeps the stored date value.
		if ((mProgress.getProgress() == 100) && !mDateCompleted.getDateEnabled())
			mDateCompleted.setDate(true, System.currentTimeMillis(), true);
		else if ((mProgress.getProgress() != 100) && mDateCompleted.getDateEnabled())
			mDateCompleted.setDate(false, mDateCompleted.getDateIgnoreEnabled(), true);
	}
	
	/**
	 * SeekBar for progress
	 */
	public static class ProgressControls extends ViewGroup {
		/**
		 * mProgress (0 to 100) is the value reported to callers; the bar, the selector and the
		 * label mirror it through updateLabels.
		 */
		int mProgress;
		SeekBar.OnSeekBarChangeListener mListener;
		TextView mLabel;
		SeekBar mBar;
		ButtonSpinner mSelector;
		ImageButton mAddDeleteButton;
		
		public ProgressControls(Context ctx, SeekBar.OnSeekBarChangeListener listener) {
			super(ctx);

			mListener = listener;
			
			mLabel = Utils.getTextLabel(ctx, R.string.label_task_progress);
			mLabel.setPadding(Utils.scale(5), 0, 0, 0);
			addView(mLabel);

			mBar = new SeekBar(ctx);
			// Forwards all three SeekBar callbacks to the outer listener, after updating local
			// state for user drags.
			mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
					if (mListener != null)
						mListener.onStartTrackingTouch(seekBar);
				}
				
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (mListener != null)
						mListener.onStopTrackingTouch(seekBar);
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags change mProgress. Programmatic changes made by updateLabels
					// arrive with fromUser false, so they cannot overwrite the value being
					// mirrored.
					if (fromUser) {
						mProgress = progress;
						updateLabels();
					}
					
					if (mListener != null)
						mListener.onProgressChanged(seekBar, progress, fromUser);
				}
			});

			mBar.setPadding(mBar.getPaddingLeft() + Utils.scale(10), mBar.getPaddingTop(), 
					mBar.getPaddingRight() + Utils.scale(10), mBar.getPaddingBottom());

			addView(mBar);

			// Create options
			Vector<CharSequence> options = new Vector<CharSequence>();
			// 101 options, so a selector index equals its percentage: index 0 is 0% and index 100
			// is 100%.
			for (int i = 0; i <= 100; i++)
				options.add(i + "%");
			
			mSelector = new ButtonSpinner(ctx, null);
			mSelector.setOptions(options);
			mSelector.setSelectedIndex(0);
			mSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					mProgress = position;
					updateLabels();

					if (mListener != null)
						mListener.onStopTrackingTouch(mBar);
				}

				public void onNothingSelected(AdapterView<?> parent) {
					// Ignore
				}				
			});
			addView(mSelector);

			mAddDeleteButton = new ImageButton(ctx);
			mAddDeleteButton.setImageResource(R.drawable.button_minus);
			mAddDeleteButton.setBackgroundResource(R.drawable.empty_button);
			mAddDeleteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Hide progress control and set to 0%
					if ((mBar.getVisibility() == View.VISIBLE) && (mProgress != 100)) {
						mProgress = 0;
						updateLabels();
					}

					showProgressControl(mBar.getVisibility() != View.VISIBLE);
				}
			});
			addView(mAddDeleteButton);

			// The row starts collapsed to its label; setProgress may reveal the bar.
			showProgressControl(false);
		}

		void showProgressControl(boolean show) {
			// The label and the bar occupy the same space, so exactly one of them is visible at
			// any time.
			mBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			mSelector.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			mLabel.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
			mAddDeleteButton.setImageResource(show ? R.drawable.button_minus : R.drawable.button_plus);
		}
		
		public void setProgress(int progress) {
			mProgress = progress;
			if (mBar.getVisibility() == View.INVISIBLE)
				showProgressControl((progress != 0) && (progress != 100));
			updateLabels();
		}
		
		public int getProgress() {
			return mProgress;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width split, for example at 480 wide with scale 1: the button takes 40 and the label
			// spans the remaining 440; the selector takes 60 and the bar gets the last 380.
			int mainFieldWidth = widthMeasureSpec = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(Utils.scale(44), View.MeasureSpec.EXACTLY);
			int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(Utils.scale(40), View.MeasureSpec.EXACTLY);
			
			// Measure and fix widths
			mAddDeleteButton.measure(buttonWidthSpec, heightSpec);
			mainFieldWidth -= mAddDeleteButton.getMeasuredWidth();
			mLabel.measure(View.MeasureSpec.makeMeasureSpec(mainFieldWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
			mSelector.measure(View.MeasureSpec.makeMeasureSpec(Utils.scale(60), View.MeasureSpec.EXACTLY), heightMeasureSpec);
			mBar.measure(View.MeasureSpec.makeMeasureSpec(mainFieldWidth - mSelector.getMeasuredWidth(), View.MeasureSpec.EXACTLY), heightMeasureSpec);

			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), 
					Math.max(mBar.getMeasuredHeight(), mSelector.getMeasuredHeight()));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int curX = 0;
			
			// Each child is centred vertically using top (H minus h) / 2 and bottom (H plus h) /
			// 2.
			mLabel.layout(curX, ((getMeasuredHeight() - mLabel.getMeasuredHeight()) / 2), 
					mLabel.getMeasuredWidth() + curX, ((getMeasuredHeight() + mLabel.getMeasuredHeight()) / 2));

			mBar.layout(curX, ((getMeasuredHeight() - mBar.getMeasuredHeight()) / 2), 
					mBar.getMeasuredWidth() + curX, ((getMeasuredHeight() + mBar.getMeasuredHeight()) / 2));
			// The label and the bar both start at x 0, so they overlap; only one of them is
			// visible.
			curX += mBar.getMeasuredWidth();
			
			mSelector.layout(curX, ((getMeasuredHeight() - mSelector.getMeasuredHeight()) / 2), 
					mSelector.getMeasuredWidth() + curX, ((getMeasuredHeight() + mSelector.getMeasuredHeight()) / 2));
			curX += mSelector.getMeasuredWidth();
			
			mAddDeleteButton.layout(curX, ((getMeasuredHeight() - mAddDeleteButton.getMeasuredHeight()) / 2), 
					mAddDeleteButton.getMeasuredWidth() + curX, ((getMeasuredHeight() + mAddDeleteButton.getMeasuredHeight()) / 2));
		}

		/**
		 * Update labels with progress
		 */
		void updateLabels() {
			// Each view is set only when it differs from mProgress, which limits repeated change
			// callbacks.
			if (mSelector.getSelectedIndex() != mProgress)
				mSelector.setSelectedIndex(mProgress);
			if (mBar.getProgress() != mProgress)
				mBar.setProgress(mProgress);

			mLabel.setText(getContext().getString(R.string.label_task_progress) + " (" + mProgress + "%)");
		}
	}
	
	/**
	 * Date/time picker row
	 */
	public static class DateTimeControls extends ViewGroup {
		/**
		 * SHOW_TIME_NEVER creates no time button; SHOW_TIME_ALWAYS starts with time on;
		 * SHOW_TIME_OPTIONAL starts with time off and lets the add button switch it on.
		 */
		public static final int SHOW_TIME_NEVER = 0;
		public static final int SHOW_TIME_ALWAYS = 1;
		public static final int SHOW_TIME_OPTIONAL = 2;
		
		long mDate;
		TextView mLabel;
		Button mDateSelector;
		Button mTimeSelector;
		ImageButton mAddDeleteButton;
		DateTimePicker.OnDateTimeChangeListener mListener;
		boolean mTimeEnabled;
		int mShowTime;
		
		public DateTimeControls(Context ctx, int label, int showTime, DateTimePicker.OnDateTimeChangeListener listener) {
			super(ctx);
			
			mListener = listener;
			mShowTime = showTime;
			mTimeEnabled = (mShowTime == SHOW_TIME_ALWAYS);
			
			mLabel = Utils.getTextLabel(ctx, label);
			mLabel.setPadding(Utils.scale(5), 0, 0, 0);
			addView(mLabel);
			
			mDateSelector = new Button(ctx);
			mDateSelector.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MonthGridDatePickerDialog dlg = new MonthGridDatePickerDialog(getContext(), 
							new MonthGridDatePickerDialog.OnDateChangedListener() {
						public void dateChanged(long date) {
							long oldDate = mDate;

							// Update date
							mDate = (mDate - Utils.truncateDate(mDate)) + date;
							if (mListener != null)
								mListener.onDateTimeChanged(DateTimeControls.this, oldDate, true);
				
							// Update UI
							updateLabels();
						}}, mDate);
					dlg.show();
				}});
			addView(mDateSelector);
			
			if (showTime != SHOW_TIME_NEVER) {
				mTimeSelector = new Button(ctx);
				mTimeSelector.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						TimePickerDialogEx dlg = new TimePickerDialogEx(getContext(), 
								new TimePickerDialogEx.OnTimeChangedListener() {
							public void timeChanged(long time) {
								long oldDate = mDate;

								// Update time
								mDate = time;
								if (mListener != null)
									mListener.onDateTimeChanged(DateTimeControls.this, oldDate, false);
					
								// Update UI
								updateLabels();
							}}, mDate);
						dlg.show();
					}});
				addView(mTimeSelector);
			}

			mAddDeleteButton = new ImageButton(ctx);
			mAddDeleteButton.setImageResource(R.drawable.button_minus);
			mAddDeleteButton.setBackgroundResource(R.drawable.empty_button);
			mAddDeleteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Figure out whether to clear/hide date or update icons/time enabled
					if (mDateSelector.getVisibility() == View.VISIBLE) {
						// The button cycles through states. In optional mode it goes hidden, then
						// date only, then date and time, then hidden; in other modes it goes
						// between hidden and shown. When reshown, time depends on
						// SHOW_TIME_ALWAYS.
						if ((mShowTime == SHOW_TIME_OPTIONAL) && !mTimeEnabled) {
							mTimeEnabled = true; // Show time
							showDateControl(true);
						} else
							showDateControl(false); // Hide date
					} else {
						mTimeEnabled = (mShowTime == SHOW_TIME_ALWAYS); // Show time depending on setting
						showDateControl(true);
					}
					// The current value is passed as the before value, so listeners see a zero
					// change in time.
					if (mListener != null)
						mListener.onDateTimeChanged(DateTimeControls.this, mDate, true);
				}
			});
			addView(mAddDeleteButton);
		}

		public boolean getTimeEnabled() {
			return mTimeEnabled;
		}
		
		void showDateControl(boolean show) {
			mDateSelector.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			if (mTimeSelector != null)
				mTimeSelector.setVisibility((show && mTimeEnabled) ? View.VISIBLE : View.INVISIBLE);
			// The icon shows plus when the row is hidden, plus_time when the date is shown without
			// time in optional mode, and minus otherwise.
			mAddDeleteButton.setImageResource(!show ? R.drawable.button_plus : 
				(!mTimeEnabled && (mShowTime == SHOW_TIME_OPTIONAL)) ? R.drawable.button_plus_time : R.drawable.button_minus);
			// A new layout pass is needed because the width split in onMeasure depends on whether
			// time is shown.
			requestLayout();
		}
		
		public void setDate(boolean enabled, long date, boolean timeEnabled) {
			// The time flag is set before showDateControl so the visibility and icon reflect the
			// new time setting.
			mTimeEnabled = timeEnabled;
			showDateControl(enabled);
			
			mDate = date;
			updateLabels();
		}
		
		public long getDate() {
			// A hidden row reports 0, which is how an unset date reaches the model and the
			// comparisons in onDateTimeChanged.
			return (mDateSelector.getVisibility() == View.VISIBLE) ? mDate : 0;
		}
		
		public boolean getDateEnabled() {
			return (mDateSelector.getVisibility() == View.VISIBLE);
		}
		
		public long getDateIgnoreEnabled() {
			return mDate;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int mainFieldWidth = widthMeasureSpec = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(Utils.scale(44), View.MeasureSpec.EXACTLY);
			int buttonWidthSpec = View.MeasureSpec.makeMeasureSpec(Utils.scale(40), View.MeasureSpec.EXACTLY);
			
			// Measure and fix widths
			mAddDeleteButton.measure(buttonWidthSpec, heightSpec);
			// Width split, for example at 480 wide with scale 1: the label takes 120 and the
			// button 40, leaving 320. With time on, the date gets 160 × 1.1 = 176 and the time the
			// remaining 144; with time off, the date takes all 320.
			mLabel.measure(View.MeasureSpec.makeMeasureSpec(mainFieldWidth / 4, View.MeasureSpec.EXACTLY), heightMeasureSpec);
			mainFieldWidth -= mLabel.getMeasuredWidth();
			mainFieldWidth -= mAddDeleteButton.getMeasuredWidth();
			
			// Size depends on whether time is shown
			if ((mTimeSelector != null) && mTimeEnabled) {
				int dateWidth = (mainFieldWidth / 2);
				dateWidth = (int)((float)dateWidth * 1.1f);
				mDateSelector.measure(View.MeasureSpec.makeMeasureSpec(dateWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
				mainFieldWidth -= mDateSelector.getMeasuredWidth();
				mTimeSelector.measure(View.MeasureSpec.makeMeasureSpec(mainFieldWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
			} else
				mDateSelector.measure(View.MeasureSpec.makeMeasureSpec(mainFieldWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);

			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), 
					Math.max(Utils.scale(44), mDateSelector.getMeasuredHeight()));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int curX = 0;
			
			mLabel.layout(curX, ((getMeasuredHeight() - mLabel.getMeasuredHeight()) / 2), 
					mLabel.getMeasuredWidth() + curX, ((getMeasuredHeight() + mLabel.getMeasuredHeight()) / 2));
			curX += mLabel.getMeasuredWidth();

			// The date button is placed even when invisible, so the add button keeps its position
			// at the right.
			mDateSelector.layout(curX, ((getMeasuredHeight() - mDateSelector.getMeasuredHeight()) / 2), 
					mDateSelector.getMeasuredWidth() + curX, ((getMeasuredHeight() + mDateSelector.getMeasuredHeight()) / 2));
			curX += mDateSelector.getMeasuredWidth();

			if ((mTimeSelector != null) && mTimeEnabled) {
				mTimeSelector.layout(curX, ((getMeasuredHeight() - mTimeSelector.getMeasuredHeight()) / 2), 
						mTimeSelector.getMeasuredWidth() + curX, ((getMeasuredHeight() + mTimeSelector.getMeasuredHeight()) / 2));
				curX += mTimeSelector.getMeasuredWidth();
			}
			
			mAddDeleteButton.layout(curX, ((getMeasuredHeight() - mAddDeleteButton.getMeasuredHeight()) / 2), 
					mAddDeleteButton.getMeasuredWidth() + curX, ((getMeasuredHeight() + mAddDeleteButton.getMeasuredHeight()) / 2));
		}
		
		/**
		 * Update labels with date
		 */
		void updateLabels() {
			if (mTimeSelector != null) {
				// With a time button present, the shorter date text plus a locale time format are
				// used, even if time is currently off; otherwise the longer date text fills the
				// row.
				mDateSelector.setText(Utils.dateToWeekDayYearShortStr(mDate));
				mTimeSelector.setText(DateFormat.getTimeFormat(getContext()).format(new Date(mDate)));
			} else
				mDateSelector.setText(Utils.dateToWeekDayYearStr(mDate));
		}
	}
}
