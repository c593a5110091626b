/*
 * Shows a contact's details as a read-only, scrolling list of rows, many of which launch another
 * app through an intent when tapped. The constructor calls load to turn each item from the model
 * into a ModelFieldView in mControls. It then stacks those views vertically in a LinearLayout
 * wrapped by a ScrollView. The row order follows the order of the sections in load. The editing
 * hooks at the end do nothing, so this controller never reports changes or saves.
 */
package net.ixsaza.pocketinformant.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.model.contact.AddressInfo;
import net.ixsaza.pocketinformant.model.contact.CompanyInfo;
import net.ixsaza.pocketinformant.model.contact.EmailInfo;
import net.ixsaza.pocketinformant.model.contact.EventInfo;
import net.ixsaza.pocketinformant.model.contact.GroupInfo;
import net.ixsaza.pocketinformant.model.contact.ImInfo;
import net.ixsaza.pocketinformant.model.contact.NicknameInfo;
import net.ixsaza.pocketinformant.model.contact.PhoneInfo;
import net.ixsaza.pocketinformant.model.contact.RelationInfo;
import net.ixsaza.pocketinformant.model.contact.SipInfo;
import net.ixsaza.pocketinformant.model.contact.WebsiteInfo;

public class ControllerContactView extends BaseController
{
	/**
	 * Outermost view handed to callers through getParentView; its single child is mParentView.
	 */
	ScrollView mScrollParent;
	ViewGroup mParentView;
		
	ModelContact mModel;
	/**
	 * Rows built by load, in display order; load replaces the whole vector each time it runs.
	 */
	Vector<ModelFieldView> mControls;
	
	public ControllerContactView(Context ctx, MainDbInterface dbMain, ModelContact model)
	{
		super(ctx, dbMain, false);
		mModel = model;

		//
		// Build the field views
		//

		load(false);
		
		//
		// Create the UI
		//
		
		mScrollParent = new ScrollView(mCtx);
		mParentView = new LinearLayout(mCtx);
		((LinearLayout)mParentView).setOrientation(LinearLayout.VERTICAL);
		// A ScrollView holds one direct child, so every row goes into this vertical LinearLayout
		// rather than into the ScrollView itself.
		mScrollParent.addView(mParentView);

		
		for (View v : mControls)
		{
			mParentView.addView(v);
		}
	}
	
	public View getParentView() { return mScrollParent; }
	
	public ViewGroup getLayoutView() { return mParentView; }

	/**
	 * Builds one row per phone, SIP address, email, IM, named nickname, company, address, website
	 * and event, plus single rows for a non-empty note, accounts and groups. Each row gets a
	 * label, a value, an optional icon and optional tap handlers. fApplyTemplates is not read.
	 */
	public void load(boolean fApplyTemplates)
	{
		mControls = new Vector<ModelFieldView>();
		
		// Load all fields

		Vector<PhoneInfo> vPhones = mModel.getPhones(mCtx);
		for (PhoneInfo info : vPhones)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getNumber(),
					R.drawable.button_phone,
					new Utils.CookieRunnable()
						{
                            public void run()
                            {
                            	try
                            	{
                            		// The PhoneInfo comes back from the cookie stored by
                            		// setCookie(info) below, so each handler acts on the phone of
                            		// its own row; any failure, including mCtx not being an
                            		// Activity, is swallowed and the tap does nothing.
                            		PhoneInfo info = (PhoneInfo)getCookie();
    							    String strNumber = Utils.formatPhoneForDialing(info.getNumber());
    							    ((Activity)mCtx).startActivity(
    							    		new Intent(Intent.ACTION_DIAL,
    										Uri.fromParts("tel", strNumber, null)));
                            	} catch (Exception ex) { }
                            }
						}.setCookie(info),
					new int[] { R.drawable.button_sms },
					new Runnable[] { new Utils.CookieRunnable()
					{
                        public void run()
                        {
                        	try
                        	{
                        		PhoneInfo info = (PhoneInfo)getCookie();
							    String strNumber = Utils.formatPhoneForDialing(info.getNumber());
								// The smsto scheme opens a messaging app addressed to the number
								// after it is cleaned up by formatPhoneForDialing.
								Intent intent = new Intent(Intent.ACTION_SENDTO,
										Uri.fromParts("smsto", strNumber, null));
								((Activity)mCtx).startActivity(intent);
                        	} catch (Exception ex) { }
                        }
				}.setCookie(info) }
				);
		
			mControls.add(view);
		}
		
		Vector<SipInfo> vSips = mModel.getSips(mCtx);
		for (SipInfo info : vSips)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getAddress(),
					R.drawable.button_phone,
					new Utils.CookieRunnable()
						{
                            public void run()
                            {
								SipInfo info = (SipInfo)getCookie();
								try
								{
									((Activity)mCtx).startActivity(
											new Intent(Intent.ACTION_DIAL,
													    Uri.fromParts("sip", info.getAddress(), null)));
								} catch (Exception ex) { }
                            }
						}.setCookie(info),
					(Drawable[]) null,
				(Runnable[]) null
				);
		
			mControls.add(view);
		}

		Vector<EmailInfo> vEmails = mModel.getEmails(mCtx);
		for (EmailInfo info : vEmails)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getAddress(),
					R.drawable.button_email,
					new Utils.CookieRunnable()
						{
                            public void run()
                            {
                                EmailInfo info = (EmailInfo)getCookie();
    							// The mailto URI carries only the address, so the mail app opens
    							// with an empty subject and body.
    							Intent intent = new Intent(Intent.ACTION_SENDTO,
    									Uri.fromParts("mailto", info.getAddress(), null));
    							try
    							{
    								((Activity)mCtx).startActivity(intent);
    							} catch (Exception ex) { }
                            }
						}.setCookie(info),
					(Drawable[]) null,
				(Runnable[]) null
				);
		
			mControls.add(view);
		}
		
		Vector<ImInfo> vIms = mModel.getIms(mCtx);
		for (ImInfo info : vIms)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getData(),
					R.drawable.button_chat,
					new Utils.CookieRunnable()
						{
                            public void run()
                            {
                            	try
                            	{
                            		ImInfo info = (ImInfo)getCookie();
									Uri uri = info.getUri();
 									// The IM model builds the whole URI; unlike the phone
 									// handlers, this one calls startActivity on mCtx directly
 									// without casting it to Activity.
 									mCtx.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                            	} catch (Exception ex) { }
                            }
						}.setCookie(info),
					(Drawable[]) null,
					(Runnable[]) null
				);
		
			mControls.add(view);
		}

		Vector<NicknameInfo> vNicknames = mModel.getNicknames(mCtx);
		for (NicknameInfo info : vNicknames)
		{
			// Nicknames with a null name get no row. Other sections add a row for every item
			// without a null check.
			if (info.getName() != null)
			{
				// Icon 0 with a null action makes a label-and-value row with no tap behaviour.
				ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getName(),
					0,
					null,
					(Drawable[]) null,
					(Runnable[]) null
					);
		
				mControls.add(view);
			}
		}
		
		Vector<CompanyInfo> vCompanies = mModel.getCompanies(mCtx);
		for (CompanyInfo info : vCompanies)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getCompanyLabel(mCtx),
					info.getFullDetails(),
					R.drawable.button_company,
					new Utils.CookieRunnable()
						{
                            // Company rows show an icon but the handler is empty, so tapping one
                            // does nothing.
                            public void run()
                            {
                            	// No action for company entries
                            }
						}.setCookie(info),
					(Drawable[]) null,
					(Runnable[]) null
				);
		
			mControls.add(view);
		}
		
		
		Vector<AddressInfo> vAddresses = mModel.getAddresses(mCtx);
		for (AddressInfo info : vAddresses)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getFormattedAddress(),
					R.drawable.button_map,
					new Utils.CookieRunnable()
						{
                            public void run()
                            {
                                AddressInfo info = (AddressInfo)getCookie();
                            	try
                            	{
								    mCtx.startActivity(
								    		new Intent(Intent.ACTION_VIEW, 
								    				Uri.parse("geo:0,0?q=" + URLEncoder.encode(info.getFormattedAddress()))));
                            	} catch (Exception ex) { }
                            }
						}.setCookie(info),
					(Drawable[]) null,
					(Runnable[]) null
				);
		
			mControls.add(view);
		}

		Vector<WebsiteInfo> vWebsites = mModel.getWebsites(mCtx);
		for (WebsiteInfo info : vWebsites)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getUrl(),
					R.drawable.button_browser,
					new Utils.CookieRunnable()
						{
                            public void run()
                            {
                                WebsiteInfo info = (WebsiteInfo)getCookie();
							    // The URI comes from WebsiteInfo; if no app can view it, the
							    // exception is caught and ignored.
							    Intent intent = new Intent(
								    android.content.Intent.ACTION_VIEW,         
								    info.getUri());
							    try
							    {
							    	mCtx.startActivity(intent);
							    } catch (Exception ex) { }
                            }
						}.setCookie(info),
					(Drawable[]) null,
					(Runnable[]) null
				);
		
			mControls.add(view);
		}

		// Add one field for the notes
		String strNote = mModel.getNote(mCtx);
		// The note row appears only when the text is non-null and non-empty.
		if (strNote != null && strNote.length() != 0)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					mCtx.getString(R.string.label_contact_note),
					strNote,
					0,
					null,
					(Drawable[]) null,
					(Runnable[]) null
					);
			
			mControls.add(view);
		}
		
		Vector<EventInfo> vEvents = mModel.getEvents(mCtx);
		for (EventInfo info : vEvents)
		{
			String strDate = info.getStartDate();
			// A new formatter is made for each event. A start date that does not match
			// year-month-day, or is null, leaves date null, and the raw string is shown unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			try
			{
				date = sdf.parse(strDate);
			}
			catch (Exception ex) { }
			if (date != null)
				strDate = Utils.dateToShortStr(date.getTime());
			
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					strDate,
					0,
					null,
					(Drawable[]) null,
					(Runnable[]) null
					);
			
			mControls.add(view);
		}

		Vector<RelationInfo> vRelations = mModel.getRelations(mCtx);
		for (RelationInfo info : vRelations)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					info.getTypeLabel(mCtx),
					info.getName(),
					0,
					null,
					(Drawable[]) null,
					(Runnable[]) null
					);
			
			mControls.add(view);
		}
		
		Vector<ModelContactRaw> vRawContacts = mModel.getRawContacts(mCtx);
		// All raw contacts go into one row, one line per account, for example "name (type)\nother
		// (type)" for two accounts. The separator is added only once the buffer already has text,
		// so there is no leading newline.
		StringBuffer sbVal = new StringBuffer();
		for (ModelContactRaw info : vRawContacts)
		{
			if (sbVal.length() > 0) sbVal.append("\n");
			sbVal.append(info.getAccountName() + " (" + Utils.formatAccountType(info.getAccountType()) + ")");
		}
		// The account row is skipped when there are no raw contacts.
		if (sbVal.length() > 0)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					mCtx.getString(R.string.label_contact_account),
					sbVal.toString(),
					0,
					null,
					(Drawable[]) null,
					(Runnable[]) null
					);
			
			mControls.add(view);
		}
		
		Vector<GroupInfo> vGroups = mModel.getGroups(mCtx);
		sbVal = new StringBuffer();
		for (GroupInfo info : vGroups)
		{
			// Group ids are turned into titles through TableContact; a null or empty title is left
			// out, so a contact whose groups all lack titles gets no group row.
			String strGroupTitle = TableContact.groupToString(mCtx, info.getGroupId());
			if (strGroupTitle != null && strGroupTitle.length() > 0)
			{
  			    if (sbVal.length() > 0) sbVal.append("\n");
			    sbVal.append(strGroupTitle);
			}
		}
		if (sbVal.length() > 0)
		{
			ModelFieldView view = new ModelFieldView(mCtx,
					mCtx.getString(R.string.label_contact_group),
					sbVal.toString(),
					0,
					null,
					(Drawable[]) null,
					(Runnable[]) null
					);
			
			mControls.add(view);
		}		
	}
	
	
	 /**
	  * Always false, because nothing on this screen can be edited.
	  */
	 public boolean isModified(Vector<BaseModel> vChildren) { return false; }
	 /**
	  * No-op, because a view-only controller has nothing to store.
	  */
	 public void save() { }
	 public void onActivityResult(int requestCode, int resultCode, Intent data) { }	
}
