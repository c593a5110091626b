/*
 * Builds an edit form for a calendar and moves values between the form and a ModelCalendar. The
 * constructor creates the widgets and fills them through load. It then stores the default event
 * and task calendar ids and stacks the widgets in a vertical layout inside a scroll view.
 * Calendars for which isAndroid is true get a read-only name and timezone and fewer rows.
 * isModified compares the widgets against the stored values, and save writes the widget values
 * back into mModel; the default ids stay in this controller and are read through the two getters.
 */
package net.ixsaza.pocketinformant.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controller.utils.TimezoneControls;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ControllerCalendar extends BaseController
{
	ModelCalendar	mModel;
	TextView		mNameLabel;
	TextView		mNameField;
	TimezoneControls mTimezone;
	ButtonComboBox	mVisibility;
	ColorPicker		mColor;
	ModelFieldView	mDefaultEvent;
	ModelFieldView	mDefaultTask;
	TextView		mNoteLabel;
	EditText		mNoteField;
	/**
	 * Id of the calendar chosen as the default for events. It is compared with mModel.getId() to
	 * pick button labels and to refuse hiding.
	 */
	long			mDefaultEventCalendarId;
	long			mDefaultTaskCalendarId;
	ScrollView		mScrollParent;
	ViewGroup		mParentView;
	
	public long getDefaultEventCalendarId()
	{
		return mDefaultEventCalendarId;
	}
	
	public long getDefaultTaskCalendarId()
	{
		return mDefaultTaskCalendarId;
	}
	
	public ControllerCalendar( Context ctx, MainDbInterface db, ModelCalendar model, 
			long defaultEventCalendarId, long defaultTaskCalendarId )
	{
		super( ctx, db, true );
		
		mModel				= model;
		mNameLabel			= Utils.getTextLabel( ctx, R.string.label_calendar_name );
		mNameLabel.setPadding( Utils.scale( 5.0f ), 0, 0, 0 );
		// Android calendars get a plain TextView, so the name cannot be edited. The casts in the
		// else branch hold only because the same isAndroid test chose the widget type.
		mNameField = model.isAndroid() ? new TextView( mCtx ) : new EditText( mCtx );
		if ( model.isAndroid() )
		{
			// Enlarges the text to 1.3 times its current size. The pixel size from getTextSize
			// goes through Utils.unScaleFloat before it is passed back to setTextSize.
			mNameField.setTextSize( Utils.unScaleFloat( mNameField.getTextSize()*1.3f ) );
			mNameField.setBackgroundColor( Color.TRANSPARENT );
			mNameField.setPadding( Utils.scale( 5.0f ), 0, 0, 0 );
		}
		else
		{
			( (EditText)mNameField ).setHint( R.string.label_calendar_name );
			( (EditText)mNameField ).setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
			( (EditText)mNameField ).setSingleLine( true );
		}
		mTimezone			= new TimezoneControls( mCtx );
		if ( model.isAndroid() )
			mTimezone.setReadOnly();
		mVisibility			= new ButtonComboBox( mCtx, R.string.label_calendar_visibility, 
				new int[] { R.string.label_visible, R.string.label_hidden } );
		mVisibility.setTriggerMode( true );
		mVisibility.setOnItemSelectedListener( new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected( AdapterView< ? > parent, View view, int position, long id )
			{
				// Index 1 is the hidden entry. The check runs against the ids stored in this
				// controller, so it sees a default chosen by the buttons below even before it is
				// saved anywhere.
				if ( position == 1 && ( mDefaultEventCalendarId == mModel.getId() || 
						mDefaultTaskCalendarId == mModel.getId() ) )
				{
					// Do not allow selecting HIDDEN for default calendars
					mVisibility.setSelectedIndex( 0 );
					AlertDialog.Builder alert = new AlertDialog.Builder( mCtx );
					alert.setMessage( R.string.dialog_cannot_hide_default_calendar );
					alert.setPositiveButton( R.string.button_ok, null );
					alert.show();
				}
			}

			@Override
			public void onNothingSelected( AdapterView< ? > parent )
			{
			}
		});
		mColor				= new ColorPicker( mCtx, R.string.label_color, false );
		mDefaultEvent 		= new ModelFieldView( mCtx, "", "", "", R.drawable.event, new Runnable()
		{
			@Override
			public void run()
			{
				// Acts only when this calendar is not yet the default. It takes over the id,
				// forces the visibility to visible because hidden defaults are refused, and
				// refreshes the labels; the new id is only held here.
				if ( mDefaultEventCalendarId != mModel.getId() )
				{
					mDefaultEventCalendarId = mModel.getId();
					
					mVisibility.setSelectedIndex( 0 );
					updateDefaultLabels();
				}
			}
		}, (Drawable[])null, (Runnable[])null );
		mDefaultEvent.mMainButton.setOnCreateContextMenuListener( null );
		mDefaultTask 		= new ModelFieldView( mCtx, "", "", "", R.drawable.task, new Runnable()
		{
			@Override
			public void run()
			{
				if ( mDefaultTaskCalendarId != mModel.getId() )
				{
					// Same steps as the event button, applied to the task default id.
					mDefaultTaskCalendarId = mModel.getId();
					
					mVisibility.setSelectedIndex( 0 );
					updateDefaultLabels();
				}
			}
		}, (Drawable[])null, (Runnable[])null );
		mDefaultTask.mMainButton.setOnCreateContextMenuListener( null );
		mNoteLabel			= Utils.getTextLabel( ctx, R.string.label_calendar_note );
		mNoteLabel.setPadding( Utils.scale( 5.0f ), 0, 0, 0 );
		mNoteField			= new EditText( mCtx );
		mNoteField.setHint( R.string.label_calendar_note );
		mNoteField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		mNoteField.setSingleLine( false );
		
		// Fills the widgets from mModel before the default ids are assigned. The label refresh
		// that depends on those ids comes right after.
		load(false);
		
		mDefaultEventCalendarId = defaultEventCalendarId;
		mDefaultTaskCalendarId = defaultTaskCalendarId;
		updateDefaultLabels();
		
		mScrollParent = new ScrollView( mCtx );
		mParentView = new LinearLayout( mCtx );
		( (LinearLayout)mParentView ).setOrientation( LinearLayout.VERTICAL );
		mScrollParent.addView( mParentView );
		mParentView.addView( mNameLabel );
		mParentView.addView( mNameField );
		mParentView.addView( mTimezone );
		mParentView.addView( mColor );
		mParentView.addView( mVisibility );
		if ( !mModel.isAndroid() )
		{
			mParentView.addView( mNoteLabel );
			mParentView.addView( mNoteField );
		}
		// New calendars get no separator or default buttons. The event button appears for
		// non-Android calendars, or for Android calendars whose id AppPreferences reports as
		// editable. The task button appears only for non-Android calendars.
		if ( !mModel.isNew() )
		{
			mParentView.addView( Utils.getSeparatorView( mCtx ) );
			if ( !mModel.isAndroid() || AppPreferences.getCalendarEditable( mModel.getId() ) )
				mParentView.addView( mDefaultEvent );
			if ( !mModel.isAndroid() )
				mParentView.addView( mDefaultTask );
		}
	}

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
	
	@Override
	public void load( boolean applyingTemplate )
	{
		mNameField.setText( mModel.getName() );
		mTimezone.setTimezone( Utils.getToday(), mModel.getTimeZone() );
		mColor.setColor( mModel.getColor() );
		// Visible maps to index 0 and hidden to index 1; isModified and save use the same mapping.
		mVisibility.setSelectedIndex( mModel.getVisible() ? 0 : 1 );
		mNoteField.setText( mModel.getNote() );
	}	
	
	/**
	 * Each button shows the "default" label when its stored id equals this calendar's id,
	 * otherwise the "make default" label. The string resources are parsed as HTML.
	 */
	public void updateDefaultLabels()
	{
		mDefaultEvent.mMainButton.setText( Html.fromHtml(
				mCtx.getString( mDefaultEventCalendarId == mModel.getId() ? R.string.label_calendar_default_event : 
					R.string.label_calendar_make_default_event ) ) );
		mDefaultTask.mMainButton.setText( Html.fromHtml(
				mCtx.getString( mDefaultTaskCalendarId == mModel.getId() ? R.string.label_calendar_default_task : 
					R.string.label_calendar_make_default_task ) ) );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	}

	@Override
	public boolean isModified( Vector< BaseModel > model )
	{
		// Only the first element of the vector is read. Name, color and note are compared with it,
		// while timezone and visibility are compared with mModel.
		ModelCalendar m = (ModelCalendar)model.elementAt( 0 );
		if ( !m.getName().equals( mNameField.getText().toString() ) ||
			 !m.getColor().equals( mColor.getColor() ) )
			return true;
		String oldTz = mModel.getTimeZone();
		String newTz = mTimezone.getTimezone();
		// A null or empty stored zone counts as the device default zone. So a calendar stored with
		// "" and a control showing TimeZone.getDefault().getID() compare equal and report no
		// change.
		if ( oldTz == null || oldTz.length() == 0 )
			oldTz = TimeZone.getDefault().getID();
		if ( !oldTz.equals( newTz ) )
			return true;
		if ( mVisibility.getSelectedIndex() != (mModel.getVisible() ? 0 : 1) )
			return true;
		// A null note counts as empty, so an untouched empty note field is not a change.
		if ( !TextUtils.equals( m.getNote() == null ? "" : m.getNote(), mNoteField.getText().toString() ) )
			return true;
		return false;
	}

	@Override
	public void save()
	{
		// Copies every widget value into mModel with no checks; nothing here writes to the
		// database. Visibility becomes true only for index 0.
		mModel.setName( mNameField.getText().toString() );
		mModel.setColor( mColor.getColor() );
		mModel.setTimeZone( mTimezone.getTimezone() );
		mModel.setVisible( mVisibility.getSelectedIndex() == 0 );
		mModel.setNote( mNoteField.getText().toString() );
	}
}
