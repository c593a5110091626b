package net.ixsaza.pocketinformant.sync.gtask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pocketinformant.Utils;

public class GoogleTasksUtils {
    public static String dateToString(long date, boolean bGMT) {
        // The 'Z' suffix is literal, so with bGMT false local time is still labelled as UTC.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        if (bGMT) {
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        String str = df.format(new Date(date));
        
        GTask.log("Date sent to server: " + str);
        
        return str;
    }
    
    public static long stringToDate(String strDate, boolean bGMT) {
        Calendar cal;
        if (bGMT) {
            cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        } else {
            cal = Calendar.getInstance();
        }
        
        // Fields are read at fixed positions: year at 0-3, month at 5-6, day at 8-9, then hour,
        // minute and second after a 'T'. A shorter string returns the current time. A date-only
        // string keeps the current time of day, including its milliseconds.
        if (strDate.length() >= "yyyy-MM-dd".length()) {
            cal.set(Calendar.YEAR, Utils.strToInt(strDate.substring(0, 4)));
            cal.set(Calendar.MONTH, Utils.strToInt(strDate.substring(5, 7)) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Utils.strToInt(strDate.substring(8, 10)));
            
            if (strDate.length() > 10) {
                strDate = strDate.substring(10);
                if (strDate.length() >= "THH:mm:ss".length()) {
                    cal.set(Calendar.HOUR_OF_DAY, Utils.strToInt(strDate.substring(1, 3)));
                    cal.set(Calendar.MINUTE, Utils.strToInt(strDate.substring(4, 6)));
                    cal.set(Calendar.SECOND, Utils.strToInt(strDate.substring(7, 9)));
                    cal.set(Calendar.MILLISECOND, 0);
                }
            }
        }
        
        return cal.getTimeInMillis();
    }
}
