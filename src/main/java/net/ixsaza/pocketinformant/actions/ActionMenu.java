package net.ixsaza.pocketinformant.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import java.net.URLEncoder;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.MainViewContact;
import net.ixsaza.pocketinformant.mainview.MainViewToday;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.model.contact.AddressInfo;
import net.ixsaza.pocketinformant.model.contact.BaseInfo;
import net.ixsaza.pocketinformant.model.contact.EmailInfo;
import net.ixsaza.pocketinformant.model.contact.ImInfo;
import net.ixsaza.pocketinformant.model.contact.PhoneInfo;
import net.ixsaza.pocketinformant.model.contact.WebsiteInfo;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

//-----------------------------------------------------------------------------
/**
 * This class implements operation context menus
 * 
 */
public class ActionMenu {

	/**
	 * Callback that prepares a freshly created model before it is opened for editing.
	 */
	static public interface ModelConfigurator {
		public void configure(BaseModel newModel);
	}
	
	/**
	 * Moves a new task or event to a fixed date. A date of 0 leaves the model as created, and
	 * other model types are ignored.
	 */
	static public class ModelDateConfigurator implements ModelConfigurator {
		
		long mDate;
		
		public ModelDateConfigurator(long date) {
			mDate = date;
		}
		
		public void configure(BaseModel newModel) {
			if (newModel instanceof ModelTask) {
				if (mDate != 0) {
					((ModelTask)newModel).moveToDate(mDate, false);
				}
			}
			else if (newModel instanceof ModelEvent) {
				if (mDate != 0) {
					((ModelEvent)newModel).moveToDate(mDate);
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------
	// Public API
	//---------------------------------------------------------------------------
	/**
	 * Creates a context menu for the helper (Option/Menu) menu, based on the
	 * current view.
	 * 
	 * @param context The context
	 * @param menu The menu to populate
	 */
	public static void createHelperContextMenu(
			final Context context,
			ContextMenu menu) 
	{
		// -1 is at or below zero, so the day comes from the current view.
		createHelperContextMenu(context, menu, -1);
	}

	/**
	 * Creates a context menu for the helper (Option/Menu) menu, based on the
	 * current view.
	 * 
	 * @param context The context
	 * @param menu The menu to populate
	 * @param date The date to use, or a value <= 0 to take the view's current day
	 */
	public static void createHelperContextMenu(
			final Context context,
			ContextMenu menu,
			long date) 
	{
		// Right after a fling nothing is added, so the menu stays empty and setContextMenuShown is
		// not called.
		if (BaseMainView.getFlingJustHappened()) {
			return;
		}
		
		//-------------------------------------------------------------------
		// Get the current date, based on the view. 
		if (context instanceof MainActivity) {
			BaseMainView view = ((MainActivity)context).getView();
			// Any date at or below zero means the view's current day is used. With no view the
			// date becomes 0, which below means no date: the header falls back to a view title and
			// the date-bound items are left out.
			if (date <= 0) {
				date = (view == null) ? 0 : view.getCurrentDay();
			}
			
			if (date == 0) {
				//---------------------------------------------------------------
				// Set the header title when no date is available
				if (view instanceof MainViewContact)
					menu.setHeaderTitle(R.string.title_view_contact);
				else
					menu.setHeaderTitle(R.string.title_view_task);
			}
			else {
				//---------------------------------------------------------------
				// Set the header title for our context menu
				menu.setHeaderTitle(Utils.dateToWeekDayStr(date));
			}
			
			//-------------------------------------------------------------------
			// Create our menu click listener
			final long finalDate = date;
			OnMenuItemClickListener menuListener = 
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						boolean retVal = true;
						switch (item.getItemId()) {
						case R.id.Mnu_NewEvent:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								ModelEvent newModel = new ModelEvent();
								newModel.moveToDate(finalDate);
								ActionModel.editItem(
									context, 
									activity.getDb(),
									newModel);
							}
							break;
						case R.id.Mnu_NewTask:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								final ModelTask model = new ModelTask();
								// A date of 0 leaves the new task without a date.
								if (finalDate != 0) {
									model.moveToDate(finalDate, false);
								}
								
								// Give the view a chance to adjust the new item
								activity.getView().adjustNewItem(model);
								
								ActionModel.editItem(
									context, 
									activity.getDb(),
									model);
							}
							break;
						case R.id.Mnu_NewContact:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								ActionContact.newContact(
									activity, 
									activity.getDb());
							}
							break;
						// Item 510 is the one added with menu_select_date; the picker opens on
						// finalDate.
						case 510:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								MonthGridDatePickerDialog dlg = 
									new MonthGridDatePickerDialog(
											context, 
											activity.getView(), 
											finalDate);
								dlg.show();
							}
							break;
						case R.id.Mnu_GotoToday:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								activity.setCurrentDay(Utils.getToday());
							}
							break;
						case R.id.Mnu_GotoTomorrow:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								activity.setCurrentDay(Utils.addDays(Utils.getToday(), 1));
							}
							break;
						case R.id.Mnu_ShowHideCompleted:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								activity.toggleShowCompleted();
							}
							break;
						// Item 501 is the one added with menu_open_day; it switches to mode 0 on
						// finalDate.
						case 501:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								activity.setMode(MainActivity.VIEW_EVENT_DAY, finalDate);
							}				
							break;
						// Items without a case here, such as 302, 303 and 304 added below, are
						// passed on to the activity's own options handler. Its result becomes the
						// click result, and it is false when the context is not a MainActivity.
						default:
							// See if the parent wants the message
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								retVal = activity.onOptionsItemSelected(item);
							}
							else {
								retVal = false;
							}
							break;
						}
						return retVal;
					}	
				};
			
		
			if (context instanceof MainActivity) {
				MainActivity activity = (MainActivity)context;
				// The mode decides the creation items. VIEW_TASK gets only new task, VIEW_CONTACT
				// only new contact, and every other mode gets new event and new task. Open day is
				// added too, except in VIEW_EVENT_DAY and VIEW_EVENT_MONTH.
				if (activity.getMode() == MainActivity.VIEW_TASK) {
					menu.add(0, R.id.Mnu_NewTask, 0, R.string.menu_new_task);
				} 
				else if (activity.getMode() == MainActivity.VIEW_CONTACT) {
					menu.add(0, R.id.Mnu_NewContact, 0, R.string.menu_new_contact);				
				}
				else {
					menu.add(0, R.id.Mnu_NewEvent, 0, R.string.menu_new_event);
					menu.add(0, R.id.Mnu_NewTask, 0, R.string.menu_new_task);
					
					if (activity.getMode() != MainActivity.VIEW_EVENT_DAY &&
						activity.getMode() != MainActivity.VIEW_EVENT_MONTH) {
						menu.add(0, 501, 0, R.string.menu_open_day);
					}
				}

				// The view adds its own items here, before the listener loop, so they get the same
				// listener.
				if (view != null) {
					view.addShowHideCompletedMenuItems(menu);
				}
				
				// Date navigation needs a date, a view other than the Today view, and a mode other
				// than VIEW_TASK. When the shown day is already today, tomorrow is offered instead
				// of today.
				if (finalDate != 0 && !(view instanceof MainViewToday) &&
					activity.getMode() != MainActivity.VIEW_TASK) {
					// Plain equality, so finalDate must use the same day value that Utils.getToday
					// returns.
					if (Utils.getToday() == finalDate) {
						menu.add(0, R.id.Mnu_GotoTomorrow, 0, R.string.menu_goto_tomorrow);
					} 
					else {
						menu.add(0, R.id.Mnu_GotoToday, 0, R.string.menu_goto_today);
					}

					menu.add(0, 510, 0, R.string.menu_select_date);
				}				

				menu.add(0, 303, 0, R.string.menu_search);
				menu.add(0, 304, 0, R.string.menu_toodledo_sync);
				menu.add(0, 302, 0, R.string.menu_settings);
				
				// Every item in the menu gets the listener, including the ones the view added. Any
				// item added after this loop would have no listener and would never reach the
				// switch above.
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					item.setOnMenuItemClickListener(menuListener);
				}
			}
		}
		
		// The shown flag is set only when at least one item was added; an empty menu leaves it
		// alone.
		if (menu.size() > 0) {
			BaseMainView.setContextMenuShown();
		}
	}

	/**
	 * Creates a context menu for a header group, based on the view.
	 * 
	 * @param context The context
	 * @param menu The menu to populate
	 * @param headerStrId The ID of the header title
	 * @param date The date for the open/new actions
	 * @param newEvent True to add new event menu option
	 * @param newTask True to add new task menu option
	 * @param newModelConfigurator Callback object to setup the new model
	 */
	public static void createGroupHeaderContextMenu(
			final Context context,
			ContextMenu menu,
			int headerStrId,
			final long date,
			boolean newEvent,
			boolean newTask,
			final ModelConfigurator newModelConfigurator) {
		createGroupHeaderContextMenu(context, menu, 
			context.getString(headerStrId), date, newEvent, newTask, newModelConfigurator);
	}
	
	/**
	 * Creates a context menu for a header group, based on the view.
	 * 
	 * @param context The context
	 * @param menu The menu to populate
	 * @param headerStr The header title
	 * @param date The date for the open/new actions
	 * @param newEvent True to add new event menu option
	 * @param newTask True to add new task menu option
	 * @param newModelConfigurator Callback object to setup the new model
	 */
	public static void createGroupHeaderContextMenu(
			final Context context,
			ContextMenu menu,
			String headerStr,
			final long date,
			boolean newEvent,
			boolean newTask,
			final ModelConfigurator newModelConfigurator) 
	{
		if (BaseMainView.getFlingJustHappened()) {
			return;
		}
		
		// Outside a MainActivity no items are added and no title is set.
		if (context instanceof MainActivity) {
			//---------------------------------------------------------------
			// Set the header title for our context menu
			menu.setHeaderTitle(headerStr);

			//-------------------------------------------------------------------
			// Create our menu click listener
			OnMenuItemClickListener menuListener = 
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						boolean retVal = true;
						switch (item.getItemId()) {
						case R.id.Mnu_NewEvent:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								ModelEvent newModel = new ModelEvent();
								// A null configurator leaves the new model with its defaults.
								if (newModelConfigurator != null) {
									newModelConfigurator.configure(newModel);
								}
								
								ActionModel.editItem(
									context, 
									activity.getDb(),
									newModel);
							}
							break;
						case R.id.Mnu_NewTask:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								final ModelTask newModel = new ModelTask();
								if (newModelConfigurator != null) {
									newModelConfigurator.configure(newModel);
								}
								ActionModel.editItem(
									context, 
									activity.getDb(),
									newModel);
							}
							break;
						case 501:
							if (context instanceof MainActivity) {
								MainActivity activity = (MainActivity)context;
								activity.setMode(MainActivity.VIEW_EVENT_DAY, date);
							}				
							break;
						// Returning false lets the normal menu handling take the click.
						default:
							retVal = false;
							break;
						}
						return retVal;
					}	
				};
			
		
			if (context instanceof MainActivity) {
				if (newEvent) {
					menu.add(0, R.id.Mnu_NewEvent, 0, R.string.menu_new_event).
						setOnMenuItemClickListener(menuListener);
				}
				if (newTask) {
					menu.add(0, R.id.Mnu_NewTask, 0, R.string.menu_new_task).
						setOnMenuItemClickListener(menuListener);
				}

				// The open-day item needs a date. The configurator's date is separate from this
				// one, so new items can be dated even when date is 0.
				if (date != 0) {
					menu.add(0, 501, 0, R.string.menu_open_day).
						setOnMenuItemClickListener(menuListener);
				}
			}
		}
		
		if (menu.size() > 0) {
			BaseMainView.setContextMenuShown();
		}
	}
	
	/**
	 * Create the context menu for the given view and model
	 * 
	 * @param context The context
	 * @param menu The menu to populate
	 * @param db The app database
	 * @param model The associated model
	 */
	public static void createContextMenu(
			final Context context,
			ContextMenu menu,
			final MainDbInterface db, 
			final BaseModel model) 
	{
		// A null model gets no menu at all, and the shown flag is not set.
		if (BaseMainView.getFlingJustHappened() || model == null) {
			return;
		}

		//-------------------------------------------------------------------
		// Create the prefs handler
		AppPreferences prefs = new AppPreferences(context, /*readOnly=*/false);

		//-------------------------------------------------------------------
		// Set the menu title, based on the model object type
		String label = "";
		// Other model types get an empty header title.
		if (model instanceof ModelEvent) {
			label = ((ModelEvent)model).getSubject();
		}
		else if (model instanceof ModelTask) {
			label = ((ModelTask)model).getSubject();
		}
		else if (model instanceof ModelContact) { 
			label = ((ModelContact)model).getDisplayName(prefs);
		}

		menu.setHeaderTitle(label);

		//-------------------------------------------------------------------
		// Create our menu click listener
		OnMenuItemClickListener menuListener = new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean retVal = true;
				switch (item.getItemId()) {
				case R.id.Mnu_Delete_Contact:
				case R.id.Mnu_Delete_Task:
				case R.id.Mnu_Delete_Event:
					ActionModel.deleteItem(context, db, model);
					break;
				case R.id.Mnu_Edit_Contact:
				case R.id.Mnu_Edit_Task:
				case R.id.Mnu_Edit_Event:
					ActionModel.editItem(context, db, model);
					break;
				case R.id.Mnu_View_Event:
					ActionModel.openItem(context, null, model);
					break;
				case R.id.Mnu_SetCategories:
					ActionCategory.setCategories(context, db, model);
					break;
				case R.id.Mnu_NewTask:
				// Both copy the selected task's start and end dates; only the child variant also
				// sets the parent id. These items are added only for tasks, so the cast holds.
				case R.id.Mnu_NewChildTask:
					{
						ModelTask newModel = new ModelTask();
						newModel.setDateStart(((ModelTask)model).getDateStart());
						newModel.setDateEnd(((ModelTask)model).getDateEnd());
						if (item.getItemId() == R.id.Mnu_NewChildTask) {
							newModel.setParentId(model.getId());
						}
						ActionModel.editItem(context, db, newModel);
					}
					break;
				case R.id.Mnu_SetStarred:
					ActionModel.setStarred(db, model);
					break;
				case R.id.Mnu_MoveToDate:
					ActionModel.moveToDate(context, db, model);
					break;
				// This item is added in the event branch, so the cast holds. The new event copies
				// the start, end and all-day flag.
				case R.id.Mnu_NewEvent:
					{
						ModelEvent newModel = new ModelEvent();
						newModel.setDateStart(((ModelEvent)model).getDateStart());
						newModel.setDateEnd(((ModelEvent)model).getDateEnd());
						newModel.setAllDay(((ModelEvent)model).getAllDay());

						ActionModel.editItem(context, db, newModel);
					}
					break;
				case R.id.Mnu_Copy:
					ActionModel.copyItem(context, model);
					break;
				case R.id.Mnu_MarkCompleted:
					ActionTask.completeTask(context, db, (ModelTask)model, true);
					break;
				case R.id.Mnu_SetAction:
					ActionTask.setAction(context, db, (ModelTask)model);
					break;
				case R.id.Mnu_SetContext:
					ActionTask.setContext(context, db, (ModelTask)model);
					break;
				case R.id.Mnu_SetParent:
					ActionTask.setParent(context, db, (ModelTask)model);
					break;
				case R.id.Mnu_SetProject:
					ActionTask.setProject(context, db, (ModelTask)model);
					break;
				case R.id.Mnu_SetImportance:
					ActionTask.setImportance(context, db, (ModelTask)model);
					break;
				case R.id.Mnu_ClearDate:
					ActionTask.clearDate(db, (ModelTask)model);
					break;
				case R.id.Mnu_SetCalendar:
					{
						AppPreferences prefs = new AppPreferences(context, /*readOnly=*/false);
						ActionCalendar.setCalendar(prefs, db, model, null);
					}
					break;
				case R.id.Mnu_SetAccount:
					ActionContact.setAccount(context, (ModelContact)model);
					break;
				case R.id.Mnu_SetGroups:
					ActionContact.setGroups(context, (ModelContact)model);
					break;
				case R.id.Mnu_Contact_Call:
				case R.id.Mnu_Contact_Text:
					// Call and Text share one phone selection. The clicked item's id decides
					// between a dial intent and an SMS intent, and the number is formatted for
					// dialing first. A failed start is ignored.
					selectDataField(context, (ModelContact)model, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, R.string.title_select_phone, new Utils.CookieRunnable() {
						public void run() {
							PhoneInfo phone = (PhoneInfo)getCookie();
							String strNumber = Utils.formatPhoneForDialing(phone.getNumber());
							try {
								if (item.getItemId() == R.id.Mnu_Contact_Call) {
									((Activity)context).startActivity(
										new Intent(Intent.ACTION_DIAL, 
											Uri.fromParts("tel", strNumber, null)));
								}
								else {
									Intent textIntent = new Intent(Intent.ACTION_SENDTO, 
										Uri.fromParts("smsto", strNumber, null));
									((Activity)context).startActivity(textIntent);
								}
							}
							catch (Exception e) {}
						}
					});
					break;
				case R.id.Mnu_Contact_Email:
					selectDataField(context, (ModelContact)model, CommonDataKinds.Email.CONTENT_ITEM_TYPE, R.string.title_select_email, new Utils.CookieRunnable() {
						public void run() {
							EmailInfo email = (EmailInfo)getCookie();
							try {
								Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
									Uri.fromParts("mailto", email.getAddress(), null));
								((Activity)context).startActivity(emailIntent);
							}
							catch (Exception e) {}
						}
					});
					break;
				case R.id.Mnu_Contact_Chat:
					selectDataField(context, (ModelContact)model, CommonDataKinds.Im.CONTENT_ITEM_TYPE, R.string.title_select_im_address, new Utils.CookieRunnable() {
						public void run() {
							try {
								ImInfo im = (ImInfo)getCookie();
								context.startActivity(
									new Intent(Intent.ACTION_SENDTO, im.getUri()));
							}
							catch (Exception e) {}
						}
					});
					break;
				case R.id.Mnu_Contact_Map:
					selectDataField(context, (ModelContact)model, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, R.string.title_select_address, new Utils.CookieRunnable() {
						public void run() {
							AddressInfo address = (AddressInfo)getCookie();
							try {
								context.startActivity(
									new Intent(Intent.ACTION_VIEW, 
										Uri.parse("geo:0,0?q=" + URLEncoder.encode(address.getFormattedAddress()))));
							}
							catch (Exception e) {}
						}
					});
					break;
				case R.id.Mnu_Contact_Web:
					selectDataField(context, (ModelContact)model, CommonDataKinds.Website.CONTENT_ITEM_TYPE, R.string.title_select_website, new Utils.CookieRunnable() {
						public void run() {
							WebsiteInfo website = (WebsiteInfo)getCookie();
							try {
								context.startActivity(
									new Intent(Intent.ACTION_VIEW, website.getUri()));
							}
							catch (Exception e) {}
						}
					});
					break;
				default:
					retVal = false;
					break;
				}
				return retVal;
			}	
		};

		ModelTask todoItem;

		if (model instanceof ModelEvent) {
			// Read-only events get only the view item, plus new event below.
			if (!((ModelEvent)model).isReadOnly()) {
				menu.add(0, R.id.Mnu_Edit_Event, 0, R.string.menu_edit);
				menu.add(0, R.id.Mnu_Copy, 0, R.string.menu_copy);
				menu.add(0, R.id.Mnu_Delete_Event, 0, R.string.menu_delete);
				menu.add(0, R.id.Mnu_MoveToDate, 0, R.string.menu_move_to_date);
				menu.add(0, R.id.Mnu_SetCategories, 0, R.string.menu_set_categories);
				menu.add(0, R.id.Mnu_SetCalendar, 0, R.string.menu_set_calendar);
			} 
			else {
				menu.add(0, R.id.Mnu_View_Event, 0, R.string.menu_view);
			}
			menu.add(0, R.id.Mnu_NewEvent, 0, R.string.menu_new_event);
		}
		else if (model instanceof ModelTask) {
			todoItem = (ModelTask)model;
			menu.add(0, R.id.Mnu_Edit_Task, 0, R.string.menu_edit);
			menu.add(0, R.id.Mnu_Copy, 0, R.string.menu_copy);
			menu.add(0, R.id.Mnu_Delete_Task, 0, R.string.menu_delete);
			// The label flips to unmark once progress reaches 100.
			menu.add(0, R.id.Mnu_MarkCompleted, 0, 
				(todoItem.getProgress() == 100) ? 
				R.string.menu_unmark_completed :
				R.string.menu_mark_completed);
			menu.add(0, R.id.Mnu_MoveToDate, 0, R.string.menu_move_to_date);
			// Clear date is offered only when the task has a date.
			if (todoItem.getDate() != 0) {
				menu.add(0, R.id.Mnu_ClearDate, 0, R.string.menu_clear_date);
			}
			menu.add(0, R.id.Mnu_SetStarred, 0, 
				todoItem.getStarred() ? R.string.menu_clear_starred : R.string.menu_set_starred);
			menu.add(0, R.id.Mnu_SetCategories, 0, R.string.menu_set_categories);
			menu.add(0, R.id.Mnu_SetCalendar, 0, R.string.menu_set_calendar);
			menu.add(0, R.id.Mnu_SetImportance, 0, R.string.menu_set_importance);
			// This menu never offers a parent to a task that has children, and offers a child task
			// only to a top-level task. Hierarchies built from this menu therefore stay two levels
			// deep.
			if (!db.mTblTask.hasChildren(todoItem.getId())) {
				menu.add(0, R.id.Mnu_SetParent, 0, R.string.menu_set_parent);
			}
			menu.add(0, R.id.Mnu_SetProject, 0, R.string.menu_set_project);
			menu.add(0, R.id.Mnu_SetContext, 0, R.string.menu_set_context);
			menu.add(0, R.id.Mnu_SetAction, 0, R.string.menu_set_action);
			menu.add(0, R.id.Mnu_NewTask, 0, R.string.menu_new_task);
			// A parent id of 0 marks a top-level task; only those get the new child task item.
			if (todoItem.getParentId() == 0) {
				menu.add(0, R.id.Mnu_NewChildTask, 0, R.string.menu_new_child_task);
			}
		}
		else if (model instanceof ModelContact) {
			ModelContact contact = (ModelContact)model;
			
			//-------------------------------------------------------------------
			// If the contact has any fields for various info types, add options
			// to initiate appropriate actions (e.g., call, text, email, etc.)
			if (contact.hasPhone(context)) {
				menu.add(0, R.id.Mnu_Contact_Call, 0, R.string.menu_call);
				menu.add(0, R.id.Mnu_Contact_Text, 0, R.string.menu_text);
			}
			
			if (contact.hasEmail(context)) {
				menu.add(0, R.id.Mnu_Contact_Email, 0, R.string.menu_email);
			}
			
			if (contact.hasIm(context)) {
				menu.add(0, R.id.Mnu_Contact_Chat, 0, R.string.menu_chat);
			}
			
			if (contact.hasAddress(context)) {
				menu.add(0, R.id.Mnu_Contact_Map, 0, R.string.menu_map);
			}
			
			if (contact.hasWebsite(context)) {
				menu.add(0, R.id.Mnu_Contact_Web, 0, R.string.menu_web);
			}
			
			menu.add(0, R.id.Mnu_Edit_Contact, 0, R.string.menu_edit);
			menu.add(0, R.id.Mnu_Copy, 0, R.string.menu_copy);
			menu.add(0, R.id.Mnu_Delete_Contact, 0, R.string.menu_delete);
			menu.add(0, R.id.Mnu_SetStarred, 0, 
				contact.isStarred() ? R.string.menu_clear_starred : R.string.menu_set_starred);
			menu.add(0, R.id.Mnu_SetAccount, 0, R.string.menu_set_account);
			menu.add(0, R.id.Mnu_SetGroups, 0, R.string.menu_set_groups);
		}


		// Same listener for every item; the switch dispatches on the item id.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setOnMenuItemClickListener(menuListener);
		}
		
		// The shown flag is set only when at least one item was added.
		if (menu.size() > 0) {
			BaseMainView.setContextMenuShown();
		}
	}
	
	/**
	 * Process the context menu command for a contact model object
	 * 
	 * @param context the context
	 * @param model the model object
	 * @param menuCommand the menu command
	 * @param menuCookie the selected value (number, address, etc.)
	 */
	static public boolean processContactMenu(
			final Context context, 
			ModelContact model,
			int menuCommand,
			String menuCookie) {
		// The result stays true even when starting an activity fails, because each failure is
		// caught and ignored.
		boolean retVal = true;
		
		switch (menuCommand) {
		case R.id.Mnu_Contact_Call:
			try {
				((Activity)context).startActivity(
					new Intent(Intent.ACTION_DIAL, 
						Uri.fromParts("tel", menuCookie, null)));
			}
			catch (Exception e) {}
			break;
		case R.id.Mnu_Contact_Text:
			try {
				Intent textIntent = new Intent(Intent.ACTION_SENDTO, 
					Uri.fromParts("smsto", menuCookie, null));
				((Activity)context).startActivity(textIntent);
			}
			catch (Exception e) {}
			break;
		case R.id.Mnu_Contact_Email:
			try {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
					Uri.fromParts("mailto", menuCookie, null));
				((Activity)context).startActivity(emailIntent);
			}
			catch (Exception e) {}
			break;
		case R.id.Mnu_Contact_Chat:
			try {
				Vector<ImInfo> ims = model.getIms(context);
				// An activity is started for every IM entry whose data equals the cookie, so
				// duplicate entries start more than one.
				for (ImInfo info : ims) {
					if (info.getData().equals(menuCookie)) {
						context.startActivity(new Intent(Intent.ACTION_SENDTO, 
							info.getUri()));						
					}
				}
			}
			catch (Exception e) {}
			break;
		case R.id.Mnu_Contact_Map:
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("geo:0,0?q=" + URLEncoder.encode(menuCookie))));				
			}
			catch (Exception e) {}
			break;
		case R.id.Mnu_Contact_Web:
			try {
				context.startActivity(
					new Intent(Intent.ACTION_VIEW, 
						WebsiteInfo.getUri(menuCookie)));
			}
			catch (Exception e) {}
			break;
		default:
			retVal = false;
			break;
		}
		
		return retVal;
	}
	
	/**
	 * Process the context menu command for a contact model object
	 * 
	 * @param context the context
	 * @param model the model object
	 * @param menuCommand the menu command
	 */
	static public boolean processContactMenu(
			final Context context, 
			final ModelContact model,
			final int menuCommand) {
		// Like the overload above, but the user picks the field, and there is no dialog when the
		// contact has a single field.
		boolean retVal = true;
		
		switch (menuCommand) {
		case R.id.Mnu_Contact_Call:
		case R.id.Mnu_Contact_Text:
			selectDataField(context, model, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, R.string.title_select_phone, new Utils.CookieRunnable() {
				public void run() {
					try {
						PhoneInfo phone = (PhoneInfo)getCookie();
						String strNumber = Utils.formatPhoneForDialing(phone.getNumber());
						if (menuCommand == R.id.Mnu_Contact_Call) {
							((Activity)context).startActivity(
								new Intent(Intent.ACTION_DIAL, 
									Uri.fromParts("tel", strNumber, null)));
						}
						else {
							Intent textIntent = new Intent(Intent.ACTION_SENDTO, 
								Uri.fromParts("smsto", strNumber, null));
							((Activity)context).startActivity(textIntent);
						}
					}
					catch (Exception e) {}
				}
			});
			break;
		case R.id.Mnu_Contact_Email:
			selectDataField(context, model, CommonDataKinds.Email.CONTENT_ITEM_TYPE, R.string.title_select_email, new Utils.CookieRunnable() {
				public void run() {
					try {
						EmailInfo email = (EmailInfo)getCookie();
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
							Uri.fromParts("mailto", email.getAddress(), null));
						((Activity)context).startActivity(emailIntent);						
					}
					catch (Exception e) {}
				}
			});
			break;
		case R.id.Mnu_Contact_Chat:
			selectDataField(context, model, CommonDataKinds.Im.CONTENT_ITEM_TYPE, R.string.title_select_im_address, new Utils.CookieRunnable() {
				public void run() {
					try {
						ImInfo im = (ImInfo)getCookie();
						context.startActivity(
							new Intent(Intent.ACTION_SENDTO, im.getUri()));
					}
					catch (Exception e) {}
				}
			});
			break;
		case R.id.Mnu_Contact_Map:
			selectDataField(context, model, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, R.string.title_select_address, new Utils.CookieRunnable() {
				public void run() {
					AddressInfo address = (AddressInfo)getCookie();
					try {
						context.startActivity(
							new Intent(Intent.ACTION_VIEW, 
								Uri.parse("geo:0,0?q=" + URLEncoder.encode(address.getFormattedAddress()))));
					}
					catch (Exception e) {}
				}
			});
			break;
		case R.id.Mnu_Contact_Web:
			selectDataField(context, model, CommonDataKinds.Website.CONTENT_ITEM_TYPE, R.string.title_select_website, new Utils.CookieRunnable() {
				public void run() {
					try {
						WebsiteInfo website = (WebsiteInfo)getCookie();
						context.startActivity(
							new Intent(Intent.ACTION_VIEW, website.getUri()));
					}
					catch (Exception e) {}
				}
			});
			break;
		default:
			retVal = false;
			break;
		}
		
		return retVal;
	}
	
	
	/**
	 * Select one data field from a contact
	 * 
	 * @param context the context
	 * @param model the contact
	 * @param mimeType the data kind of the fields to choose from
	 * @param titleId the title of the selection dialog
	 * @param runnable called with the selected field as its cookie
	 */
	static void selectDataField(Context context, ModelContact model, String mimeType, int titleId, Utils.CookieRunnable runnable) {
		// Get the fields
		final Vector<? extends BaseInfo> fields = model.getDataFields(context, mimeType);
		// With no fields nothing happens and the runnable never runs.
		if (fields == null || 
			fields.size() == 0) {
			//---------------------------------------------------------------
			// If the contact info fields are empty, abort
			return;
		}
		else if (fields.size() == 1) {
			//---------------------------------------------------------------
			// if the fields contain only one entry, proceed with that
			runnable.setCookie(fields.elementAt(0));
			runnable.run();						
		}
		else {
			//---------------------------------------------------------------
			// If the fields contain multiple entries, get the user to choose one
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(titleId);

			// Create the rows, with labels and info string
			CharSequence[] names = new CharSequence[fields.size()];
			for (int i = 0; i < fields.size(); i++) {
				BaseInfo field = fields.elementAt(i);

				// The label and the value are both HTML-escaped before fromHtml, so markup
				// characters in contact data show as plain text. Each row shows the label over the
				// value in small print.
				names[i] = Html.fromHtml(
								TextUtils.htmlEncode(field.getTypeLabel(context)) +
								"<br><small>" + TextUtils.htmlEncode(field.getMainValue()) + "</small>");
			}

			// Set the listener
			builder.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The index which follows the order of names, which was built in the order of
					// fields.
					runnable.setCookie(fields.elementAt(which));
					runnable.run();
				}
			});

			// Show the dialog
			builder.show();
		}
	}
}
