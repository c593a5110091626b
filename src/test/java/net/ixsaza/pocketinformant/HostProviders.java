package net.ixsaza.pocketinformant;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.TimeZone;

import net.ixsaza.pocketinformant.database.TableEventAndroid;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.stubs.CalendarProviderStandIn;
import net.ixsaza.pocketinformant.stubs.ContactsProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's system providers and accounts: the stand-in contacts and calendar providers, a
 * Google account (contact groups, one calendar) and an Exchange account (one calendar), each with
 * contacts and calendar sync adapters, as their sync adapters would have left them.
 */
public final class HostProviders {
	public static final Account GOOGLE = new Account("me@example.com", "com.google");
	public static final Account EXCHANGE = new Account("me@work.example.com", "com.android.exchange");
	public static final String[] GOOGLE_GROUPS = { "System Group: My Contacts", "Friends", "Family", "Coworkers" };
	public static final Uri CALENDARS = Uri.parse("content://" + CalendarProviderStandIn.AUTHORITY + "/calendars");
	public static final Uri EVENTS = Uri.parse("content://" + CalendarProviderStandIn.AUTHORITY + "/events");
	/** Provider ids of the two calendars */
	public static long msGoogleCalendar, msWorkCalendar;

	private HostProviders() {}

	/** Once a test: a second call finds the stand-ins in place and does nothing. */
	public static void install() {
		if (ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI) instanceof ContactsProviderStandIn)
			return;
		Context ctx = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, Utils.getCalendarContentProvider());
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
				new SyncAdapterType(ContactsContract.AUTHORITY, GOOGLE.type, true, true),
				new SyncAdapterType(ContactsContract.AUTHORITY, EXCHANGE.type, true, true),
				new SyncAdapterType(CalendarProviderStandIn.AUTHORITY, GOOGLE.type, true, true),
				new SyncAdapterType(CalendarProviderStandIn.AUTHORITY, EXCHANGE.type, true, true) });
		shadowOf(AccountManager.get(ctx)).addAccount(GOOGLE);
		shadowOf(AccountManager.get(ctx)).addAccount(EXCHANGE);

		ContentResolver resolver = ctx.getContentResolver();
		for (String title : GOOGLE_GROUPS) {
			ContentValues group = new ContentValues();
			group.put(ContactsContract.Groups.ACCOUNT_NAME, GOOGLE.name);
			group.put(ContactsContract.Groups.ACCOUNT_TYPE, GOOGLE.type);
			group.put(ContactsContract.Groups.TITLE, title);
			group.put(ContactsContract.Groups.SOURCE_ID, "g" + title.hashCode());
			resolver.insert(ContactsContract.Groups.CONTENT_URI, group);
		}
		msGoogleCalendar = calendar(resolver, GOOGLE, GOOGLE.name, 0xff4986e7);
		msWorkCalendar = calendar(resolver, EXCHANGE, "Work", 0xffe67c73);
		// The app keeps provider calendars and just-deleted event ids in static memory, which a new
		// process would not have: a fresh provider gives out the same ids again
		new AppPreferences(ctx, false).updateCachedCalendars();
		TableEventAndroid.msJustDeletedIds.clear();
	}

	static long calendar(ContentResolver resolver, Account account, String name, int color) {
		ContentValues values = new ContentValues();
		values.put("account_name", account.name);
		values.put("account_type", account.type);
		values.put("name", name);
		values.put("calendar_displayName", name);
		values.put("calendar_color", color);
		values.put("calendar_access_level", 700);
		values.put("ownerAccount", account.name);
		values.put("visible", 1);
		values.put("calendar_timezone", TimeZone.getDefault().getID());
		return Long.parseLong(resolver.insert(CALENDARS, values).getLastPathSegment());
	}
}
