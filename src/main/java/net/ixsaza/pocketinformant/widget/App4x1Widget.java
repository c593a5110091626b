/*
 * Builds the RemoteViews for a 4×1 home-screen widget. Every part is drawn as a View or Bitmap,
 * written to an image file through WidgetUtils.getImageFile, and set by file URI. The header row
 * holds a date image plus new-event, new-task and configure buttons. Below it, the per-widget
 * "WidgetMode" preference selects either an agenda list of upcoming items or a one-week month
 * grid. The space limits come from getHeight and getWidth, and the header height counts against
 * them before the body is laid out.
 */
package net.ixsaza.pocketinformant.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import net.ixsaza.pocketinformant.DayViewSimplePopupActivity;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.MonthGridView.DayCell;
import net.ixsaza.pocketinformant.controls.MonthGridView.WeekNumberHeader;
import net.ixsaza.pocketinformant.controls.MonthGridView.WeekdayHeader;
import net.ixsaza.pocketinformant.controls.model.EventSmallTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskSmallTreeItemView;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.MainViewEventAgenda;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class App4x1Widget extends BaseAppWidget {

	/**
	 * Returned by getSchemeUri.
	 */
	public static final String URI_SCHEME = "pocket_informant_widget4x1";

	/**
	 * Widget size in home-screen cells, passed to getWidth and getHeight together with the widget
	 * id.
	 */
	private static final int WIDTH = 4;
	private static final int HEIGHT = 1;
	/**
	 * Header height before scaling.
	 */
	private static final int HEADER_HEIGHT = 18;

	@Override
	public String getSchemeUri() {
		return URI_SCHEME;
	}

	@Override
	RemoteViews initViews(int widgetId) {

		int HEIGHT_LIMIT,WIDTH_LIMIT;
		HEIGHT_LIMIT=  getHeight(mCtx, HEIGHT, widgetId);
		WIDTH_LIMIT = getWidth(mCtx, WIDTH, widgetId);

		RemoteViews views=null;

		// Any mode other than list or grid returns null and builds nothing.
		if (mPrefs.getInt("WidgetMode",widgetId) == AppPreferences.WIDGET_MODE_LIST) {
			views= new RemoteViews(mCtx.getPackageName(),
					R.layout.widget_list_small_header);            
			clearList(views);
		}
		else if(mPrefs.getInt("WidgetMode",widgetId)==AppPreferences.WIDGET_MODE_GRID){
			views= new RemoteViews(mCtx.getPackageName(), 
					R.layout.widget_grid_small_header);
			clearGrid(views);
		}       
		else{
			return null;
		}

		Uri uri;
		Intent intent; int height = 0,width=WIDTH_LIMIT;

		views.setImageViewResource(R.id.header_2, R.drawable.widget_new_item_small);
		// Each icon's intrinsic width is taken from the header width, so the date image gets only
		// the space left after the three buttons.
		width -= mCtx.getResources().getDrawable(R.drawable.widget_new_item_small).getIntrinsicWidth();
		// The PendingIntents here use request code 0 with FLAG_UPDATE_CURRENT, except the configure
		// button, which uses the widget id. Intents that matched in action, data and component
		// would replace one another, so each button needs a distinct data URI or component.
		uri= Uri.parse("TableEvent/0");
        intent= new Intent(mCtx,MainActivity.class); 
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(uri);
		views.setOnClickPendingIntent(R.id.header_2, PendingIntent
				.getActivity(mCtx, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		views.setImageViewResource(R.id.header_3, R.drawable.widget_new_task_small);
		width -= mCtx.getResources().getDrawable(R.drawable.widget_new_task_small).getIntrinsicWidth();
		uri= Uri.parse("TableTask/0");
        intent= new Intent(mCtx,MainActivity.class); 
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(uri);
		views.setOnClickPendingIntent(R.id.header_3, PendingIntent
				.getActivity(mCtx, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		views.setImageViewResource(R.id.header_4, R.drawable.widget_configure_small);
		width -= mCtx.getResources().getDrawable(R.drawable.widget_configure_small).getIntrinsicWidth();
		intent = new Intent(mCtx, Configure4x1Activity.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		views.setOnClickPendingIntent(R.id.header_4, PendingIntent
				.getActivity(mCtx, widgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		String filename;
		
		//Draw Header
		Bitmap partialBitmap = getHeaderBitmap(
				Utils.getToday(), 
				mPrefs.getInt("WidgetMode",widgetId)==AppPreferences.WIDGET_MODE_GRID,
				width,
				Utils.scale(HEADER_HEIGHT));
		
		filename = WidgetUtils.getImageFile(mCtx, partialBitmap, widgetId, -1, 0, 0);
		// The header image and its click are set only when the file was written. Its height is
		// still counted below in either case.
		if(filename != null) {
			views.setImageViewUri(R.id.header_1, Uri.fromFile(new File(filename)));

			intent = new Intent(mCtx, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);

			uri = Uri.parse("PI");
			intent.setData(uri);
			views.setOnClickPendingIntent(R.id.header_1, PendingIntent
					.getActivity(mCtx, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// From here, height holds the pixels already used; the body checks it against
		// HEIGHT_LIMIT.
		height+=partialBitmap.getHeight();
		partialBitmap.recycle();



		if(mPrefs.getInt("WidgetMode",widgetId)==AppPreferences.WIDGET_MODE_LIST){
			//LIST WIDGET
			long date=Utils.getToday();
			// The list scans one day at a time from today up to one month ahead.
			long endDate = Utils.addMonthToDate(date);

			int counter=0;
			while(true){
				Vector<MainViewEventAgenda.DayInfo> days= 
						MainViewEventAgenda.getWithCurrentFilter(
								mPrefs, mDb, date, 1, 
								new BaseMainView.CategoryFilterInfo());

				// The date advances before the end check. The day fetched as endDate is therefore
				// dropped, so the items shown run from today to the day before endDate.
				date=Utils.addDays(date, 1);
				if(date>endDate){
					break;
				}
				if (days.size() == 0) 
					continue;

				MainViewEventAgenda.DayInfo dayInfo = days.elementAt(0);
				for(BaseModel model : dayInfo.mItems) {
					View view = null;
					Uri uriUpdate = WidgetUtils.getModelUri(model);

					if (model instanceof ModelEvent) {
						view = new EventSmallTreeItemView(mDb, mPrefs, 
								(ModelEvent)model, dayInfo.mDate, 0.95f);
					}
					else if (model instanceof ModelTask) {
						view = new TaskSmallTreeItemView(mDb, mPrefs, 
								(ModelTask)model, 0.95f);
					}

					// Each item row gets the full widget width exactly, and its height is capped
					// at the height limit.
					view.measure(			
							View.MeasureSpec.makeMeasureSpec(WIDTH_LIMIT, 
									View.MeasureSpec.EXACTLY), 
									View.MeasureSpec.makeMeasureSpec(HEIGHT_LIMIT, 
											View.MeasureSpec.AT_MOST));
					view.layout(0, 0, WIDTH_LIMIT, view.getMeasuredHeight());

					height+=view.getMeasuredHeight();
					
					int startSubtract=0;
					
					// When the running height passes the limit, the overflow goes to getImageFile.
					// For example, a limit of 100 and a height of 120 give 20.
					if (height >= HEIGHT_LIMIT) {
						startSubtract=height-HEIGHT_LIMIT;
					}	
					String fileName=WidgetUtils.getImageFile(view, widgetId, counter, 1, startSubtract);
					
					if (fileName != null) {
						
						// counter grows only when a file was written, so the list slots in
						// LAYOUT_TABLE fill in order with no gaps.
						views.setImageViewUri(WidgetUtils.LAYOUT_TABLE[counter][1], 
								Uri.fromFile(new File(fileName)));
						
						// Items with no model URI get an image but no click action.
						if(uriUpdate!=null){
							intent= new Intent(mCtx,MainActivity.class); 
					        intent.setAction(Intent.ACTION_VIEW);
					        intent.setData(uriUpdate);
					        views.setOnClickPendingIntent(WidgetUtils.LAYOUT_TABLE[counter][1], PendingIntent.getActivity(mCtx, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT));
						}
						
						counter++;
					}
					if(height>=HEIGHT_LIMIT){
						break;
					}
				}
			}
			
			// If nothing was drawn, a "no items" image takes the first list slot.
			if(counter==0)
			{
				partialBitmap = getNoItemsBitmap(mCtx, WIDTH_LIMIT);
				filename = WidgetUtils.getImageFile(mCtx, partialBitmap, widgetId, counter, 1, 0);
				if(filename != null) {
					views.setImageViewUri(WidgetUtils.LAYOUT_TABLE[counter][1], 
							Uri.fromFile(new File(filename)));
				}
				height+=partialBitmap.getHeight();
				partialBitmap.recycle();
			}



		}
		else  if(mPrefs.getInt("WidgetMode",widgetId)==AppPreferences.WIDGET_MODE_GRID){
			//MONTH GRID WIDGET

			Calendar calendar = Calendar.getInstance();
			// Truncate today and move to the 1st of the month.
			calendar.setTimeInMillis(Utils.truncateDate(Utils.getToday()));
			calendar.set(Calendar.DATE, 1);
			long monthStart = calendar.getTime().getTime();
			// These bounds of the current month drive the boolean flags given to each DayCell.
			long prevMonthEnd = Utils.addDays(monthStart, -1);
			long nextMonthStart = Utils.addMonthToDate(monthStart);
			
			// The grid covers the week that holds today. It steps back to the first weekday, then
			// forward at least six days to the last weekday.
			long firstDayOfGrid = Utils.getToday();
			while (!Utils.isFirstWeekDay(firstDayOfGrid)) {
				firstDayOfGrid = Utils.addDays(firstDayOfGrid, -1);
			}
			
			long lastDayOfGrid = Utils.addDays(firstDayOfGrid, 6);
			while (!Utils.isLastWeekDay(lastDayOfGrid)) {
				lastDayOfGrid = Utils.addDays(lastDayOfGrid, 1);
			}
			
			float fontSize = mPrefs.getFontSizeMultiplierByKey("FontMonth");
			
			long date;
			Vector<DayCell> gridItems = new Vector<DayCell>();
			for(date = firstDayOfGrid; date <= lastDayOfGrid; 
					date = Utils.addDays(date, 1)) {
				// The flags are computed from the bounds: the first grid cell or the 1st of this
				// or next month, days before this month, days from next month on, the first day of
				// next month, and the last day of the previous month.
				DayCell cell = new DayCell(
						mCtx, 
						null, 
						mDb, 
						mPrefs, 
						date, 
						fontSize, 
						date == firstDayOfGrid ||
						date == monthStart ||
						date == nextMonthStart,
						date < monthStart,
						date >= nextMonthStart,
						date == nextMonthStart,
						date == prevMonthEnd);
				cell.updateHasEventsStatus();
				gridItems.add(cell);
			}
			
			// Seven cells make one week, so a single-week grid gives nWeeks = 1.
			int nWeeks = gridItems.size() / 7;
			int weekdayHeaderHeight = WeekdayHeader.getPreferredHeight();
			// The rows share whatever height is left after the header and the weekday-name row.
			int actualHeight = HEIGHT_LIMIT - height - weekdayHeaderHeight;
			int[] rowHeights = 
				Utils.getSizeArray(actualHeight, nWeeks);

			width = WIDTH_LIMIT;
			final int WEEKNUMBER_WIDTH = WeekNumberHeader.getPreferredWidth();
			boolean showWeekNumber = mPrefs.getBoolean("EventMonthShowWeekNumber");
			
			if (showWeekNumber) {
				// When week numbers are shown, their column width is taken from the space left for
				// the seven day columns.
				width -= WEEKNUMBER_WIDTH;
				date = firstDayOfGrid;
				for(int i = 0; i < nWeeks; i++) {
					
					WeekNumberHeader weekNum = 
						new WeekNumberHeader(mCtx, Utils.addDays(date, 1));
					weekNum.measure(
							View.MeasureSpec.makeMeasureSpec(
									WEEKNUMBER_WIDTH, 
									View.MeasureSpec.EXACTLY), 
							View.MeasureSpec.makeMeasureSpec(
									rowHeights[i], 
									View.MeasureSpec.EXACTLY));
					
					// Image keys keep to one scheme so they never collide: row 0 is the header
					// row, column 0 is the week-number column, and day cells use (week + 1, day +
					// 1).
					filename = WidgetUtils.getImageFile(weekNum, widgetId, 
							i + 1, 0, 0);
					
					if(filename != null) {
						views.setImageViewUri(WidgetUtils.WEEKNUMBER_GRID[i], 
								Uri.fromFile(new File(filename)));
						
					}
					
					date = Utils.addDays(date, 7);
				}
			}
			
			int weekdayWidth[] = Utils.getSizeArray(width, 7);
			int itemIndex = 0;
			for(int week = 0; week < nWeeks; week++) {
				for(int day = 0; day < 7; day++) {
					DayCell daycell = gridItems.elementAt(itemIndex++);
					
					daycell.measure(
							View.MeasureSpec.makeMeasureSpec(
									weekdayWidth[day], 
									View.MeasureSpec.EXACTLY), 
							View.MeasureSpec.makeMeasureSpec(
									rowHeights[week], 
									View.MeasureSpec.EXACTLY));
					filename = WidgetUtils.getImageFile(daycell, widgetId, 
							week + 1, day + 1, 0);
					
					if(filename != null) {
						views.setImageViewUri(WidgetUtils.LAYOUT_GRID[week][day], 
								Uri.fromFile(new File(filename)));
						
						// A day click opens the day popup, passing the date both in the data URI
						// and as the "date" extra.
						Intent iDate = new Intent(mCtx, DayViewSimplePopupActivity.class);
						Uri uDate = Uri.parse("date/" + 
								daycell.getDate());
						iDate.putExtra("date", daycell.getDate());
						iDate.setData(uDate);
						views.setOnClickPendingIntent(WidgetUtils.LAYOUT_GRID[week][day],
								PendingIntent.getActivity(mCtx, 0, iDate,
										PendingIntent.FLAG_UPDATE_CURRENT));
					}
				}
			}
			
			int[] weekDayNames = Utils.getDaysOfWeekNames();
			
			if (showWeekNumber) {
				// Corner cell above the week-number column, at image key (0, 0).
				WeekdayHeader weekday = new WeekdayHeader(mCtx, -1);
				weekday.measure(
						View.MeasureSpec.makeMeasureSpec(
								WEEKNUMBER_WIDTH, 
								View.MeasureSpec.EXACTLY), 
						View.MeasureSpec.makeMeasureSpec(
								WeekdayHeader.getPreferredHeight(),
								View.MeasureSpec.EXACTLY));
				filename = WidgetUtils.getImageFile(weekday, widgetId, 
						0, 0, 0);
				
				if(filename != null) {
					views.setImageViewUri(R.id.weekday_0, 
							Uri.fromFile(new File(filename)));
					
				}
			}
			
			// The weekday names use the same column widths as the day cells, so the headers line
			// up with the grid.
			for(int i = 0; i < 7; i++) {
				WeekdayHeader weekday = new WeekdayHeader(mCtx, weekDayNames[i]);
				weekday.measure(
						View.MeasureSpec.makeMeasureSpec(
								weekdayWidth[i], 
								View.MeasureSpec.EXACTLY), 
						View.MeasureSpec.makeMeasureSpec(
								WeekdayHeader.getPreferredHeight(),
								View.MeasureSpec.EXACTLY));
				filename = WidgetUtils.getImageFile(weekday, widgetId, 
						0, i + 1, 0);
				
				if(filename != null) {
					views.setImageViewUri(WidgetUtils.WEEKDAY_GRID[i], 
							Uri.fromFile(new File(filename)));
					
				}
			}
		}

		// The returned views cover only the parts whose image files were written.
		return views;
	}
}
