/*
 * Shows an event's attendees as a vertical list of rows below a header. The header's button opens
 * ContactSelectorActivity for a result (request code 204), passing the emails already listed so
 * they can be excluded. setAttendees rebuilds the rows from an event or a list, addAttendee
 * appends one, and getAttendees returns the models in row order, which isModified compares against
 * an earlier list. Each AttendeeView shows either a matched contact or a plain name/email field
 * next to a delete button, and AttendeeDeleteListener removes the row from both mAttendeeControls
 * and the layout. mAccountOwner, taken from the event's calendar, decides whether the organizer
 * row is hidden.
 */
package net.ixsaza.pocketinformant.controller.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.Vector;

import net.ixsaza.pocketinformant.ContactSelectorActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controls.model.ContactTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.ModelAttendee;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class AttendeeControls extends LinearLayout {
	MainDbInterface mDb;
	AppPreferences mPrefs;
	
	Vector<AttendeeView> mAttendeeControls;
	
	ImageButton mHeaderButton;
	/**
	 * Owner of the current event's calendar. It starts empty, so no organizer email matches it
	 * until setAttendees(ModelEvent) finds an owner.
	 */
	String mAccountOwner;
	
	public AttendeeControls(MainDbInterface db) {
		super(db.mCtx);
		
		mDb = db;
		mPrefs = new AppPreferences(mDb.mCtx, false);
		
		mAccountOwner = "";
		
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
		BaseController.ModelFieldEditHeaderView header = new BaseController.ModelFieldEditHeaderView(getContext(), R.string.label_event_attendees, Utils.scale(40));
		mHeaderButton = header.getButton();
		header.getButton().setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getContext(), ContactSelectorActivity.class);
					i.putExtra("type", ContactSelectorActivity.TYPE_ATTENDEE);
					
					// Emails of every current row, hidden ones included, joined with commas, e.g.
					// "a@x,b@y".
					StringBuffer emails = new StringBuffer();
					for (AttendeeView view: mAttendeeControls) {
						if (emails.length() > 0) {
							emails.append(",");
						}
						emails.append(view.getModel().getEmail());
					}
					i.putExtra("excludeData", emails.toString());
					
					((Activity)getContext()).startActivityForResult(i, 204);
				}
			}
		);
		addView(header);
		
		mAttendeeControls = new Vector<AttendeeView>();
	}
	
	public void setAttendees(ModelEvent event) {
		try {
			// If the owner lookup throws, the exception is swallowed and the previous owner value
			// stays in place.
			mAccountOwner = AppPreferences.getCalendarOwner(event.getCalendarId());
		} catch (Exception e) {
			// Nothing to do
		}
		
		setAttendees(event.getAttendeeList());
	}
	
	public void addAttendee(ModelAttendee attendee) {
		AttendeeView control = new AttendeeView(getContext(), attendee, new AttendeeDeleteListener());
		addView(control);
		// Hide the organizer entry when it is the calendar's own account
		if (attendee.getRelationship() == ModelAttendee.RELATIONSHIP_ORGANIZER && attendee.getEmail().equals(mAccountOwner)) {
			control.setVisibility(View.GONE);
		}
		// Hidden rows still go into mAttendeeControls, so getAttendees and the exclusion list
		// passed to the contact selector keep the organizer.
		mAttendeeControls.add(control);
	}

	public void setAttendees(Vector<ModelAttendee> attendees) {
		createControls(attendees);
	}
	
	public Vector<ModelAttendee> getAttendees() {
		Vector<ModelAttendee> vAttendees = new Vector<ModelAttendee>();
		for (Iterator<AttendeeView> e = mAttendeeControls.iterator(); e.hasNext(); ) {
			vAttendees.add(e.next().getModel());
		}
		return vAttendees;
	}
	
	/**
	 * Order-sensitive: compares sizes, then emails position by position, so the same attendees in
	 * a different order count as modified. Names and other fields are not compared.
	 */
	public boolean isModified(Vector<ModelAttendee> oldAttendees) {
		if (mAttendeeControls.size() != oldAttendees.size()) {
			return true;
		}
		
		for (int i = 0; i < mAttendeeControls.size(); i++) {
			if (!mAttendeeControls.get(i).getModel().getEmail().equals(oldAttendees.get(i).getEmail())) {
				return true;
			}
		}

		return false;
	}
	
	private void createControls(Vector<ModelAttendee> attendees) {
		// Old rows must leave the layout before the list is cleared, or they would stay visible
		// but untracked.
		for (Iterator<AttendeeView> e = mAttendeeControls.iterator(); e.hasNext();) {
			removeView(e.next());
		}
		mAttendeeControls.clear();

		for (ModelAttendee attendee: attendees) {
			addAttendee(attendee);
		}
	}
	
	private class AttendeeDeleteListener implements OnClickListener {
		public void onClick(View v) {
			// v is the AttendeeView, because the row's delete button forwards AttendeeView.this.
			mAttendeeControls.remove(v);
			removeView(v);
		}
	}
	
	public class AttendeeView extends ViewGroup {
		ImageButton mDeleteButton;
		View mContactView;
		
		OnClickListener mDeleteListener;
		ModelContact mContact;
		ModelAttendee mAttendee;
		
		public AttendeeView(Context ctx, ModelAttendee attendee, OnClickListener deleteListener) {
			super(ctx);
			
			mDeleteListener = deleteListener;
			mAttendee = attendee;
	        
			// Looks up a stored contact by email and name. A null result means no match, and a
			// plain field is shown instead.
			mContact = TableContact.getByEmailName(ctx, attendee.getEmail(), attendee.getName());
			if (mContact == null) {
				String name = attendee.getName();
				String details = attendee.getEmail();
				
				// When the name is missing or equals the email, the email becomes the title with
				// no detail line, e.g. name "bob@x" and email "bob@x" show just "bob@x".
				if (name == null || name.length() == 0 || name.equals(details)) {
					name = details;
					details = null;
				}
				// The name can still be empty here only if the email was empty too, so the
				// unknown-contact label is used.
				if (name == null ||name.length() == 0) {
					name = ctx.getString(R.string.label_contact_unknown);
				}
				
				mContactView = new BaseController.ModelFieldView(ctx, name, details, 0, (Runnable) null, (Drawable[]) null, (Runnable[]) null);
			} else {
				// A matched contact uses the contact tree row, tagged with the attendee's email
				// and drawn without its separator.
				ContactTreeItemView view = new ContactTreeItemView(null, mDb, mPrefs, mContact, 1.2f, false);
				view.setExtras(attendee.getEmail());
				view.setDrawSeparator(false);
				mContactView = view;
			}
	        addView(mContactView);
	        
	        mDeleteButton = new ImageButton(ctx);
	        mDeleteButton.setImageResource(R.drawable.button_minus);
	        mDeleteButton.setBackgroundResource(R.drawable.empty_button);
	        mDeleteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mDeleteListener != null) {
						mDeleteListener.onClick(AttendeeView.this);
					}
				}
	        });
	        addView(mDeleteButton);
		}
		
		public ModelAttendee getModel() {
			return mAttendee;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The delete button is fixed at 40x44 scaled pixels, the contact view takes exactly
			// the remaining width, and the row is at least 44 scaled pixels tall.
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			int mainFieldWidth = width;
			
			final int buttonHeight = MeasureSpec.makeMeasureSpec(Utils.scale(44), MeasureSpec.EXACTLY);
			final int buttonWidth = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
			mDeleteButton.measure(buttonWidth, buttonHeight);
			mainFieldWidth -= mDeleteButton.getMeasuredWidth();
			
			mContactView.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			
			setMeasuredDimension(width, Math.max(Utils.scale(44), mContactView.getMeasuredHeight()));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The contact view sits on the left and the delete button right after it, each centred
			// vertically.
			mContactView.layout(
					0,
					(getMeasuredHeight() - mContactView.getMeasuredHeight()) / 2,
					mContactView.getMeasuredWidth(), 
					(getMeasuredHeight() + mContactView.getMeasuredHeight()) / 2
			);
			
			int curX = mContactView.getMeasuredWidth();
			mDeleteButton.layout(
					curX,
					(getMeasuredHeight() - mDeleteButton.getMeasuredHeight()) / 2,
					curX + mDeleteButton.getMeasuredWidth(), 
					(getMeasuredHeight() + mDeleteButton.getMeasuredHeight()) / 2
			);
		}
	}
}
