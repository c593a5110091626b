/*
 * Renders a 4x2 home-screen widget by drawing app views into bitmaps, saving each through
 * WidgetUtils.getImageFile, and pointing RemoteViews image slots at the saved files. initViews
 * picks a layout from the per-widget WidgetMode preference: an agenda list of upcoming days, or a
 * month-style grid of at least two weeks starting with the current week. Both modes share a header
 * row with three action buttons and a rendered date header. The header's height seeds usedHeight,
 * which both modes compare against the widget's pixel height. Click targets are PendingIntents
 * that open MainActivity, the configuration screen or a day popup.
 */
package net.ixsaza.pocketinformant.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import net.ixsaza.pocketinformant.DayViewSimplePopupActivity;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.MonthGridView;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.EventSmallTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskSmallTreeItemView;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.MainViewEventAgenda;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class App4x2Widget extends BaseAppWidget
{
    /**
     * WIDTH and HEIGHT are cell counts passed to getWidth and getHeight, whose results are used as
     * the pixel sizes in every measure call below.
     */
    private static final int WIDTH = 4;
    private static final int HEIGHT = 2;
    /**
     * Unscaled header height; it goes through Utils.scale before the header bitmap is drawn.
     */
    private static final int HEADER_HEIGHT = 36;
    /**
     * getSchemeUri returns this value for this widget class.
     */
    public static final String URI_SCHEME = "pocket_informant_widget4x2";

    @Override
    public String getSchemeUri()
    {
        return URI_SCHEME;
    }

    /**
     * Returns null for a WidgetMode other than list or grid, so no views are built for it.
     * Otherwise it fills the header first, then the list or the grid.
     */
    @Override
    RemoteViews initViews(int widgetId)
    {
        int height = getHeight(mCtx, HEIGHT, widgetId);
        int width = getWidth(mCtx, WIDTH, widgetId);

        RemoteViews views = null;
        if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_LIST)
        {
            views = new RemoteViews(mCtx.getPackageName(), R.layout.widget_list);
            clearList(views);
        }
        else if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_GRID)
        {
            views = new RemoteViews(mCtx.getPackageName(), R.layout.widget_grid);
            clearGrid(views);
        }
        else
        {
            return null;
        }

        String widgetImageFile;

        // Initialize header
        int drawableWidth;
        // widthLeft starts at the full widget width, and each header button's intrinsic drawable
        // width is subtracted from it, so the date header bitmap gets only the remaining space.
        // Example: a width of 320 with three 48-pixel icons leaves 176 for the header image.
        int widthLeft = width;

        // Add new Event button
        views.setImageViewResource(R.id.header_2, R.drawable.widget_new_item);
        drawableWidth = mCtx.getResources().getDrawable(R.drawable.widget_new_item).getIntrinsicWidth();
        widthLeft -= drawableWidth;
        Uri dataNewEvent = Uri.parse("TableEvent/0");
        Intent iNewEvent = new Intent(mCtx, MainActivity.class);
        iNewEvent.setAction(Intent.ACTION_EDIT);
        iNewEvent.setData(dataNewEvent);
        // All PendingIntents here except the configure button's use request code 0. Those stay separate only because their
        // Intents differ in action or data. With FLAG_UPDATE_CURRENT, an Intent that differs only
        // in extras would replace an earlier one.
        views.setOnClickPendingIntent(R.id.header_2, PendingIntent.getActivity(mCtx, 0, iNewEvent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Add new Task button
        views.setImageViewResource(R.id.header_3, R.drawable.widget_new_task);
        drawableWidth = mCtx.getResources().getDrawable(R.drawable.widget_new_task).getIntrinsicWidth();
        widthLeft -= drawableWidth;
        Uri dataNewTask = Uri.parse("TableTask/0");
        Intent iNewTask = new Intent(mCtx, MainActivity.class);
        iNewTask.setAction(Intent.ACTION_EDIT);
        iNewTask.setData(dataNewTask);
        views.setOnClickPendingIntent(R.id.header_3, PendingIntent.getActivity(mCtx, 0, iNewTask, PendingIntent.FLAG_UPDATE_CURRENT));

        // Configuration button
        views.setImageViewResource(R.id.header_4, R.drawable.widget_configure);
        drawableWidth = mCtx.getResources().getDrawable(R.drawable.widget_configure).getIntrinsicWidth();
        widthLeft -= drawableWidth;
        Intent iConfig = new Intent(mCtx, Configure4x2Activity.class);
        iConfig.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        iConfig.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Request code widgetId keeps each widget's configure PendingIntent separate, since these
        // Intents differ only in the EXTRA_APPWIDGET_ID extra.
        views.setOnClickPendingIntent(R.id.header_4, PendingIntent.getActivity(mCtx, widgetId, iConfig, PendingIntent.FLAG_UPDATE_CURRENT));

        Bitmap header;
        // The boolean tells getHeaderBitmap whether grid mode is active; the bitmap is sized to
        // widthLeft and the scaled HEADER_HEIGHT.
        header = getHeaderBitmap(Utils.getToday(), (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_GRID), widthLeft, Utils
                .scale(HEADER_HEIGHT));
        // The header is saved with position -1, below any list position or grid row used later.
        widgetImageFile = WidgetUtils.getImageFile(mCtx, header, widgetId, -1, 0, 0);
        if (widgetImageFile != null)
        {
            views.setImageViewUri(R.id.header_1, Uri.fromFile(new File(widgetImageFile)));

            // Add click listener
            Intent iOpenPocketInformant = new Intent(mCtx, MainActivity.class);
            iOpenPocketInformant.setAction(Intent.ACTION_MAIN);
            iOpenPocketInformant.setData(Uri.parse("PI"));
            views.setOnClickPendingIntent(R.id.header_1, PendingIntent.getActivity(mCtx, 0, iOpenPocketInformant, PendingIntent.FLAG_UPDATE_CURRENT));

        }
        // The height is read before recycle, because the bitmap must not be used afterwards. It is
        // counted even when the file could not be written.
        int usedHeight = header.getHeight();
        header.recycle();

        if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_LIST)
        {
            Uri uri;
            // listPosition indexes WidgetUtils.LAYOUT_TABLE and advances only when an image file
            // is written, so a failed write leaves that slot for the next view.
            int listPosition = 0;
            long date, finalDate;
            date = Utils.getToday();
            // Days are scanned from today up to the date that Utils.addMonthToDate gives.
            finalDate = Utils.addMonthToDate(date);

            Bitmap bitmap;
            TreeViewGroup.DefaultHeaderView.HeaderView headerView;

            while (true)
            {// Iterate days
                Vector<MainViewEventAgenda.DayInfo> items = MainViewEventAgenda.getWithCurrentFilter(mPrefs, mDb, date, 1, new BaseMainView.CategoryFilterInfo());
                // The date is advanced before the range check, so the check tests the following
                // day, and the loop ends once that day passes finalDate.
                date = Utils.addDays(date, 1);

                if (date > finalDate)
                    break;

                // Days with no matching items get no header and use no height.
                if (items.size() == 0)
                    continue;

                MainViewEventAgenda.DayInfo dayInfo = items.elementAt(0);
                if (dayInfo.mDate != Utils.getToday())
                { // Ignore today's date

                    // Add header
                    headerView = new TreeViewGroup.DefaultHeaderView.HeaderView(mCtx, null, dayInfo.mLabel);
                    // Measured at the exact widget width, with height capped at the widget height.
                    // usedHeight then grows by getLayoutHeight rather than by the measured height.
                    headerView
                            .measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                    usedHeight += headerView.getLayoutHeight();

                    // layoutCut is the measured height beyond the layout height, plus any overflow
                    // past height when this header fills the widget. Example: height 200 and
                    // usedHeight 190 before, with layout height 24 and measured height 30, give
                    // usedHeight 214, isFull true and layoutCut 6 + 14 = 20.
                    int layoutCut = headerView.getMeasuredHeight() - headerView.getLayoutHeight();
                    boolean isFull = usedHeight >= height;
                    if (isFull)
                        layoutCut += usedHeight - height;

                    widgetImageFile = WidgetUtils.getImageFile(headerView, widgetId, listPosition, 1, layoutCut);
                    if (widgetImageFile != null)
                    {
                        views.setImageViewUri(WidgetUtils.LAYOUT_TABLE[listPosition][1], Uri.fromFile(new File(widgetImageFile)));
                        listPosition++;
                    }

                    // If a day header fills the widget, the method returns right away, so none of
                    // that day's items are drawn.
                    if (isFull)
                        return views;

                }

                // Every item of the day is rendered, including today's items; only today's header
                // is skipped.
                for (BaseModel m : dayInfo.mItems)
                {
                    uri = WidgetUtils.getModelUri(m);
                    View view = null;

                    if (m instanceof ModelEvent)
                        view = new EventSmallTreeItemView(mDb, mPrefs, (ModelEvent) m, dayInfo.mDate, 1.2F);
                    else if (m instanceof ModelTask)
                        view = new TaskSmallTreeItemView(mDb, mPrefs, (ModelTask) m, 1.2F);

                    // layout follows measure so the view has bounds of the full width and its
                    // measured height before getImageFile receives it.
                    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                    view.layout(0, 0, width, view.getMeasuredHeight());

                    usedHeight += view.getMeasuredHeight();
                    // Items count their full measured height, and only the overflow is cut.
                    // Example: height 200, usedHeight 180 and an item 30 high give usedHeight 210
                    // and layoutCut 10.
                    boolean isFull = usedHeight >= height;

                    int layoutCut = 0;
                    if (isFull)
                        layoutCut = usedHeight - height;

                    widgetImageFile = WidgetUtils.getImageFile(view, widgetId, listPosition, 1, layoutCut);
                    if (widgetImageFile != null)
                    {
                        views.setImageViewUri(WidgetUtils.LAYOUT_TABLE[listPosition][1], Uri.fromFile(new File(widgetImageFile)));

                        // Set onclick
                        if (uri != null)
                        {
                            // Items for which getModelUri gives null get an image but no click
                            // action.
                            Intent ii = new Intent(mCtx, MainActivity.class);
                            ii.setAction(Intent.ACTION_VIEW);
                            ii.setData(uri);
                            views.setOnClickPendingIntent(WidgetUtils.LAYOUT_TABLE[listPosition][1], PendingIntent.getActivity(mCtx, 0, ii,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
                        }

                        listPosition++;
                    }

                    // Stops the item loop at the first item that reaches height; the check after
                    // the loop then returns.
                    if (isFull)
                        break;
                }

                // Checked once per day, so a full widget ends the scan without fetching further
                // days.
                if (usedHeight >= height)
                    return views;

            }

            // listPosition 0 here means no list image was placed, either because no day in range
            // had items or because no file was written. A "No items" bitmap then takes slot 0.
            if (listPosition == 0)
            { // show "No items"
                bitmap = getNoItemsBitmap(mCtx, width);
                widgetImageFile = WidgetUtils.getImageFile(mCtx, bitmap, widgetId, listPosition, 1, 0);
                if (widgetImageFile != null)
                    views.setImageViewUri(WidgetUtils.LAYOUT_TABLE[listPosition][1], Uri.fromFile(new File(widgetImageFile)));
                usedHeight += bitmap.getHeight();
                // Recycled only after its height is read and its file written.
                bitmap.recycle();
            }

            return views;
        }
        else if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_GRID)
        {
            Calendar calendar = Calendar.getInstance();
            long currentDate, startDate, endDate, monthStartDate, nextMonthStart, prevMonthEnd;

            currentDate = Utils.getToday();
            // truncateDate and setting DATE to 1 give the first day of the current month. The day
            // before it and the date one month later mark the month's edges for the day cells.
            calendar.setTimeInMillis(Utils.truncateDate(currentDate));
            calendar.set(Calendar.DATE, 1);
            monthStartDate = calendar.getTime().getTime();
            prevMonthEnd = Utils.addDays(monthStartDate, -1);
            nextMonthStart = Utils.addMonthToDate(monthStartDate);

            // Initialize the days
            currentDate = Utils.getToday();
            // Walks back from today until Utils.isFirstWeekDay holds; that day starts the first
            // row.
            while (!Utils.isFirstWeekDay(currentDate))
            { // Get first day
                currentDate = Utils.addDays(currentDate, -1);
            }
            startDate = currentDate;
            // Show two weeks
            currentDate = Utils.addDays(startDate, 13);
            while (!Utils.isLastWeekDay(currentDate))
            { // Get last day
                currentDate = Utils.addDays(currentDate, +1);
            }
            endDate = currentDate;

            float fontSize = mPrefs.getFontSizeMultiplierByKey("FontMonth");
            Vector<MonthGridView.DayCell> items = new Vector<MonthGridView.DayCell>();
            MonthGridView.DayCell day;
            currentDate = startDate;
            while (currentDate <= endDate)
            {
                // Each boolean argument compares the cell's date with startDate, monthStartDate,
                // nextMonthStart or prevMonthEnd. updateHasEventsStatus runs before the cell is
                // measured and drawn.
                day = new MonthGridView.DayCell(mCtx, null, mDb, mPrefs, currentDate, fontSize, (currentDate == startDate)||(currentDate == monthStartDate)||(currentDate == nextMonthStart),
                        (currentDate < monthStartDate), (currentDate >= nextMonthStart), (currentDate == nextMonthStart), (currentDate == prevMonthEnd));
                day.updateHasEventsStatus();
                items.add(day);
                currentDate = Utils.addDays(currentDate, +1);
            }

            // Initialize the position
            int numOfWeeks = items.size() / 7;
            int headerHeight = MonthGridView.WeekdayHeader.getPreferredHeight();
            // The vertical space left after the date header and the weekday header row is split
            // into one height per week row. Example: height 220, usedHeight 36 and a header row of
            // 24 leave 160 pixels, which getSizeArray divides into numOfWeeks entries indexed by
            // row.
            int bodyHeightLeft = height - usedHeight - headerHeight;
            int[] bodyHeight = Utils.getSizeArray(bodyHeightLeft, numOfWeeks);

            // Measure week numbers if they are on
            int[] columnWidth;
            int itemWidthLeft = width;
            boolean showWeekNumbers = mPrefs.getBoolean("EventMonthShowWeekNumber");
            int weeknumberWidth = MonthGridView.WeekNumberHeader.getPreferredWidth();
            MonthGridView.WeekNumberHeader weeknumberView;

            if (showWeekNumbers)
            {
                // The week number column takes its preferred width from the space shared by the
                // seven day columns.
                itemWidthLeft -= weeknumberWidth;

                // Measure the week number and fill each
                long weekDate = startDate;
                for (int i = 0; i < numOfWeeks; i++)
                {
                    // Each week's number is built from the day after the row's first date, and
                    // weekDate moves forward seven days per row. Images are saved at row i+1,
                    // column 0, leaving row 0 for the weekday headers.
                    weeknumberView = new MonthGridView.WeekNumberHeader(mCtx, Utils.addDays(weekDate, 1));
                    weeknumberView.measure(MeasureSpec.makeMeasureSpec(weeknumberWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bodyHeight[i],
                            MeasureSpec.EXACTLY));

                    widgetImageFile = WidgetUtils.getImageFile(weeknumberView, widgetId, i + 1, 0, 0);
                    if (widgetImageFile != null)
                    {
                        views.setImageViewUri(WidgetUtils.WEEKNUMBER_GRID[i], Uri.fromFile(new File(widgetImageFile)));
                    }

                    weekDate = Utils.addDays(weekDate, 7);
                }
            }
            // columnWidth holds seven widths from getSizeArray, indexed by column. The weekday
            // headers reuse them so they line up with the day cells.
            columnWidth = Utils.getSizeArray(itemWidthLeft, 7);

            // Put every day to the holding layout
            int itemIndex = 0;
            for (int row = 0; row < numOfWeeks; row++)
            {
                for (int column = 0; column < 7; column++)
                {
                    day = items.elementAt(itemIndex);
                    itemIndex++;

                    // Cells are measured exactly to their column width and row height. Grid
                    // position row+1, column+1 leaves column 0 for week numbers and row 0 for
                    // headers.
                    day.measure(MeasureSpec.makeMeasureSpec(columnWidth[column], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bodyHeight[row], MeasureSpec.EXACTLY));
                    widgetImageFile = WidgetUtils.getImageFile(day, widgetId, row + 1, column + 1, 0);
                    if (widgetImageFile != null)
                    {
                        views.setImageViewUri(WidgetUtils.LAYOUT_GRID[row][column], Uri.fromFile(new File(widgetImageFile)));

                        Intent intent = new Intent(mCtx, DayViewSimplePopupActivity.class);
                        // The date in the data Uri gives each day its own PendingIntent under
                        // request code 0; the same date also goes in the "date" extra.
                        Uri data = Uri.parse("date/" + day.getDate());
                        intent.putExtra("date", day.getDate());
                        intent.setData(data);
                        views.setOnClickPendingIntent(WidgetUtils.LAYOUT_GRID[row][column], PendingIntent.getActivity(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                    }
                }
            }

            MonthGridView.WeekdayHeader wheader;
            int daysOfWeekNames[] = Utils.getDaysOfWeekNames();

            // Measure week number header if they are on
            if (showWeekNumbers)
            {
                // The corner cell above the week number column is drawn with -1 in place of a
                // weekday name and saved at position 0, 0.
                wheader = new MonthGridView.WeekdayHeader(mCtx, -1);
                wheader.measure(MeasureSpec.makeMeasureSpec(weeknumberWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MonthGridView.WeekdayHeader
                        .getPreferredHeight(), MeasureSpec.EXACTLY));
                widgetImageFile = WidgetUtils.getImageFile(wheader, widgetId, 0, 0, 0);
                if (widgetImageFile != null)
                {
                    views.setImageViewUri(R.id.weekday_0, Uri.fromFile(new File(widgetImageFile)));
                }
            }

            // Measure header for every weekday
            for (int i = 0; i < 7; i++)
            {
                // Each entry of daysOfWeekNames goes to a WeekdayHeader sized to columnWidth[i]
                // and saved in row 0 at column i+1.
                wheader = new MonthGridView.WeekdayHeader(mCtx, daysOfWeekNames[i]);
                wheader.measure(MeasureSpec.makeMeasureSpec(columnWidth[(i)], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MonthGridView.WeekdayHeader
                        .getPreferredHeight(), MeasureSpec.EXACTLY));
                widgetImageFile = WidgetUtils.getImageFile(wheader, widgetId, 0, i + 1, 0);
                if (widgetImageFile != null)
                {
                    views.setImageViewUri(WidgetUtils.WEEKDAY_GRID[(i)], Uri.fromFile(new File(widgetImageFile)));
                }
            }
            return views;
        }

        // Reached only when WidgetMode, read again in the branches above, matches neither list nor
        // grid.
        return views;
    }
}
