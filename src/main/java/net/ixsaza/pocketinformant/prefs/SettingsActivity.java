/*
 * Builds the app's settings UI in one of two ways: as a header list whose entries open the nested
 * PreferenceFragment classes, each inflating one XML file, or, when Utils.isHoneycomb() and
 * Utils.isIceCream() are both false, as one preference tree loaded in onCreate. Static helpers
 * attach runtime behavior to whichever PreferenceScreen they are handed, so the same wiring serves
 * a fragment's screen or the whole tree. Two static fields tie the pieces together: mAtm, set by
 * the activity, supplies accounts to addContacts, and mTasksScreen, set by TaskFragment, lets
 * onActivityResult find the task sort-order preference. Of the results returned by child
 * activities, only request codes 2000 (settings import) and 2003 (sort-order summary) are acted
 * on.
 */
package net.ixsaza.pocketinformant.prefs;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;
import android.view.View;

import java.util.List;
import java.util.Vector;

import net.ixsaza.pocketinformant.CalendarListActivity;
import net.ixsaza.pocketinformant.FileListActivity;
import net.ixsaza.pocketinformant.MainActivityUtils;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.TemplateListActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.preference.ButtonPreference;
import net.ixsaza.pocketinformant.controls.preference.ListPreferenceEx;
import net.ixsaza.pocketinformant.controls.preference.SortOrderPreference;
import net.ixsaza.pocketinformant.controls.preference.TwoButtonPreference;
import net.ixsaza.pocketinformant.model.google_contact.AccountTypeManager;
import net.ixsaza.pocketinformant.model.google_contact.AccountWithDataSet;

public class SettingsActivity
    extends PreferenceActivity {

    /**
     * Like most fragments below, this one only inflates its XML. PreferenceActivity creates it
     * from the class name in the headers XML, so it must stay public static with a no-argument
     * constructor.
     */
    public static class AlarmFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_alarm);
        }
    };

    public static class SyncFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_sync);

            PreferenceScreen root = getPreferenceScreen();

            // This uses the same test that onBuildHeaders uses to keep the menu and toolbar
            // headers. When the test holds, SyncShowButton is removed and MenuTasksSync stays;
            // otherwise MenuTasksSync is removed. Each removal is guarded because the key may be
            // absent from the XML.
            if (Utils.isIceCream() && !Utils.isTabletHardware()) {

                Preference pref = root.findPreference("SyncShowButton");
                if (pref != null) {
                    root.removePreference(pref);
                }
            }
            else {
                Preference pref = root.findPreference("MenuTasksSync");
                if (pref != null) {
                    root.removePreference(pref);
                }
            }
        }
    };

    public static class MenuFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_menu);
        }
    };

    public static class ColorFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_color);
        }
    };

    public static class FontFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_font);
        }
    };

    public static class OrientationFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_orientation);
        }
    };

    public static class PrivacyFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_privacy);
        }
    };

    /**
     * Besides inflating its XML, this fragment wires the log-export button and the settings
     * export, import and duplicate buttons. Those helpers look up their keys in this screen, so
     * preferences_application must contain them.
     */
    public static class ApplicationFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_application);

            addExportLogListener(getPreferenceScreen());
            addExportImportSettings(getPreferenceScreen());
        }
    };

    public static class AboutFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_about);

            // Adds a device-id entry to AboutPreferenceScreen at runtime. It is not declared in
            // the XML.
            addAboutControls(getPreferenceScreen());
        }
    };

    public static class ToolbarFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_toolbar);
        }
    };

    /**
     * Fills the default-account and default-group lists from the device's accounts. This relies on
     * mAtm having been set by the activity before the fragment is created.
     */
    public static class ContactFragment
        extends PreferenceFragment {

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_contact);

            addContacts(getPreferenceScreen());
        }
    };

    public static class EventFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event);
        }
    };

    public static class EventCalendarFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event_calendar);
        }
    };

    public static class EventCommonFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event_common);
        }
    };

    public static class EventDayViewFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event_dayview);
        }
    };

    public static class EventTodayViewFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event_todayview);
        }
    };

    public static class EventWeekViewFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event_weekview);
        }
    };

    public static class EventMonthViewFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event_monthview);
        }
    };

    public static class EventAgendaViewFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_event_agendaview);
        }
    };

    public static class TaskFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_task);

            // Keeps this screen in a static field so that onActivityResult can reach
            // TaskSortOrder_1, which lives in the fragment and not in the activity's own tree. The
            // field keeps the last screen assigned even after the fragment is gone.
            mTasksScreen = getPreferenceScreen();
        }
    };

    public static class TemplateFragment
        extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_template);
        }

        /**
         * Handles template clicks inside the fragment, since in header mode the activity's own
         * onPreferenceTreeClick does not see clicks on fragment preferences. The value from super
         * is returned unchanged.
         */
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                             Preference preference) {

            boolean retVal = super.onPreferenceTreeClick(preferenceScreen, preference);

            if (preference.hasKey()) {

                // Both keys open the same list activity. The key picks the template type:
                // EventTemplateScreen gives TEMPLATE_TYPE_EVENT, and anything else reaching this
                // branch gives TEMPLATE_TYPE_TASK.
                if (preference.getKey().equals("EventTemplateScreen")
                    || preference.getKey().equals("TaskTemplateScreen")) {

                    Intent i = new Intent((Activity) preferenceScreen.getContext(), TemplateListActivity.class);
                    i.putExtra("templateType",
                               preference.getKey().equals("EventTemplateScreen") ? TemplateListActivity.TEMPLATE_TYPE_EVENT : TemplateListActivity.TEMPLATE_TYPE_TASK);
                    i.putExtra("mode", TemplateListActivity.MODE_CONFIGURE);
                    // The activity is started from the fragment with request code 500, so its
                    // result is routed to this fragment rather than to SettingsActivity.
                    this.startActivityForResult(i, 500);
                }
            }

            return retVal;
        }
    };

    /**
     * Static so that the static helpers and the fragments can use it. It is assigned in both
     * onBuildHeaders and onCreate, and addContacts reads it without a null check.
     */
    static AccountTypeManager mAtm;

    /**
     * Stays null until a TaskFragment is created. onActivityResult falls back to the activity's
     * own tree when it is null.
     */
    static PreferenceScreen mTasksScreen;

    @Override
    public void onBuildHeaders(List<Header> target) {
        // This can run before the assignment in onCreate, because PreferenceActivity builds
        // headers from inside super.onCreate. So mAtm is set here too, before any fragment needs
        // it.
        mAtm = AccountTypeManager.getInstance(this);

        loadHeadersFromResource(R.xml.preference_headers, target);

        // Headers are kept as loaded only when Utils.isIceCream() is true and
        // Utils.isTabletHardware() is false. In every other case, the menu and toolbar headers are
        // removed.
        if (Utils.isIceCream() && !Utils.isTabletHardware()) {} else {
            // Remove header if no toolbar supported
            for (int i = target.size() - 1; i >= 0; i--) {
                Header header = target.get(i);
                if (header.fragment != null) {
                    // Headers are matched by their fragment's fully qualified binary class name,
                    // with $ marking the nested class. Renaming or moving either fragment class
                    // means updating these strings. The loop walks backwards so that remove(i)
                    // never shifts an entry that has not yet been checked.
                    if (header.fragment.equals("net.ixsaza.pocketinformant.prefs.SettingsActivity$MenuFragment")
                        || header.fragment.equals("net.ixsaza.pocketinformant.prefs.SettingsActivity$ToolbarFragment")) {

                        target.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Attaches a click handler to the ExportLogTrigger button. The handler calls Utils.exportLog
     * and then shows an OK-only confirmation dialog. Both use the clicked view's context.
     */
    public static void addExportLogListener(PreferenceScreen root) {

        ButtonPreference logExportTrigger = (ButtonPreference) root.findPreference("ExportLogTrigger");

        logExportTrigger.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.exportLog(v.getContext());

                AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());

                alert.setMessage(R.string.dialog_log_exported);

                alert.setNeutralButton(R.string.button_ok, null);

                alert.show();
            }
        });
    }

    public static void addContacts(PreferenceScreen root) {

        // Any exception while building the account list is caught and dropped, so the screen still
        // opens. In that case the account and group lists are left as they were.
        try {
            ListPreferenceEx defaultAccount = (ListPreferenceEx) root.findPreference("ContactDefaultAccount");

            AppPreferences prefs = new AppPreferences(root.getContext(), false);

            // The argument is the inverse of the stored ContactIgnorePermissions flag. If that
            // flag is true, getAccounts receives false.
            List<AccountWithDataSet> accounts = mAtm.getAccounts(!prefs.getBoolean("ContactIgnorePermissions"));

            String[] aLabels = new String[accounts.size()];
            String[] aValues = new String[accounts.size()];

            int i = 0;
            for (Account account : accounts) {
                aValues[i] = account.name;

                String type = account.type;
                // The label's type part is the second dot-separated segment of the account type,
                // capitalized. For example, an account "Main" of type "com.google" splits into
                // ["com","google"] and is labeled "Main (Google)". A type with no dot, such as
                // "local", is shown as is: "Main (local)".
                String[] elements = type.split("\\.");
                if (elements.length > 1) {
                    type = elements[1];
                    type = type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase();
                }

                aLabels[i] = account.name + " (" + type + ")";
                i++;
            }

            defaultAccount.setEntries(aLabels);
            defaultAccount.setEntryValues(aValues);

            // When the user picks another account, the group list is rebuilt for it before the new
            // value is accepted (return true lets it be saved).
            defaultAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateContactGroups(root, (String) newValue);
                    return true;
                }
            });

            // Builds the group list once for the account already saved, so it matches the current
            // choice when the screen first opens.
            updateContactGroups(root, prefs.getString("ContactDefaultAccount"));
        }
        catch (Exception ignore) {}
    }

    /**
     * Rebuilds the ContactDefaultGroup choices from the contacts provider's groups for one
     * account, and then restores the saved group when it is still offered. If the name does not
     * resolve to an account, or the query returns null, the list is left untouched.
     */
    public static void updateContactGroups(PreferenceScreen root, String accountName) {

        Account account = AppPreferences.getAccountByName(root.getContext(), accountName);
        if (account == null) {
            return;
        }

        ListPreferenceEx defaultGroup = (ListPreferenceEx) root.findPreference("ContactDefaultGroup");

        ContentResolver resolver = root.getContext().getContentResolver();
        // Groups are filtered by both account name and account type, since a name alone can match
        // accounts of several types. Column order in the projection is what makes getString(0) the
        // id and getString(1) the title below.
        Cursor c = resolver.query(Groups.CONTENT_URI, new String[]{Groups._ID, Groups.TITLE}, Groups.ACCOUNT_NAME + " = ? AND "
            + Groups.ACCOUNT_TYPE + " = ?", new String[]{account.name, account.type}, null);

        if (c != null) {
            Vector<String> vLabels = new Vector<String>();
            Vector<String> vValues = new Vector<String>();

            // Index 0 is always the "none" entry with an empty value, so the list never starts out
            // empty even if the account has no groups.
            vValues.add("");
            vLabels.add(root.getContext().getString(R.string.label_none));

            if (c.moveToFirst()) {
                do {
                    String id = c.getString(0);
                    String title = c.getString(1);
                    // Rows with an empty id or title are skipped. Labels and values are added in
                    // pairs, so the two vectors stay the same length and index-aligned.
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(title)) {
                        vValues.add(id);

                        // The system prefix is removed from labels only. For example, "System
                        // Group: My Contacts" shows as "My Contacts", while the stored value is
                        // still the row id.
                        String SYSTEM = "System Group: ";
                        if (title.startsWith(SYSTEM)) {
                            title = title.substring(SYSTEM.length());
                        }

                        vLabels.add(title);
                    }
                } while (c.moveToNext());
            }

            c.close();

            // The vectors are copied into arrays because setEntries and setEntryValues take
            // arrays.
            String[] aLabels = new String[vLabels.size()];
            for (int i = 0; i < aLabels.length; i++) {
                aLabels[i] = vLabels.elementAt(i);
            }

            String[] aValues = new String[vValues.size()];
            for (int i = 0; i < aValues.length; i++) {
                aValues[i] = vValues.elementAt(i);
            }

            defaultGroup.setEntries(aLabels);
            defaultGroup.setEntryValues(aValues);

            AppPreferences prefs = new AppPreferences(root.getContext(), false);
            // The saved group is read before setValueIndex changes the list's value, so the
            // earlier choice is still known when it is looked up below.
            String lastValue = prefs.getString("ContactDefaultGroup");

            // The default is the first real group when any exist. For example, with values ["",
            // "12", "15"] index 1 ("12") is picked. With only ["", ] it is index 0, meaning none.
            defaultGroup.setValueIndex(aValues.length > 1 ? 1 : 0);

            // The saved group wins over the default only if it is among this account's values. A
            // group from a previously selected account is not found here, so the default stays.
            for (String value : aValues) {
                if (value.equals(lastValue)) {
                    defaultGroup.setValue(value);
                    break;
                }
            }
        }
    }

    /**
     * Fills the file name into the dialog_settings_exported format string and shows it with an OK
     * button.
     */
    public static void showSettingsExportedMessage(Context ctx, String fileName) {

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setMessage(String.format(ctx.getString(R.string.dialog_settings_exported), fileName));

        alert.setNeutralButton(R.string.button_ok, null);

        alert.show();
    }

    /**
     * Wires three buttons. Button 0 of SettingsExportTrigger exports settings, button 1 imports
     * them, and SettingsDuplicateTrigger asks by broadcast for the database to be duplicated.
     */
    public static void addExportImportSettings(final PreferenceScreen root) {
        final TwoButtonPreference exportImportTrigger = (TwoButtonPreference) root.findPreference("SettingsExportTrigger");

        // Export first asks whether database data should be included. Either answer runs
        // exportSettings and then shows the returned file name.
        exportImportTrigger.setClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(root.getContext());

                alert.setTitle(R.string.title_export_settings);

                alert.setMessage(R.string.dialog_export_settings_include_db);

                // "No" sits on the neutral button, so the export still runs without database data,
                // unlike a plain dismissal.
                alert.setNeutralButton(R.string.button_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = exportSettings(root.getContext(), false);

                        showSettingsExportedMessage(root.getContext(), fileName);
                    }
                });

                alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = exportSettings(root.getContext(), true);

                        showSettingsExportedMessage(root.getContext(), fileName);
                    }
                });

                alert.show();
            }
        });

        exportImportTrigger.setClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a file picker rooted at the "PocketInformant" path. It is started through
                // the view's context cast to Activity, so the result arrives in
                // SettingsActivity.onActivityResult under code 2000 even when the button is in
                // ApplicationFragment. That cast requires the view to live in an Activity context.
                Intent i = new Intent(v.getContext(), FileListActivity.class);
                i.putExtra("listType", FileListActivity.LIST_TYPE_FILE);
                i.putExtra("mode", "");
                i.putExtra("rootPath", "PocketInformant");
                ((Activity) v.getContext()).startActivityForResult(i, 2000);
            }
        });

        ButtonPreference duplicateTrigger = (ButtonPreference) root.findPreference("SettingsDuplicateTrigger");

        duplicateTrigger.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Only sends the intent. Whatever listens for this action does the duplication,
                // and no result or confirmation comes back here.
                i.setAction("net.ixsaza.pocketinformant.DUPLICATE_DATABASE");
                root.getContext().sendBroadcast(i);

            }
        });
    }

    public static void addAboutControls(PreferenceScreen root) {
        PreferenceScreen aboutScreen = (PreferenceScreen) root.findPreference("AboutPreferenceScreen");

        // A plain Preference built in code, with the device id as its summary.
        // AboutPreferenceScreen must exist in the given root, since it is used without a null
        // check.
        Preference deviceId = new Preference(root.getContext());
        deviceId.setTitle(R.string.label_device_id);
        deviceId.setSummary(MainActivityUtils.getDeviceId(root.getContext()));
        aboutScreen.addPreference(deviceId);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned again here for the single-tree path. On that path, addContacts below needs it
        // before any header has been built.
        mAtm = AccountTypeManager.getInstance(this);
        Utils.initFormats(this);

        // Pre-Honeycomb devices have no headers, so the whole tree is loaded here
        if (!Utils.isHoneycomb() && !Utils.isIceCream()) {
            // The same helpers that the fragments call one screen at a time are run against the
            // whole tree here. So every key they look up must also exist in R.xml.preferences.
            addPreferencesFromResource(R.xml.preferences);

            PreferenceScreen root = this.getPreferenceScreen();

            addExportLogListener(root);
            addExportImportSettings(root);
            addContacts(root);
            addAboutControls(root);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 2000:
                if (resultCode == RESULT_OK) {

                    // FileListActivity is expected to return the chosen file in the
                    // selectedFileName extra. The import runs on the main thread before the dialog
                    // is built.
                    final String filename = intent.getExtras().getString("selectedFileName");

                    AlertDialog.Builder alert = null;

                    alert = new AlertDialog.Builder(this);

                    // importSettings reports success as a boolean, which picks between the OK and
                    // failed messages. No other detail about a failure reaches the user.
                    if (importSettings(this, filename)) {
                        alert.setMessage(R.string.dialog_settings_import_ok);
                    }
                    else {
                        alert.setMessage(R.string.dialog_settings_import_failed);
                    }
                    alert.setNeutralButton(R.string.button_ok, null);

                    alert.show();
                }

                break;

            case 2003:
                // Refreshes the sort-order summary after the editor returns, whatever the result
                // code. The preference is looked up in TaskFragment's screen when one exists, and
                // otherwise in the activity's own tree.
                SortOrderPreference pref = (SortOrderPreference) ((mTasksScreen != null) ? mTasksScreen
                        .findPreference("TaskSortOrder_1")
                        : findPreference("TaskSortOrder_1"));
                pref.updateSummary();
                break;
        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        super.onHeaderClick(header, position);
    }

    /**
     * Mainly serves the single-tree path, where nested PreferenceScreens open inside this
     * activity. Several keys, such as EventDayShowTasks, appear on more than one sub-screen, so
     * each widget's shown state is re-read from SharedPreferences when its screen opens.
     * Checkboxes default to false and lists default to "0".
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // super is called first and its result is returned unchanged. The refresh below only
        // updates widget state and does not claim the click.
        boolean retVal = super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference.hasKey()) {

            // Calendar choice is done in a separate activity started with request code 510.
            // onActivityResult takes no action for that code.
            if (preference.getKey().equals("CalendarScreen")) {
                Intent i = new Intent(this, CalendarListActivity.class);
                this.startActivityForResult(i, 510);
            }
            else if (preference.getKey().equals("EventTemplateScreen") || preference.getKey().equals("TaskTemplateScreen")) {

                Intent i = new Intent(this, TemplateListActivity.class);
                i.putExtra("templateType",
                           preference.getKey().equals("EventTemplateScreen") ? TemplateListActivity.TEMPLATE_TYPE_EVENT : TemplateListActivity.TEMPLATE_TYPE_TASK);
                i.putExtra("mode", TemplateListActivity.MODE_CONFIGURE);
                this.startActivityForResult(i, 500);

            }
            else if (preference.getKey().equals("TaskScreen")) {
                // TaskScreen repeats the per-view task options from the day, week, month and
                // agenda screens, plus the common ones. Every one of these lookups and casts
                // assumes the key exists with that widget type.
                CheckBoxPreference prefch;

                prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventDayShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventWeekShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventMonthShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventAgendaShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                ListPreferenceEx pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventDayShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventWeekShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventMonthShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventAgendaShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventDayShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventWeekShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventMonthShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventAgendaShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference).findPreference("EventShowTasksLogic");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("ShowCompleted");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

            }
            else if (preference.getKey().equals("EventCommonScreen")) {
                ListPreferenceEx pref = (ListPreferenceEx) ((PreferenceScreen) preference).findPreference("EventShowTasksLogic");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("ShowCompleted");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

            }
            else if (preference.getKey().equals("EventDayViewScreen")) {
                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventDayShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                ListPreferenceEx pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventDayShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference).findPreference("EventDayShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

            }
            else if (preference.getKey().equals("EventWeekViewScreen")) {
                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventWeekShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                ListPreferenceEx pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventWeekShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventWeekShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

            }
            else if (preference.getKey().equals("EventMonthViewScreen")) {
                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventMonthShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                ListPreferenceEx pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventMonthShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference).findPreference("EventMonthShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

            }
            else if (preference.getKey().equals("EventAgendaViewScreen")) {
                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("EventAgendaShowTasks");
                prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));

                ListPreferenceEx pref = (ListPreferenceEx) ((PreferenceScreen) preference)
                        .findPreference("EventAgendaShowOverdueTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

                pref = (ListPreferenceEx) ((PreferenceScreen) preference).findPreference("EventAgendaShowUndatedTasks");
                pref.setValue(pref.getPreferenceManager().getSharedPreferences().getString(pref.getKey(), "0"));

            }
            else if (preference.getKey().equals("ToodledoSyncPreferenceScreen")) {
                // MenuTasksSync may be missing from this screen, so the refresh is guarded here,
                // unlike in the task branches above.
                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("MenuTasksSync");
                if (prefch != null) {
                    prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));
                }
            }
            else if (preference.getKey().equals("GoogleTasksSyncPreferenceScreen")) {
                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("MenuTasksSync");
                if (prefch != null) {
                    prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));
                }
            }
            else if (preference.getKey().equals("MenuPreferenceScreen")) {
                CheckBoxPreference prefch = (CheckBoxPreference) ((PreferenceScreen) preference).findPreference("MenuTasksSync");
                if (prefch != null) {
                    prefch.setChecked(prefch.getPreferenceManager().getSharedPreferences().getBoolean(prefch.getKey(), false));
                }
            }
        }

        return retVal;
    }

    /**
     * A thin wrapper over AppPreferences.export. The string it returns is the file name shown in
     * showSettingsExportedMessage.
     */
    public static String exportSettings(Context ctx, boolean includeDbData) {
        AppPreferences prefs = new AppPreferences(ctx, false);
        return prefs.export(includeDbData);
    }

    /**
     * A thin wrapper over AppPreferences.importFile. Its boolean result decides which message
     * onActivityResult shows.
     */
    public static boolean importSettings(Context ctx, String fileName) {
        AppPreferences prefs = new AppPreferences(ctx, false);
        return prefs.importFile(fileName);
    }

}
