/*
 * Builds the RemoteViews for one home-screen widget instance by drawing ordinary views into
 * bitmaps, saving them as image files and pointing image slots and click intents at them.
 * initViews reads the widget's WidgetMode preference to pick a list or grid layout. It fills a
 * header of three icon buttons and a date banner. It then either walks forward day by day from
 * today, placing agenda rows into LAYOUT_TABLE slots until the widget height is used up, or builds
 * a whole-week month grid into LAYOUT_GRID slots. In list mode, usedHeight decides when to stop
 * and how far to clip the last row, while layoutIdx names the next free slot.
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

import java.util.Calendar;
import java.util.Vector;

import net.ixsaza.pocketinformant.DayViewSimplePopupActivity;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.MonthGridView;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.MainViewEventAgenda;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/** Provides a Widget that is suited for the 4x4 screen size. */
public class App4x4Widget extends BaseAppWidget {
	public static final String URI_SCHEME = "pocket_informant_widget4x4";
	/**
	 * WIDTH and HEIGHT are passed with the widget id to getWidth and getHeight, which return the
	 * pixel size that every measure call below is bounded by.
	 */
	private static final int WIDTH = 4;
	private static final int HEIGHT = 4;
	/**
	 * Used only after Utils.scale, as the height asked of the header bitmap.
	 */
	private static final int HEADER_HEIGHT = 36;

	/**
	 * @return URI scheme of this widget.
	 */
	@Override
	public String getSchemeUri() {
		return URI_SCHEME;
	}

	/**
	 * Creates the Agenda View (List) or Month view (Grid).
	 * 
	 * @return Widget to display, or null for an unknown widget mode.
	 */
	@Override
	RemoteViews initViews(int widgetId) {
		RemoteViews views = null;

		final int height = this.getHeight(mCtx, HEIGHT, widgetId);
		final int width = this.getWidth(mCtx, WIDTH, widgetId);

		// WidgetMode is read again at each branch point below, so the layout chosen here and the
		// drawing branch always agree; any other value returns null before any slot or click is
		// set.
		if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_LIST) {
			views = new RemoteViews(mCtx.getPackageName(),
					net.ixsaza.pocketinformant.R.layout.widget_list);
			this.clearList(views);
		} else if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_GRID) {
			views = new RemoteViews(mCtx.getPackageName(),
					net.ixsaza.pocketinformant.R.layout.widget_grid);
			this.clearGrid(views);
		} else {
			return null;
		}

		// load icons
		int headerWidth = width;

		int iconAdd = net.ixsaza.pocketinformant.R.drawable.widget_new_item;
		views.setImageViewResource(R.id.header_2, iconAdd);
		// Each icon's intrinsic width is taken off, so the date banner gets the rest: a 320 pixel
		// widget with three 48 pixel icons leaves a 176 pixel banner.
		headerWidth -= mCtx.getResources().getDrawable(iconAdd)
				.getIntrinsicWidth();

		// Both add buttons use request code 0 with FLAG_UPDATE_CURRENT; their intents differ in
		// data URI, so Android keeps them as separate PendingIntents.
		Uri uriAdd = Uri.parse("TableEvent/0");
		Intent intentAdd = new Intent(mCtx, MainActivity.class);
		intentAdd.setAction(Intent.ACTION_EDIT);
		intentAdd.setData(uriAdd);
		views.setOnClickPendingIntent(R.id.header_2, PendingIntent.getActivity(
				mCtx, 0, intentAdd, PendingIntent.FLAG_UPDATE_CURRENT));

		iconAdd = net.ixsaza.pocketinformant.R.drawable.widget_new_task;
		views.setImageViewResource(R.id.header_3, iconAdd);
		headerWidth -= mCtx.getResources().getDrawable(iconAdd)
				.getIntrinsicWidth();

		uriAdd = Uri.parse("TableTask/0");
		intentAdd = new Intent(mCtx, MainActivity.class);
		intentAdd.setAction(Intent.ACTION_EDIT);
		intentAdd.setData(uriAdd);
		views.setOnClickPendingIntent(R.id.header_3, PendingIntent.getActivity(
				mCtx, 0, intentAdd, PendingIntent.FLAG_UPDATE_CURRENT));

		iconAdd = net.ixsaza.pocketinformant.R.drawable.widget_configure;
		views.setImageViewResource(R.id.header_4, iconAdd);
		headerWidth -= mCtx.getResources().getDrawable(iconAdd)
				.getIntrinsicWidth();

		Intent intentConfigure = new Intent(mCtx, Configure4x4Activity.class);
		intentConfigure.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intentConfigure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The widget id is the request code here because the id travels only as an extra, and
		// extras do not make PendingIntents distinct; each widget instance thus opens its own
		// configuration.
		views.setOnClickPendingIntent(R.id.header_4, PendingIntent.getActivity(
				mCtx, widgetId, intentConfigure, PendingIntent.FLAG_UPDATE_CURRENT));

		// draw the date header
		Bitmap bmpHeader = this.getHeaderBitmap(
				Utils.getToday(),
				(mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_GRID),
				headerWidth, Utils.scale(HEADER_HEIGHT));
		int usedHeight = 0;
		// The banner is saved under index -1, apart from the slot rows that the list and grid use.
		String strFile = WidgetUtils.getImageFile(mCtx, bmpHeader, widgetId,
				-1, 0, 0);
		// If saving fails, the banner gets no image and no click, but its height still counts
		// below.
		if (strFile != null) {
			views.setImageViewUri(R.id.header_1,
					Uri.fromFile(new java.io.File(strFile)));

			Intent intent = new Intent(mCtx, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setData(Uri.parse("PI"));
			views.setOnClickPendingIntent(R.id.header_1, PendingIntent
					.getActivity(mCtx, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// usedHeight starts with the header's height. The list stops once rows reach the widget
		// height, and the grid subtracts it from the space for its rows.
		usedHeight += bmpHeader.getHeight();
		// The bitmap is not used after its height is read, so its memory is released at once.
		bmpHeader.recycle();

		long date;
		int layoutIdx = 0;

		if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_LIST) {
			date = Utils.getToday();
			// The list loop ends either when date passes maxDate or when a row fills the widget
			// height.
			long maxDate = Utils.addMonthToDate(date);
			while (true) {
				final Vector<MainViewEventAgenda.DayInfo> itemsVector = MainViewEventAgenda
						.getWithCurrentFilter(mPrefs, mDb, date, 1,
								new BaseMainView.CategoryFilterInfo());
				// date moves forward before the check below, so the last day whose items are drawn
				// is the one before maxDate.
				date = Utils.addDays(date, 1);

				if (date > maxDate) {
					// nothing was drawn: show the "no items" image
					if (layoutIdx == 0) {
						Bitmap bmpNoItems = this.getNoItemsBitmap(mCtx, width);
						strFile = WidgetUtils.getImageFile(mCtx, bmpNoItems,
								widgetId, layoutIdx, 1, 0);
						if (strFile != null) {
							views.setImageViewUri(
									WidgetUtils.LAYOUT_TABLE[layoutIdx][1],
									Uri.fromFile(new java.io.File(strFile)));
						}
						usedHeight += bmpNoItems.getHeight();
						bmpNoItems.recycle();
					}
					return views;
				}

				// A day with no items uses neither a slot nor any height.
				if (itemsVector.size() == 0)
					continue;

				// only the first day of the result is drawn
				final MainViewEventAgenda.DayInfo dayInfo = itemsVector.elementAt(0);

				// display day if not today
				if (dayInfo.mDate != Utils.getToday()) {
					// The label row is made only for days other than today, so today's items sit
					// directly under the date banner.
					TreeViewGroup.DefaultHeaderView.HeaderView headerItemView = new TreeViewGroup.DefaultHeaderView.HeaderView(
							mCtx, null, dayInfo.mLabel);
					headerItemView.measure(MeasureSpec.makeMeasureSpec(
							width, MeasureSpec.EXACTLY), MeasureSpec
							.makeMeasureSpec(height, MeasureSpec.AT_MOST));
					// Only the layout height counts toward usedHeight; the gap between measured
					// and layout height is then added to cutView, so the saved image keeps just
					// that layout height, less any overhang.
					usedHeight += headerItemView.getLayoutHeight();
					// The row that reaches or passes the widget height is the last one drawn.
					// cutView is how far it overhangs: with height 400, 380 already used and a 30
					// pixel row, usedHeight becomes 410 and cutView 10.
					boolean isLast = usedHeight >= height;
					int cutView = headerItemView.getMeasuredHeight()
							- headerItemView.getLayoutHeight();
					if (isLast)
						cutView += (usedHeight - height);

					String strFile2 = WidgetUtils.getImageFile(
							headerItemView, widgetId, layoutIdx, 1, cutView);
					if (strFile2 != null) {
						views.setImageViewUri(
								WidgetUtils.LAYOUT_TABLE[layoutIdx][1],
								Uri.fromFile(new java.io.File(strFile2)));
						// layoutIdx moves on only when a file was saved; after a failed save the
						// slot is reused, though the row's height was already counted.
						layoutIdx++;
					}
					if (isLast) {
						return views;
					}
				}

				// display elements
				for (final BaseModel item : dayInfo.mItems) {
					View itemView = null;

					// details activity
					final Uri detailsUri = WidgetUtils.getModelUri(item);

					// Events are given the day's date; tasks start in MODE_TASK_INFO for the
					// full-width row; both take font settings from the FontAgenda key.
					if (item instanceof ModelEvent) {
						itemView = new EventTreeItemView(null,
								(ModelEvent) item, dayInfo.mDate, false,
								mPrefs, mDb, "FontAgenda",
								false);
					} else if (item instanceof ModelTask) {
						itemView = new TaskTreeItemView(null,
								(ModelTask) item, mPrefs, mDb, "FontAgenda",
								false);
						((TaskTreeItemView) itemView).setMode(TaskTreeItemView.MODE_TASK_INFO);
					}
					// A view must be laid out after measuring before it can be drawn into a
					// bitmap, so layout uses the measured size.
					itemView.measure(MeasureSpec.makeMeasureSpec(
							width, MeasureSpec.EXACTLY), MeasureSpec
							.makeMeasureSpec(height, MeasureSpec.AT_MOST));
					itemView.layout(0, 0, itemView.getMeasuredWidth(),
							itemView.getMeasuredHeight());
					usedHeight += itemView.getMeasuredHeight();
					// Unlike the day label, the whole measured height counts here, so cutView is
					// only the overhang: 370 used, a 50 pixel row and height 400 give 420 and a
					// cutView of 20.
					final boolean isLast = (usedHeight >= height);
					int cutView = 0;
					if (isLast)
						cutView = usedHeight - height;
					final String strFile2 = WidgetUtils.getImageFile(
							itemView, widgetId, layoutIdx, 1, cutView);

					// on click: details
					if (strFile2 != null) {
						views.setImageViewUri(
								WidgetUtils.LAYOUT_TABLE[layoutIdx][1],
								Uri.fromFile(new java.io.File(strFile2)));
						// A row whose item gives no details URI is still shown but cannot be
						// clicked.
						if (detailsUri != null) {
							Intent intent = new Intent(mCtx,
									MainActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(detailsUri);
							views.setOnClickPendingIntent(
									WidgetUtils.LAYOUT_TABLE[layoutIdx][1],
									PendingIntent.getActivity(mCtx, 0,
											intent,
											PendingIntent.FLAG_UPDATE_CURRENT));
						}

						// complete task
						if (item instanceof ModelTask) {
							((TaskTreeItemView) itemView).setMode(TaskTreeItemView.MODE_CHECKBOX);
							// The same task view is re-measured in MODE_CHECKBOX at half the width
							// and at exactly the row's height. It is saved into column 0 with the
							// same cutView, so the checkbox image lines up with the info row and
							// is clipped the same way.
							itemView.measure(
									MeasureSpec.makeMeasureSpec(
											width / 2, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(
											itemView.getMeasuredHeight(),
											MeasureSpec.EXACTLY));
							itemView.layout(0, 0,
									itemView.getMeasuredWidth(),
									itemView.getMeasuredHeight());

							final String strFile3 = WidgetUtils
									.getImageFile(itemView, widgetId,
											layoutIdx, 0, cutView);
							if (strFile3 != null) {
								views.setImageViewUri(
										WidgetUtils.LAYOUT_TABLE[layoutIdx][0],
										Uri.fromFile(new java.io.File(
												strFile3)));
								if (detailsUri != null) {
									Intent intent = new Intent(mCtx,
											MainActivity.class);
									// This action differs from the ACTION_VIEW intent on the same
									// URI, so tapping the checkbox and tapping the row keep
									// separate PendingIntents.
									intent.setAction("net.ixsaza.pocketinformant.task_complete");
									intent.setData(detailsUri);
									views.setOnClickPendingIntent(
											WidgetUtils.LAYOUT_TABLE[layoutIdx][0],
											PendingIntent.getActivity(mCtx,
													0, intent,
													PendingIntent.FLAG_UPDATE_CURRENT));
								}
							}
						}
						// Both columns of a task share one slot index, so each saved item takes
						// exactly one row.
						layoutIdx++;
					}
					if (isLast) {
						return views;
					}
				}
				if (usedHeight >= height) {
					return views;
				}
			}
		} else if (mPrefs.getInt("WidgetMode", widgetId) == AppPreferences.WIDGET_MODE_GRID) {
			final Calendar c = Calendar.getInstance();
			// Today's date, truncated and moved to day 1, gives firstMonthDay; nextMonthFirstDay
			// is derived from it.
			c.setTimeInMillis(Utils.truncateDate(Utils.getToday()));
			c.set(Calendar.DAY_OF_MONTH, 1);
			long startDate = c.getTime().getTime();
			date = startDate;
			final long firstMonthDay = startDate;
			final long nextMonthFirstDay = Utils.addMonthToDate(date);
			long endDate = nextMonthFirstDay;
			long prevMonthLastDay = 0;

			// set start date
			while (!Utils.isFirstWeekDay(startDate)) {
				startDate = Utils.addDays(startDate, -1);
				if (prevMonthLastDay == 0)
					prevMonthLastDay = startDate;
			}

			// set end date
			endDate = Utils.addDays(endDate, -1);
			// Starting from the month's last day, this walks forward to the end of its week, so
			// the grid always holds whole weeks.
			while (!Utils.isLastWeekDay(endDate)) {
				endDate = Utils.addDays(endDate, 1);
			}

			// prepare cells
			final Vector<MonthGridView.DayCell> dayCells = new Vector<MonthGridView.DayCell>();
			final float fontMultiplier = mPrefs.getFontSizeMultiplierByKey("FontMonth");
			date = startDate;
			// The flags are worked out from where each date falls: the first cell, the 1st of the
			// month, days before the 1st or from nextMonthFirstDay on, and the day before the 1st.
			while (date <= endDate) {
				final MonthGridView.DayCell dayCell = new MonthGridView.DayCell(
						mCtx, null, mDb, mPrefs, date,
						fontMultiplier,
						date == startDate || date == firstMonthDay
								|| date == nextMonthFirstDay, date < firstMonthDay,
						date >= nextMonthFirstDay, date == nextMonthFirstDay, date == prevMonthLastDay);
				dayCell.updateHasEventsStatus();
				dayCells.add(dayCell);
				date = Utils.addDays(date, 1);
			}
			// The cell count is a multiple of seven: a 30-day month with two leading and three
			// trailing days gives 35 cells and 5 weeks.
			final int weekCount = dayCells.size() / 7;

			// set grid size and position
			final int gridHeight = height - usedHeight
					- MonthGridView.WeekdayHeader.getPreferredHeight();
			int gridWidth = width;
			// The grid gets the height left after the banner and the weekday header; gridHeights
			// holds one height per week row and is used for both the week-number cell and the day
			// cells of that row, so they line up.
			final int gridHeights[] = Utils.getSizeArray(gridHeight,
					weekCount);

			// draw week number
			int weekNumberWidth = MonthGridView.WeekNumberHeader
					.getPreferredWidth();

			// The week-number column must come off gridWidth before dayCellSizes is worked out
			// below.
			if (mPrefs.getBoolean("EventMonthShowWeekNumber")) {
				gridWidth -= weekNumberWidth;
				date = startDate;
				for (int row = 0; row < weekCount; row++) {
					// Week-number images are saved at row + 1, column 0, because row 0 holds the
					// weekday header images; date moves 7 days per row.
					final MonthGridView.WeekNumberHeader weekNumberHeader = new MonthGridView.WeekNumberHeader(
							mCtx, Utils.addDays(date, 1));
					weekNumberHeader.measure(
							MeasureSpec.makeMeasureSpec(weekNumberWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(gridHeights[row],
									MeasureSpec.EXACTLY));
					final String strFile2 = WidgetUtils
							.getImageFile(weekNumberHeader, widgetId, row + 1,
									0, 0);
					if (strFile2 != null)
						views.setImageViewUri(
								WidgetUtils.WEEKNUMBER_GRID[row],
								Uri.fromFile(new java.io.File(strFile2)));
					date = Utils.addDays(date, 7);
				}
			}

			// draw day cells
			final int dayCellSizes[] = Utils.getSizeArray(gridWidth, 7);
			// i walks dayCells in order, row by row, which matches the order they were built in.
			int i = 0;
			for (int row = 0; row < weekCount; row++) {
				for (int col = 0; col < 7; col++) {
					final MonthGridView.DayCell dayCell = dayCells.elementAt(i);
					i++;

					dayCell.measure(
							MeasureSpec.makeMeasureSpec(dayCellSizes[col],
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(gridHeights[row],
									MeasureSpec.EXACTLY));
					final String strFile2 = WidgetUtils.getImageFile(dayCell,
							widgetId, row + 1, col + 1, 0);
					if (strFile2 != null) {
						views.setImageViewUri(
								WidgetUtils.LAYOUT_GRID[row][col],
								Uri.fromFile(new java.io.File(strFile2)));

						Intent intent = new Intent(mCtx,
								DayViewSimplePopupActivity.class);
						// The date goes into the data URI as well as the extra because extras do
						// not make PendingIntents distinct; without it, every cell, all with
						// request code 0, would share the last cell's extras under
						// FLAG_UPDATE_CURRENT.
						final Uri uri = Uri.parse("date/"
								+ dayCell.getDate());
						intent.putExtra("date",
								dayCell.getDate());
						intent.setData(uri);

						views.setOnClickPendingIntent(
								WidgetUtils.LAYOUT_GRID[row][col],
								PendingIntent.getActivity(mCtx, 0, intent,
										PendingIntent.FLAG_UPDATE_CURRENT));
					}
				}
			}

			// draw week names
			final int weekDays[] = Utils.getDaysOfWeekNames();

			// draw week number header
			if (mPrefs.getBoolean("EventMonthShowWeekNumber")) {
				// The -1 header fills the corner above the week-number column, sized to that
				// column's width and saved at row 0, column 0.
				final MonthGridView.WeekdayHeader weekHeader = new MonthGridView.WeekdayHeader(
						mCtx, -1);
				weekHeader
						.measure(MeasureSpec.makeMeasureSpec(
								weekNumberWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(
										MonthGridView.WeekdayHeader
												.getPreferredHeight(),
										MeasureSpec.EXACTLY));
				final String strFile2 = WidgetUtils.getImageFile(weekHeader,
						widgetId, 0, 0, 0);
				if (strFile2 != null)
					views.setImageViewUri(R.id.weekday_0,
							Uri.fromFile(new java.io.File(strFile2)));
			}

			// draw week day header
			for (int col = 0; col < 7; col++) {
				// Each header is built from weekDays[col], so column order follows
				// Utils.getDaysOfWeekNames.
				final MonthGridView.WeekdayHeader weekHeader = new MonthGridView.WeekdayHeader(
						mCtx, weekDays[col]);
				weekHeader.measure(MeasureSpec.makeMeasureSpec(
						dayCellSizes[col], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(MonthGridView.WeekdayHeader
										.getPreferredHeight(),
								MeasureSpec.EXACTLY));
				final String strFile2 = WidgetUtils.getImageFile(weekHeader,
						widgetId, 0, col + 1, 0);
				if (strFile2 != null)
					views.setImageViewUri(WidgetUtils.WEEKDAY_GRID[col],
							Uri.fromFile(new java.io.File(strFile2)));
			}
		}

		// Only the grid path reaches this point; the list path returns from inside its loop.
		return views;
	}
}
