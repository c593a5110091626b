package net.ixsaza.pocketinformant.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Common part of the home-screen widgets. Each update renders the widget through the subclass'
 * initViews, schedules the next refresh through AlarmManager (WidgetUtils.setAlarm, which comes
 * back as APPWIDGET_UPDATE with the subclass' URI scheme) and deletes the image files of widgets
 * that no longer exist.
 */
public abstract class BaseAppWidget extends AppWidgetProvider {

	/** Broadcast sent by the providers and actions whenever data changes. */
	private static final String ACTION_DATA_UPDATED = "net.ixsaza.pocketinformant.updated";
	/** Longest time between two refreshes. */
	private static final int REFRESH_SECONDS = 30 * 60;
	/** Delay that gathers a burst of data changes (a sync sends many) into one refresh. */
	private static final int DATA_UPDATE_DELAY_SECONDS = 3;

	// Set at the start of each update, before initViews runs
	protected Context mCtx;
	protected AppPreferences mPrefs;
	protected MainDbInterface mDb;

	/**
	 * @return URI scheme of the refresh alarm's data, also filtered for in the manifest.
	 */
	public abstract String getSchemeUri();

	/**
	 * Builds the widget's views, or returns null to leave the widget as it is.
	 */
	abstract RemoteViews initViews(int widgetId);

	@Override
	public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
		mCtx = ctx;
		Utils.initFormats(ctx);
		mPrefs = new AppPreferences(ctx, false);
		Utils.cacheSettings(mPrefs);	// as other entry points: the widget's process may not have run the app
		mDb = new MainDbInterface(ctx);
		// A pending refresh alarm may outlive its widget: only ids still placed are drawn
		Vector<Integer> vPlaced = new Vector<Integer>();
		for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, getClass())))
			vPlaced.add(id);
		for (int id : ids) {
			if (!vPlaced.contains(id))
				continue;
			try {
				RemoteViews views = initViews(id);
				if (views != null)
					mgr.updateAppWidget(id, views);
			} catch (Exception e) {
				Utils.logException(e);
			}
			WidgetUtils.setAlarm(ctx, getSchemeUri(), id, getRefreshSeconds());
		}
		WidgetUtils.clearTempFiles(ctx, getAllWidgetIds(ctx, mgr));
	}

	@Override
	public void onDeleted(Context ctx, int[] ids) {
		WidgetUtils.clearTempFiles(ctx, getAllWidgetIds(ctx, AppWidgetManager.getInstance(ctx)));
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (ACTION_DATA_UPDATED.equals(intent.getAction())) {
			// Re-setting the alarm replaces the pending one, so only the last change of a burst
			// leads to a refresh.
			AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
			for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, getClass())))
				WidgetUtils.setAlarm(ctx, getSchemeUri(), id, DATA_UPDATE_DELAY_SECONDS);
			return;
		}
		super.onReceive(ctx, intent);
	}

	/**
	 * Seconds until the next refresh: REFRESH_SECONDS, or less so that the date changes at
	 * midnight.
	 */
	private static int getRefreshSeconds() {
		long lToMidnight = Utils.addDays(Utils.getToday(), 1) - System.currentTimeMillis();
		return (int) Math.min(REFRESH_SECONDS, lToMidnight / 1000 + 1);
	}

	/**
	 * Ids of the widgets of all three sizes: the image files of any other id are stale.
	 */
	private static int[] getAllWidgetIds(Context ctx, AppWidgetManager mgr) {
		int[] i4x1 = mgr.getAppWidgetIds(new ComponentName(ctx, App4x1Widget.class));
		int[] i4x2 = mgr.getAppWidgetIds(new ComponentName(ctx, App4x2Widget.class));
		int[] i4x4 = mgr.getAppWidgetIds(new ComponentName(ctx, App4x4Widget.class));
		int[] iAll = new int[i4x1.length + i4x2.length + i4x4.length];
		System.arraycopy(i4x1, 0, iAll, 0, i4x1.length);
		System.arraycopy(i4x2, 0, iAll, i4x1.length, i4x2.length);
		System.arraycopy(i4x4, 0, iAll, i4x1.length + i4x2.length, i4x4.length);
		return iAll;
	}

	/**
	 * @return widget width in pixels for the given number of launcher cells.
	 */
	protected int getWidth(Context ctx, int cells, int widgetId) {
		return getSize(ctx, cells, widgetId, true);
	}

	/**
	 * @return widget height in pixels for the given number of launcher cells.
	 */
	protected int getHeight(Context ctx, int cells, int widgetId) {
		return getSize(ctx, cells, widgetId, false);
	}

	/**
	 * Size reported by the launcher (API 16 and up) for the current orientation, or the
	 * 74 * cells - 2 dp of the cell grid. A widget set to portrait always takes the portrait size.
	 */
	private int getSize(Context ctx, int cells, int widgetId, boolean bWidth) {
		boolean bLandscape = mPrefs.getInt(AppPreferences.WIDGET_ORIENTATION, widgetId) == AppPreferences.WIDGET_ORIENTATION_SENSOR
				&& ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int iDp = 0;
		if (Utils.isAPI(16)) {
			// Launchers report the portrait size as min width x max height and the landscape size
			// as max width x min height.
			Bundle options = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(widgetId);
			if (bWidth)
				iDp = options.getInt(bLandscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			else
				iDp = options.getInt(bLandscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		}
		if (iDp <= 0)
			iDp = 74 * cells - 2;
		return Utils.scale(iDp);
	}

	/**
	 * Header strip: the date (day in list mode, month in grid mode) on the header background.
	 */
	protected Bitmap getHeaderBitmap(long date, boolean gridMode, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(Math.max(width, 1), height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Drawable background = mCtx.getResources().getDrawable(R.drawable.widget_header);
		background.setBounds(0, 0, bmp.getWidth(), height);
		background.draw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(height * 0.5f);
		String strDate = gridMode ? Utils.dateToMonthYearStr(date) : Utils.dateToWeekDayStr(date);
		canvas.drawText(strDate, Utils.scale(5), (height - paint.ascent() - paint.descent()) / 2, paint);
		return bmp;
	}

	/**
	 * One list line saying there is nothing to show.
	 */
	protected Bitmap getNoItemsBitmap(Context ctx, int width) {
		int height = Utils.scale(24);
		Bitmap bmp = Bitmap.createBitmap(Math.max(width, 1), height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(Utils.scaleFloat(14));
		new Canvas(bmp).drawText(ctx.getString(R.string.label_no_items), Utils.scale(5),
				(height - paint.ascent() - paint.descent()) / 2, paint);
		return bmp;
	}

	/**
	 * Empties every list slot and the header. Launchers reuse the views of an unchanged layout, so
	 * images of a previous, longer list would otherwise stay, and an ImageView given the same file
	 * URI again keeps its old image.
	 */
	protected void clearList(RemoteViews views) {
		views.setImageViewResource(R.id.header_1, 0);
		for (int[] row : WidgetUtils.LAYOUT_TABLE)
			for (int id : row)
				views.setImageViewResource(id, 0);
	}

	/**
	 * Empties every grid slot: day cells, week numbers and weekday names.
	 */
	protected void clearGrid(RemoteViews views) {
		views.setImageViewResource(R.id.header_1, 0);
		for (int[] row : WidgetUtils.LAYOUT_GRID)
			for (int id : row)
				views.setImageViewResource(id, 0);
		for (int id : WidgetUtils.WEEKNUMBER_GRID)
			views.setImageViewResource(id, 0);
		for (int id : WidgetUtils.WEEKDAY_GRID)
			views.setImageViewResource(id, 0);
		views.setImageViewResource(R.id.weekday_0, 0);
	}
}
