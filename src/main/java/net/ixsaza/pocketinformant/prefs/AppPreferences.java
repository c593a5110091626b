/*
 * Wraps the app's default SharedPreferences with typed getters and setters, the full table of
 * preference keys and their stored values, and the first-run defaults. Instances share static
 * per-calendar caches (names, colors, owners, time zones, editability) that initCalendarInfo fills
 * from the calendar content provider; the constructors and setDefaults trigger it, and the static
 * getters then read from it. setDefaults queues only keys not yet stored into one editor opened by
 * prepareDefaults and written by commitDefaults, while the plain setters commit each value at
 * once. export writes every preference, and optionally templates, categories and lookups, as
 * zero-terminated key, type tag and value strings to a file. importFile reads that format back
 * into the same batched editor and into the database.
 */
package net.ixsaza.pocketinformant.prefs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableCalendarAndroid;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.BaseMainViewTask;
import net.ixsaza.pocketinformant.mainview.MainViewContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.model.google_contact.AccountTypeManager;
import net.ixsaza.pocketinformant.model.google_contact.AccountWithDataSet;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderCategory;
import net.ixsaza.pocketinformant.provider.database.ProviderEvent;
import net.ixsaza.pocketinformant.provider.database.ProviderLookup;
import net.ixsaza.pocketinformant.provider.database.ProviderRecur;
import net.ixsaza.pocketinformant.provider.database.ProviderTask;

/**
 * An instance binds a Context to the default preferences. Static members serve callers that have
 * no instance. The calendar caches are static, so every instance sees the same data once any one
 * instance has built them.
 */
public class AppPreferences {

    //*************************************************************
    // Constants
    //*************************************************************

    // Serialization info
    public final static byte TYPE_BOOLEAN   = 1;
    public final static byte TYPE_FLOAT     = 2;
    public final static byte TYPE_INTEGER   = 3;
    public final static byte TYPE_LONG      = 4;
    public final static byte TYPE_STRING    = 5;
    /**
     * A bundle tag is followed by nested key, tag and value records instead of one value string,
     * and a lone zero byte closes them. Each of the other five tags precedes exactly one
     * zero-terminated value string.
     */
    public final static byte TYPE_BUNDLE    = 6;

    /**
     * Written first in every export and checked on import: a file whose leading zero-terminated
     * string differs is rejected with nothing changed. The same string is the base of the export
     * file name.
     */
    public final static String SIGNATURE    = "pi_settings";

    // Preference keys
    public final static String LAST_OPENED_VIEW             = "LastOpenedView";

    // Main view status filter
    public final static String LAST_STATUS_FILTER           = "LastStatusFilter_1";
    public final static String LAST_CATEGORY_FILTER         = "LastCategoryFilter_1";
    public final static String LAST_CONTACT_ACCOUNT_FILTER  = "LastContactAccount";
    public final static String LAST_CONTACT_GROUP_FILTER    = "LastContactGroup";
    public final static String TASK_GROUP_EXPANDED          = "TaskGroupExpanded";
    public final static String TASK_GROUP_NUMBER            = "TaskGroupNumber";

    public final static String LAST_SELECTED_DATE                   = "LastSelectedDate";
    public final static String LAST_MONTH_VIEW_DAY_VISIBLE_PORTRAIT = "LastMonthViewDayVisiblePortrait";
    public final static String LAST_MONTH_VIEW_DAY_VISIBLE_LANDSCAPE = "LastMonthViewDayVisibleLandscape";
    public final static String LAST_CALENDAR_VIEW           = "LastCalendarView";
    public final static String SHOW_COMPLETED               = "ShowCompleted";
    public final static String LAST_CONTACT_SCROLL_POS      = "LastContactScrollPos";
    public final static String LAST_CONTACT_STARRED         = "LastContactStarred";
    /**
     * Prefix for custom color slots. setDefaults stores one int per index 0 to CUSTOM_COLORS - 1,
     * for example CustomColor0, plus a long under CUSTOM_COLOR_MODIFIED with the same index, which
     * defaults to 0.
     */
    public final static String CUSTOM_COLOR                 = "CustomColor";
    public final static String CUSTOM_COLOR_MODIFIED        = "CustomColorModified";
    public final static String LAST_TASK_GROUP_MODE         = "LastTaskGroupMode";
    public final static String TASK_PARENT_COMPLETE         = "TaskParentComplete";
    public final static String LAST_TOOLBAR_SCROLL          = "LastToolbarScroll";

    public final static String TEMPLATE_DEFAULT_EVENT       = "TemplateDefaultEvent";
    public final static String TEMPLATE_DEFAULT_TASK        = "TemplateDefaultTask";
    public final static String TASK_VISIBLE_FIELDS          = "TaskVisibleFields_7";
    public final static String EVENT_VISIBLE_FIELDS         = "EventVisibleFields_6";

    public final static String COMMON_DATE_SELECTOR_BUTTONS_EX = "CommonDateSelectorButtonsEx";
    public final static String COMMON_EDIT_ON_TAP           = "CommonEditOnTap";
    public final static String COMMON_LOG                   = "CommonLog";
    public final static String COMMON_DATE_SELECTOR_SINGLE_TAP = "CommonDateSelectorSingleTap";
    public final static String COMMON_SEARCH_MENU           = "CommonSearchMenu";
    public final static String COMMON_EDIT_IN_CALENDAR      = "CommonEditInCalendar";
    public final static String COMMON_FIRST_ALLDAY          = "CommonFirstAllDay";
    public final static String COMMON_FIRST_OTHERS          = "CommonFirstOthers";
    public final static String COMMON_USE_TABLET            = "CommonUseTablet";
    public final static String COMMON_DISABLE_AUTOSCALE     = "CommonDisableAutoscale";

    /**
     * Both keys hold calendar ids. When the calendar table cannot resolve the stored id,
     * setDefaults replaces it with whatever calendar getAny returns.
     */
    public final static String CALENDAR_DEFAULT_EVENT       = "CalendarDefaultEvent";
    public final static String CALENDAR_DEFAULT_TASK        = "CalendarDefaultTask";
    public final static String CALENDAR_IGNORE_PERMISSIONS  = "CalendarIgnorePermissions";
    /**
     * Used as a prefix. initCalendarInfo appends each provider calendar id, for example
     * CalendarGoogleVisible12, and getCalendarIds parses the id back out of the text after the
     * prefix.
     */
    public final static String CALENDAR_GOOGLE_VISIBLE      = "CalendarGoogleVisible";
    public final static String SYNC_SHOW_BUTTON             = "SyncShowButton";

    /**
     * Holds a list written by SortOrderInfo.vectorToString. The default has a single ascending
     * entry for the field subject.
     */
    public final static String TASK_SORT_ORDER              = "TaskSortOrder_1";
    public final static String TASK_RECUR_LOGIC             = "TaskRecurLogic_1";
    public final static String TASK_SHOW_TIME_V1            = "TaskShowTime";
    public final static String TASK_SHOW_TIME_V2            = "TaskShowTimeV2";
    public final static String TASK_HIDE_COMPLETED_TASK     = "TaskHideCompletedTask";
    public final static String TASK_HIDE_COMPLETED_EVENT    = "TaskHideCompletedEvent";
    public final static String TASK_CATEGORY_COLOR          = "TaskCategoryColor";
    public final static String TASK_OVERDUE_COLOR           = "TaskOverdueColor";
    public final static String TASK_SHOW_ICONS              = "TaskShowIcons";

    public final static String TASK_START_DATE              = "TaskStartDate";
    public final static String TASK_END_DATE                = "TaskEndDate";
    public final static String TASK_START_TIME              = "TaskStartTime";
    public final static String TASK_END_TIME                = "TaskEndTime";
    public final static String TASK_HIDE_FUTURE             = "TaskHideFuture";
    public final static String TASK_HIDE_FUTURE_DUE         = "TaskHideFutureDue";
    public final static String TASK_AUTO_DELETE_COMPLETED   = "TaskAutoDeleteCompleted";

    public final static String CONTACT_SORT_ORDER           = "ContactSortOrder";
    public final static String CONTACT_DISPLAY_ORDER        = "ContactDisplayOrder";
    public final static String CONTACT_DEFAULT_ACCOUNT      = "ContactDefaultAccount";
    public final static String CONTACT_DEFAULT_GROUP        = "ContactDefaultGroup";
    public final static String CONTACT_SHOW_UNGROUPED       = "ContactShowUngrouped";
    public final static String CONTACT_IGNORE_PERMISSIONS   = "ContactIgnorePermissions";

    /**
     * Each font key holds one of the FONT_SMALL to FONT_LARGE strings below, and
     * getFontSizeMultiplierByValue turns that string into a size multiplier.
     */
    public final static String FONT_DAY                 = "FontDay";
    public final static String FONT_DAY_SIMPLE          = "FontDaySimple";
    public final static String FONT_WEEK                = "FontWeek";
    public final static String FONT_WEEK_HORIZONTAL     = "FontWeekHorizontal";
    public final static String FONT_MONTH               = "FontMonth";
    public final static String FONT_AGENDA              = "FontAgenda";
    public final static String FONT_TASK                = "FontTask";
    public final static String FONT_TODAY               = "FontToday";
    public final static String FONT_CONTACT             = "FontContact";

    public final static String FONT_SMALL               = "0";
    public final static String FONT_SMALLER             = "1";
    public final static String FONT_NORMAL              = "2";
    public final static String FONT_LARGER              = "3";
    public final static String FONT_LARGE               = "4";

    /**
     * setDefaultColor gives each color key its first value from getDefaultColor. A key with no
     * branch there gets 0.
     */
    public final static String COLOR_WORK               = "ColorWork_1";
    public final static String COLOR_NON_WORK           = "ColorNonWork_1";
    public final static String COLOR_WORKDAY            = "ColorWorkday";
    public final static String COLOR_WEEKEND            = "ColorWeekend";
    public final static String COLOR_TODAY              = "ColorToday";
    public final static String COLOR_OVERDUE            = "ColorOverdue";
    public final static String COLOR_TASK_TOP           = "ColorTop";
    public final static String COLOR_TASK_HIGH          = "ColorHigh1";
    public final static String COLOR_TASK_NONE          = "ColorNone";
    public final static String COLOR_TASK_LOW           = "ColorLow";
    public final static String COLOR_TASK_NORMAL        = "ColorNormal";
    public final static String COLOR_PERSONAL           = "ColorPersonal";
    public final static String COLOR_PRIVATE            = "ColorPrivate";
    public final static String COLOR_CONFIDENTIAL       = "ColorConfidential";
    public final static String COLOR_CALENDAR_PI        = "ColorCalendarPI";
    /**
     * Used as a prefix with a calendar id appended. initCalendarInfo seeds it once from the
     * provider's color, and setCalendarColor overwrites it.
     */
    public final static String COLOR_CALENDAR_ANDROID   = "ColorCalendarAndroid";
    public final static String COLOR_MV_SELECTED        = "ColorMVSelected";

    public final static String EVENT_WEEK_SHOW_WEEK_NUMBER = "EventWeekShowWeekNumber";
    public final static String EVENT_WEEK_SHOW_TIMELINE = "EventWeekShowTimeline";
    public final static String EVENT_WEEK_SHOW_TASKS    = "EventWeekShowTasks";
    public final static String EVENT_WEEK_SHOW_OVERDUE_TASKS = "EventWeekShowOverdueTasks";
    public final static String EVENT_WEEK_SHOW_UNDATED_TASKS = "EventWeekShowUndatedTasks";
    public final static String EVENT_WEEK_SHOW_DATE     = "EventWeekShowDate";
    public final static String EVENT_WEEK_SHOW_HEADER   = "EventWeekShowHeader";

    public final static String EVENT_WEEK_FIRST_DAY     = "EventWeekFirstDay";
    public final static String EVENT_WEEK_TIME_GRID_SCALE = "EventWeekTimeGridScale";
    public final static String EVENT_WEEK_SCROLL_BY_WEEKS = "EventWeekScrolByWeeks";
    public final static String EVENT_WEEK_SINGLE_LINE = "EventWeekSingleLine";

    /**
     * Values of EVENT_WEEK_FIRST_DAY, stored as strings. setDefaults picks the workday option.
     */
    public final static String EVENT_WEEK_FIRST_DAY_WEEKDAY = "0";
    public final static String EVENT_WEEK_FIRST_DAY_WORKDAY = "1";
    public final static String EVENT_WEEK_FIRST_DAY_TODAY   = "2";

    public final static String EVENT_DAY_SHOW_TIMELINE  = "EventDayShowTimeline";
    public final static String EVENT_DAY_SHOW_TASKS     = "EventDayShowTasks";
    public final static String EVENT_DAY_SHOW_OVERDUE_TASKS = "EventDayShowOverdueTasks";
    public final static String EVENT_DAY_SHOW_UNDATED_TASKS = "EventDayShowUndatedTasks";
    public final static String EVENT_DAY_SHOW_NON_WORKING = "EventDayShowNonWorking";
    public final static String EVENT_DAY_TIME_GRID_SCALE = "EventDayTimeGridScale_1";
    public final static String EVENT_DAY_SHOW_DAY_NUMBER = "EventDayShowDayNumber";
    public final static String EVENT_DAY_SHOW_WEEK_NUMBER = "EventDayShowWeekNumber";

    public final static String EVENT_MONTH_GRID_SHOW_TASKS     = "EventMonthGridShowTasks";
    public final static String EVENT_MONTH_GRID_SHOW_OVERDUE_TASKS = "EventMonthGridShowOverdueTasks";
    public final static String EVENT_MONTH_GRID_SHOW_UNDATED_TASKS = "EventMonthGridShowUndatedTasks";
    public final static String EVENT_MONTH_SHOW_WEEK_NUMBER = "EventMonthShowWeekNumber";
    public final static String EVENT_MONTH_SHOW_TASKS     = "EventMonthShowTasks";
    public final static String EVENT_MONTH_SHOW_OVERDUE_TASKS = "EventMonthShowOverdueTasks";
    public final static String EVENT_MONTH_SHOW_UNDATED_TASKS = "EventMonthShowUndatedTasks";
    public final static String EVENT_MONTH_SHOW_TIMELINE = "EventMonthShowTimeline";
    public final static String EVENT_MONTH_CUR_DAY_HEIGHT = "EventMonthCurDayHeight";
    public final static String EVENT_MONTH_GRID_ALL_DAY  = "EventMonthGridAllDay";
    public final static String EVENT_MONTH_GRID_BOLD_MODE = "EventMonthGridBoldMode";

    /**
     * Values of EVENT_MONTH_GRID_BOLD_MODE, stored as strings; the default is the ANY mode.
     */
    public final static String EVENT_MONTH_GRID_BOLD_MODE_ANY     = "0";
    public final static String EVENT_MONTH_GRID_BOLD_MODE_ALL_DAY = "1";
    public final static String EVENT_MONTH_GRID_BOLD_MODE_REGULAR = "2";

    public final static String EVENT_AGENDA_SHOW_TASKS     = "EventAgendaShowTasks";
    public final static String EVENT_AGENDA_SHOW_OVERDUE_TASKS = "EventAgendaShowOverdueTasks";
    public final static String EVENT_AGENDA_SHOW_UNDATED_TASKS = "EventAgendaShowUndatedTasks";
    public final static String EVENT_AGENDA_SHOW_TIMELINE  = "EventAgendaShowTimeline";
    public final static String EVENT_AGENDA_DAYS      = "EventAgendaDays";
    public final static String EVENT_AGENDA_SCROLL_BY = "EventAgendaScrollBy";
    public final static String EVENT_AGENDA_SHOW_EMPTY= "EventAgendaShowEmpty";
    public final static String EVENT_AGENDA_SHOW_WEEK_NUMBER = "EventAgendaShowWeekNumber";

    /**
     * Values of EVENT_AGENDA_SCROLL_BY; the default scrolls by one day.
     */
    public final static String EVENT_AGENDA_SCROLL_BY_1_DAY     = "0";
    public final static String EVENT_AGENDA_SCROLL_BY_DISPLAYED = "1";

    public final static String EVENT_TODAY_SHOW_OVERDUE       = "EventTodayShowOverdue";
    public final static String EVENT_TODAY_SHOW_OVERDUE_TASKS = "EventTodayShowOverdueTasks";
    public final static String EVENT_TODAY_SHOW_UNDATED_TASKS = "EventTodayShowUndatedTasks";
    public final static String TODAY_TASKS_EXPANDED           = "EventTodayTasksExpanded";
    public final static String TODAY_EVENTS_EXPANDED          = "EventTodayEventsExpanded";
    public final static String EVENT_TODAY_SHOW_TIMELINE      = "EventTodayShowTimeline";
    public final static String TODAY_TASK_PROGRESS            = "TodayTaskProgress";

    public final static String EVENT_COLOR              = "EventColor";
    public final static String EVENT_PAST_ITALIC        = "EventPastItalic";
    public final static String EVENT_PI_COLOR           = "EventPIColor";
    public final static String EVENT_CATEGORY_COLOR     = "EventCategoryColor";
    public final static String EVENT_DEFAULT_ALARM      = "EventDefaultAlarm";
    public final static String EVENT_SHOW_IN_SELECTOR   = "EventShowInSelector";
    public final static String EVENT_DURATION           = "EventDuration";
    public final static String EVENT_SHOW_YEARS         = "EventShowYears";
    public final static String EVENT_SHOW_TASKS_LOGIC   = "EventShowTasksLogic";
    public final static String EVENT_SHOW_ICONS         = "EventShowIcons";

    /**
     * Values of EVENT_SHOW_TASKS_LOGIC; setDefaults stores the in-progress option.
     */
    public final static String TASKS_LOGIC_IN_PROGRESS  = "0";
    public final static String TASKS_LOGIC_DUE          = "1";

    public final static String EVENT_DAY_VIEW_MODE      = "EventDayViewMode";
    public final static String EVENT_DAY_SCROLL_TO      = "EventDayScrollTo";

    /**
     * Values of EVENT_DAY_VIEW_MODE; setDefaults stores the classic mode.
     */
    public final static String EVENT_DAY_VIEW_MODE_SIMPLE  = "0";
    public final static String EVENT_DAY_VIEW_MODE_CLASSIC = "1";

    /**
     * Values of EVENT_DAY_SCROLL_TO; setDefaults stores the current-time option.
     */
    public final static String EVENT_DAY_SCROLL_TO_WORK_START = "0";
    public final static String EVENT_DAY_SCROLL_TO_CUR_TIME   = "1";

    public final static String EVENT_WEEK_VIEW_MODE     = "EventWeekViewMode_1";
    public final static String EVENT_MONTH_GRID_MODE    = "EventMonthGridMode_1";

    /**
     * Values of EVENT_WEEK_VIEW_MODE, stored as strings "0" to "6". setDefaults stores the
     * seven-day classic mode.
     */
    public final static String EVENT_WEEK_VIEW_MODE_3_DAY         = "0";
    public final static String EVENT_WEEK_VIEW_MODE_3_DAY_DAY     = "1";
    public final static String EVENT_WEEK_VIEW_MODE_5_DAY         = "2";
    public final static String EVENT_WEEK_VIEW_MODE_5_DAY_DAY     = "3";
    public final static String EVENT_WEEK_VIEW_MODE_7_DAY_CLASSIC = "4";
    public final static String EVENT_WEEK_VIEW_MODE_7_DAY_4_ROW   = "5";
    public final static String EVENT_WEEK_VIEW_MODE_7_DAY_DAY     = "6";

    /**
     * Values of EVENT_MONTH_GRID_MODE. setDefaults picks MINITEXT on tablet hardware and SIMPLE
     * otherwise.
     */
    public final static String EVENT_MONTH_GRID_MODE_NONE     = "0";
    public final static String EVENT_MONTH_GRID_MODE_SIMPLE   = "1";
    public final static String EVENT_MONTH_GRID_MODE_TIMELINE = "2";
    public final static String EVENT_MONTH_GRID_MODE_MINITEXT = "3";

    public final static String ALARM_DEFAULT_SNOOZE     = "AlarmDefaultSnooze_1";

    public final static String MENU_GOTO_TODAY_TOMORROW = "MenuGoToTodayTomorrow";
    public final static String MENU_GOTO_DATE           = "MenuGoToDate";
    public final static String MENU_TASKS_SYNC          = "MenuTasksSync";

    public final static String TOOLBAR_SHOW_TOOLBAR     = "ToolbarShowToolbar";
    public final static String TOOLBAR_SCROLL_PAGE_SIZE = "ToolbarScrollPageSize";
    public final static String TOOLBAR_SHOW_CONTACTS    = "ToolbarShowContacts";
    public final static String TOOLBAR_SHOW_EVENT_DAY   = "ToolbarShowEventDay";
    public final static String TOOLBAR_SHOW_EVENT_WEEK  = "ToolbarShowEventWeek";
    public final static String TOOLBAR_SHOW_EVENT_MONTH = "ToolbarShowEventMonth";
    public final static String TOOLBAR_SHOW_EVENT_AGENDA= "ToolbarShowEventAgenda";
    public final static String TOOLBAR_SHOW_EVENT_TODAY = "ToolbarShowEventToday";
    public final static String TOOLBAR_SHOW_TASKS       = "ToolbarShowTasks";

    /**
     * The first weekday defaults to the string "1". The workday flags default to true for Monday
     * through Friday and false for the weekend.
     */
    public final static String CALENDAR_FIRST_WEEKDAY   = "CalendarFirstWeekday";
    public final static String CALENDAR_WORKDAY_MONDAY  = "CalendarWorkMonday";
    public final static String CALENDAR_WORKDAY_TUESDAY = "CalendarWorkTuesday";
    public final static String CALENDAR_WORKDAY_WEDNESDAY = "CalendarWorkWednesday";
    public final static String CALENDAR_WORKDAY_THURSDAY= "CalendarWorkThursday";
    public final static String CALENDAR_WORKDAY_FRIDAY  = "CalendarWorkFriday";
    public final static String CALENDAR_WORKDAY_SATURDAY= "CalendarWorkSaturday";
    public final static String CALENDAR_WORKDAY_SUNDAY  = "CalendarWorkSunday";
    /**
     * Each start and end key holds a time-of-day offset as a long. getWorkHoursStart and
     * getWorkHoursEnd choose one of these keys by the weekday of a date.
     */
    public final static String CALENDAR_WORK_MONDAY_START  = "CalendarWorkMondayStart";
    public final static String CALENDAR_WORK_TUESDAY_START = "CalendarWorkTuesdayStart";
    public final static String CALENDAR_WORK_WEDNESDAY_START = "CalendarWorkWednesdayStart";
    public final static String CALENDAR_WORK_THURSDAY_START= "CalendarWorkThursdayStart";
    public final static String CALENDAR_WORK_FRIDAY_START  = "CalendarWorkFridayStart";
    public final static String CALENDAR_WORK_SATURDAY_START= "CalendarWorkSaturdayStart";
    public final static String CALENDAR_WORK_SUNDAY_START  = "CalendarWorkSundayStart";
    public final static String CALENDAR_WORK_MONDAY_END    = "CalendarWorkMondayEnd";
    public final static String CALENDAR_WORK_TUESDAY_END   = "CalendarWorkTuesdayEnd";
    public final static String CALENDAR_WORK_WEDNESDAY_END = "CalendarWorkWednesdayEnd";
    public final static String CALENDAR_WORK_THURSDAY_END  = "CalendarWorkThursdayEnd";
    public final static String CALENDAR_WORK_FRIDAY_END    = "CalendarWorkFridayEnd";
    public final static String CALENDAR_WORK_SATURDAY_END	 = "CalendarWorkSaturdayEnd";
    public final static String CALENDAR_WORK_SUNDAY_END    = "CalendarWorkSundayEnd";

    public final static String PRIVACY_DEFAULT            = "PrivacyDefault";
    public final static String PRIVACY_DEFAULT_NON_WORKING= "PrivacyDefaultNonWorking";
    public final static String PRIVACY_INDICATION         = "PrivacyIndication";
    public final static String PRIVACY_SHOW_PERSONAL      = "PrivacyShowPersonal";
    public final static String PRIVACY_SHOW_PRIVATE       = "PrivacyShowPrivate";
    public final static String PRIVACY_SHOW_CONFIDENTIAL  = "PrivacyShowConfidential";

    public final static String ADVANCED_SET_TIME        = "";
    public final static String ADVANCED_EVENT_TIMEZONE  = "AdvancedEventTimezone";
    public final static String ADVANCED_EVENT_TIMEZONE_DEVICE      = "0";
    public final static String ADVANCED_EVENT_TIMEZONE_CALENDAR    = "1";
    public final static String ADVANCED_EVENT_TIMEZONE_NONE        = "2";

    /**
     * Record keys that mark database rows rather than preferences in an exported file. importModel
     * picks the model class by which of these keys precedes a bundle, and a recurrence record is
     * written right after the template it belongs to.
     */
    public final static String EXPORT_KEY_TEMPLATE_TASK      = "ExportKeyTemplateTask";
    public final static String EXPORT_KEY_TEMPLATE_TASK_RECUR= "ExportKeyTemplateTaskRecur";
    public final static String EXPORT_KEY_TEMPLATE_EVENT     = "ExportKeyTemplateEvent";
    public final static String EXPORT_KEY_TEMPLATE_EVENT_RECUR = "ExportKeyTemplateEventRecur";
    public final static String EXPORT_KEY_CATEGORY           = "ExportKeyCategory";
    public final static String EXPORT_KEY_LOOKUP             = "ExportKeyLookup";

    /**
     * Exported and imported like any ordinary key, because neither doNotExport nor
     * isRegistrationKey lists it.
     */
    public final static String REG_CODE                 = "RegistrationCode";
    public final static String PI3_SALE_DISPLAYED       = "PI3SaleDisplayed10";
    public final static String ACCOUNT_FIX_DISPLAYED    = "AccountFixDisplayed";

    public final static String WIDGET_CONFIGURED        = "WidgetConfigured";
    public final static String WIDGET_LAST_UPDATE       = "WidgetLastUpdate";
    public final static String WIDGET_DATA_UPDATE       = "WidgetDataUpdate";
    public final static String WIDGET_MODE              = "WidgetMode";
    public final static String WIDGET_ORIENTATION       = "WidgetOrientation";
    public final static String WIDGET_LAST_WIDTH        = "WidgetLastWidth";

    public final static String TIP_TASK_VIEW_PROGRESS   = "TipTaskViewProgress";

    //*************************************************************
    // Registration
    //*************************************************************

    public final static String SUBSCRIPTION_REQUESTED   = "SubscriptionRequest";
    /**
     * importFile skips all of these through isRegistrationKey, so an imported file never changes
     * them. REG_INSTALLED and REG_GOOGLE_CONFIRMED are also left out of exports by doNotExport.
     */
    public final static String REG_FULL_VERSION         = "AdvancedSetTime";
    public final static String REG_INSTALLED            = "EventWeekStyleSmall_1";
    public final static String REG_TRIAL_SERVER         = "WidgetInitTime";
    public final static String REG_TRIAL_LAST_CHECK     = "WidgetRefreshTime";
    public final static String REG_GOOGLE_CONFIRMED     = "EventDayModeAdvanced";
    public final static String REG_PURCHASES_INITIALIZED= "PurchasesInitialized";

    public final static String WIDGET_INIT_TIME         = "";
    public final static String WIDGET_REFRESH_TIME      = "";

    /**
     * Joins a key and a numeric index for the indexed getters and setters. For example,
     * setInt("Foo", 3, v) stores the value under Foo_index_3.
     */
    private final static String INDEX                   = "_index_";

    //*************************************************************
    // Types tuple
    //*************************************************************

    public final static String MODEL_TYPE_EVENT = "0";
    public final static String MODEL_TYPE_TASK  = "1";

    //*************************************************************
    // Overdue tasks
    //*************************************************************
    
    public final static int INT_OVERDUE_TASKS_NEVER       = 0;
    /**
     * Int forms of the overdue-task options. They carry the same numbers as the string forms
     * stored in preferences below.
     */
    public final static int INT_OVERDUE_TASKS_ALL_DAYS    = 1;
    public final static int INT_OVERDUE_TASKS_TODAY       = 2;

    /**
     * String forms stored under the *_SHOW_OVERDUE_TASKS keys. The default differs per view; for
     * example, the day view uses ALL_DAYS and the month grid uses NEVER.
     */
    public final static String OVERDUE_TASKS_NEVER        = "0";
    public final static String OVERDUE_TASKS_ALL_DAYS     = "1";
    public final static String OVERDUE_TASKS_TODAY        = "2";

    //*************************************************************
    // Undated tasks
    //*************************************************************
    
    public final static int INT_UNDATED_TASKS_NEVER       = 0;
    /**
     * Int forms of the undated-task options, with the same numbers as the string forms below.
     */
    public final static int INT_UNDATED_TASKS_ALL_DAYS    = 1;
    public final static int INT_UNDATED_TASKS_TODAY       = 2;

    /**
     * String forms stored under the *_SHOW_UNDATED_TASKS keys. The defaults vary by view, as with
     * the overdue options.
     */
    public final static String UNDATED_TASKS_NEVER        = "0";
    public final static String UNDATED_TASKS_ALL_DAYS     = "1";
    public final static String UNDATED_TASKS_TODAY        = "2";

    //*************************************************************
    // Color
    //*************************************************************

    public final static String EVENT_COLOR_CALENDAR     = "0";
    /**
     * Values of EVENT_COLOR and EVENT_PI_COLOR; both default to the calendar option.
     */
    public final static String EVENT_COLOR_CATEGORY     = "1";

    /**
     * The category color and overdue color options each choose between coloring the background
     * ("0") and coloring the text ("1"). Background is the default for all of them.
     */
    public final static String EVENT_CATEGORY_COLOR_BG   = "0";
    public final static String EVENT_CATEGORY_COLOR_TEXT = "1";

    public final static String TASK_OVERDUE_COLOR_BG     = "0";
    public final static String TASK_OVERDUE_COLOR_TEXT   = "1";

    public final static String TASK_CATEGORY_COLOR_BG   = "0";
    public final static String TASK_CATEGORY_COLOR_TEXT = "1";
    
    //*************************************************************
    // Privacy
    //*************************************************************

    public final static String PRIVACY_INDICATION_ICON          = "0";
    /**
     * Values of PRIVACY_INDICATION; the default is the icon.
     */
    public final static String PRIVACY_INDICATION_COLOR         = "1";
    public final static String PRIVACY_INDICATION_ICON_COLOR    = "2";

    /**
     * Values of PRIVACY_DEFAULT and PRIVACY_DEFAULT_NON_WORKING; both default to normal.
     */
    public final static String PRIVACY_DEFAULT_NORMAL           = "0";
    public final static String PRIVACY_DEFAULT_PERSONAL         = "1";
    public final static String PRIVACY_DEFAULT_PRIVATE          = "2";
    public final static String PRIVACY_DEFAULT_CONFIDENTIAL     = "3";
    
    //*************************************************************
    // Recurrence logic
    //*************************************************************
    
    public final static String TASK_RECUR_LOGIC_DUE             = "0";
    /**
     * Values of TASK_RECUR_LOGIC; the default is the due option.
     */
    public final static String TASK_RECUR_LOGIC_COMPLETED       = "1";
    public final static String TASK_RECUR_LOGIC_START           = "2";

    //*************************************************************
    // Task display logic
    //*************************************************************

    public final static String TASK_SHOW_TIME_ALWAYS            = "0";
    /**
     * Values of TASK_SHOW_TIME_V2; setDefaults stores OPTIONAL_OFF.
     */
    public final static String TASK_SHOW_TIME_NEVER             = "1";
    public final static String TASK_SHOW_TIME_OPTIONAL_ON       = "2";
    public final static String TASK_SHOW_TIME_OPTIONAL_OFF      = "3";

    //*************************************************************
    // Delete completed tasks
    //*************************************************************

    public final static String TASK_AUTO_DELETE_COMPLETED_NEVER         = "0";
    /**
     * Values of TASK_AUTO_DELETE_COMPLETED; the default is never.
     */
    public final static String TASK_AUTO_DELETE_COMPLETED_ON_CLOSE      = "1";
    public final static String TASK_AUTO_DELETE_COMPLETED_ON_COMPLETION = "2";
    public final static String TASK_AUTO_DELETE_COMPLETED_AFTER_15_DAYS = "3";
    public final static String TASK_AUTO_DELETE_COMPLETED_AFTER_30_DAYS = "4";
    public final static String TASK_AUTO_DELETE_COMPLETED_AFTER_60_DAYS = "5";
    public final static String TASK_AUTO_DELETE_COMPLETED_AFTER_90_DAYS = "6";
    
    //*************************************************************
    // Contacts
    //*************************************************************

    public final static String CONTACT_SORT_ORDER_FIRST         = "0";
    /**
     * Values of CONTACT_SORT_ORDER and CONTACT_DISPLAY_ORDER; the defaults are first name and the
     * default display order.
     */
    public final static String CONTACT_SORT_ORDER_LAST          = "1";
    public final static String CONTACT_DISPLAY_ORDER_DEFAULT    = "0";
    public final static String CONTACT_DISPLAY_ORDER_FIRST_LAST = "1";
    public final static String CONTACT_DISPLAY_ORDER_LAST_FIRST = "2";

    //*************************************************************
    // Orientation
    //*************************************************************

    public final static String ORIENTATION_SENSOR               = "0";
    /**
     * Values stored under the ORIENTATION_* keys. getOrientation maps them to ActivityInfo
     * constants.
     */
    public final static String ORIENTATION_PORTRAIT             = "1";
    public final static String ORIENTATION_LANDSCAPE            = "2";

    /**
     * Per-view orientation keys, each defaulting to ORIENTATION_SENSOR in setDefaults.
     */
    public final static String ORIENTATION_AGENDA               = "OrientationAgenda";
    public final static String ORIENTATION_CONTACT              = "OrientationContact";
    public final static String ORIENTATION_MONTH                = "OrientationMonth";
    public final static String ORIENTATION_DAY                  = "OrientationDay";
    public final static String ORIENTATION_WEEK                 = "OrientationWeek";
    public final static String ORIENTATION_TODAY                = "OrientationToday";
    public final static String ORIENTATION_TASK                 = "OrientationTask";

    //*************************************************************
    // Widgets
    //*************************************************************

    public final static int WIDGET_MODE_LIST            = 0;
    public final static int WIDGET_MODE_GRID            = 1;

    public final static int WIDGET_ORIENTATION_SENSOR               = 0;
    public final static int WIDGET_ORIENTATION_PORTRAIT             = 1;

    //*************************************************************
    // Data
    //*************************************************************

    public static final int CUSTOM_COLORS      = 5;
    /**
     * Access level threshold. initCalendarInfo marks a calendar editable when its provider access
     * value is at least 500.
     */
    public static final int CALENDARS_CONTRIBUTOR_ACCESS = 500;

    //*************************************************************
    // Instance data
    //*************************************************************

    SharedPreferences mPrefs;
    /**
     * Batch editor shared by the setDefault* methods, importFile and commitDefaults. It stays null
     * until prepareDefaults runs, so calling setDefault* or commitDefaults first throws
     * NullPointerException.
     */
    SharedPreferences.Editor mDefaultsEdit;
    /**
     * Used for the content resolver, the account manager, string resources and database access.
     */
    public Context mCtx;

    //*************************************************************
    // Calendars info
    //*************************************************************

    static Hashtable<Long, String> msCalendarNames = null;
    /**
     * Effective calendar colors keyed by positive calendar id. Each value is read from the
     * per-calendar preference, so a color chosen by the user wins over the provider's color.
     */
    static Hashtable<Long, Integer> msCalendarColors = null;
    /**
     * The color the calendar provider reported, kept apart from the effective color above.
     */
    static Hashtable<Long, Integer> msCalendarDefaultColors = null;
    /**
     * Owner account per calendar, taken from the provider's ownerAccount column.
     */
    static Hashtable<Long, String> msCalendarOwners = null;
    /**
     * Has an entry only for calendars whose provider row has a time zone column with a non-null
     * value.
     */
    static Hashtable<Long, String> msCalendarTimezones = null;
    /**
     * True when the calendar's access level reaches CALENDARS_CONTRIBUTOR_ACCESS.
     */
    static Hashtable<Long, Boolean> msCalendarEditable = null;

    //*************************************************************
    // Support functions
    //*************************************************************

    public static String monthViewDayVisibleKey( Context ctx ) {
        // Portrait and landscape keep separate flags, so the month view can remember different
        // choices per orientation. Both default to true in setDefaults.
        return Utils.isPortrait(ctx) ? LAST_MONTH_VIEW_DAY_VISIBLE_PORTRAIT : LAST_MONTH_VIEW_DAY_VISIBLE_LANDSCAPE;
    }

    /**
     * Scans every stored key rather than the calendar cache, so ids seen in earlier runs are
     * included even if the provider no longer lists them. With bVisibleOnly, only keys whose
     * boolean is true count.
     */
    public long[] getCalendarIds(boolean bVisibleOnly) {
        Vector<Long> vIds = new Vector<Long>();
        Map<String, ?> all = mPrefs.getAll();
        Iterator<String> e = all.keySet().iterator();
        while(e.hasNext()) {
            String key = e.next();
            // Any key starting with the visibility prefix is treated as a calendar entry; the rest
            // of the key is taken as the id.
            if(key.startsWith(CALENDAR_GOOGLE_VISIBLE)) {
                if(bVisibleOnly) {
                    if(getBoolean(key)) {
                        // For example, the key CalendarGoogleVisible12 yields 12 through
                        // Utils.strToLong.
                        long id = Utils.strToLong(key.substring(CALENDAR_GOOGLE_VISIBLE.length()));
                        vIds.add(new Long(id));
                    }
                } else {
                    long id = Utils.strToLong(key.substring(CALENDAR_GOOGLE_VISIBLE.length()));
                    vIds.add(new Long(id));
                }
            }
        }
        // Copies the ids into a primitive array. The order follows the preference map's key
        // iteration, so callers should not rely on any particular order.
        long[] aIds = new long[vIds.size()];
        for(int i = 0; i < vIds.size(); i++) {
            aIds[i] = vIds.elementAt(i).longValue();
        }
        return( aIds );
    }

    /**
     * Builds a label for a calendar picker: the calendar name, then a color swatch drawn as an
     * inline image. Id 0 stands for the app's own calendar and uses a string resource and
     * Utils.getColorPICalendar instead of the cache.
     */
    public static CharSequence getCalendarCharSequence( Context ctx, long id, float fFontScale) {
        String strCal = "";
        if( id == 0 ) {
            strCal = ctx.getString( R.string.label_settings_calendar_pi );
        } else {
            strCal = getCalendarName(id);
        }
        // A calendar missing from the cache gives a null name; it is shown as an empty label
        // instead of failing.
        if( strCal == null ) strCal = "";
        SpannableStringBuilder ssb = new SpannableStringBuilder( strCal );
        int nColor = 0;
        if( id == 0 ) {
            nColor = Utils.getColorPICalendar();
        } else {
            nColor = getCalendarColor(id);
        }
        // A color of 0 means either that the calendar is missing from the cache or that the color
        // really is 0; in both cases no swatch is added.
        if( nColor != 0 ) {
            ssb.append( "  " );
            ColorPicker.ColorPickerDrawable d0 = new ColorPicker.ColorPickerDrawable( nColor );
            // The height is the scaled default paint text size divided by 1.5, doubled and then
            // multiplied by the font scale. For example, a scaled size of 24 with scale 1 gives 32
            // pixels high and 48 wide.
            int nDimension = (int)(Utils.scale(new Paint().getTextSize()) / 1.5f * 2 * fFontScale);
            d0.setSize( (int)(nDimension * 1.5), nDimension );
            d0.setBounds(0, 0, d0.getIntrinsicWidth(), d0.getIntrinsicHeight());
            // The second of the two appended spaces is replaced by the image span, so the first
            // space stays as a gap between the name and the swatch.
            ssb.setSpan(new ImageSpan(d0, ImageSpan.ALIGN_BASELINE), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return( ssb );
    }

    /**
     * Negative ids are folded to positive before lookup. Returns null when the cache is unbuilt or
     * lacks the id, and logs that only when app logging is on.
     */
    public static String getCalendarName(long id) {
        // For example, both -7 and 7 look up calendar 7.
        if( id < 0 ) id = -id;
        String strResult = null;
        if( msCalendarNames != null && msCalendarNames.containsKey( id ) ) {
            strResult = msCalendarNames.get(id);
        } else {
            if( Utils.log() ) Log.i("PI", "Calendar names are empty!");
        }
        return( strResult );
    }

    /**
     * Same lookup pattern as getCalendarName, over the owners cache; returns null when there is no
     * entry.
     */
    public static String getCalendarOwner(long id) {
        if( id < 0 ) id = -id;
        String strResult = null;
        if( msCalendarOwners != null && msCalendarOwners.containsKey( id ) ) {
            strResult = msCalendarOwners.get(id);
        } else {
            if( Utils.log() ) Log.i("PI", "Calendar owners are empty!");
        }
        return( strResult );
    }

    /**
     * Returns null for calendars without a provider time zone, not only for unknown ids.
     */
    public static String getCalendarTimezone(long id) {
        if( id < 0 ) id = -id;
        String strResult = null;
        if( msCalendarTimezones != null && msCalendarTimezones.containsKey( id ) ) {
            strResult = msCalendarTimezones.get(id);
        } else {
            if( Utils.log() ) Log.i("PI", "Calendar timezones are empty!");
        }
        return( strResult );
    }

    /**
     * Returns the provider's own color, ignoring any user override; 0 when there is no entry.
     */
    public static int getCalendarDefaultColor(long id) {
        if( id < 0 ) id = -id;
        int iResult = 0;
        if( msCalendarDefaultColors != null && msCalendarDefaultColors.containsKey( id ) ) {
            iResult = msCalendarDefaultColors.get(id);
        } else {
            if( Utils.log() ) Log.i("PI", "Calendar default colors are empty!");
        }
        return( iResult );
    }

    /**
     * Returns the effective color with full alpha forced on, or 0 when there is no entry. Unlike
     * the other getters, the miss is logged without checking Utils.log.
     */
    public static int getCalendarColor(long id) {
        if( id < 0 ) id = -id;
        int iResult = 0;
        if( msCalendarColors != null && msCalendarColors.containsKey( id ) ) {
            iResult = msCalendarColors.get(id);
            // Sets the top byte. For example, a stored 0x003366CC becomes 0xFF3366CC.
            iResult = iResult | 0xFF000000;
        } else {
            Log.i("PI", "Calendar colors are empty!");
        }
        return( iResult );
    }

    /**
     * A calendar that is not in the cache counts as not editable.
     */
    public static boolean getCalendarEditable(long id) {
        if( id < 0 ) id = -id;
        boolean bResult = false;
        if( msCalendarEditable != null && msCalendarEditable.containsKey( id ) ) {
            bResult = msCalendarEditable.get(id);
        } else {
            if( Utils.log() ) Log.i("PI", "Calendar editables are empty!");
        }
        return( bResult );
    }

    /**
     * Updates both the shared cache and the per-calendar color preference. If the cache has not
     * been built yet, the put throws, the catch swallows it, and the preference is not written
     * either.
     */
    public static void setCalendarColor( Context ctx, long id, int color ) {
        if( id < 0 ) id = -id;
        try {
            msCalendarColors.put(id, color);
            AppPreferences prefs = new AppPreferences( ctx, false );
            prefs.setInt(COLOR_CALENDAR_ANDROID + id, color);
        } catch( Exception e ) {}
    }

    /**
     * Drops five of the caches so the guard in initCalendarInfo lets the rebuild run. The
     * default-color table is not cleared here, but the rebuild replaces it anyway.
     */
    public void updateCachedCalendars() {
        msCalendarNames = null;
        msCalendarColors = null;
        msCalendarOwners = null;
        msCalendarTimezones = null;
        msCalendarEditable = null;
        initCalendarInfo();
    }

    /**
     * Builds the static caches from one query on the calendar provider. Visibility and color
     * preferences are seeded for each calendar only if they do not exist yet. Calls made after a
     * completed build return at once until updateCachedCalendars clears the tables.
     */
    public void initCalendarInfo() {

        // The default-color table is not part of this guard; it is recreated whenever the others
        // are.
        if( msCalendarNames != null && msCalendarColors != null && msCalendarOwners != null && msCalendarTimezones != null &&
                msCalendarEditable != null )
            return;

        Log.i("PI", "Device timezone " + TimeZone.getDefault().getID() );

        // The tables are assigned before the query. If the query fails, they stay non-null but
        // incomplete, and later calls return at the guard without retrying.
        msCalendarNames = new Hashtable<Long, String>();
        msCalendarOwners = new Hashtable<Long, String>();
        msCalendarTimezones = new Hashtable<Long, String>();
        msCalendarColors = new Hashtable<Long, Integer>();
        msCalendarDefaultColors = new Hashtable<Long, Integer>();
        msCalendarEditable = new Hashtable<Long, Boolean>();
        Cursor cursor = null;
        try {
            // The provider authority comes from Utils.getCalendarContentProvider, so the same code
            // reads whichever calendar provider that method names.
            Uri uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/calendars");
            cursor = mCtx.getContentResolver().query(uri, TableCalendarAndroid.CALENDAR_FIELDS, null, null, null);
            String strName = "";

            Vector<Long> vUpdateColors = new Vector<Long>();

            // Work out all the calendars locally
            if (cursor != null && cursor.moveToFirst()) {
                int iName = cursor.getColumnIndex(TableCalendarAndroid.CALENDAR_FIELD_NAME);
                int iId = cursor.getColumnIndex("_id");
                int iColor = cursor.getColumnIndex(TableCalendarAndroid.CALENDAR_FIELD_COLOR);
                int iAccess = cursor.getColumnIndex(TableCalendarAndroid.CALENDAR_FIELD_ACCESS);
                int iOwner = cursor.getColumnIndex("ownerAccount");
                int iTimezone = cursor.getColumnIndex(TableCalendarAndroid.CALENDAR_FIELD_TIMEZONE);
                int iSelected = cursor.getColumnIndex(TableCalendarAndroid.CALENDAR_FIELD_SELECTED);
                do {
                    strName = cursor.getString(iName);
                    String strId = cursor.getString(iId);
                    int iColorValue = cursor.getInt(iColor);
                    int iAccessValue = cursor.getInt(iAccess);
                    String strOwner = cursor.getString(iOwner);
                    // getColumnIndex returns -1 when the column is absent from the projection
                    // result, and reading index -1 would fail, so the time zone is left null
                    // instead.
                    String strTimezone = (iTimezone == -1 ? null : cursor.getString(iTimezone));
                    int iSelectedValue = cursor.getInt(iSelected);

                    // Rows without a name are skipped entirely: they get no cache entries and no
                    // seeded preferences.
                    if( strName != null ) {
                        // Seeds visibility from the provider's selected flag only on first sight,
                        // so a later user toggle is never overwritten here.
                        if( !mPrefs.contains(AppPreferences.CALENDAR_GOOGLE_VISIBLE + strId) ) {
                            setBoolean(AppPreferences.CALENDAR_GOOGLE_VISIBLE + strId, iSelectedValue == 1);
                        }
                        msCalendarNames.put(Utils.strToLong(strId), strName);
                        // For example, an access value of 700 gives true and 200 gives false,
                        // against the threshold of 500.
                        msCalendarEditable.put(Utils.strToLong(strId), iAccessValue >= CALENDARS_CONTRIBUTOR_ACCESS);
                        msCalendarDefaultColors.put(Utils.strToLong(strId), iColorValue);
                        // The provider color becomes the stored color only once; after that the
                        // preference is the source of the effective color.
                        if( !mPrefs.contains(AppPreferences.COLOR_CALENDAR_ANDROID + strId) ) {
                            setInt(AppPreferences.COLOR_CALENDAR_ANDROID + strId, iColorValue);
                        }
                        // Reads back from preferences rather than using iColorValue, so a
                        // user-chosen color replaces the provider's color in the cache.
                        msCalendarColors.put(Utils.strToLong(strId), getInt(AppPreferences.COLOR_CALENDAR_ANDROID + strId));
                        msCalendarOwners.put(Utils.strToLong(strId), strOwner);
                        if( strTimezone != null ) {
                            msCalendarTimezones.put(Utils.strToLong(strId), strTimezone);
                        }
                        if( Utils.log() ) {
                            Log.i("PI", "Google Calendar \"" + strName + "\", " + "timezone " + strTimezone);
                        }
                    }

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            Enumeration<Long> e = vUpdateColors.elements();
            while(e.hasMoreElements()) {
                long id = e.nextElement().longValue();
                setCalendarColor( mCtx, id, getInt(COLOR_CALENDAR_ANDROID + id) );
            }

        } catch (Exception e) {
            // Failures are only logged, and only when app logging is on. The caller sees no error.
            if (Utils.log()) {
                Log.e("PI", e.toString());
            }
        } finally {
            // The cursor is normally closed after the loop. This covers the path where an
            // exception skips that close.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    //*************************************************************
    // Public functions
    //*************************************************************

    public AppPreferences( Context ctx ) {
        // Writes first-run defaults, which also builds the calendar caches.
        this( ctx, true );
    }

    /**
     * With bSetDefaults false, nothing is written except the visibility and color seeding that
     * initCalendarInfo does; the calendar caches are still built.
     */
    public AppPreferences( Context ctx, boolean bSetDefaults ) {
        mCtx = ctx;
        // Uses the application context so that the preference store is always the same one, no
        // matter which component passed the context.
        mPrefs = PreferenceManager.getDefaultSharedPreferences( ctx.getApplicationContext() );
        if( bSetDefaults ) {
            setDefaults();
        } else {
            initCalendarInfo();
        }
    }
    
    /**
     * Must run before any setDefault* call or commitDefaults. Calling it again drops anything
     * queued on the previous editor that was not yet committed.
     */
    public void prepareDefaults() {
        // Defaults are collected in one editor and written by commitDefaults()
        mDefaultsEdit = mPrefs.edit();
    }

    /**
     * Synchronized on this instance so a second call on the same object cannot swap mDefaultsEdit
     * in the middle of a batch. Each setDefault* call checks the stored values, not the pending
     * batch, so a key queued twice keeps the later value.
     */
    public synchronized void setDefaults() {

        prepareDefaults();

        setDefaultInt( LAST_OPENED_VIEW, MainActivity.VIEW_TASK );
        setDefaultString( LAST_STATUS_FILTER, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_ACTIVE, 0, 0).toString() );
        setDefaultString( LAST_CATEGORY_FILTER, (new BaseMainView.CategoryFilterInfo()).toString() );
        setDefaultString( LAST_CONTACT_ACCOUNT_FILTER, (new MainViewContact.ContactAccountFilterInfo()).toString() );
        setDefaultLong( LAST_CONTACT_GROUP_FILTER, 0 );
        // Evaluated on every call, but queued only on first run, so the stored date is the moment
        // the key was first created.
        setDefaultLong( LAST_SELECTED_DATE, System.currentTimeMillis() );
        setDefaultBoolean( LAST_MONTH_VIEW_DAY_VISIBLE_PORTRAIT, true );
        setDefaultBoolean( LAST_MONTH_VIEW_DAY_VISIBLE_LANDSCAPE, true );
        setDefaultInt( LAST_CALENDAR_VIEW, MainActivity.VIEW_EVENT_AGENDA );
        setDefaultInt( LAST_CONTACT_SCROLL_POS, 0 );
        setDefaultBoolean( LAST_CONTACT_STARRED, false );

        // For CUSTOM_COLORS = 5, this queues CustomColor0 to CustomColor4 and CustomColorModified0
        // to CustomColorModified4.
        for( int i = 0; i < CUSTOM_COLORS; i++ ) {
            setDefaultInt( CUSTOM_COLOR + i, Color.BLACK );
            setDefaultLong( CUSTOM_COLOR_MODIFIED + i, 0 );
        }

        setDefaultLong( TEMPLATE_DEFAULT_EVENT, 0 );
        setDefaultLong( TEMPLATE_DEFAULT_TASK, 0 );

        setDefaultString( TASK_VISIBLE_FIELDS, "" );
        setDefaultString( EVENT_VISIBLE_FIELDS, "" );

        setDefaultBoolean( SHOW_COMPLETED, true );
        setDefaultBoolean( TASK_PARENT_COMPLETE, false );
        setDefaultBoolean( COMMON_DATE_SELECTOR_BUTTONS_EX, true  );
        setDefaultBoolean( COMMON_EDIT_ON_TAP, false );
        setDefaultBoolean( COMMON_LOG, false );
        setDefaultBoolean( COMMON_DATE_SELECTOR_SINGLE_TAP, false );
        setDefaultBoolean( COMMON_SEARCH_MENU, false );
        setDefaultBoolean( COMMON_EDIT_IN_CALENDAR, false );
        setDefaultString( COMMON_FIRST_ALLDAY, "0" );
        setDefaultString( COMMON_FIRST_OTHERS, "0" );
        setDefaultBoolean( COMMON_USE_TABLET, Utils.isTabletHardware() );
        setDefaultBoolean( COMMON_DISABLE_AUTOSCALE, false );

        // The calendar fallback below needs the provider data, and the visibility and color
        // seeding is committed immediately by initCalendarInfo, independent of this batch.
        initCalendarInfo();
        MainDbInterface db = new MainDbInterface( mCtx );
        // getLong returns 0 for a missing key, so on first run this asks the table for id 0 before
        // falling back to any calendar.
        ModelCalendar calendar = db.mTblCalendar.get( getLong(CALENDAR_DEFAULT_EVENT) );
        if( calendar == null ) {
            calendar = db.mTblCalendar.getAny();
            if( calendar != null ) setLong( CALENDAR_DEFAULT_EVENT, calendar.getId() );
        }
        calendar = db.mTblCalendar.get( getLong(CALENDAR_DEFAULT_TASK) );
        if( calendar == null ) {
            calendar = db.mTblCalendar.getAny();
            if( calendar != null ) setLong( CALENDAR_DEFAULT_TASK, calendar.getId() );
        }
        // Queued after the fallback: queued before it, the batch's 0 would overwrite it on commit.
        setDefaultLong( CALENDAR_DEFAULT_EVENT, 0 );
        setDefaultLong( CALENDAR_DEFAULT_TASK, 0 );
        setDefaultBoolean( CALENDAR_IGNORE_PERMISSIONS, false );

        setDefaultBoolean( SYNC_SHOW_BUTTON, true );

        // The default sort is a single ascending sort on subject, stored as text through
        // vectorToString.
        Vector<SortOrderInfo> vSortOrder = new Vector<SortOrderInfo>();
        vSortOrder.add( new SortOrderInfo("subject", true) );
        setDefaultString( TASK_SORT_ORDER, SortOrderInfo.vectorToString(vSortOrder) );
        setDefaultString( TASK_RECUR_LOGIC, TASK_RECUR_LOGIC_DUE );
        setDefaultString( TASK_SHOW_TIME_V2, TASK_SHOW_TIME_OPTIONAL_OFF );
        setDefaultString( TASK_CATEGORY_COLOR, TASK_CATEGORY_COLOR_BG );
        setDefaultString( TASK_AUTO_DELETE_COMPLETED, TASK_AUTO_DELETE_COMPLETED_NEVER );
        // 8 * 60 * 60 * 1000 is 28,800,000 ms and 17 * 60 * 60 * 1000 is 61,200,000 ms.
        setDefaultLong( TASK_START_TIME, 8 * 60 * 60 * 1000 );
        setDefaultLong( TASK_END_TIME, 17 * 60 * 60 * 1000 );
        setDefaultString( TASK_HIDE_FUTURE, "0" );
        setDefaultBoolean( TASK_HIDE_FUTURE_DUE, false );
        setDefaultBoolean( TASK_GROUP_EXPANDED, true );
        setDefaultBoolean( TASK_GROUP_NUMBER, true );
        setDefaultString( TASK_OVERDUE_COLOR, TASK_OVERDUE_COLOR_BG );
        setDefaultBoolean( TASK_SHOW_ICONS, true );
        setDefaultBoolean( TASK_START_DATE, true );
        setDefaultBoolean( TASK_END_DATE, true );

        setDefaultString( CONTACT_SORT_ORDER, CONTACT_SORT_ORDER_FIRST );
        setDefaultString( CONTACT_DISPLAY_ORDER, CONTACT_DISPLAY_ORDER_DEFAULT );
        // Committed right away with setString, not batched. It is chosen once: the first account
        // of the type queried, otherwise the first account from AccountTypeManager, otherwise an
        // empty string.
        if( !mPrefs.contains(CONTACT_DEFAULT_ACCOUNT) ) {
            Account[] accounts = AccountManager.get(mCtx).getAccountsByType("com.google");
            if( accounts.length > 0 ) {
                setString( CONTACT_DEFAULT_ACCOUNT, accounts[0].name );
            } else {
                List<AccountWithDataSet> acc = AccountTypeManager.getInstance(mCtx).getAccounts(true);
                if( acc.size() > 0 ) {
                    setString( CONTACT_DEFAULT_ACCOUNT, acc.get(0).name );
                } else {
                    setString( CONTACT_DEFAULT_ACCOUNT, "" );
                }
            }
        }
        // The empty value is committed before the lookup, so the key exists, and this block is
        // skipped on later runs, even when no account matches or the query returns nothing.
        if( !mPrefs.contains(CONTACT_DEFAULT_GROUP) ) {
            setString( CONTACT_DEFAULT_GROUP, "" );
            Account account = getAccountByName(getString(CONTACT_DEFAULT_ACCOUNT));
            if( account != null ) {
                // Queries the contacts provider for groups of the default account's name and type,
                // and keeps only the _ID of the first row returned.
                Cursor c = mCtx.getContentResolver().query( ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID},
                        ContactsContract.Groups.ACCOUNT_NAME + " = ? AND " + ContactsContract.Groups.ACCOUNT_TYPE + " = ?",
                        new String[]{account.name, account.type}, null );
                if( c != null ) {
                    if( c.moveToFirst() ) {
                        long groupId = c.getLong(0);
                        setString( CONTACT_DEFAULT_GROUP, "" + groupId );
                    }
                    c.close();
                }
            }
        }
        // Devices whose Build.MANUFACTURER equals the string constant here show ungrouped contacts
        // by default; all others do not.
        boolean bKindle = Build.MANUFACTURER.equals("Amazon");
        setDefaultBoolean( CONTACT_SHOW_UNGROUPED, bKindle );
        setDefaultBoolean( CONTACT_IGNORE_PERMISSIONS, false );

        setDefaultString( FONT_DAY, FONT_NORMAL );
        setDefaultString( FONT_DAY_SIMPLE, FONT_NORMAL );
        setDefaultString( FONT_WEEK, FONT_SMALLER );
        setDefaultString( FONT_WEEK_HORIZONTAL, FONT_SMALL );
        setDefaultString( FONT_MONTH, FONT_NORMAL );
        setDefaultString( FONT_AGENDA, FONT_NORMAL );
        setDefaultString( FONT_TASK, FONT_NORMAL );
        setDefaultString( FONT_TODAY, FONT_NORMAL );
        setDefaultString( FONT_CONTACT, FONT_NORMAL );

        // Each call queues the value from getDefaultColor for that key. COLOR_CALENDAR_PI gets 0
        // and COLOR_TASK_NONE is not queued here.
        setDefaultColor( COLOR_WORK );
        setDefaultColor( COLOR_NON_WORK );
        setDefaultColor( COLOR_WORKDAY );
        setDefaultColor( COLOR_WEEKEND );
        setDefaultColor( COLOR_TODAY );
        setDefaultColor( COLOR_OVERDUE );
        setDefaultColor( COLOR_TASK_TOP );
        setDefaultColor( COLOR_TASK_HIGH );
        setDefaultColor( COLOR_TASK_LOW );
        setDefaultColor( COLOR_TASK_NORMAL );
        setDefaultColor( COLOR_PERSONAL );
        setDefaultColor( COLOR_PRIVATE );
        setDefaultColor( COLOR_CONFIDENTIAL );
        setDefaultColor( COLOR_CALENDAR_PI );
        setDefaultColor( COLOR_MV_SELECTED );

        setDefaultBoolean( TOOLBAR_SHOW_TOOLBAR, true );
        // Stored as the string "6", unlike the int-valued keys, so readers must use getString for
        // it.
        setDefaultString( TOOLBAR_SCROLL_PAGE_SIZE, "6" );
        setDefaultBoolean( TOOLBAR_SHOW_CONTACTS, true );
        setDefaultBoolean( TOOLBAR_SHOW_EVENT_DAY, true );
        setDefaultBoolean( TOOLBAR_SHOW_EVENT_WEEK, true );
        setDefaultBoolean( TOOLBAR_SHOW_EVENT_MONTH, true );
        setDefaultBoolean( TOOLBAR_SHOW_EVENT_AGENDA, true );
        setDefaultBoolean( TOOLBAR_SHOW_EVENT_TODAY, true );
        setDefaultBoolean( TOOLBAR_SHOW_TASKS, true );

        setDefaultBoolean( MENU_GOTO_TODAY_TOMORROW, false );
        setDefaultBoolean( MENU_GOTO_DATE, false );
        setDefaultBoolean( MENU_TASKS_SYNC, false );

        setDefaultString( ORIENTATION_CONTACT, ORIENTATION_SENSOR );
        setDefaultString( ORIENTATION_DAY, ORIENTATION_SENSOR );
        setDefaultString( ORIENTATION_WEEK, ORIENTATION_SENSOR );
        setDefaultString( ORIENTATION_MONTH, ORIENTATION_SENSOR );
        setDefaultString( ORIENTATION_AGENDA, ORIENTATION_SENSOR );
        setDefaultString( ORIENTATION_TODAY, ORIENTATION_SENSOR );
        setDefaultString( ORIENTATION_TASK, ORIENTATION_SENSOR );

        // 28,800,000 and 61,200,000 are the same values TASK_START_TIME and TASK_END_TIME get
        // above, applied to every weekday including the weekend.
        setDefaultLong( CALENDAR_WORK_MONDAY_START, 28800000);
        setDefaultLong( CALENDAR_WORK_MONDAY_END, 61200000 );
        setDefaultLong( CALENDAR_WORK_TUESDAY_START, 28800000 );
        setDefaultLong( CALENDAR_WORK_TUESDAY_END, 61200000 );
        setDefaultLong( CALENDAR_WORK_WEDNESDAY_START, 28800000 );
        setDefaultLong( CALENDAR_WORK_WEDNESDAY_END, 61200000 );
        setDefaultLong( CALENDAR_WORK_THURSDAY_START, 28800000 );
        setDefaultLong( CALENDAR_WORK_THURSDAY_END, 61200000 );
        setDefaultLong( CALENDAR_WORK_FRIDAY_START, 28800000 );
        setDefaultLong( CALENDAR_WORK_FRIDAY_END, 61200000 );
        setDefaultLong( CALENDAR_WORK_SATURDAY_START, 28800000 );
        setDefaultLong( CALENDAR_WORK_SATURDAY_END, 61200000 );
        setDefaultLong( CALENDAR_WORK_SUNDAY_START, 28800000 );
        setDefaultLong( CALENDAR_WORK_SUNDAY_END, 61200000 );

        setDefaultString( CALENDAR_FIRST_WEEKDAY, "1" );
        setDefaultBoolean( CALENDAR_WORKDAY_MONDAY, true );
        setDefaultBoolean( CALENDAR_WORKDAY_TUESDAY, true );
        setDefaultBoolean( CALENDAR_WORKDAY_WEDNESDAY, true );
        setDefaultBoolean( CALENDAR_WORKDAY_THURSDAY, true );
        setDefaultBoolean( CALENDAR_WORKDAY_FRIDAY, true );
        setDefaultBoolean( CALENDAR_WORKDAY_SATURDAY, false );
        setDefaultBoolean( CALENDAR_WORKDAY_SUNDAY, false );

        setDefaultString( EVENT_COLOR, EVENT_COLOR_CALENDAR );
        setDefaultBoolean( EVENT_PAST_ITALIC, true );
        setDefaultString( EVENT_PI_COLOR, EVENT_COLOR_CALENDAR );
        setDefaultString( EVENT_CATEGORY_COLOR, EVENT_CATEGORY_COLOR_BG );
        setDefaultString( EVENT_DEFAULT_ALARM, "15" );
        setDefaultBoolean( EVENT_SHOW_IN_SELECTOR, true );
        setDefaultString( EVENT_DURATION, "30" );
        setDefaultBoolean( EVENT_SHOW_YEARS, true );
        setDefaultString( EVENT_SHOW_TASKS_LOGIC, TASKS_LOGIC_IN_PROGRESS );
        setDefaultBoolean( EVENT_SHOW_ICONS, true );

        setDefaultString( EVENT_DAY_VIEW_MODE, EVENT_DAY_VIEW_MODE_CLASSIC );
        setDefaultBoolean( EVENT_DAY_SHOW_NON_WORKING, true );
        setDefaultString( EVENT_DAY_TIME_GRID_SCALE, "30" );
        setDefaultBoolean( EVENT_DAY_SHOW_TASKS, false );
        setDefaultString( EVENT_DAY_SHOW_OVERDUE_TASKS, OVERDUE_TASKS_ALL_DAYS );
        setDefaultString( EVENT_DAY_SHOW_UNDATED_TASKS, UNDATED_TASKS_ALL_DAYS );
        setDefaultString( EVENT_DAY_SCROLL_TO, EVENT_DAY_SCROLL_TO_CUR_TIME );
        setDefaultBoolean( EVENT_DAY_SHOW_DAY_NUMBER, false );
        setDefaultBoolean( EVENT_DAY_SHOW_WEEK_NUMBER, false );
        setDefaultBoolean( EVENT_DAY_SHOW_TIMELINE, true );

        setDefaultString( EVENT_WEEK_VIEW_MODE, EVENT_WEEK_VIEW_MODE_7_DAY_CLASSIC );
        setDefaultBoolean( EVENT_WEEK_SHOW_TIMELINE, true );
        setDefaultBoolean( EVENT_WEEK_SHOW_TASKS, false );
        setDefaultString( EVENT_WEEK_SHOW_OVERDUE_TASKS, OVERDUE_TASKS_TODAY );
        setDefaultString( EVENT_WEEK_SHOW_UNDATED_TASKS, UNDATED_TASKS_TODAY );
        setDefaultString( EVENT_WEEK_TIME_GRID_SCALE, "60" );
        setDefaultBoolean( EVENT_WEEK_SCROLL_BY_WEEKS, true );
        setDefaultString( EVENT_WEEK_FIRST_DAY, EVENT_WEEK_FIRST_DAY_WORKDAY );
        setDefaultBoolean( EVENT_WEEK_SHOW_DATE, true );
        setDefaultBoolean( EVENT_WEEK_SHOW_WEEK_NUMBER, false );
        setDefaultBoolean( EVENT_WEEK_SHOW_HEADER, true );
        setDefaultBoolean( EVENT_WEEK_SINGLE_LINE, false );

        // Hardware that Utils.isTabletHardware reports as a tablet gets the MINITEXT month grid;
        // other devices get SIMPLE.
        setDefaultString( EVENT_MONTH_GRID_MODE, Utils.isTabletHardware() ? EVENT_MONTH_GRID_MODE_MINITEXT : EVENT_MONTH_GRID_MODE_SIMPLE );
        setDefaultBoolean( EVENT_MONTH_SHOW_WEEK_NUMBER, false );
        setDefaultBoolean( EVENT_MONTH_SHOW_TASKS, false );
        setDefaultString( EVENT_MONTH_SHOW_OVERDUE_TASKS, OVERDUE_TASKS_ALL_DAYS );
        setDefaultString( EVENT_MONTH_SHOW_UNDATED_TASKS, UNDATED_TASKS_ALL_DAYS );
        setDefaultString( EVENT_MONTH_CUR_DAY_HEIGHT, "40" );
        setDefaultBoolean( EVENT_MONTH_GRID_ALL_DAY, true );
        setDefaultString( EVENT_MONTH_GRID_BOLD_MODE, EVENT_MONTH_GRID_BOLD_MODE_ANY );
        setDefaultBoolean( EVENT_MONTH_GRID_SHOW_TASKS, false );
        setDefaultString( EVENT_MONTH_GRID_SHOW_OVERDUE_TASKS, OVERDUE_TASKS_NEVER );
        setDefaultString( EVENT_MONTH_GRID_SHOW_UNDATED_TASKS, UNDATED_TASKS_NEVER );
        setDefaultBoolean( EVENT_MONTH_SHOW_TIMELINE, true );

        setDefaultString( EVENT_AGENDA_DAYS, "14" );
        setDefaultString( EVENT_AGENDA_SCROLL_BY, EVENT_AGENDA_SCROLL_BY_1_DAY );
        setDefaultBoolean( EVENT_AGENDA_SHOW_EMPTY, false );
        setDefaultBoolean( EVENT_AGENDA_SHOW_TIMELINE, true );
        setDefaultBoolean( EVENT_AGENDA_SHOW_TASKS, false );
        setDefaultString( EVENT_AGENDA_SHOW_OVERDUE_TASKS, OVERDUE_TASKS_TODAY );
        setDefaultString( EVENT_AGENDA_SHOW_UNDATED_TASKS, UNDATED_TASKS_TODAY );
        setDefaultBoolean( EVENT_AGENDA_SHOW_WEEK_NUMBER, false );

        setDefaultString( EVENT_TODAY_SHOW_OVERDUE_TASKS, OVERDUE_TASKS_ALL_DAYS );
        setDefaultString( EVENT_TODAY_SHOW_UNDATED_TASKS, UNDATED_TASKS_NEVER );
        setDefaultBoolean( EVENT_TODAY_SHOW_OVERDUE, true );
        setDefaultBoolean( TODAY_TASKS_EXPANDED, true );
        setDefaultBoolean( TODAY_EVENTS_EXPANDED, true );
        setDefaultBoolean( EVENT_TODAY_SHOW_TIMELINE, true );

        setDefaultString( ALARM_DEFAULT_SNOOZE, "5" );

        setDefaultBoolean( PRIVACY_SHOW_PERSONAL, true );
        setDefaultBoolean( PRIVACY_SHOW_PRIVATE, true );
        setDefaultBoolean( PRIVACY_SHOW_CONFIDENTIAL, true );
        setDefaultString( PRIVACY_INDICATION, PRIVACY_INDICATION_ICON );
        setDefaultString( PRIVACY_DEFAULT, PRIVACY_DEFAULT_NORMAL );
        setDefaultString( PRIVACY_DEFAULT_NON_WORKING, PRIVACY_DEFAULT_NORMAL );

        setDefaultString( ADVANCED_EVENT_TIMEZONE, ADVANCED_EVENT_TIMEZONE_CALENDAR );

        // Queued only when the key is missing, so the stored time stays the first run's time, and
        // doNotExport keeps it out of exports.
        setDefaultLong( REG_INSTALLED, System.currentTimeMillis() );
        setDefaultLong( REG_GOOGLE_CONFIRMED, 0 );
        setDefaultString( REG_CODE, "" );
        setDefaultInt( REG_TRIAL_SERVER, 14);
        setDefaultLong( REG_TRIAL_LAST_CHECK, 0 );
        setDefaultBoolean( REG_FULL_VERSION, false );
        setDefaultBoolean( REG_PURCHASES_INITIALIZED, false );
        setDefaultBoolean( TIP_TASK_VIEW_PROGRESS, false );

        // Writes every queued default in one commit. Keys set earlier through setLong or setString
        // are already stored.
        commitDefaults();
    }

    /**
     * Writes whatever prepareDefaults' editor has queued. setDefaults and importFile each end with
     * this call.
     */
    public void commitDefaults() {
        mDefaultsEdit.commit();
    }

    public Account getAccountByName( String strName ) {
        return(getAccountByName(mCtx, strName));
    }

    /**
     * Searches every account on the device, of any type, and returns the first one whose name
     * equals strName. A null name matches nothing, because equals(null) is false, so the result is
     * null.
     */
    public static Account getAccountByName( Context ctx, String strName ) {
        Account[] accounts = AccountManager.get(ctx).getAccounts();

        Account account = null;
        for( Account acc : accounts ) {
            if( acc.name.equals(strName) ) {
                account = acc;
                break;
            }
        }
        return( account );
    }

    //*******************************************************************************************
    // Set functions
    //*******************************************************************************************

    public static boolean doNotExport( String strKey ) {
        // These keys are omitted from export: view state such as the last view, filters, selected
        // date and month-view flags, plus two registration keys.
        return( strKey.equals(LAST_OPENED_VIEW) || strKey.equals(LAST_STATUS_FILTER) || strKey.equals(LAST_CATEGORY_FILTER) ||
                strKey.equals(LAST_CONTACT_ACCOUNT_FILTER) || strKey.equals(LAST_SELECTED_DATE) || strKey.equals(LAST_MONTH_VIEW_DAY_VISIBLE_PORTRAIT) ||
                strKey.equals(LAST_MONTH_VIEW_DAY_VISIBLE_LANDSCAPE) || strKey.equals(REG_INSTALLED) || strKey.equals(REG_GOOGLE_CONFIRMED) );
    }

    /**
     * Returns the built-in default color for a color key, or 0 for any key without a branch.
     */
    public static int getDefaultColor( String strKey ) {
        int iColor = 0;
        if( strKey.equals(COLOR_WORK) ) {
            iColor = 0xFFAAAA66;
        } else if( strKey.equals(COLOR_NON_WORK) ) {
            iColor = 0xFFFFFFFF;
        } else if( strKey.equals(COLOR_WORKDAY) ) {
            iColor = 0xFF65A5CA;
        } else if( strKey.equals(COLOR_WEEKEND) ) {
            iColor = 0xFFFDC780;
        } else if( strKey.equals(COLOR_TODAY) ) {
            iColor = 0xFFDDDDDD;
        } else if( strKey.equals(COLOR_OVERDUE) ) {
            iColor = 0xFFFF8080;
        } else if( strKey.equals(COLOR_TASK_TOP) ) {
            iColor = 0xFFFF0000;
        } else if( strKey.equals(COLOR_TASK_HIGH) ) {
            iColor = 0xFFFF8000;
        } else if( strKey.equals(COLOR_TASK_NONE) ) {
            iColor = 0xFF000000;
        } else if( strKey.equals(COLOR_TASK_LOW) ) {
            iColor = 0xFF00FFFF;
        } else if( strKey.equals(COLOR_TASK_NORMAL) ) {
            iColor = 0xFF00FF00;
        } else if( strKey.equals(COLOR_PERSONAL) ) {
            iColor = 0xFF008000;
        } else if( strKey.equals(COLOR_PRIVATE) ) {
            iColor = 0xFF404000;
        } else if( strKey.equals(COLOR_CONFIDENTIAL) ) {
            iColor = 0xFF004040;
        } else if( strKey.equals(COLOR_CALENDAR_PI) ) {
            // The app calendar's color key defaults to 0, which getCalendarCharSequence treats as
            // having no swatch.
            iColor = 0;
        } else if( strKey.equals(COLOR_MV_SELECTED) ) {
            iColor = 0xFF99CC99;
        }
        return( iColor );
    }

    /**
     * Reads a per-view orientation key and returns the matching ActivityInfo screen orientation
     * constant.
     */
    public int getOrientation( String strKey ) {
        String strValue = getString( strKey );
        // "1" gives portrait and "2" gives landscape. Anything else, including the default "0" and
        // a missing key read as an empty string, gives SCREEN_ORIENTATION_USER.
        return( strValue.equals(AppPreferences.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
            strValue.equals(AppPreferences.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
            ActivityInfo.SCREEN_ORIENTATION_USER );
    }

    /**
     * Needs prepareDefaults first, like every setDefault* method.
     */
    void setDefaultColor( String strKey ) {
        setDefaultInt( strKey, getDefaultColor(strKey) );
    }

    /**
     * Queues the value only when the key is absent from the stored preferences, so an existing
     * user choice is kept. Nothing is written until commitDefaults.
     */
    public void setDefaultBoolean( String strKey, boolean bValue ) {
        if( !mPrefs.contains(strKey) ) mDefaultsEdit.putBoolean( strKey, bValue );
    }

    public void setDefaultFloat( String strKey, float fValue ) {
        if( !mPrefs.contains(strKey) ) mDefaultsEdit.putFloat( strKey, fValue );
    }

    public void setDefaultInt( String strKey, int iValue ) {
        if( !mPrefs.contains(strKey) ) mDefaultsEdit.putInt( strKey, iValue );
    }

    public void setDefaultLong( String strKey, long lValue ) {
        if( !mPrefs.contains(strKey) ) mDefaultsEdit.putLong( strKey, lValue );
    }

    public void setDefaultString( String strKey, String strValue ) {
        if( !mPrefs.contains(strKey) ) mDefaultsEdit.putString( strKey, strValue );
    }

    /**
     * Indexed variants apply the same missing-key check to strKey + "_index_" + iIndex.
     */
    public void setDefaultBoolean( String strKey, int iIndex, boolean bValue ) {
        setDefaultBoolean(strKey + INDEX + iIndex, bValue);
    }

    public void setDefaultFloat( String strKey, int iIndex, float fValue ) {
        setDefaultFloat(strKey + INDEX + iIndex, fValue);
    }

    public void setDefaultInt( String strKey, int iIndex, int iValue ) {
        setDefaultInt(strKey + INDEX + iIndex, iValue);
    }

    public void setDefaultLong( String strKey, int iIndex, long lValue ) {
        setDefaultLong(strKey + INDEX + iIndex, lValue);
    }

    public void setDefaultString( String strKey, int iIndex, String strValue ) {
        setDefaultString(strKey + INDEX + iIndex, strValue);
    }

    //*******************************************************************************************

    public void setBoolean( String strKey, boolean bValue ) {
        // Each setter opens its own editor and commits synchronously, so the value is stored when
        // the call returns, independent of any pending defaults batch.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean( strKey, bValue );
        editor.commit();
    }

    public void setFloat( String strKey, float fValue ) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat( strKey, fValue );
        editor.commit();
    }

    public void setInt( String strKey, int iValue ) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt( strKey, iValue );
        editor.commit();
    }

    public void setLong( String strKey, long lValue ) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong( strKey, lValue );
        editor.commit();
    }

    public void setString( String strKey, String strValue ) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString( strKey, strValue );
        editor.commit();
    }

    /**
     * Writes under the composed key. For example, setBoolean("Foo", 2, true) stores Foo_index_2.
     */
    public void setBoolean( String strKey, int iIndex, boolean bValue ) {
        setBoolean(strKey + INDEX + iIndex, bValue);
    }

    public void setFloat( String strKey, int iIndex, float fValue ) {
        setFloat(strKey + INDEX + iIndex, fValue);
    }

    public void setInt( String strKey, int iIndex, int iValue ) {
        setInt(strKey + INDEX + iIndex, iValue);
    }

    public void setLong( String strKey, int iIndex, long lValue ) {
        setLong(strKey + INDEX + iIndex, lValue);
    }

    public void setString( String strKey, int iIndex, String strValue ) {
        setString(strKey + INDEX + iIndex, strValue);
    }

    //*******************************************************************************************
    // Get functions
    //*******************************************************************************************

    public boolean getBoolean( String strKey ) {
        // Missing keys read as false, 0, 0, 0 or an empty string. SharedPreferences throws
        // ClassCastException if a key was stored with a different type.
        return( mPrefs.getBoolean(strKey, false) );
    }

    public float getFloat( String strKey ) {
        return( mPrefs.getFloat(strKey, 0) );
    }

    public int getInt( String strKey ) {
        return( mPrefs.getInt(strKey, 0) );
    }

    public long getLong( String strKey ) {
        return( mPrefs.getLong(strKey, 0) );
    }

    public String getString( String strKey ) {
        return( mPrefs.getString(strKey, "") );
    }

    /**
     * Indexed getters read the composed key, so they only find values written through the indexed
     * setters or setDefault* methods.
     */
    public boolean getBoolean( String strKey, int iIndex ) {
        return( getBoolean(strKey + INDEX + iIndex) );
    }

    public float getFloat( String strKey, int iIndex ) {
        return( getFloat(strKey + INDEX + iIndex) );
    }

    public int getInt( String strKey, int iIndex ) {
        return( getInt(strKey + INDEX + iIndex) );
    }

    public long getLong( String strKey, int iIndex ) {
        return( getLong(strKey + INDEX + iIndex) );
    }

    public String getString( String strKey, int iIndex ) {
        return( getString(strKey + INDEX + iIndex) );
    }

    //*******************************************************************************************
    // Function for font multiplier calculations and such
    //*******************************************************************************************

    public static float getFontSizeMultiplierByValue( String strValue ) {
        // Maps a stored font option to a text size factor. An unrecognized or empty value falls
        // back to 1.2, the same factor as FONT_NORMAL.
        float fSize = 1.2f;
        if( strValue.equals(AppPreferences.FONT_SMALL) ) {
            fSize = 0.85f;
        } else if( strValue.equals(AppPreferences.FONT_SMALLER) ) {
            fSize = 0.95f;
        } else if( strValue.equals(AppPreferences.FONT_NORMAL) ) {
            fSize = 1.2f;
        } else if( strValue.equals(AppPreferences.FONT_LARGER) ) {
            fSize = 1.3f;
        } else if( strValue.equals(AppPreferences.FONT_LARGE) ) {
            fSize = 1.4f;
        }
        return( fSize );

    }

    /**
     * A null key or a missing preference both give 1.2; the latter does so because getString
     * returns an empty string, which matches no option.
     */
    public float getFontSizeMultiplierByKey( String strKey ) {
        float fSize = 1.2f;
        if( strKey == null ) return( fSize );
        String strValue = getString( strKey );
        fSize = getFontSizeMultiplierByValue(strValue);
        return( fSize );
    }

    //*******************************************************************************************
    // Functions for importing and exporting
    //*******************************************************************************************

    public String export( boolean bIncludeTemplatesAndCategories ) {

        // Serializes all preferences except the doNotExport keys, and optionally the database
        // templates, categories and lookups. Writes the bytes to a new file in a fixed directory
        // and returns only the chosen file name.
        Map<String, ?> all = mPrefs.getAll();
        Set<String> keys = all.keySet();
        Iterator<String> e = keys.iterator();
        ByteArrayOutputStream rawData = new ByteArrayOutputStream();
        try {
            // Signature record: the signature text followed by one zero byte, which importFile
            // reads back with getString.
            rawData.write( SIGNATURE.getBytes("UTF8") );
            rawData.write( 0 );
            while( e.hasNext() ) {
                String strKey = e.next();
                // Types other than boolean, float, int, long and string are dropped inside
                // exportKeyValue.
                if( !doNotExport(strKey) ) {
                    Object value = all.get(strKey);
                    exportKeyValue( rawData, strKey, value );
                }
            }
            // Model records follow the preference records in the same stream. Each task or event
            // template is immediately followed by its recurrence record, if it has one.
            if( bIncludeTemplatesAndCategories ) {
                MainDbInterface db = new MainDbInterface( mCtx );
                exportTaskTemplates( rawData, db );
                exportEventTemplates( rawData, db );
                exportCategories( rawData, db );
                exportLookups( rawData, db );
            }
        } catch( Exception pe ) {}

        // Any exception during serialization is swallowed above, so whatever bytes were already
        // written are still saved to the file.
        String strFileNameBase = SIGNATURE;
        String strFileName = strFileNameBase;
        int iSuffix = 0;
        // Picks the first free name: the signature itself, then the signature with _1, _2 and so
        // on. For example, if the bare name and _1 exist, _2 is used.
        while( true ) {
            File testFile = new File( "/sdcard/PocketInformant/" + strFileName );
            if( testFile.exists() ) {
                iSuffix++;
                strFileName = strFileNameBase + "_" + iSuffix;
            } else {
                break;
            }
        }

        File file = new File( "/sdcard/PocketInformant/" + strFileName );
        try {
            FileOutputStream writer = new FileOutputStream( file );
            try {
                writer.write( rawData.toByteArray() );
            } finally {
                writer.close();
            }
        } catch( Exception ex ) { ex.printStackTrace(); }

        // Returns the file name even when writing the file failed; the failure is only printed as
        // a stack trace.
        return( strFileName );
    }

    /**
     * Writes one model as the key, a zero, the bundle tag, a zero, then the model's fields as
     * key/value records, and finally a closing zero. getBundle stops at that closing zero.
     */
    private static void exportModel( ByteArrayOutputStream rawData, BaseModel model, String strKey ) throws Exception {
        rawData.write( strKey.getBytes("UTF8") );
        rawData.write( 0 );
        rawData.write( TYPE_BUNDLE );
        rawData.write( 0 );
        Bundle bundle = new Bundle();
        // The model decides which fields go into the bundle. Only the value types exportKeyValue
        // supports survive the round trip.
        model.save( bundle );
        exportBundle( rawData, bundle );
        rawData.write( 0 );
    }

    /**
     * Writes each task template, then its recurrence pattern when getPattern returns one. On
     * import, the pattern record therefore arrives after its task.
     */
    private static void exportTaskTemplates( ByteArrayOutputStream rawData, MainDbInterface db ) throws Exception {
        Vector<ModelTask> vTasks = db.mTblTask.getTemplates();
        Enumeration<ModelTask> e = vTasks.elements();
        while( e.hasMoreElements() ) {
            ModelTask task = e.nextElement();
            exportModel( rawData, task, EXPORT_KEY_TEMPLATE_TASK );
            ModelRecur pattern = task.getPattern( db );
            if( pattern != null ) {
                exportModel( rawData, pattern, EXPORT_KEY_TEMPLATE_TASK_RECUR );
            }
        }
    }

    /**
     * Same layout as the task templates, with the event keys.
     */
    private static void exportEventTemplates( ByteArrayOutputStream rawData, MainDbInterface db ) throws Exception {
        Vector<ModelEvent> vEvents = db.mTblEvent.getTemplates();
        Enumeration<ModelEvent> e = vEvents.elements();
        while( e.hasMoreElements() ) {
            ModelEvent event = e.nextElement();
            exportModel( rawData, event, EXPORT_KEY_TEMPLATE_EVENT );
            ModelRecur pattern = event.getPattern( db );
            if( pattern != null ) {
                exportModel( rawData, pattern, EXPORT_KEY_TEMPLATE_EVENT_RECUR );
            }
        }
    }

    /**
     * Writes every category returned by getSortedList, one bundle record each.
     */
    private static void exportCategories( ByteArrayOutputStream rawData, MainDbInterface db ) throws Exception {
        Vector<ModelCategory> vCategory = db.mTblCategory.getSortedList();
        Enumeration<ModelCategory> e = vCategory.elements();
        while( e.hasMoreElements() ) {
            ModelCategory category = e.nextElement();
            exportModel( rawData, category, EXPORT_KEY_CATEGORY );
        }
    }

    private static void exportLookups( ByteArrayOutputStream rawData, MainDbInterface db ) throws Exception {
        // Passes -1 to getSortedList and writes every lookup it returns.
        Vector<ModelLookup> vLookups = db.mTblLookup.getSortedList( -1 );
        Enumeration<ModelLookup> e = vLookups.elements();
        while( e.hasMoreElements() ) {
            ModelLookup lookup = e.nextElement();
            exportModel( rawData, lookup, EXPORT_KEY_LOOKUP );
        }
    }

    /**
     * Writes each bundle entry as a key/value record. Entries of unsupported types are skipped, so
     * the matching fields are missing after import.
     */
    private static void exportBundle( ByteArrayOutputStream rawData, Bundle bundle ) throws Exception {
        Set<String> keys = bundle.keySet();
        Iterator<String> e = keys.iterator();
        while( e.hasNext() ) {
            String strKey = e.next();
            Object value = bundle.get(strKey);
            exportKeyValue( rawData, strKey, value );
        }
    }

    /**
     * Writes the key, a zero, a one-byte type tag, a zero, the value text, and a zero. For
     * example, an Integer 14 under key K becomes K, 0, 3, 0, "14", 0. Other value types write
     * nothing.
     */
    private static void exportKeyValue( ByteArrayOutputStream rawData, String strKey, Object value ) throws Exception {
        if( value instanceof Boolean || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof String ) {
            rawData.write( strKey.getBytes("UTF8") );
            rawData.write( 0 );
            if( value instanceof Boolean ) {
                rawData.write(TYPE_BOOLEAN);
                rawData.write( 0 );
                // Booleans are stored as the text produced by Utils.booleanToStr, which
                // Utils.strToBoolean reads back on import.
                rawData.write( Utils.booleanToStr(((Boolean)value).booleanValue()).getBytes("UTF8") );
                rawData.write( 0 );
            } else if( value instanceof Float ) {
                rawData.write(TYPE_FLOAT);
                rawData.write( 0 );
                rawData.write( ((Float)value).toString().getBytes("UTF8") );
                rawData.write( 0 );
            } else if( value instanceof Integer ) {
                rawData.write(TYPE_INTEGER);
                rawData.write( 0 );
                rawData.write( ((Integer)value).toString().getBytes("UTF8") );
                rawData.write( 0 );
            } else if( value instanceof Long ) {
                rawData.write(TYPE_LONG);
                rawData.write( 0 );
                rawData.write( ((Long)value).toString().getBytes("UTF8") );
                rawData.write( 0 );
            } else if( value instanceof String) {
                rawData.write(TYPE_STRING);
                rawData.write( 0 );
                rawData.write( ((String)value).getBytes("UTF8") );
                rawData.write( 0 );
            }
        } else {
            if( Utils.log() ) {
                Log.i( "PI", "Unknown property: " + strKey );
            }
        }
    }

    /**
     * Returns false, with nothing changed, when the file cannot be read or does not start with the
     * signature. Otherwise it writes every readable record and returns true.
     */
    public boolean importFile( String strFileName ) {
        boolean bSuccess = false;
        File file = new File( strFileName );
        byte[] rawData = new byte[0];
        try {
            FileInputStream reader = new FileInputStream(file);
            try {
                // A failed open or read leaves the array empty, so the signature read below
                // returns null and the import is rejected.
                rawData = new byte[reader.available()];
                reader.read( rawData );
            } finally {
                reader.close();
            }
        } catch( Exception e ) { e.printStackTrace(); }

        // One offset is shared by all the readers below; each call advances it past what it
        // consumed.
        Utils.IntegerArg offset = new Utils.IntegerArg(0);
        String strSignature = getString( rawData, offset );
        if( strSignature != null && strSignature.equals(SIGNATURE) ) {
            MainDbInterface db = new MainDbInterface(mCtx);
            // Imported preferences go into the batch editor, which has no missing-key check, so
            // they overwrite existing values when commitDefaults runs.
            prepareDefaults();
            while( true ) {
                String strKey = getString( rawData, offset );
                // A null key means the data ran out; an empty key is a stray zero byte. Either one
                // ends the import.
                if( strKey == null || strKey.length() == 0 ) break;
                Integer tag = getByte( rawData, offset );
                if( tag == null ) break;
                // Model records are written to the database right away, before the preference
                // batch is committed.
                if( tag.intValue() == TYPE_BUNDLE ) {
                    Bundle bundle = getBundle( rawData, offset );
                    importModel( db, strKey, bundle );
                } else {
                    String strValue = getString( rawData, offset );
                    if( strValue == null ) break;
                    // The value was already consumed, so skipping here keeps the offset aligned
                    // with the next record.
                    if( isRegistrationKey(strKey) ) continue;
                    // A tag outside the five value types is read and ignored.
                    switch( tag.intValue() ) {
                        case TYPE_BOOLEAN:
                            mDefaultsEdit.putBoolean( strKey, Utils.strToBoolean(strValue) );
                            break;
                        case TYPE_FLOAT:
                            mDefaultsEdit.putFloat( strKey, Utils.strToFloat(strValue) );
                            break;
                        case TYPE_INTEGER:
                            mDefaultsEdit.putInt( strKey, Utils.strToInt(strValue) );
                            break;
                        case TYPE_LONG:
                            mDefaultsEdit.putLong( strKey, Utils.strToLong(strValue) );
                            break;
                        case TYPE_STRING:
                            mDefaultsEdit.putString( strKey, strValue );
                            break;
                    }
                }
            }
            // A truncated file still commits every preference record read before the break, and
            // reports success.
            commitDefaults();
            bSuccess = true;
        }
        return( bSuccess );
    }

    /**
     * Keys that an import never writes. REG_CODE is not among them.
     */
    private static boolean isRegistrationKey( String strKey ) {
        return( strKey.equals(REG_FULL_VERSION) || strKey.equals(REG_INSTALLED) || strKey.equals(REG_TRIAL_SERVER) ||
                strKey.equals(REG_TRIAL_LAST_CHECK) || strKey.equals(REG_GOOGLE_CONFIRMED) || strKey.equals(REG_PURCHASES_INITIALIZED) );
    }

    /**
     * Rebuilds a model from its bundle and stores it. Keys that match no branch are ignored.
     */
    private static void importModel( MainDbInterface db, String strKey, Bundle bundle ) {
        if( strKey.equals(EXPORT_KEY_CATEGORY) ) {
            ModelCategory category = new ModelCategory( bundle );
            // Each branch first makes sure a row with the exported id exists, then calls the
            // table's commit to write the full model into that row.
            insertIfMissing( db, ProviderCategory.DATA_TYPE, category.getId(), category.getContentValues(true) );
            db.mTblCategory.commit( category );
        } else if( strKey.equals(EXPORT_KEY_LOOKUP) ) {
            ModelLookup lookup = new ModelLookup( bundle );
            insertIfMissing( db, ProviderLookup.DATA_TYPE, lookup.getId(), lookup.getContentValues(true) );
            db.mTblLookup.commit( lookup );
        } else if( strKey.equals(EXPORT_KEY_TEMPLATE_TASK) ) {
            ModelTask task = new ModelTask( bundle );
            insertIfMissing( db, ProviderTask.DATA_TYPE, task.getId(), task.getContentValues(true) );
            db.mTblTask.commit( task );
        } else if( strKey.equals(EXPORT_KEY_TEMPLATE_EVENT) ) {
            ModelEvent event = new ModelEvent( bundle );
            insertIfMissing( db, ProviderEvent.DATA_TYPE, event.getId(), event.getContentValues(true) );
            db.mTblEvent.commit( event );
        } else if( strKey.equals(EXPORT_KEY_TEMPLATE_TASK_RECUR) || strKey.equals(EXPORT_KEY_TEMPLATE_EVENT_RECUR) ) {
            ModelRecur recur = new ModelRecur( bundle );
            insertIfMissing( db, ProviderRecur.DATA_TYPE, recur.getId(), recur.getContentValues(true) );
            db.mTblRecur.commit( recur );
        }
    }

    /**
     * The tables' commit only updates a model that has an id, and a fresh install holds none of
     * the exported rows: a missing one is inserted first under its exported id, so a template and
     * its recurrence still point at each other.
     */
    private static void insertIfMissing( MainDbInterface db, String strDataType, long id, ContentValues values ) {
        ContentResolver resolver = db.mCtx.getContentResolver();
        Uri uri = Uri.parse( "content://" + DatabaseProvider.AUTHORITY + "/" + strDataType );
        // Looks the id up through the provider URI with the id appended. A query that returns a
        // null cursor leads to no insert.
        Cursor c = resolver.query( ContentUris.withAppendedId(uri, id), null, null, null, null );
        if( c != null && c.getCount() == 0 ) resolver.insert( uri, values );
        if( c != null ) c.close();
    }

    /**
     * Reads key/tag/value records into a bundle until an empty key, meaning the closing zero that
     * exportModel writes, or until the data runs out.
     */
    private static Bundle getBundle( byte[] rawData, Utils.IntegerArg offset ) {
        Bundle bundle = new Bundle();
        while( true ) {
            String strKey = getString( rawData, offset );
            // Reading the closing zero yields an empty string and moves past it, so the caller
            // continues with the next top-level record.
            if( strKey == null || strKey.length() == 0 ) break;
            Integer tag = getByte( rawData, offset );
            if( tag == null ) break;
            String strValue = getString( rawData, offset );
            if( strValue == null ) break;
            // A tag that is not one of the five value types (nested bundles are never written) is
            // dropped.
            switch( tag.intValue() ) {
                case TYPE_BOOLEAN:
                    bundle.putBoolean( strKey, Utils.strToBoolean(strValue) );
                    break;
                case TYPE_FLOAT:
                    bundle.putFloat( strKey, Utils.strToFloat(strValue) );
                    break;
                case TYPE_INTEGER:
                    bundle.putInt( strKey, Utils.strToInt(strValue) );
                    break;
                case TYPE_LONG:
                    bundle.putLong( strKey, Utils.strToLong(strValue) );
                    break;
                case TYPE_STRING:
                    bundle.putString( strKey, strValue );
                    break;
            }
        }
        return( bundle );
    }

    /**
     * Reads bytes from the offset up to the next zero and returns them decoded as UTF-8, leaving
     * the offset just past the zero. Returns null at the end of data or when no zero terminator
     * follows.
     */
    private static String getString( byte[] rawData, Utils.IntegerArg offset ) {
        if( offset.getValue() >= rawData.length ) return( null );
        String strString = null;
        int tempOffset = offset.getValue();
        while( offset.getValue() < rawData.length ) {
            if( rawData[offset.getValue()] == 0 ) break;
            offset.inc();
        }
        // An unterminated tail is treated as end of data, not as a final string.
        if( offset.getValue() >= rawData.length ) return( null );
        offset.inc();
        try {
            // For example, the bytes 'a', 'b', 0 at offset 0 stop the scan at 2; the offset moves
            // to 3, and the length 3 - 0 - 1 = 2 gives "ab".
            strString = new String( rawData, tempOffset, offset.getValue() - tempOffset - 1, "UTF8" );
        } catch( Exception e ) {}
        return( strString );
    }

    /**
     * Returns the tag byte and advances by two, past the tag and the zero written after it.
     * Returns null only when the offset is already past the end.
     */
    private static Integer getByte( byte[] rawData, Utils.IntegerArg offset ) {
        if( offset.getValue() >= rawData.length ) return( null );
        // The byte is signed, so values above 127 come back negative. The type tags 1 to 6 are
        // unaffected.
        Integer retval = new Integer( rawData[offset.getValue()] );
        // Skip the type byte and its terminating zero
        offset.inc();
        offset.inc();
        return( retval );
    }

    //*******************************************************************************************
    // Getting work hours
    //*******************************************************************************************

    public long getWorkHoursStart( long lDate ) {
        // Maps Utils.dateToDayOfTheWeek values 1 to 6 to the Monday to Saturday keys. Every other
        // value uses the Sunday key. A missing key reads as 0.
        int iWeekDay = Utils.dateToDayOfTheWeek(lDate);
        String strWorkDay = "";
        switch( iWeekDay ) {
            case 1:
                strWorkDay = CALENDAR_WORK_MONDAY_START;
                break;
            case 2:
                strWorkDay = CALENDAR_WORK_TUESDAY_START;
                break;
            case 3:
                strWorkDay = CALENDAR_WORK_WEDNESDAY_START;
                break;
            case 4:
                strWorkDay = CALENDAR_WORK_THURSDAY_START;
                break;
            case 5:
                strWorkDay = CALENDAR_WORK_FRIDAY_START;
                break;
            case 6:
                strWorkDay = CALENDAR_WORK_SATURDAY_START;
                break;
            // Every value not handled above uses Sunday.
            default:
                strWorkDay = CALENDAR_WORK_SUNDAY_START;
                break;
        }
        return( getLong(strWorkDay) );
    }

    public long getWorkHoursEnd( long lDate ) {
        // Same weekday mapping as getWorkHoursStart, returning the end-of-work value instead.
        int iWeekDay = Utils.dateToDayOfTheWeek(lDate);
        String strWorkDay = "";
        switch( iWeekDay ) {
            case 1:
                strWorkDay = CALENDAR_WORK_MONDAY_END;
                break;
            case 2:
                strWorkDay = CALENDAR_WORK_TUESDAY_END;
                break;
            case 3:
                strWorkDay = CALENDAR_WORK_WEDNESDAY_END;
                break;
            case 4:
                strWorkDay = CALENDAR_WORK_THURSDAY_END;
                break;
            case 5:
                strWorkDay = CALENDAR_WORK_FRIDAY_END;
                break;
            case 6:
                strWorkDay = CALENDAR_WORK_SATURDAY_END;
                break;
            default:
                strWorkDay = CALENDAR_WORK_SUNDAY_END;
                break;
        }
        return( getLong(strWorkDay) );
    }


    //*******************************************************************************************
    // Flags hash table for preferences
    //*******************************************************************************************

    public static class PreferenceBooleanHashtable extends Hashtable<String, Boolean> {

        /**
         * Maps option names to flags and stores them as one preference string of name:flag pairs
         * joined by commas. Names containing a comma or colon do not survive the round trip.
         */
        private static final long serialVersionUID = 1L;

        public PreferenceBooleanHashtable() {
            super();
        }
        /**
         * Builds the table from a stored string, or copies def when the string is null or empty.
         * In that case def must be non-null, because init reads its keys.
         */
        public PreferenceBooleanHashtable( String strStored, PreferenceBooleanHashtable def ) {
            super();
            if( strStored == null || strStored.length() == 0 ) {
                init( def );
                return;
            }
            // When a stored string is present, def is not consulted, so names missing from the
            // string are absent from the table.
            String[] vPairs = strStored.split( "," );
            for( String pair : vPairs ) {
                String[] vPair = pair.split( ":" );
                // A pair that does not split into exactly two parts, such as "a" or "a:b:c", is
                // skipped.
                if( vPair.length == 2 ) {
                    put(vPair[0], Boolean.valueOf(Utils.strToBoolean(vPair[1])));
                }
            }
        }
        /**
         * Clears the table, then copies each entry of def. The flag objects themselves are shared,
         * not cloned.
         */
        public void init( PreferenceBooleanHashtable def ) {
            clear();
            Enumeration<String> e = def.keys();
            while( e.hasMoreElements() ) {
                String strKey = e.nextElement();
                put(strKey, def.get(strKey));
            }
        }
        /**
         * Joins the pairs with Utils.strAssemble. Pair order follows Hashtable key enumeration, so
         * two equal tables may produce differently ordered strings.
         */
        @Override
        public String toString() {
            Vector<String> vPairs = new Vector<String>();
            Enumeration<String> e = keys();
            while( e.hasMoreElements() ) {
                String strKey = e.nextElement();
                vPairs.add( strKey + ":" + Utils.booleanToStr(get(strKey).booleanValue()) );
            }
            return( Utils.strAssemble(",", vPairs) );
        }
    }

    //*******************************************************************************************
    // Sorted fields info
    //*******************************************************************************************

    public static class SortOrderInfo {
        /**
         * One field in a sort list: the field name and whether it sorts ascending. Lists of these
         * are stored as name:flag pairs joined by commas.
         */
        public String mFieldName;
        public boolean mAsc;

        public SortOrderInfo( String fieldName, boolean asc ) {
            mFieldName = fieldName;
            mAsc = asc;
        }

        /**
         * Compares only the field name, ignoring direction, so Vector.contains or indexOf finds a
         * field whichever way it sorts.
         */
        @Override
        public boolean equals( Object o ) {
            boolean retVal = false;
            if( o instanceof SortOrderInfo ) {
                SortOrderInfo info = (SortOrderInfo)o;
                retVal = info.mFieldName.equals(mFieldName);
            }
            return( retVal );
        }

        /**
         * Joins entries with commas, each as the name, a colon and Utils.booleanToStr of the
         * direction. An empty vector gives an empty string.
         */
        public static String vectorToString( Vector<SortOrderInfo> vSortOrder ) {
            StringBuffer sb = new StringBuffer();
            for( int i = 0; i < vSortOrder.size(); i++ ) {
                if( i != 0 ) sb.append( "," );
                SortOrderInfo info = vSortOrder.elementAt(i);
                sb.append( info.mFieldName );
                sb.append( ":" );
                sb.append( Utils.booleanToStr(info.mAsc) );
            }
            return( sb.toString() );
        }

        /**
         * Parses the format written by vectorToString. An empty string or malformed pairs produce
         * no entries, so the result may be an empty vector but never null.
         */
        public static Vector<SortOrderInfo> stringToVector( String strValue ) {
            String[] vPairs = strValue.split( "," );
            Vector<SortOrderInfo> vSortOrder = new Vector<SortOrderInfo>();
            for( String pair : vPairs ) {
                String[] vPair = pair.split( ":" );
                if( vPair.length == 2 ) {
                    vSortOrder.add( new SortOrderInfo(vPair[0], Utils.strToBoolean(vPair[1])) );
                }
            }
            return( vSortOrder );
        }
    }
}
