package net.ixsaza.pocketinformant.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;

/**
 * A recurrence rule converted to and from RFC 2445 RRULE strings. Parsed rules are cached by their
 * exact text, and exception dates are held per instance.
 */
public class ModelRecurAndroid extends ModelRecur {

  //
  // Members
  //

  static Hashtable<String, ModelRecurAndroid> msParsingCache = new Hashtable<String, ModelRecurAndroid>();
  /**
   * Keys are day-truncated dates, filled by addException.
   */
  Hashtable<Long, Boolean> mExceptions = new Hashtable<Long, Boolean>();

  //
  // Accessors
  //

  public void addException(long lDate) {
    mExceptions.put(Utils.truncateDate(lDate), true);
  }

  //
  // Utility functions
  //

  public static void invalidateParsingCache() {
    msParsingCache.clear();
  }

  /**
   * Copies through a Bundle round trip, so every field that save() writes is duplicated. The copy
   * is then marked unmodified.
   */
  public void makeCopy(ModelRecurAndroid other) {
    Bundle bundle = new Bundle();
    other.save(bundle);
    load(bundle);
    setModified(0);
  }

  public long applyTimezoneShift(long lEventTime, ModelEventAndroid event) {
    int iShiftDays = getTimezoneShift(event);
    if (iShiftDays != 0)
      lEventTime = Utils.addDays(lEventTime, iShiftDays);
    return lEventTime;
  }

  public int getTimezoneShift(ModelEventAndroid event) {
    // Returns -1 or 1 when the start time moves across a day boundary between the
    // event timezone and the device timezone, otherwise 0
    int iShiftDays = 0;
    // All-day events and events without a timezone never shift.
    if (!event.getAllDay() && event.getTimezone() != null) {
      // Load timezones
      TimeZone eventTimezone = TimeZone.getTimeZone(event.getTimezone());
      // TimeZone.getTimeZone returns GMT for unknown IDs, so an unrecognised name is compared as
      // GMT.
      if (eventTimezone != null) {
        TimeZone deviceTimezone = TimeZone.getDefault();
        // Raw offsets ignore daylight saving, so the shift is decided on standard time only.
        long lEventOffset = eventTimezone.getRawOffset();
        long lDeviceOffset = deviceTimezone.getRawOffset();
        if (lEventOffset != lDeviceOffset) {
          // Calculate start date
          long lPatternStartDate = getTimeStart();
          // Example: a start of 1,800,000, with the device at +7,200,000 and the event at 0, gives
          // 1,800,000 - 7,200,000 = -5,400,000, so the shift is -1. Exactly 86,400,000 still gives
          // 0.
          lPatternStartDate -= lDeviceOffset - lEventOffset;
          if (lPatternStartDate < 0)
            iShiftDays = -1;
          else if (lPatternStartDate > 86400000L)
            iShiftDays = 1;
        }
      }
    }
    return iShiftDays;
  }

  public static ModelRecurAndroid createFromRFC2445String(ModelEventAndroid parent, String strRecurRule, Context context) {
    if (Utils.log())
      Log.i("PI", "Parsing Android Calendar recurrence: " + strRecurRule);

    // Build the new rule or get it from the cache
    ModelRecurAndroid rule;
    // A cache hit is copied rather than returned, so callers never mutate the cached instance. The
    // id, parent and start date are then rebound to this event.
    if (msParsingCache.containsKey(strRecurRule)) {
      // Found in the cache
      rule = new ModelRecurAndroid();
      rule.makeCopy(msParsingCache.get(strRecurRule));
      rule.setId(parent.getId());
      rule.setParent(parent);
      rule.setPatternDateStart(parent.getDateStart());

      // Some post-parsing adjustments
      if (rule.getType() == ModelRecur.TYPE_YEARLY) {
        rule.setMonthOfYear(Utils.dateToMonth(parent.getDateStart()));
        rule.setDayOfMonth(Utils.dateToDayOfTheMonth(parent.getDateStart()));
        if (Utils.log())
          Log.i("PI", "Day/month assigned: " + rule.getDayOfMonth() + "/" + rule.getMonthOfYear());
      } else if (rule.getType() == ModelRecur.TYPE_WEEKLY && (rule.getDayOfWeekMask() == 0 || strRecurRule.indexOf("BYDAY=") == -1)) {
        rule.setDayOfWeekMaskDate(parent.getDateStart());
      }

      if (Utils.log())
        Log.i("PI", "Returning parsed value from the cache");

      ModelEventCache.clearCache(parent.getId());

      if (Utils.log())
        Log.i("PI", "Returning rule (cache): " + rule.toString(context) + ", starts on "
            + Utils.dateToMonthDayStr(rule.getPatternDateStart()));
    } else {
      // Parse string and build model
      rule = new ModelRecurAndroid();
      rule.setParent(parent);
      Hashtable<String, String> table = parseString(strRecurRule);
      String strFrequency = table.get("FREQ");
      // A rule with no FREQ returns null and is not cached. An unsupported FREQ returns null
      // straight away below.
      if (strFrequency == null)
        rule = null;
      else {
        if (strFrequency.equals("DAILY"))
          rule.setType(ModelRecur.TYPE_DAILY);
        else if (strFrequency.equals("WEEKLY"))
          rule.setType(ModelRecur.TYPE_WEEKLY);
        else if (strFrequency.equals("MONTHLY"))
          rule.setType(ModelRecur.TYPE_MONTHLY);
        else if (strFrequency.equals("YEARLY")) {
          rule.setType(ModelRecur.TYPE_YEARLY);
          rule.setMonthOfYear(Utils.dateToMonth(parent.getDateStart()));
          rule.setDayOfMonth(Utils.dateToDayOfTheMonth(parent.getDateStart()));
          if (Utils.log())
            Log.i("PI", "Day/month assigned: " + rule.getDayOfMonth() + "/" + rule.getMonthOfYear());
          ModelEventCache.clearCache(parent.getId());
        } else
          return null;

        // Interval
        String strInterval = table.get("INTERVAL");
        // A missing INTERVAL means every period (1).
        int iInterval = strInterval == null ? 1 : Utils.strToInt(strInterval);
        rule.setInterval(iInterval);

        // Until date
        String strUntil = table.get("UNTIL");
        // A "Z" time is UTC, so a timed series' end is shifted back to local time. An all-day
        // series ends on a date, which the Android calendar keeps at the same clock time in UTC.
        if (strUntil != null)
          rule.setPatternDateEnd(parent.getAllDay() || !strUntil.endsWith("Z") ? parseDate(strUntil) : Utils.fromGMT(parseDate(strUntil)));

        // Count
        String strCount = table.get("COUNT");
        if (strCount != null)
          rule.setOccurrences(Utils.strToInt(strCount));

        // Month
        String strMonth = table.get("BYMONTH");
        if (strMonth != null)
          rule.setMonthOfYear(Utils.strToInt(strMonth) - 1);

        // Day of month
        String strDayOfMonth = table.get("BYMONTHDAY");
        if (strDayOfMonth != null)
          rule.setDayOfMonth(Utils.strToInt(strDayOfMonth));

        // Day of week
        String strDaysOfWeek = table.get("BYDAY");
        int iDayOfWeekMask = 0;
        if (strDaysOfWeek != null) {
          // Split the mask to get the names of those days
          String[] vDays = strDaysOfWeek.split(",");
          for (String strDay : vDays) {
            // Get the extension (if any)
            char c = strDay.charAt(0);
            // A bare ordinal gets a "+", so "2TU" becomes "+2TU" and takes the same path as a
            // signed one.
            if (c >= '0' && c <= '9')
              strDay = "+" + strDay;
            // A length over 2 separates "+2TU" from "TU". Only one digit is read, so "+2TU" gives
            // instance 2, and any negative such as "-1FR" gives instance 6, meaning last. With
            // several days, the last ordinal wins.
            if ((strDay.startsWith("-") || strDay.startsWith("+")) && strDay.length() > 2) {
              // Has extension, e.g. 2TU (second Tuesday), etc
              // Monthly by date becomes monthly by day (3), yearly becomes yearly by day (5)
              if (rule.getType() == ModelRecur.TYPE_MONTHLY)
                rule.setType(ModelRecur.TYPE_MONTH_NTH);
              if (rule.getType() == ModelRecur.TYPE_YEARLY)
                rule.setType(ModelRecur.TYPE_YEAR_NTH);
              if (strDay.startsWith("-"))
                rule.setInstance(6);
              else
                rule.setInstance(Utils.strToInt(strDay.substring(1, 2)));
            }

            // Find out which weekday is set
            if (strDay.endsWith("MO"))
              iDayOfWeekMask |= ModelRecur.DAY_MONDAY;
            else if (strDay.endsWith("TU"))
              iDayOfWeekMask |= ModelRecur.DAY_TUESDAY;
            else if (strDay.endsWith("WE"))
              iDayOfWeekMask |= ModelRecur.DAY_WEDNESDAY;
            else if (strDay.endsWith("TH"))
              iDayOfWeekMask |= ModelRecur.DAY_THURSDAY;
            else if (strDay.endsWith("FR"))
              iDayOfWeekMask |= ModelRecur.DAY_FRIDAY;
            else if (strDay.endsWith("SA"))
              iDayOfWeekMask |= ModelRecur.DAY_SATURDAY;
            else if (strDay.endsWith("SU"))
              iDayOfWeekMask |= ModelRecur.DAY_SUNDAY;
          }
        }

        // See if some day is set
        if (iDayOfWeekMask == 0)
          rule.setDayOfWeekMaskDate(parent.getDateStart());
        else
          rule.setDayOfWeekMask(iDayOfWeekMask);

        // Set recur id to the same as the event
        rule.setId(parent.getId());

        // Add to the cache
        if (!Thread.currentThread().isInterrupted()) {
          // Hashtable key order is unspecified, so an arbitrary entry is dropped, not the oldest
          // one.
          while (msParsingCache.size() > 128)
            msParsingCache.remove(msParsingCache.keys().nextElement());
          ModelRecurAndroid cached = new ModelRecurAndroid();
          cached.makeCopy(rule);
          msParsingCache.put(strRecurRule, cached);
        }

        if (Utils.log())
          Log.i("PI", "Returning rule: " + rule.toString(context) + ", starts on "
              + Utils.dateToMonthDayStr(rule.getPatternDateStart()));
      }
    }
    return rule;
  }

  public String toRFC2445String(boolean bAllDay) {
    // Create the string table
    Hashtable<String, String> table = new Hashtable<String, String>();

    // Find out frequency
    switch (getType()) {
      case ModelRecur.TYPE_DAILY:
        table.put("FREQ", "DAILY");
        break;
      case ModelRecur.TYPE_WEEKLY:
        table.put("FREQ", "WEEKLY");
        break;
      case ModelRecur.TYPE_MONTHLY:
      case ModelRecur.TYPE_MONTH_NTH:
        table.put("FREQ", "MONTHLY");
        break;
      case ModelRecur.TYPE_YEARLY:
      case ModelRecur.TYPE_YEAR_NTH:
        table.put("FREQ", "YEARLY");
        break;
    }

    // Find out first week day (0 is Sunday)
    switch (Utils.getFirstWeekday()) {
      case 0:
        table.put("WKST", "SU");
        break;
      case 1:
        table.put("WKST", "MO");
        break;
      case 2:
        table.put("WKST", "TU");
        break;
      case 3:
        table.put("WKST", "WE");
        break;
      case 4:
        table.put("WKST", "TH");
        break;
      case 5:
        table.put("WKST", "FR");
        break;
      case 6:
        table.put("WKST", "SA");
        break;
    }

    // See if UNTIL or COUNT is set. formatDate writes clock time, so a timed series' end is first
    // shifted to GMT; an all-day one keeps its date's clock time, as parsing expects.
    if (getPatternDateEnd() != 0)
      table.put("UNTIL", formatDate(bAllDay ? getPatternDateEnd() : Utils.toGMT(getPatternDateEnd())));
    else if (getOccurrences() != 0)
      table.put("COUNT", "" + getOccurrences());

    // See if there's non-default interval
    if (getInterval() != 1)
      table.put("INTERVAL", "" + getInterval());

    // Prepare description
    Vector<String> matches = new Vector<String>();
    String strPrefix = "";
    // Instance 6 is written as "-1" (last). Any other instance is written as its digit, so 2 with
    // Monday gives "2MO".
    if (getType() == ModelRecur.TYPE_MONTH_NTH || getType() == ModelRecur.TYPE_YEAR_NTH) {
      if (getInstance() == 6)
        strPrefix = "-1";
      else
        strPrefix = "" + getInstance();
    }

    // Find out which weekdays are set
    int iMask = getDayOfWeekMask();
    if ((iMask & ModelRecur.DAY_MONDAY) != 0)
      matches.add(strPrefix + "MO");
    if ((iMask & ModelRecur.DAY_TUESDAY) != 0)
      matches.add(strPrefix + "TU");
    if ((iMask & ModelRecur.DAY_WEDNESDAY) != 0)
      matches.add(strPrefix + "WE");
    if ((iMask & ModelRecur.DAY_THURSDAY) != 0)
      matches.add(strPrefix + "TH");
    if ((iMask & ModelRecur.DAY_FRIDAY) != 0)
      matches.add(strPrefix + "FR");
    if ((iMask & ModelRecur.DAY_SATURDAY) != 0)
      matches.add(strPrefix + "SA");
    if ((iMask & ModelRecur.DAY_SUNDAY) != 0)
      matches.add(strPrefix + "SU");

    // Build BYDAY string
    String strDays = Utils.strAssemble(",", matches);

    // Type of the rule
    switch (getType()) {
      case ModelRecur.TYPE_WEEKLY:
        // Assign the "BYDAY" string directly because it's a weekly rule
        table.put("BYDAY", strDays);
        break;
      case ModelRecur.TYPE_MONTHLY:
        // Assign the month day to the "BYMONTHDAY"
        table.put("BYMONTHDAY", "" + getDayOfMonth());
        break;
      case ModelRecur.TYPE_MONTH_NTH:
        // Assign the result to BYDAY
        table.put("BYDAY", strDays);
        // With more than one weekday, the ordinal is also given as BYSETPOS, for example
        // BYDAY=2MO,2TU;BYSETPOS=2.
        if (matches.size() > 1)
          table.put("BYSETPOS", strPrefix);
        break;
      case ModelRecur.TYPE_YEAR_NTH:
        // Assign the result to BYDAY
        table.put("BYDAY", strDays);
        // Converted back from 0 to 11 to RFC months 1 to 12.
        table.put("BYMONTH", "" + (getMonthOfYear() + 1));
        if (matches.size() > 1)
          table.put("BYSETPOS", strPrefix);
        break;
    }

    // Assemble the string
    String result = assembleString(table);
    if (Utils.log())
      Log.i("PI", "Assembled rule: " + result);
    return result;
  }

  @Override
  Hashtable<Long, Boolean> getPatternExceptionDates(MainDbInterface db) {
    return mExceptions;
  }

  //
  // Helpers
  //

  public static Hashtable<String, String> parseString(String strText) {
    // Pieces without exactly one "=" are ignored, and a repeated key keeps its last value.
    Hashtable<String, String> table = new Hashtable<String, String>();
    String[] vPieces = strText.split(";");
    for (String strPiece : vPieces) {
      String[] vPair = strPiece.split("=");
      if (vPair.length == 2)
        table.put(vPair[0], vPair[1]);
    }
    return table;
  }

  public static String assembleString(Hashtable<String, String> table) {
    Vector<String> pieces = new Vector<String>();
    // FREQ always comes first. The other parts follow in the Hashtable's unspecified order.
    if (table.containsKey("FREQ"))
      pieces.add("FREQ=" + table.get("FREQ"));
    for (Enumeration<String> e = table.keys(); e.hasMoreElements();) {
      String strKey = e.nextElement();
      if (!strKey.equals("FREQ"))
        pieces.add(strKey + "=" + table.get(strKey));
    }
    return Utils.strAssemble(";", pieces);
  }

  public static String formatDate(long lDate) {
    // Gives the form yyyyMMdd, then "T", then HHmmss, then "Z". The fields come from
    // SimpleDateFormat's default timezone.
    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
    return sdfDate.format(new Date(lDate)) + "T" + sdfTime.format(new Date(lDate)) + "Z";
  }

  public static long parseDate(String strDate) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.MILLISECOND, 0);
    // A string shorter than 8 characters keeps today's date.
    if (strDate.length() >= 8) {
      cal.set(Calendar.YEAR, Utils.strToInt(strDate.substring(0, 4)));
      cal.set(Calendar.MONTH, Utils.strToInt(strDate.substring(4, 6)) - 1);
      cal.set(Calendar.DATE, Utils.strToInt(strDate.substring(6, 8)));
    }
    // Index 8 is the "T" separator and is skipped. A trailing "Z" is not read, so the fields are
    // taken in the device's default calendar. A date-only value becomes midnight.
    if (strDate.length() >= 15) {
      cal.set(Calendar.HOUR_OF_DAY, Utils.strToInt(strDate.substring(9, 11)));
      cal.set(Calendar.MINUTE, Utils.strToInt(strDate.substring(11, 13)));
      cal.set(Calendar.SECOND, Utils.strToInt(strDate.substring(13, 15)));
    } else {
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    return cal.getTimeInMillis();
  }

}
