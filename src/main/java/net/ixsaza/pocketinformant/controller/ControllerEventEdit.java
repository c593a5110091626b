/*
 * Builds and runs the scrolling editor form for a calendar event or an event template. The
 * constructor creates every input widget and fills them from the model through load. It then adds
 * only the rows that the visibility table and the edit mode allow. load copies a ModelEvent into
 * the widgets, save copies the widget values back, and isModified compares a model against the
 * current widget values. The date pickers, all-day toggle and timezone selector call into
 * onDateTimeChanged, onCheckedChanged and updateTimezoneLabels, which keep the range ordered, show
 * or hide times and refresh privacy; mModel is the shared state, and applyTemplate briefly swaps
 * it to reuse load.
 */
package net.ixsaza.pocketinformant.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.TemplateListActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controller.utils.AlarmControls;
import net.ixsaza.pocketinformant.controller.utils.AttendeeControls;
import net.ixsaza.pocketinformant.controller.utils.CalendarControls;
import net.ixsaza.pocketinformant.controller.utils.CategoryControls;
import net.ixsaza.pocketinformant.controller.utils.PrivacyControls;
import net.ixsaza.pocketinformant.controller.utils.RecurrenceControls;
import net.ixsaza.pocketinformant.controller.utils.TimezoneControls;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.controls.DateTimePicker;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.SimpleDateTimePicker;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelAttendee;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ControllerEventEdit extends BaseController implements AdapterView.OnItemSelectedListener, View.OnClickListener, SimpleDateTimePicker.OnDateTimeChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Keys of the visible-field table; the same nine names, in this order, are returned by
	 * getConfigureKeys and matched by index in getConfigureLabels.
	 */
	public static final String KEY_LOCATION = "Location";
	public static final String KEY_TIMEZONE = "Timezone";
	public static final String KEY_RECURRENCE = "Recurrence";
	public static final String KEY_CATEGORIES = "Categories";
	public static final String KEY_ATTENDEES = "Attendees";
	public static final String KEY_CALENDAR = "Calendar";
	public static final String KEY_PRIVACY = "Privacy";
	public static final String KEY_COLOR = "Color";
	public static final String KEY_NOTE = "Notes";
	
	/**
	 * Footer view currently appended at the bottom of mParentView; setFooter replaces it.
	 */
	View mFooter;
	
	Vector<TimeZone> mTimezones;
	
	ModelEvent mModel; 
	/**
	 * Compared with EventEdit.EVENT_EDIT_MODE_THIS and EVENT_EDIT_MODE_ALL; the value -1 also
	 * admits the calendar row.
	 */
	int mEditMode;
	boolean mAllFields;
	/**
	 * True when editing a template: the form shows the template name and the DateTimePicker pair,
	 * and the calendar row and calendar id are skipped.
	 */
	boolean mTemplate;
	
	CategoryControls mCategories;
	AlarmControls mAlarms;
	
	TextView mTemplateLabel;
	EditText mTemplateField;
	
	EditText mSubjectField;
	IconButton mTemplateTriggerField;
	LinearLayout mSubjectFieldContainer;
	
	EditText mLocationField;
	IconButton mGMapsTriggerField;
	LinearLayout mLocationFieldContainer;

	/**
	 * Date-and-time pickers used for real events; templates use mTimeStartEdit and mTimeEndEdit
	 * instead.
	 */
	SimpleDateTimePicker mDateStartEdit;
	SimpleDateTimePicker mDateEndEdit;
	/**
	 * Labels under the pickers that show start and end in the system zone; visible only when the
	 * event zone's offset differs.
	 */
	TextView mDateStartTz;
	TextView mDateEndTz;
	DateTimePicker mTimeStartEdit;
	DateTimePicker mTimeEndEdit;
	
	IconButton mAllDay;
	TimezoneControls mTimezone;
	LinearLayout mDateTimeContainer;

	RecurrenceControls mRecurrence;
	AttendeeControls mAttendees;
	PrivacyControls mPrivacy;
	CalendarControls mCalendar;
	ColorPicker mColor;
	
	TextView mNoteField;

	ScrollView mScrollParent;
	ViewGroup mParentView;
	
	/**
	 * Order matters here: widgets are built, load(false) fills them (which runs onCheckedChanged
	 * and may hide the timezone row), and only then are rows added, so the timezone visibility
	 * check below sees the state that load left.
	 */
	public ControllerEventEdit( Context ctx, MainDbInterface db, ModelEvent model, boolean bTemplate, int editMode, boolean allFields )
	{
		super(ctx,db,true);

		mModel = model;
		mEditMode = editMode;
		mAllFields = allFields;
		mTemplate = bTemplate;

		AppPreferences.PreferenceBooleanHashtable hvisible = null;
		
		// A forced full form or template editing ignores the user's stored field choices;
		// otherwise the table is built from the stored preference string and the defaults, then
		// written back.
		if ( allFields || mTemplate )
		{
			hvisible = getDefaultVisibility();
		}
		else
		{
			hvisible = new AppPreferences.PreferenceBooleanHashtable( mPrefs.getString("EventVisibleFields_6"),getDefaultVisibility());
			mPrefs.setString( "EventVisibleFields_6", hvisible.toString() );
		}		
		
		mCategories = new CategoryControls(mCtx,db);
		mAlarms = new AlarmControls(mCtx);
		
		// initialize template create fields
		if ( mTemplate )
		{
			mTemplateLabel = Utils.getTextLabel(ctx,R.string.label_event_template);
			mTemplateField = new EditText(mCtx);
			mTemplateField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		}
		
		// initialize subject field
		mSubjectField = new EditText(mCtx);
		mSubjectField.setHint( R.string.label_event_subject );
		mSubjectField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );

		mTemplateTriggerField = new IconButton(mCtx,ctx.getResources().getDrawable( R.drawable.apply_template_button ) );
		mTemplateTriggerField.setOnClickListener( new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				// Opens the template list in select mode; startActivityForResult needs mCtx to be
				// an Activity, or the cast throws ClassCastException. The choice comes back
				// through the hosting activity's result with request code 500.
				Intent i = new Intent( mCtx, TemplateListActivity.class );
				i.putExtra("templateType", TemplateListActivity.TEMPLATE_TYPE_EVENT );
				i.putExtra("mode", TemplateListActivity.MODE_SELECT );
				((Activity)mCtx).startActivityForResult(i, 500 );
			}			
		});
		mSubjectFieldContainer = new FieldTriggerContainer( mCtx, mSubjectField, mTemplateTriggerField );
		
		mLocationField = new EditText(mCtx);
		mLocationField.setHint( R.string.label_event_location );
		mLocationField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		
		mGMapsTriggerField = new IconButton(mCtx,ctx.getResources().getDrawable( R.drawable.open_maps_button ) );
		mGMapsTriggerField.setOnClickListener( new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				try
				{
					// Searches maps with a geo URI query, using the typed text while editable and
					// the model's saved location otherwise. Any exception, such as no app handling
					// the intent, is swallowed, so the tap then does nothing.
					mCtx.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + URLEncoder.encode(mEditable ? mLocationField.getText().toString() : mModel.getLocation() ) ) ) );
				}
				catch ( Exception ex )
				{	
				}				
			}			
		});		
		mLocationFieldContainer = new FieldTriggerContainer( mCtx, mLocationField, mGMapsTriggerField );

		mDateStartEdit = new SimpleDateTimePicker( mCtx, R.string.label_event_start, true, true );
		mDateStartEdit.setOnDateTimeChangeListener(this);
		mDateEndEdit = new SimpleDateTimePicker( mCtx, R.string.label_event_end, true, true);
		mDateEndEdit.setOnDateTimeChangeListener(this);

		mDateStartTz = Utils.getTextLabel(mCtx, 0);
		mDateStartTz.setTextColor( 0xFF666666 );
		mDateStartTz.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mDateStartTz.setPadding( 0, 0, Utils.scale(4), Utils.scale(4) );
		mDateStartTz.setGravity( Gravity.RIGHT );
		
		mDateEndTz = Utils.getTextLabel(mCtx, 0);
		mDateEndTz.setTextColor( 0xFF666666 );
		mDateEndTz.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mDateEndTz.setPadding( 0, 0, Utils.scale(4), Utils.scale(4) );
		mDateEndTz.setGravity( Gravity.RIGHT );
		
		mTimeStartEdit = new DateTimePicker(mCtx, R.string.label_event_start, false, true );
		mTimeEndEdit = new DateTimePicker(mCtx, R.string.label_event_end, false, true );
		
		mAllDay = new IconButton(mCtx,ctx.getResources().getDrawable(R.drawable.all_day_button_on),Utils.scale(5));
		mAllDay.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Clears the pressed look, then flips the check state by hand and swaps the icon;
				// onCheckedChanged gets null because no CompoundButton is involved.
				v.setPressed(false);
				v.postInvalidate();
				
				mAllDay.setChecked( !mAllDay.isChecked() );
				mAllDay.setIcon(mAllDay.isChecked() ? R.drawable.all_day_button_on : R.drawable.all_day_button_off );
				
				onCheckedChanged(null, mAllDay.isChecked() );
			}
		});
		
		mTimezone = new TimezoneControls(mCtx);
		mTimezone.setOverrideButtonSize(0.7777778f);
		// Adjusts the timezone button size by the all-day icon's intrinsic width plus twice the
		// scaled 5-unit padding given to mAllDay.
		mTimezone.setButtonSizeAdjustment(ctx.getResources().getDrawable(R.drawable.all_day_button_on).getIntrinsicWidth()+Utils.scale(5)*2);
		mTimezone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected( AdapterView<?> arg0, View arg1, int arg2, long arg3 )
			{
				// A new zone changes the offset, so the system-zone labels are recomputed.
				updateTimezoneLabels();
			}
			
			@Override
			public void onNothingSelected( AdapterView<?> arg0 )
			{	
			} 	
		});
		
		mDateTimeContainer = new LinearLayout(mCtx);
		mDateTimeContainer.setOrientation(LinearLayout.VERTICAL);
		mDateTimeContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout dateTimeContainer = new LinearLayout(mCtx);
		dateTimeContainer.setOrientation(LinearLayout.VERTICAL);
		dateTimeContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Real events show full date pickers, each followed by its system-zone label; templates
		// get the DateTimePicker pair with no labels.
		if ( !mTemplate )
		{
			dateTimeContainer.addView( mDateStartEdit );
			dateTimeContainer.addView( mDateStartTz );
			dateTimeContainer.addView( mDateEndEdit );
			dateTimeContainer.addView( mDateEndTz );
		}
		else
		{
			dateTimeContainer.addView( mTimeStartEdit );
			dateTimeContainer.addView( mTimeEndEdit );
		}
		
		LinearLayout extraContainer = new LinearLayout(mCtx);
		extraContainer.setOrientation(LinearLayout.HORIZONTAL);
		extraContainer.setGravity( Gravity.CENTER_VERTICAL );
		extraContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		extraContainer.addView(mAllDay );
		extraContainer.addView(dateTimeContainer );
		
		mDateTimeContainer.addView( extraContainer );
		mDateTimeContainer.addView( mTimezone );
		
		mRecurrence = new RecurrenceControls(mCtx);
		mAttendees = new AttendeeControls(mDb);
		mPrivacy = new PrivacyControls(mCtx);
		mCalendar = new CalendarControls(mDb,true,true);
		mColor = new ColorPicker(mCtx,R.string.label_color,true ); 
		mNoteField = new EditText(mCtx);
		mNoteField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		mNoteField.setSingleLine(false);
		mNoteField.setHint( R.string.label_event_note );

		load( false );		

		mScrollParent = new ScrollView(mCtx);

		mParentView = new LinearLayout(mCtx);
		((LinearLayout) mParentView).setOrientation( LinearLayout.VERTICAL );
		mScrollParent.addView( mParentView );
		
		if ( mTemplate )
		{
			mParentView.addView( mTemplateLabel );
			mParentView.addView( mTemplateField );
			mParentView.addView( Utils.getSeparatorView(mCtx) );
		}

		mParentView.addView( mSubjectFieldContainer );

		if ( hvisible.get( KEY_LOCATION ) )
			mParentView.addView( mLocationFieldContainer );
		
		mParentView.addView( Utils.getSeparatorView(mCtx) );

		mParentView.addView( mDateTimeContainer );
		
		// load may already have hidden the zone row for an all-day event; the visibility
		// preference can only hide the row further, never show it again.
		if ( mTimezone.getVisibility() == View.VISIBLE )
		{
			mTimezone.setVisibility( (hvisible.get( KEY_TIMEZONE )) ? View.VISIBLE : View.GONE );
		}

		mParentView.addView( Utils.getSeparatorView(mCtx) );		
		
		// The recurrence row is left out when only this occurrence is edited
		// (EVENT_EDIT_MODE_THIS).
		if ( mEditMode != EventEdit.EVENT_EDIT_MODE_THIS )
		{
			if ( hvisible.get( KEY_RECURRENCE ) )
				mParentView.addView( mRecurrence );
		}

		// Alarms are always added, whatever the visibility table says.
		mParentView.addView( mAlarms );
		mParentView.addView( Utils.getSeparatorView(mCtx) );

		if (hvisible.get(KEY_CATEGORIES))
		{
			mParentView.addView( mCategories );
			mParentView.addView( Utils.getSeparatorView(mCtx) );
		}
		
		if (hvisible.get(KEY_ATTENDEES))
		{ 
			mParentView.addView( mAttendees );
			mParentView.addView( Utils.getSeparatorView(mCtx) );
		}

		// The calendar row needs edit mode EVENT_EDIT_MODE_ALL or -1 and is never shown for
		// templates.
		if ( hvisible.get( KEY_CALENDAR ) && !bTemplate && (mEditMode == EventEdit.EVENT_EDIT_MODE_ALL || mEditMode == -1) )
		{
			mParentView.addView( mCalendar );
			mParentView.addView( Utils.getSeparatorView(mCtx) );
		}

		if ( hvisible.get( KEY_PRIVACY ) )
		{
			mParentView.addView( mPrivacy );
			mParentView.addView( Utils.getSeparatorView(mCtx) );
		}
		
		if ( hvisible.get(KEY_COLOR) )
		{
			mParentView.addView( mColor );
			mParentView.addView( Utils.getSeparatorView(mCtx) );
		}
		
		if ( hvisible.get(KEY_NOTE) )
		{
			mParentView.addView( mNoteField );
		}
			
	}
	
	public void addAttendee( ModelAttendee attendee )
	{
		mAttendees.addAttendee( attendee );
	}

	/**
	 * Removes the previous footer before adding the new one, so at most one footer sits at the
	 * bottom; passing null only removes it.
	 */
	public void setFooter( View footer )
	{
		if ( mFooter != null )
		{
			mParentView.removeView(mFooter);
		}
		mFooter = footer;
		if ( mFooter != null )
		{
			mParentView.addView(mFooter);	
		}
	}
	
	/**
	 * The scroll view wraps mParentView; getLayoutView returns the inner layout that the rows are
	 * added to.
	 */
	@Override
	public View getParentView() 
	{
		return mScrollParent;
	}
	
	@Override
	public ViewGroup getLayoutView()
	{
		return mParentView;
	}

	/**
	 * Points mModel at the template so load reads it, then restores the edited model. A template
	 * model makes load run in append mode: empty template values leave the current fields alone,
	 * only the time part of the dates is set, and the calendar stays unchanged.
	 */
	public void applyTemplate( ModelEvent template )
	{
		ModelEvent mainModel = mModel;
		mModel = template; 
		load( mModel.isTemplate() );
		mModel = mainModel;
	}
	
	@Override
	public void load(boolean bAppendTemplate) 
	{	
		// In append mode a note is copied only if it is non-empty; a null note never overwrites
		// the field.
		if ( mModel.getNote() != null && (!bAppendTemplate || mModel.getNote().length() > 0) )
			mNoteField.setText(mModel.getNote());
		
		// Templates read the raw mDateStart and mDateEnd fields, while events use the getters.
		long lDateStart = ( mTemplate ? mModel.mDateStart : mModel.getDateStart() );
		long lDateEnd = ( mTemplate ? mModel.mDateEnd : mModel.getDateEnd());
		
		if ( !bAppendTemplate || mModel.getCategories().length() > 0 )
			mCategories.load( mModel.getCategories() );
		
		mAlarms.setAlarms(mModel.getAlarmList());

		mAttendees.setAttendees(mModel);
		
		if ( mTemplate )
		{
			mTemplateField.setText( mModel.getTemplateName() );
		}

		if ( !bAppendTemplate || mModel.getSubject().length() > 0 )
			mSubjectField.setText(mModel.getSubject());
		
		if ( !bAppendTemplate || mModel.getLocation().length() > 0 )
			mLocationField.setText( mModel.getLocation() );
		
		if ( mTemplate )
		{	
			// A stored time of zero means none was set; the picker then gets the current time with
			// false as its first argument.
			if ( lDateStart != 0 )
			{
				mTimeStartEdit.setDate(true, lDateStart);
			}
			else
			{
				mTimeStartEdit.setDate(false, System.currentTimeMillis());
			}

			if ( lDateEnd != 0 )
			{
				mTimeEndEdit.setDate(true, lDateEnd);
			}
			else
			{
				mTimeEndEdit.setDate(false, System.currentTimeMillis());
			}
		}
		
		// The timezone is set for the start instant before the all-day state is applied.
		mTimezone.setTimezone( lDateStart, mModel.getTimezone() );
		mAllDay.setChecked( mModel.getAllDay() );
		mAllDay.setIcon( mModel.getAllDay() ? R.drawable.all_day_button_on : R.drawable.all_day_button_off );
		
		// Applies the all-day state to the pickers and the timezone row, exactly as a tap would.
		this.onCheckedChanged( null, mModel.getAllDay() );
		
		// Set date fields after changing time/date selector modes
		if ( !bAppendTemplate )
		{
			mDateStartEdit.setDate( lDateStart );
			mRecurrence.setToParentDate( lDateStart );
			mDateEndEdit.setDate( lDateEnd );
		}
		else
		{
			mDateStartEdit.setTime( lDateStart );
			mDateEndEdit.setTime( lDateEnd );
		}
		
		// In append mode, recurrence is reloaded only when the template has a pattern; getPattern
		// is called again for the load itself.
		if ( !bAppendTemplate || mModel.getPattern(mDb) != null )
			mRecurrence.load( mModel, mModel.getPattern(mDb) );
		
		updateTimezoneLabels();
		// Runs after the dates are set because it reads the pickers.
		updatePrivacyForWorkingHours();
		
		// The model's own privacy then overrides whatever updatePrivacyForWorkingHours selected.
		mPrivacy.setSelectedIndex( mModel.getPrivacy() );
		
		if ( !mTemplate && !bAppendTemplate )
		{
			mCalendar.setSelectedCalendar( mModel.getCalendarId() );
		}
		
		mColor.setColor( mModel.getModelColor() );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		// Only the category controls receive activity results here.
		mCategories.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * When all-day is checked, the start is passed through Utils.truncateDate.
	 */
	private long getDateStart() 
	{
		long lDate = mDateStartEdit.getDate();
		if ( mAllDay.isChecked() ) 
		{
		    lDate = Utils.truncateDate(lDate);
		}
		return lDate;
	}

	/**
	 * The all-day end is exclusive: the truncated end day plus one day, so an event picked for day
	 * D alone ends at the start of D+1.
	 */
	private long getDateEnd() 
	{
		long lDate = mDateEndEdit.getDate();
		if ( mAllDay.isChecked() ) 
		{
		    lDate = Utils.addDays( Utils.truncateDate(lDate) ,1);
		}
		return lDate;
	}

	@Override
	public boolean isModified(Vector<BaseModel> model) 
	{
		// Stays true unless the template name (templates only), subject and location all match;
		// only then are dates, timezone and the remaining fields compared.
		boolean bModified = true;
		ModelEvent m = (ModelEvent) model.elementAt(0);
		
		if ( ((!mTemplate) || (m.getTemplateName().equals(mTemplateField.getText().toString()) ))
				&& m.getSubject().equals( mSubjectField.getText().toString() )
				&& Utils.equals(m.getLocation(), mLocationField.getText().toString() ) )
		{
		    // For all-day models the view end is getDateEnd()-1, which undoes the one-day
		    // exclusive end before truncation: D+1 minus 1 ms truncates back to D.
		    if (m.getAllDay()==true) 
	        {
			// All day events only need to compare truncated dates
		    bModified = (Utils.truncateDate(m.getDateStart()) != Utils.truncateDate(this.getDateStart())) || (Utils.truncateDate(m.getDateEnd())  != Utils.truncateDate(this.getDateEnd()-1));
	        } 
            else 
            {
            	// Timed events compare exact millisecond values.
            	bModified = (m.getDateStart() != this.getDateStart()) || (m.getDateEnd() != this.getDateEnd());
            }
		    
		    // A changed all-day flag counts as modified on its own (the else branch).
		    if ( !bModified && m.getAllDay() == mAllDay.isChecked() )
			{
		    	if ( !mAllDay.isChecked() )
		    	{
		    		// The zone comparison reads mModel rather than m. A null or empty stored zone
		    		// counts as the system default, and any difference returns true at once.
		    		String sModelTz = mModel.getTimezone();
		    		String sTimezone = mTimezone.getTimezone();
		    		
		    		if ( sModelTz == null || sModelTz.length() == 0 )
		    			sModelTz = TimeZone.getDefault().getID();
		    		
		    		if ( !sModelTz.equals(sTimezone) )
		    			return true;
		    	}
		    	
		    	// A null note compares as empty via Utils.strNull; recurrence and attendees report
		    	// their own changes, and the calendar id is ignored for templates.
		    	bModified = !m.getCategories().equals(mCategories.getSelectedCategories())
						 		|| (!mTemplate && m.getCalendarId() != mCalendar.getSelectedCalendar())
						 		|| !Utils.equals( m.getAlarmList(), mAlarms.getAlarms() ) 
						 		|| m.getPrivacy() != mPrivacy.getSelectedIndex()
						 		|| !Utils.strNull(m.getNote()).equals(mNoteField.getText().toString())
						 		|| !m.getModelColor().equals(mColor.getColor())
						 		|| mRecurrence.isModified()
						 		|| mAttendees.isModified( m.getAttendeeList() );
				}
		    else
		    {
		    	bModified = true;
		    }
		}
				
		return bModified;
	}

	@Override
	public String verify() 
	{
		return null;
	}
	
	/**
	 * Copies the widgets into mModel. Events store the adjusted all-day dates from getDateStart
	 * and getDateEnd, while templates store the raw values of the time pickers.
	 */
	@Override
	public void save() 
	{
		if ( mTemplate )
		{
			mModel.setTemplateName(mTemplateField.getText().toString());
		}
		
		mModel.setSubject( mSubjectField.getText().toString() );
		
		mModel.setLocation( mLocationField.getText().toString() );
	
		if ( !mTemplate )
		{
			mModel.setDateStart( getDateStart() );
			mModel.setDateEnd( getDateEnd() );
		}
		else
		{
			mModel.setDateStart( mTimeStartEdit.getDate() );
			mModel.setDateEnd( mTimeEndEdit.getDate() );
		}
		
		mModel.setAllDay( mAllDay.isChecked() );
		mModel.setTimezone( mTimezone.getTimezone() );
		mModel.setCategories(mCategories.getSelectedCategories());
		
		// Any exception from reading the selected calendar is ignored, which leaves the model's
		// calendar id unchanged.
		try
		{
			if ( !mTemplate )
			{
				mModel.setCalendarId( mCalendar.getSelectedCalendar() );
			}
		}
		catch ( Exception e ) { }
		
		mModel.setAlarmList( mAlarms.getAlarms() );
	
		mModel.setPrivacy( mPrivacy.getSelectedIndex() );
		mModel.setModelColor( mColor.getColor()  );
		mModel.setNote( mNoteField.getText().toString() );
		mModel.setAttendeeList( mAttendees.getAttendees() );
	}

	public ModelRecur getRecurModel()
	{
		return mRecurrence.getRecurModel();
	}
	
	/**
	 * Reloads the recurrence controls with the given pattern against the current model.
	 */
	public void setRecurModel( ModelRecur model )
	{
		mRecurrence.load( mModel, model );
	}
	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{	
	}

	@Override
	public void onNothingSelected( AdapterView<?> arg0) 
	{	
	}
	
	@Override
	public void onClick( View v ) 
	{
	}

	/**
	 * Called with null from the all-day button and from load; templates skip it entirely.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if ( !mTemplate )
		{
			mDateStartEdit.setShowTime(!isChecked);
			mDateEndEdit.setShowTime(!isChecked);
			
			// Leaving all-day with a span of at least one day minus one minute (86,340,000 ms)
			// resets the end. For example, start 09:00 and end next day 09:00 is 86,400,000 ms, so
			// the end becomes 09:00 plus Utils.getDefaultDuration() minutes.
			if ( !isChecked && (mDateEndEdit.getDate() - mDateStartEdit.getDate()) >= 86400000 - 60000 )
			{
				mDateEndEdit.setDate( mDateStartEdit.getDate() + 60*1000*Utils.getDefaultDuration() );
			}
			
			mTimezone.setVisibility(isChecked ? View.GONE : View.VISIBLE );
			
			// When switching to a timed event, a UTC zone is replaced by the system default at the
			// start instant.
			if ( !isChecked && mTimezone.getTimezone().equals("UTC") )
			{
				mTimezone.setTimezone( mDateStartEdit.getDate() , TimeZone.getDefault().getID() );
			}
		}
	}
	
	/**
	 * Shows start and end converted into the system zone when the event zone's offset at the start
	 * instant differs from the system offset; otherwise, and for all-day events, both labels are
	 * hidden.
	 */
	void updateTimezoneLabels() 
	{
		boolean bUpdateLabels = false;
		
		if ( !mAllDay.isChecked() )
		{
			TimeZone tzEvent = TimeZone.getTimeZone(mTimezone.getTimezone());
			TimeZone tzSystem = TimeZone.getDefault();
			
			int iEventOffset = tzEvent.getOffset(getDateStart());
			int iSystemOffset = tzSystem.getOffset(getDateStart());
		
			if ( iEventOffset != iSystemOffset )
			{
				bUpdateLabels = true;
				
				long ldateStart = getDateStart();
				long ldateEnd = getDateEnd();
				
				// Moves each time by the offset difference: with an event offset of 3,600,000 ms
				// and a system offset of 10,800,000 ms, each time moves forward 7,200,000 ms,
				// which is two hours.
				ldateStart = ldateStart - iEventOffset + iSystemOffset;
				ldateEnd = ldateEnd - iEventOffset + iSystemOffset;
				
				mDateStartTz.setText( Utils.dateToWeekDateTimeStr( ldateStart ) + " " + tzSystem.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) );
				mDateEndTz.setText( Utils.dateToWeekDateTimeStr( ldateEnd ) + " " + tzSystem.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) );
			}
		}
		
		mDateStartTz.setVisibility( bUpdateLabels ? View.VISIBLE : View.GONE );
		mDateEndTz.setVisibility( bUpdateLabels ? View.VISIBLE : View.GONE );
	}

	/**
	 * Static, so shared by every controller instance. It records that the non-working privacy
	 * default was applied, so that a later move back into working hours restores the normal
	 * default only in that case.
	 */
	static boolean g_bNonWorkingSet = false;
	
	void updatePrivacyForWorkingHours()
	{
		// Only new timed events shorter than 24 hours (86,400,000 ms) are checked; existing events
		// keep their privacy.
		if ( mModel.isNew() && !mAllDay.isChecked() )
		{
			long lStart = mDateStartEdit.getDate();
			long lEnd = mDateEndEdit.getDate();
			long lDuration = lEnd - lStart;
			
			if ( lDuration < 60*1000*24*60 )
			{
				long lDateStart = Utils.truncateDate( lStart );
				long lDateEnd = Utils.truncateDate(lEnd);
				// Work hours come back in minutes and are scaled to ms. The start bound uses the
				// end day and the end bound uses the start day, matching the checks below.
				long lWorkStart = 60*1000*Utils.getWorkHoursStart(mPrefs,lDateEnd);
				long lWorkEnd = 60*1000*Utils.getWorkHoursEnd(mPrefs,lDateStart);
				
				// A day whose working start equals its working end is treated as having no working
				// time, so that side counts as non-working.
				boolean bIgnoreEnd = (lWorkStart == 60*1000*Utils.getWorkHoursEnd(mPrefs,lDateEnd));
				boolean bIgnoreStart = (lWorkEnd == 60*1000*Utils.getWorkHoursStart(mPrefs,lDateStart));
				
				boolean bNonWorking = false;;
				
				// Same-day example with work hours of 540 to 1020 minutes (09:00 to 17:00): 18:00
				// to 19:00 starts at or after 17:00 and ends after it, so it is non-working; 08:00
				// to 09:00 ends at the start bound and is also non-working.
				if ( lDateStart == lDateEnd )
				{
					if ( bIgnoreStart || bIgnoreEnd )
					{
						bNonWorking = true;
					}
					else if ( (lStart-lDateStart) < lWorkStart && (lEnd-lDateEnd) <= lWorkStart )
					{
						bNonWorking = true;
					}
					else if ( (lStart-lDateStart) >= lWorkEnd && (lEnd-lDateEnd) > lWorkEnd )
					{
						bNonWorking = true;
					}

				}
				else if ( (bIgnoreStart || ((lStart-lDateStart) >= lWorkEnd)) &&
						  (bIgnoreEnd || ((lEnd-lDateEnd) <= lWorkStart)) )
				{
					// Reached for an event across two dates that starts at or after the start
					// day's work end and ends at or before the end day's work start, for example
					// 22:00 to 06:00 with 09:00 to 17:00 hours.
					bNonWorking = true;
				}

				
				// A working-hours event resets privacy only if the non-working default was set
				// earlier.
				if ( bNonWorking )
				{
					mPrivacy.setSelectedIndex( Utils.getPrivacyDefaultNonWorking() );
					g_bNonWorkingSet = true;
				}
				else if ( g_bNonWorkingSet )
				{
					mPrivacy.setSelectedIndex( Utils.getPrivacyDefault() );
					g_bNonWorkingSet = false;
				}
			}	
		}
	}
	
	@Override
	public void onDateTimeChanged( View v, long lDateTimeBefore, boolean bDateChanged )
	{	
		// Moving the start shifts the end by the same delta, which keeps the duration: moving the
		// start from 10:00 to 11:00 with an end of 11:30 gives an end of 12:30.
		if ( v == mDateStartEdit )
		{
			mRecurrence.setToParentDate( mDateStartEdit.getDate() );

			long lDelta = mDateStartEdit.getDate() - lDateTimeBefore;
			mDateEndEdit.setDate( mDateEndEdit.getDate() + lDelta );
		}
		else if( v == mDateEndEdit )
		{
			// An end before the start is corrected. If only the time changed and both fall on the
			// same day, the user is asked whether to move the end to the next day (Yes) or to set
			// the start 30 minutes before the end (No).
			if ( mDateEndEdit.getDate() < mDateStartEdit.getDate() )
			{
				if ( !bDateChanged && Utils.truncateDate(mDateEndEdit.getDate()) == Utils.truncateDate(mDateStartEdit.getDate()) )
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(mCtx);
					alert.setMessage( R.string.dialog_update_start_date );
					alert.setPositiveButton( R.string.button_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which )
						{
							mDateEndEdit.setDate( Utils.addDays( mDateEndEdit.getDate(), 1 ) );
						}
					} );
					alert.setNegativeButton( R.string.button_no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							mDateStartEdit.setDate( mDateEndEdit.getDate() - 30*60*1000 );
						}

					} );
					AlertDialog dlg = alert.create();
					// Runs after either button as well as on cancel; any range that is still
					// inverted gets its start set 30 minutes before the end.
					dlg.setOnDismissListener( new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							if ( mDateEndEdit.getDate() < mDateStartEdit.getDate() )
								mDateStartEdit.setDate( mDateEndEdit.getDate() - 30*60*1000 );
						}
						
					} );
					dlg.show();
				}
				else
				{
					// A date change, or an inversion across days, sets the start 30 minutes before
					// the end without asking.
					mDateStartEdit.setDate( mDateEndEdit.getDate() - 30*60*1000 );
				}
			}
		}
			
		// Both refreshes run after every picker change, including the end shift above.
		updatePrivacyForWorkingHours();
		updateTimezoneLabels();		
	}
	
	/**
	 * Every field defaults to visible; used for template and all-fields forms and as the base for
	 * the stored preferences.
	 */
	public static AppPreferences.PreferenceBooleanHashtable getDefaultVisibility()
	{
		AppPreferences.PreferenceBooleanHashtable hvisible = new AppPreferences.PreferenceBooleanHashtable();
		hvisible.put(KEY_LOCATION, true );
		hvisible.put(KEY_TIMEZONE, true );
		hvisible.put(KEY_RECURRENCE, true );
		hvisible.put(KEY_CATEGORIES, true );
		hvisible.put(KEY_ATTENDEES, true );
		hvisible.put(KEY_CALENDAR, true );
		hvisible.put(KEY_PRIVACY, true );
		hvisible.put(KEY_COLOR, true );
		hvisible.put(KEY_NOTE, true );
		
		return hvisible;
	}
	
	public static String[] getConfigureKeys()
	{
		String[] sKeys = { KEY_LOCATION,
						KEY_TIMEZONE,
						KEY_RECURRENCE,
						KEY_CATEGORIES,
						KEY_ATTENDEES,
						KEY_CALENDAR,
						KEY_PRIVACY,
						KEY_COLOR,
						KEY_NOTE,
			};
		
		return sKeys;
	}
	
	public static int[] getConfigureLabels()
	{
		// Labels match getConfigureKeys by index, so both arrays must change together.
		int[] nLabels =
			{
				R.string.label_event_location,
				R.string.label_event_timezone,
				R.string.label_recurrence_type,
				R.string.label_task_categories,
				R.string.label_event_attendees,
				R.string.label_event_calendar,
				R.string.label_privacy,
				R.string.label_color,
				R.string.label_event_note,
			};
			
		return nLabels;
	}
}
