/*
 * Builds a read-only, scrollable detail view of one calendar event. load fills a list of field
 * views: time remaining, From/To/Duration rows with nudge buttons, then recurrence, alarms,
 * attendees grouped by reply status, categories, calendar and notes. The constructor stacks those
 * views in a vertical LinearLayout inside a ScrollView. Each button moves the event through
 * ActionModel.moveToDateTime or ActionCalendar and then broadcasts a bulk update for the event
 * table instead of rebuilding the views itself. Recurrence, attendees, categories, calendar and
 * notes appear only when a visibility table read from preferences allows them.
 */
package net.ixsaza.pocketinformant.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionCalendar;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.utils.CategoryControls;
import net.ixsaza.pocketinformant.controls.drawable.TextButtonDrawable;
import net.ixsaza.pocketinformant.controls.model.ContactTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelAttendee;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventAndroid;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.database.BaseProvider;

/**
 * Read-only controller: changes happen at once through the row buttons, so save, isModified and
 * onActivityResult have nothing to track.
 */
public class ControllerEventView extends BaseController {

	ModelEvent mModel;
	ScrollView mScrollParent;
	ViewGroup mParentView;
	/**
	 * 1000 × 60 × 15 = 900,000 ms. It is the step for the time and duration buttons of timed
	 * events, and the duration threshold below which a timed event loses its shorten button.
	 */
	public static final long TIME_UNIT = (1000L * 60L * 15L); // 15 min
	/**
	 * Replaced by each load call; the constructor copies it into mParentView once, so a later load
	 * does not change what is on screen.
	 */
	Vector<View> mControls;
	AppPreferences.PreferenceBooleanHashtable mVisibility;
	
	public ControllerEventView(Context context, MainDbInterface db, ModelEvent model) {
		super(context, db, false);
		mModel = model;
		// The stored preference string is parsed with the edit controller's defaults as fallback,
		// so view and edit screens share one set of field keys.
		mVisibility = new AppPreferences.PreferenceBooleanHashtable(
				mPrefs.getString("EventVisibleFields_6"),
				ControllerEventEdit.getDefaultVisibility());
		
		// Must run before the layout loop below, because mControls only exists once load has
		// filled it.
		load(false);
				
		mScrollParent = new ScrollView(mCtx);
		mParentView = new LinearLayout(mCtx);
		((LinearLayout)mParentView).setOrientation(LinearLayout.VERTICAL);
		mScrollParent.addView(mParentView);
		
		// Controls appear top to bottom in the order load appended them.
		for (View view : mControls)
			mParentView.addView(view);

	}

	// VIEWS
	
	/** Obtain the outer view surrounding the controller. If the controller needs be 
	 * surrounded by a scrollpane or frame, it is done here. Callers may wish to add extra
	 * controls outside the newly created controller's scope, for example add a button
	 * bar to the bottom.
	 */
	@Override
	public View getParentView() {
		return mScrollParent;
	}

	/** Obtain the layout where controls should be added and removed.
	 */
	@Override
	public ViewGroup getLayoutView() {
		return mParentView;
	}

	/** Call this to reload the list and refresh view */
    void triggerReload() {
    	// This does not rebuild the views itself. It only broadcasts an update for the event table
    	// with change code CHANGE_BULK and row id 0.
    	Intent intentPrivate = new Intent("net.ixsaza.pocketinformant.updated");
    	intentPrivate.putExtra("table", "TableEvent");
    	intentPrivate.putExtra("change", BaseProvider.CHANGE_BULK);
    	intentPrivate.putExtra("rowId", 0L);
    	// This class registers no receiver for the action, so the refresh depends entirely on
    	// whoever listens for it.
    	mCtx.sendBroadcast(intentPrivate);
    	
    }

	@Override
	public boolean isModified(Vector<BaseModel> vector) {
		// Always false: nothing in this view holds unsaved edits.
		return false;
	}
	
	@Override
	public void load(boolean newEvent) {
		int buttonSize;
		
		// A fresh vector on every call, so repeated loads never append duplicates to an old list.
		mControls = new Vector<View>();
		// Captured as finals so the button runnables use the times from this load. Two clicks of
		// +15 min on a 10:00 event without a reload both set the start to 10:15, not 10:30.
		final long dateStart = mModel.getDateStart();
		final long dateEnd = mModel.getDateEnd();
		final long duration = dateEnd - dateStart;
		
		// Exactly one status row is chosen. Before the start it shows "starts in"; between start
		// and end it shows "finishes in"; otherwise it shows time elapsed since the end. With the
		// time 9:40 and the start at 10:00, it shows an interval of 1,200,000 ms.
		if (System.currentTimeMillis() < dateStart)
			mControls.add(new ModelFieldView(mCtx,
					mCtx.getString(R.string.label_event_starts_in),
					Utils.formatInterval(mCtx, dateStart - System.currentTimeMillis(), false), 0, null, (Drawable[]) null, null));
		else if (System.currentTimeMillis() < dateEnd)
			mControls.add(new ModelFieldView(mCtx,
					mCtx.getString(R.string.label_event_finishes_in),
					Utils.formatInterval(mCtx, dateEnd - System.currentTimeMillis(), false), 0, null, (Drawable[]) null, null));
		else
			mControls.add(new ModelFieldView(mCtx,
					mCtx.getString(R.string.label_event_finished),
					String.format(mCtx.getString(R.string.label_event_finished_template),
					Utils.formatInterval(mCtx, System.currentTimeMillis() - dateEnd, false)), 0, null, (Drawable[]) null, null));
		
		// Only the day is formatted here; the time of day is appended later for timed events only.
		String dateStartString = Utils.dateToWeekDateMonth(dateStart);
		String dateEndString = Utils.dateToWeekDateMonth(dateEnd);
		String durationString = Utils.formatInterval(mCtx, duration, false);
		
		// Buttons for modify date/time
		
		buttonSize = Utils.scale(44.0f);
		String buttonMinusDayString = mCtx.getString(R.string.button_munus_day);
		String buttonPlusDayString = mCtx.getString(R.string.button_plus_day);
		String buttonMinusTimeString = mCtx.getString(R.string.button_event_munus_15_min);
		String buttonPlusTimeString = mCtx.getString(R.string.button_event_plus_15_min);
		
		// Every button sizes its text to fit the +15 min label, so all four buttons share one text
		// size.
		Drawable buttonMinusDayFrom = new TextButtonDrawable(buttonMinusDayString,
				buttonSize, buttonSize).setTextSizeToFit(buttonPlusTimeString);
		Drawable buttonPlusDayFrom = new TextButtonDrawable(buttonPlusDayString,
				buttonSize, buttonSize).setTextSizeToFit(buttonPlusTimeString);
		Drawable buttonMinusTimeFrom = new TextButtonDrawable(buttonMinusTimeString,
				buttonSize, buttonSize).setTextSizeToFit(buttonPlusTimeString);
		Drawable buttonPlusTimeFrom = new TextButtonDrawable(buttonPlusTimeString,
				buttonSize, buttonSize).setTextSizeToFit(buttonPlusTimeString);
		
		// Day and time shifts move start and end together, so the duration is kept.
		Runnable onClickMinusDayFrom = new Runnable() {
			@Override
			public void run() {
				ActionModel.moveToDateTime(mDb, mModel,
						Utils.addDays(dateStart, -1), Utils.addDays(dateEnd, -1));
				triggerReload();
			}
		};
		Runnable onClickPlusDayFrom = new Runnable() {
			@Override
			public void run() {
				ActionModel.moveToDateTime(mDb, mModel,
						Utils.addDays(dateStart, +1), Utils.addDays(dateEnd, +1));
				triggerReload();
			}
		};
		
		Runnable onClickMinusTimeFrom = new Runnable() {
			@Override
			public void run() {
				ActionModel.moveToDateTime(mDb, mModel,
						dateStart - TIME_UNIT, dateEnd - TIME_UNIT);
				triggerReload();
			}
		};
		Runnable onClickPlusTimeFrom = new Runnable() {
			@Override
			public void run() {
				ActionModel.moveToDateTime(mDb, mModel,
						dateStart + TIME_UNIT, dateEnd + TIME_UNIT);
				triggerReload();
			}
		};
		
		// Shortening keeps the start and pulls the end back one day for all-day events or one
		// TIME_UNIT otherwise. It is only offered when the duration exceeds the threshold, so the
		// result stays positive: a 30-minute event becomes 15 minutes and then loses this button.
		Runnable onClickMinusDurationFrom = new Runnable() {
			@Override
			public void run() {
				if (mModel.getAllDay())
					ActionModel.moveToDateTime(mDb, mModel,
							dateStart, Utils.addDays(dateEnd, -1));
				else
					ActionModel.moveToDateTime(mDb, mModel,
							dateStart, dateEnd - TIME_UNIT);
				triggerReload();
			}
		};
		
		Runnable onClickPlusDurationFrom = new Runnable() {
			@Override
			public void run() {
				if (mModel.getAllDay())
					ActionModel.moveToDateTime(mDb, mModel,
							dateStart, Utils.addDays(dateEnd, +1));
				else
					ActionModel.moveToDateTime(mDb, mModel,
							dateStart, dateEnd + TIME_UNIT);
				triggerReload();
			}
		};


		// Each drawables array is built in step with its runnables array, index for index, so
		// button i runs runnable i.
		Drawable[] drawablesFrom, drawablesTo, drawablesDuration;
		Runnable[] runnablesFrom, runnablesTo, runnablesDuration;
		long threshold;
		
		// The From row carries only minus buttons and the To row only plus buttons, yet both shift
		// the whole event. Timed events get day and 15-minute steps; all-day events get day steps
		// only.
		if (!mModel.getAllDay()) {
			dateStartString += ", " + Utils.dateToHoursMinutesStr(dateStart);
			dateEndString += ", " + Utils.dateToHoursMinutesStr(dateEnd);
			
			drawablesFrom = new Drawable[] { buttonMinusDayFrom, buttonMinusTimeFrom };
			drawablesTo = new Drawable[] { buttonPlusDayFrom, buttonPlusTimeFrom };
		
			runnablesFrom = new Runnable[] { onClickMinusDayFrom,  onClickMinusTimeFrom };
			runnablesTo = new Runnable[] { onClickPlusDayFrom,  onClickPlusTimeFrom };
			
			threshold = TIME_UNIT;
			
			if (duration <=  threshold) {
				drawablesDuration = new Drawable[] { buttonPlusTimeFrom };
			} else {
				drawablesDuration = new Drawable[] { buttonMinusTimeFrom, buttonPlusTimeFrom };
			}
		} else {
			drawablesFrom = new Drawable[] { buttonMinusDayFrom };
			drawablesTo = new Drawable[] { buttonPlusDayFrom };

			runnablesFrom = new Runnable[] { onClickMinusDayFrom,  };
			runnablesTo = new Runnable[] { onClickPlusDayFrom,  };

			// One day, 86,400,000 ms, is the all-day counterpart of TIME_UNIT.
			threshold = 1000L * 60L * 60L * 24L;
			
			if (duration <=  threshold) {
				drawablesDuration = new Drawable[] { buttonPlusDayFrom };
			} else {
				drawablesDuration = new Drawable[] { buttonMinusDayFrom, buttonPlusDayFrom };
			}
			
		}
		// Uses the same test as the branches above, so the runnables line up with
		// drawablesDuration. A timed 10:00–10:15 event (900,000 ms, not above threshold) gets only
		// the lengthen button.
		if (duration <=  threshold) {
			runnablesDuration = new Runnable[] { onClickPlusDurationFrom };
		} else {
			runnablesDuration = new Runnable[] { onClickMinusDurationFrom, onClickPlusDurationFrom };
		}
		
		ModelFieldView mv;
		
		// From
		mv = new ModelFieldView(mCtx, mCtx.getString(R.string.label_event_from),
				dateStartString, 0, null, drawablesFrom, runnablesFrom);
		mControls.add(mv);

		// To
		mv = new ModelFieldView(mCtx, mCtx.getString(R.string.label_event_to),
				dateEndString, 0, null, drawablesTo, runnablesTo);
		mControls.add(mv);
		 
		// Duration
		mv = new ModelFieldView(mCtx, mCtx.getString(R.string.label_event_duration),
				durationString, 0, null, drawablesDuration, runnablesDuration);
		mControls.add(mv);
		
		// Separates the fixed time block from the optional sections below.
		mControls.add(Utils.getWideSeparatorView(mCtx, Utils.scale(2.0f)));
		
		
		if (mVisibility.get("Recurrence").booleanValue()) {
			// Recurrence
			ModelRecur pattern = mModel.getPattern(mDb);
			if (pattern != null) {
				mv = new ModelFieldView(mCtx, 
						mCtx.getString(R.string.label_event_recur),
						pattern.toString(mCtx), 0, null, (Drawable[]) null, null);
				mControls.add(mv);
			}
		}

		// Alarms
		String alarms = mModel.getAlarmListFormatted(mCtx);
		if (alarms != null  && alarms.length() > 0) {
			mv = new ModelFieldView(mCtx, 
					mCtx.getString(R.string.label_alarms),
					alarms, 0, null, (Drawable[]) null, null);
			mControls.add(mv);
		}

		
		
		if (mVisibility.get("Attendees").booleanValue()) {
			// Attendees

			String calendarOwner = "";
			// Any exception leaves the owner as "", so then only attendees with an empty e-mail
			// are skipped.
			try {
				calendarOwner = AppPreferences.getCalendarOwner(mModel.getCalendarId());
			} catch (Exception e) {}
			
			Vector<ModelAttendee> attendeesInvited = new Vector<ModelAttendee>();
			Vector<ModelAttendee> attendeesAccepted = new Vector<ModelAttendee>();
			Vector<ModelAttendee> attendeesDeclined = new Vector<ModelAttendee>();
			Vector<ModelAttendee> attendeesTentative = new Vector<ModelAttendee>();
			Vector<ModelAttendee> attendeesNone = new Vector<ModelAttendee>();
	
			// Only Android-backed events supply attendees; for any other model all five lists stay
			// empty and addAttendees adds nothing.
			if (mModel instanceof ModelEventAndroid) {
				ModelEventAndroid modelAndroid = (ModelEventAndroid)mModel;
				for (ModelAttendee attendee : modelAndroid.getAttendeeList()) {
					// The calendar owner is left out of every group.
					if (attendee.getEmail().equals(calendarOwner))
						continue;
					switch (attendee.getStatus()) {
					case ModelAttendee.STATUS_INVITED: // invited
						attendeesInvited.add(attendee);
						break;
					case ModelAttendee.STATUS_ACCEPTED: // accepted
						attendeesAccepted.add(attendee);
						break;
					case ModelAttendee.STATUS_DECLINED: // declined
						attendeesDeclined.add(attendee);
						break;
					case ModelAttendee.STATUS_TENTATIVE: // tentative
						attendeesTentative.add(attendee);
						break;
					// Any status other than the four constants above falls into the "none" group.
					default:
						attendeesNone.add(attendee);
					}
				}
			}
			
			// Groups are appended in this fixed order; empty ones produce no label.
			addAttendees(R.string.label_attendee_invited, attendeesInvited);
			addAttendees(R.string.label_attendee_accepted, attendeesAccepted);
			addAttendees(R.string.label_attendee_declined, attendeesDeclined);
			addAttendees(R.string.label_attendee_tentative, attendeesTentative);
			addAttendees(R.string.label_attendee_none, attendeesNone);
		}
		
		
		if (mVisibility.get("Categories").booleanValue()) {
			// Categories
			mControls.add(CategoryControls.getCategoryViewControl(mCtx, mDb, mModel));
		}
		
		if (mVisibility.get("Calendar").booleanValue()) {
			// Calendar
	    	long calId = mModel.getCalendarId();
	    	// If the calendar id matches no row, the calendar section is left out.
	    	ModelCalendar calModel = mDb.mTblCalendar.get(calId);
	    	if (calModel != null) {
	    		CharSequence calendarText = calModel.getCharSequence(0.8f);
				// The rich text is a large bold label and a small spacer, followed by the
				// calendar's own styled text. The plain string of that text is passed as the
				// secondary value.
				SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(
						"<big><b>"+ TextUtils.htmlEncode(mCtx.getString(R.string.label_event_calendar)) + "</b></big><br>"+
						"<ssmall><br></ssmall>",
			    		null, new Utils.ExtraTagsHandler()));
				sb.append(calendarText);
				String secondaryCalText = calendarText.toString();
				mv = new ModelFieldView(mCtx, 
						mCtx.getString(R.string.label_event_calendar),
						secondaryCalText, sb, 0, null, new int[] {
							android.R.drawable.ic_menu_edit
				}, new Runnable[]{
	        		new Runnable () {
	        			@Override
	        			public void run() {
	        	    		// The callback's cookie is the event that results from the calendar
	        	    		// change. Its id, type and calendar id are copied into mModel before
	        	    		// reloading, so this controller keeps pointing at that record.
	        	    		ActionCalendar.setCalendar(mPrefs, mDb, mModel,
	        	    				new Utils.CookieRunnable() {
										@Override
										public void run() {
											ModelEvent event = (ModelEvent)getCookie();
											mModel.setId(event.getId());
											mModel.setType(event.getType());
											mModel.setCalendarId(event.getCalendarId());
											triggerReload();
										}
	        	    		});
	        			}
	        		} }
	    		);
				mControls.add(mv);
	    	}
		}

		
		if (mVisibility.get("Notes").booleanValue()) {
			// Notes
			if (mModel.getNote() != null && mModel.getNote().length() != 0) {
				mv = new ModelFieldView(mCtx, mCtx.getString(R.string.label_event_note),
						mModel.getNote(), 0, null, (Drawable[]) null, null);
				mControls.add(mv);
			}
		}

	}
	
	/**
	 * Appends a bold group label, one row per attendee and a closing separator to mControls. An
	 * empty list adds nothing, not even the label.
	 */
	public void addAttendees(int labelId, Vector<ModelAttendee> list) {
		
		if (list.size() ==0)
			return;
		
		TextView label = Utils.getTextLabel(mCtx, labelId, 1.0f);
		label.setTypeface(Typeface.create(label.getTypeface(), Typeface.BOLD));
		label.setPadding(Utils.scale(5.0f), 0, 0, 0);
		mControls.add(label);
		
		for (ModelAttendee attendee : list) {
			
			// A match on e-mail and name shows a full contact item; without one a plain row with
			// an e-mail button is built.
			ModelContact contact = TableContact.getByEmailName(mCtx,
					attendee.getEmail(), attendee.getName());
			
			if (contact == null) {
				String mainStr = attendee.getName();
				String secondStr = attendee.getEmail();

				// Without a distinct name, show the e-mail as the only title
				if (mainStr == null || mainStr.length() == 0 || mainStr.equals(secondStr)) {
					mainStr = secondStr;
					secondStr = null;
				}
				// Example: name "" and e-mail "a@b" give the title "a@b" with no second line; name
				// and e-mail both null give the unknown-contact label.
				if (mainStr == null || mainStr.length() == 0)
					mainStr = mCtx.getString(R.string.label_contact_unknown);

				ModelFieldView mv = new ModelFieldView(mCtx,
						mainStr, secondStr, 0, null, new int[] {
								R.drawable.button_email
								}, new Runnable[] {
					 new Utils.CookieRunnable() {
						@Override
						public void run() {
							String email = (String)getCookie();
			  	          	Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
			  	                  Uri.fromParts("mailto", email, null));
			  	          	try {
			  	          		((Activity)mCtx).startActivity(emailIntent);
			  	          	} catch (Exception e) { }
						}
					}.setCookie(attendee.getEmail())
					
					}
				);
				mControls.add(mv);
						
			} else {
				ContactTreeItemView ctiv = new ContactTreeItemView(null, mDb, mPrefs,
						contact, 1.2f, false);
				ctiv.setExtras(attendee.getEmail());
				// Per-item separators are off because the whole group ends with a single separator
				// below.
				ctiv.setDrawSeparator(false);
				mControls.add(ctiv);
			}
			
		}
		mControls.add(Utils.getSeparatorView(mCtx));
	}
	
	@Override
	public void save() {
		// Nothing to write: the date and calendar buttons persist their changes as soon as they
		// are clicked.
		return;
	}

	@Override
	public
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No activity is started for a result here, so results are ignored.
		return;
	}

}
