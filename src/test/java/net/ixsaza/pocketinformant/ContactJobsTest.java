/*
 * Runs contact jobs end to end under Robolectric. Tests add raw contacts and data rows straight
 * into the contacts provider, as an account's sync adapter would, then drive the main activity,
 * contact viewer, contact editor and contact actions, and read the outcome back through
 * TableContact and the resolver. Most job tests start from fullContact, one Google contact with a
 * row of each kind the viewer shows. Screens are read through text(), and buttons are found by
 * label with clickButton, which idles the main looper so that started() can then take the intent a
 * click started. The last two tests check sorting, display order and group and account filters at
 * table level, with no screen at all.
 */
package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.ixsaza.pocketinformant.JobsSupport.all;
import static net.ixsaza.pocketinformant.JobsSupport.click;
import static net.ixsaza.pocketinformant.JobsSupport.find;
import static net.ixsaza.pocketinformant.JobsSupport.loaded;
import static net.ixsaza.pocketinformant.JobsSupport.next;
import static net.ixsaza.pocketinformant.JobsSupport.only;
import static net.ixsaza.pocketinformant.JobsSupport.type;
import static net.ixsaza.pocketinformant.JobsSupport.views;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionContact;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerContactEdit;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.model.ContactTreeItemView;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.editor.ContactEdit;
import net.ixsaza.pocketinformant.mainview.MainViewContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.viewer.ContactView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Contact jobs through the app's contact screens, over the stand-in contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
	final Context mCtx = RuntimeEnvironment.getApplication();
	final ContentResolver mResolver = mCtx.getContentResolver();

	@Before
	public void setUp() {
		Host.setUp();
		HostProviders.install();
	}

	// Jobs

	@Test
	public void createContactInChosenAccount() throws InterruptedException {
		AppPreferences prefs = new AppPreferences(mCtx, true);
		prefs.setInt("LastOpenedView", MainActivity.VIEW_CONTACT);
		prefs.setBoolean(AppPreferences.CONTACT_SHOW_UNGROUPED, true);	// the Exchange account has no groups
		MainActivity main = mainActivity();
		// Menu item 103 opens the contact editor, which next() returns.
		shadowOf(main).clickMenuItem(103);
		ContactEdit edit = next(main);
		type(edit, R.string.label_contact_hint_given_name, "Ada");
		type(edit, R.string.label_contact_hint_family_name, "Lovelace");
		type(edit, R.string.label_contact_hint_phone, "555 0100");
		// text() ends each TextView with a newline, so the address header matches only when its
		// whole text is the label plus one newline; its button opens the address fields typed into
		// next.
		for (BaseController.ModelFieldEditHeaderView header : all(edit, BaseController.ModelFieldEditHeaderView.class))
			if (text(header).equals(edit.getString(R.string.label_contact_address) + "\n"))
				header.getButton().performClick();
		type(edit, R.string.label_contact_hint_address_street, "12 St James's Square");
		type(edit, R.string.label_contact_hint_address_city, "London");
		find(edit, ControllerContactEdit.AccountControls.class).setSelectedIndex(1);	// me@work.example.com
		click(edit, R.string.menu_save);

		// A search by family name must find exactly this one contact.
		ModelContact ada = only(TableContact.getFilteredList(new AppPreferences(mCtx, false), "Lovelace"));
		assertEquals("Ada Lovelace", ada.getDisplayName());
		assertEquals("555 0100", ada.getPhones(mCtx).get(0).getNumber());
		assertEquals(HostProviders.EXCHANGE.name, ada.getRawContacts(mCtx).get(0).getAccountName());
		loaded();
		assertTrue(text(main.getWindow().getDecorView()).contains("Ada Lovelace"));

		ContactView view = contactView(ada.getId());
		String shown = text(view.getWindow().getDecorView());
		// The two stored address lines appear on separate lines.
		assertTrue(shown, shown.contains("12 St James's Square\nLondon"));
		clickButton(view, "12 St James's Square", 0);
		// Tapping the address builds a form-encoded geo query: spaces become +, the apostrophe %27
		// and the line break %0A.
		assertEquals("geo:0,0?q=12+St+James%27s+Square%0ALondon", started(view).getData().toString());
	}

	@Test
	public void viewContactShowsEveryKindAndItsPhoto() {
		long id = fullContact();
		ContactView view = contactView(id);
		String shown = text(view.getWindow().getDecorView());
		// The account shows as its name followed by (Google), and the membership as the group
		// title Friends.
		for (String value : new String[] { "555 0100", "ada@sip.example.com", "ada@example.com", "ada.l", "Analytical Engines",
				"12 St James's Square", "example.com/ada", "Counts numbers", HostProviders.GOOGLE.name + " (Google)", "Friends" })
			assertTrue(value + " in " + shown, shown.contains(value));
		// The photo row inserted by fullContact must come back as a photo.
		assertNotNull(TableContact.get(mCtx, id).getPhoto(mCtx));
	}

	@Test
	public void editContactFieldsAndStar() {
		long id = fullContact();
		ContactView view = contactView(id);
		click(view, R.string.menu_edit);
		ContactEdit edit = next(view);
		// Fields are found by their current value, so this is the phone field showing 555 0100.
		field(edit, "555 0100").setText("555 0199");
		// The first icon button in the editor is pressed once, which the assert below expects to
		// star the contact.
		find(edit, IconButton.class).performClick();
		click(edit, R.string.menu_save);

		ModelContact ada = TableContact.get(mCtx, id);
		assertTrue(ada.isStarred());
		assertEquals("555 0199", ada.getPhones(mCtx).get(0).getNumber());
		// The note and the IM protocol were not touched in the editor and must survive the save
		// unchanged.
		assertEquals("Counts numbers", ada.getNote(mCtx));
		assertEquals(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, ada.getIms(mCtx).get(0).getProtocol());
	}

	@Test
	public void deleteContact() {
		long id = fullContact();
		ContactView view = contactView(id);
		click(view, R.string.menu_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(TableContact.get(mCtx, id));
		// No data row may remain, the photo and group membership included.
		assertEquals(0, count(Data.CONTENT_URI, null));
	}

	@Test
	public void moveContactToAnotherAccountDropsItsGroups() {
		long id = fullContact();
		ActionContact.setAccount(mainActivity(), TableContact.get(mCtx, id));
		// Item 1 of the account list is the Exchange account, as the assert below checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ModelContactRaw raw = TableContact.get(mCtx, id).getRawContacts(mCtx).get(0);
		assertEquals(HostProviders.EXCHANGE, new Account(raw.getAccountName(), raw.getAccountType()));
		assertTrue(TableContact.get(mCtx, id).getGroups(mCtx).isEmpty());
	}

	@Test
	public void setContactGroups() {
		long id = fullContact();	// in Friends
		ActionContact.setGroups(mainActivity(), TableContact.get(mCtx, id));
		ShadowLooper.idleMainLooper();	// lays the list out, with its check marks
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);	// Coworkers on
		shadowOf(dialog).clickOnItem(2);	// Friends off
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Only Coworkers remains, since it was turned on and Friends turned off.
		assertEquals("Coworkers", TableContact.groupToString(mCtx, TableContact.get(mCtx, id).getGroups(mCtx).get(0).getGroupId()));
		assertEquals(1, TableContact.get(mCtx, id).getGroups(mCtx).size());
	}

	@Test
	public void callOrTextContact() {
		ContactView view = contactView(fullContact());
		// Index 0 clicks the number button itself, which dials; index 1 below clicks the next view
		// in the same row, which starts a text message.
		clickButton(view, "555 0100", 0);
		assertEquals(Intent.ACTION_DIAL, started(view).getAction());
		// A SIP address starts an intent whose data holds the address after the scheme.
		clickButton(view, "ada@sip.example.com", 0);
		assertEquals("ada@sip.example.com", started(view).getData().getSchemeSpecificPart());
		clickButton(view, "555 0100", 1);
		// started() takes each intent off the queue in turn, so each read matches the click just
		// before it.
		Intent sms = started(view);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto", sms.getData().getScheme());
	}

	@Test
	public void emailContact() {
		ContactView view = contactView(fullContact());
		clickButton(view, "ada@example.com", 0);
		assertEquals("ada@example.com", started(view).getData().getSchemeSpecificPart());
	}

	@Test
	public void chatMapOrBrowseContact() {
		ContactView view = contactView(fullContact());
		clickButton(view, "ada.l", 0);
		assertEquals(Intent.ACTION_SENDTO, started(view).getAction());
		clickButton(view, "12 St James's Square", 0);
		assertTrue(started(view).getData().toString().startsWith("geo:0,0?q=12+St+James"));
		clickButton(view, "example.com/ada", 0);
		assertEquals("http://example.com/ada", started(view).getData().toString());
	}

	@Test
	public void batchChangeGroupsAccountAndStar() {
		long ada = fullContact();
		long bob = contact(HostProviders.EXCHANGE, "Bob", "Babbage");
		Vector<BaseModel> both = new Vector<BaseModel>();
		both.add(TableContact.get(mCtx, ada));
		both.add(TableContact.get(mCtx, bob));
		// With contacts from two accounts, the group action first asks, through a positive button,
		// to bring them into one account, then offers the accounts, then the groups of the one
		// chosen.
		ActionContact.setGroups(mainActivity(), both);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();	// unify accounts
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// me@example.com
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(groups).clickOnItem(1);	// Family
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ActionModel.setStarred(new MainDbInterface(mCtx), both, true);

		// Both contacts must end in the Google account, in Family only, and starred.
		for (long id : new long[] { ada, bob }) {
			ModelContact c = TableContact.get(mCtx, id);
			assertEquals(HostProviders.GOOGLE.name, c.getRawContacts(mCtx).get(0).getAccountName());
			assertEquals(1, c.getGroups(mCtx).size());
			assertEquals("Family", TableContact.groupToString(mCtx, c.getGroups(mCtx).get(0).getGroupId()));
			assertTrue(c.isStarred());
		}
	}

	// Rules beneath

	@Test
	public void sortAndDisplayOrder() {
		// By default the given name decides, so Amy Zorn comes before Zed Adams; with
		// ContactSortOrder 1 the family name decides, and Adams comes before Zorn.
		contact(HostProviders.GOOGLE, "Zed", "Adams");
		contact(HostProviders.GOOGLE, "Amy", "Zorn");
		AppPreferences prefs = new AppPreferences(mCtx, true);
		prefs.setBoolean(AppPreferences.CONTACT_SHOW_UNGROUPED, true);
		// Settings are cached so the list reads the ungrouped setting just stored.
		Utils.cacheSettings(prefs);
		MainViewContact.ContactAccountFilterInfo all = new MainViewContact.ContactAccountFilterInfo();
		assertEquals("Amy Zorn", TableContact.getList(prefs, all, 0).get(0).getDisplayName());
		prefs.setString("ContactSortOrder", "1");
		ModelContact first = TableContact.getList(prefs, all, 0).get(0);
		assertEquals("Zed Adams", first.getDisplayName(prefs));
		// Last-first order puts the family name first with a comma: Adams, Zed.
		prefs.setString(AppPreferences.CONTACT_DISPLAY_ORDER, AppPreferences.CONTACT_DISPLAY_ORDER_LAST_FIRST);
		assertEquals("Adams, Zed", first.getDisplayName(prefs));
	}

	@Test
	public void groupAndAccountFilters() {
		long ada = fullContact();	// Google, Friends
		contact(HostProviders.EXCHANGE, "Bob", "Babbage");	// no group
		AppPreferences prefs = new AppPreferences(mCtx, true);
		Utils.cacheSettings(prefs);
		MainViewContact.ContactAccountFilterInfo all = new MainViewContact.ContactAccountFilterInfo();
		// Ungrouped contacts are hidden by default, so only Ada, who is in Friends, is listed; Bob
		// has no group.
		assertEquals(1, TableContact.getList(prefs, all, 0).size());	// ungrouped hidden
		assertEquals(1, TableContact.getCountGroup(mCtx, all, group("Friends")));
		assertEquals(0, TableContact.getList(prefs, all, group("Family")).size());
		prefs.setBoolean(AppPreferences.CONTACT_SHOW_UNGROUPED, true);
		Utils.cacheSettings(prefs);
		// Passing 0 as the group counts both contacts once ungrouped ones are shown.
		assertEquals(2, TableContact.getCountGroup(mCtx, all, 0));
		MainViewContact.ContactAccountFilterInfo work = new MainViewContact.ContactAccountFilterInfo();
		work.getAccounts().add(HostProviders.EXCHANGE);
		// The account list only applies once no-filter is switched off.
		work.setNoFilter(false);
		assertEquals("Bob Babbage", only(TableContact.getList(prefs, work, 0)).getDisplayName());
		// The search matches part of the name regardless of case: lov finds Lovelace.
		assertEquals(ada, only(TableContact.getFilteredList(prefs, "lov")).getId());
		// Only Ada has an email row, so only she is listed with emails for an empty search.
		assertEquals(ada, only(TableContact.getListWithEmails(prefs, null, "")).getId());
	}

	// Helpers

	MainActivity mainActivity() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static ContactView contactView(long id) {
		// The viewer takes the contact id in the rowId extra and is taken through resume before it
		// is read.
		return Robolectric.buildActivity(ContactView.class, new Intent().putExtra("rowId", id)).setup().get();
	}

	/** A Google contact in Friends with one row of every kind the contact view shows, and a photo. */
	long fullContact() {
		long id = contact(HostProviders.GOOGLE, "Ada", "Lovelace");
		// All data rows below go to the contact's first raw contact.
		long raw = TableContact.get(mCtx, id).getRawContacts(mCtx).get(0).getId();
		data(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555 0100", "2");
		data(raw, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "ada@sip.example.com", "1");
		data(raw, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@example.com", "1");
		// The nulls keep later values in their own columns: the handle goes to data1, the type to
		// data2 and the protocol to data5.
		data(raw, CommonDataKinds.Im.CONTENT_ITEM_TYPE, "ada.l", "1", null, null, "5");
		// The organisation name goes to data1 and the job title to data4.
		data(raw, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Analytical Engines", "1", null, "Programmer");
		data(raw, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "12 St James's Square\nLondon", "1");
		data(raw, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "example.com/ada", "1");
		data(raw, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "Counts numbers");
		// Group membership holds the group's row id as text.
		data(raw, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "" + group("Friends"));
		// An 8x8 bitmap encoded as PNG gives real image bytes for the photo row.
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		values.put(CommonDataKinds.Photo.PHOTO, png.toByteArray());
		mResolver.insert(Data.CONTENT_URI, values);
		return id;
	}

	/** A contact as an account's sync adapter would add it; returns the contact id. */
	long contact(Account account, String given, String family) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, account.name);
		values.put(RawContacts.ACCOUNT_TYPE, account.type);
		// The raw contact is created under the account first; its id ties the name row to it.
		long raw = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, raw);
		name.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		// In a structured-name row, data2 and data3 are the given and family names.
		name.put("data2", given);
		name.put("data3", family);
		mResolver.insert(Data.CONTENT_URI, name);
		// Returns the aggregate contact id the provider assigned to the raw contact, not the raw
		// id.
		return TableContact.getRaw(mCtx, raw).getContactId();
	}

	void data(long raw, String mime, String... columns) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mime);
		// Value i goes to column data(i+1), so callers pass columns in order and use null to skip
		// one.
		for (int i = 0; i < columns.length; i++)
			values.put("data" + (i + 1), columns[i]);
		mResolver.insert(Data.CONTENT_URI, values);
	}

	long group(String title) {
		// Returns the id of the first group with that title; a group with that title must exist.
		Cursor c = mResolver.query(Groups.CONTENT_URI, new String[] { Groups._ID }, Groups.TITLE + " = ?", new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	int count(android.net.Uri uri, String selection) {
		Cursor c = mResolver.query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static Intent started(Activity a) {
		// Robolectric removes the intent from its queue as it returns it, so the next call sees
		// the next started activity.
		return shadowOf(a).getNextStartedActivity();
	}

	/** What a view tree shows: its texts, and the items of its drawn list rows. */
	static String text(View root) {
		StringBuilder all = new StringBuilder();
		// Walks the whole tree; tree item views add their model's subject or display name.
		for (View v : views(root, new Vector<View>())) {
			if (v instanceof TextView)
				all.append(((TextView) v).getText()).append('\n');
			if (v instanceof EventTreeItemView)
				all.append(((EventTreeItemView) v).getModel().getSubject()).append('\n');
			if (v instanceof ContactTreeItemView)
				all.append(((ContactTreeItemView) v).getModel().getDisplayName()).append('\n');
		}
		return all.toString();
	}

	static EditText field(Activity a, String value) {
		// Returns the first EditText whose whole text equals the value.
		for (View v : views(a)) {
			if (v instanceof EditText && value.equals(((EditText) v).getText().toString()))
				return (EditText) v;
		}
		throw new AssertionError("no field with " + value);
	}

	/** Clicks the index-th view of the row whose button holds the given text (0: that button). */
	static void clickButton(Activity a, String label, int index) {
		for (View v : views(a)) {
			if (v instanceof Button && ((Button) v).getText().toString().contains(label)) {
				// Index 0 clicks the matching button itself; any other index clicks the child at
				// that position in the button's parent, e.g. 1 for the text button beside a phone
				// number.
				View target = index == 0 ? v : ((ViewGroup) v.getParent()).getChildAt(index);
				target.performClick();
				// Idles the main looper so work posted by the click runs before the caller reads
				// the started intent.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}
}
