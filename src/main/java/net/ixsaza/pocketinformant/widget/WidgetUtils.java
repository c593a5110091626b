/*
 * Helpers shared by the home-screen widgets: static tables of view ids for list and month-grid
 * layouts, rendering a measured view into a translucent PNG in the app's files directory, deleting
 * those PNGs for widgets no longer in use, scheduling a one-shot update broadcast for a widget,
 * and building a Uri for an event or task. The image writer and the cleaner depend on the same
 * naming pattern, "temp_widget_<widgetId>_<row>_<cell>.png", from which clearTempFiles reads the
 * widget id back. The class keeps no state beyond these constant tables.
 */
package net.ixsaza.pocketinformant.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class WidgetUtils {
  
  /**
   * Thirty rows of two view ids, indexed [row][column] from zero, so item_1_1 sits at [0][0].
   */
  public static int[][] LAYOUT_TABLE = new int[][] {
      {R.id.item_1_1, R.id.item_1_2},
      {R.id.item_2_1, R.id.item_2_2},
      {R.id.item_3_1, R.id.item_3_2},
      {R.id.item_4_1, R.id.item_4_2},
      {R.id.item_5_1, R.id.item_5_2},
      {R.id.item_6_1, R.id.item_6_2},
      {R.id.item_7_1, R.id.item_7_2},
      {R.id.item_8_1, R.id.item_8_2},
      {R.id.item_9_1, R.id.item_9_2},
      {R.id.item_10_1, R.id.item_10_2},
      {R.id.item_11_1, R.id.item_11_2},
      {R.id.item_12_1, R.id.item_12_2},
      {R.id.item_13_1, R.id.item_13_2},
      {R.id.item_14_1, R.id.item_14_2},
      {R.id.item_15_1, R.id.item_15_2},
      {R.id.item_16_1, R.id.item_16_2},
      {R.id.item_17_1, R.id.item_17_2},
      {R.id.item_18_1, R.id.item_18_2},
      {R.id.item_19_1, R.id.item_19_2},
      {R.id.item_20_1, R.id.item_20_2},
      {R.id.item_21_1, R.id.item_21_2},
      {R.id.item_22_1, R.id.item_22_2},
      {R.id.item_23_1, R.id.item_23_2},
      {R.id.item_24_1, R.id.item_24_2},
      {R.id.item_25_1, R.id.item_25_2},
      {R.id.item_26_1, R.id.item_26_2},
      {R.id.item_27_1, R.id.item_27_2},
      {R.id.item_28_1, R.id.item_28_2},
      {R.id.item_29_1, R.id.item_29_2},
      {R.id.item_30_1, R.id.item_30_2}
  };
  
  public static int[] WEEKDAY_GRID = new int[] { 
      R.id.weekday_1,
      R.id.weekday_2,
      R.id.weekday_3,
      R.id.weekday_4,
      R.id.weekday_5,
      R.id.weekday_6,
      R.id.weekday_7
  };
  
  /**
   * One id per grid row, in column 0, pairing row-for-row with LAYOUT_GRID.
   */
  public static int[] WEEKNUMBER_GRID = new int[] { 
      R.id.item_1_0,
      R.id.item_2_0,
      R.id.item_3_0,
      R.id.item_4_0,
      R.id.item_5_0,
      R.id.item_6_0
  };
  
  /**
   * Six weeks by seven days, indexed [week][day] from zero.
   */
  public static int[][] LAYOUT_GRID = new int[][] {
      { R.id.item_1_1, R.id.item_1_2, R.id.item_1_3, R.id.item_1_4, R.id.item_1_5, R.id.item_1_6, R.id.item_1_7 },
      { R.id.item_2_1, R.id.item_2_2, R.id.item_2_3, R.id.item_2_4, R.id.item_2_5, R.id.item_2_6, R.id.item_2_7 },
      { R.id.item_3_1, R.id.item_3_2, R.id.item_3_3, R.id.item_3_4, R.id.item_3_5, R.id.item_3_6, R.id.item_3_7 },
      { R.id.item_4_1, R.id.item_4_2, R.id.item_4_3, R.id.item_4_4, R.id.item_4_5, R.id.item_4_6, R.id.item_4_7 },
      { R.id.item_5_1, R.id.item_5_2, R.id.item_5_3, R.id.item_5_4, R.id.item_5_5, R.id.item_5_6, R.id.item_5_7 },
      { R.id.item_6_1, R.id.item_6_2, R.id.item_6_3, R.id.item_6_4, R.id.item_6_5, R.id.item_6_6, R.id.item_6_7 }        
  };
  
  /**
   * Shared by the writer and the cleaner, so changing it orphans files written under the old
   * prefix.
   */
  private static final String TEMP_FILE_PREFIX = "temp_widget_";
  
  /**
   * Deletes every prefixed file whose widget id is absent from usedWidgetIds; any exception is
   * swallowed and ends the scan.
   */
  public static void clearTempFiles(Context ctx, int[] usedWidgetIds) {
    try {
      FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          return filename.startsWith(TEMP_FILE_PREFIX);
        }
      };
      File[] tempFiles = ctx.getFilesDir().listFiles(filter);
      for (File file: tempFiles) {
        String fileName = file.getName();
        fileName = fileName.substring(TEMP_FILE_PREFIX.length());
        // For "temp_widget_42_3_1.png", the prefix is stripped to "42_3_1.png" and the text before
        // the first '_' gives 42.
        int widgetId = Utils.strToInt(fileName.substring(0, fileName.indexOf('_')));
        boolean used = false;
        for (int usedWidgetId: usedWidgetIds) {
          if (usedWidgetId == widgetId) {
            used = true;
            break;
          }
        }
        if (!used) {
          file.delete();
        }
      }
    } catch (Exception e) {
    }
  }
    
  /**
   * Returns null when the view is unmeasured or cutFromBottom is not below its height. With a
   * 200x120 view and cutFromBottom 20, the bitmap is 200x100, so drawing clips off the bottom 20
   * pixels.
   */
  public static String getImageFile(View view, int widgetId, int row, int cell, int cutFromBottom) {
    String tempFile = null;
    if (view.getMeasuredWidth() != 0 && view.getMeasuredHeight() != 0 && view.getMeasuredHeight() > cutFromBottom) {
      Bitmap bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight() - cutFromBottom, Config.ARGB_8888);
      Canvas c = new Canvas(bmp);
      view.draw(c);
      // Redraw the image with partial transparency
      Bitmap transBmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight() - cutFromBottom, Config.ARGB_8888);
      Canvas transc = new Canvas(transBmp);
      Paint transPaint = new Paint();
      // 0xD0 is 208 of 255, about 82% opacity.
      transPaint.setAlpha(0xD0);
      transc.drawBitmap(bmp, 0, 0, transPaint);
      // Get temporary file with the translucent image
      tempFile = getImageFile(view.getContext(), transBmp, widgetId, row, cell, cutFromBottom);
      // Recycling is done only after the other overload has finished writing the file.
      bmp.recycle();
      transBmp.recycle();
    }
    return tempFile;
  }
  
  /**
   * Returns the absolute path of the written PNG, or null if writing failed. The same widget, row
   * and cell always map to the same file, which is replaced.
   */
  public static String getImageFile(Context ctx, Bitmap bmp, int widgetId, int row, int cell, int cutFromBottom) {
    String fileNamePrefix = TEMP_FILE_PREFIX + widgetId + "_" + row + "_" + cell;
    String fileName = fileNamePrefix + ".png";
    String tempFile = ctx.getFilesDir().getAbsolutePath() + "/" + fileName;
    
    // Cleanup 
    try {
      new File(tempFile).delete();
    } catch (Exception e) { }
    
    // Store result in a file
    try {
      // openFileOutput resolves the bare name in getFilesDir(), so the returned tempFile path
      // names this file; it is opened world-readable.
      FileOutputStream stream = ctx.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
      AppPreferences prefs = new AppPreferences(ctx, false);
      // Unless autoscale is disabled, each dimension is passed through Utils.scale before
      // compressing. PNG is lossless, so the quality argument of 100 has no effect.
      if (prefs.getBoolean("CommonDisableAutoscale")) {
        bmp.compress(CompressFormat.PNG, 100, stream);
      }
      else {
        Utils.getResizedBitmap(bmp, Utils.scale(bmp.getWidth()), Utils.scale(bmp.getHeight())).compress(CompressFormat.PNG, 100, stream);
      }
      stream.close();
    } catch (Exception e) {
      tempFile = null;
      Utils.logException(e);
    }
    return tempFile;
  }
  
  /**
   * Sets a single, non-repeating APPWIDGET_UPDATE broadcast for one widget after
   * updateRateSeconds. It uses elapsed real time, so it does not wake the device.
   */
  public static void setAlarm(Context context, String scheme, int appWidgetId, int updateRateSeconds) {
    Intent widgetUpdate = new Intent();
    widgetUpdate.setAction("android.appwidget.action.APPWIDGET_UPDATE");
    widgetUpdate.putExtra("appWidgetIds", new int[] { appWidgetId });
    widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(scheme + "://id/"), String.valueOf(appWidgetId)));
    PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);    
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The multiplication is int arithmetic: 300 seconds gives 300000 ms, and values above 2147483
    // seconds overflow.
    alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateRateSeconds * 1000, newPending);
  }
  
  /**
   * Events with negative ids map to TableEventAndroid and the others to TableEvent. Recurring
   * instances append their truncated start date, so id -5 gives "TableEventAndroid/-5/<date>".
   * Tasks map to TableTask/<id>, and any other model returns null.
   */
  public static Uri getModelUri(BaseModel model) {
    Uri uri = null;
    if (model instanceof ModelEvent) {
      String datePart = "";
      if (((ModelEvent)model).isRecurInstance()) {
        datePart = "/" + Utils.truncateDate(((ModelEvent)model).getDateStart());
      }
      if (model.getId() < 0) {
        uri = Uri.parse("TableEventAndroid/" + model.getId() + datePart);
      }
      else {
        uri = Uri.parse("TableEvent/" + model.getId() + datePart);
      }
    }
    else if (model instanceof ModelTask) {
      uri = Uri.parse("TableTask/" + model.getId());
    }
    return uri;
  }
}
