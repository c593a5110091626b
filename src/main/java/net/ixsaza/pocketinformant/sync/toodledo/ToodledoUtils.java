/*
 * Converts between the API's second-based timestamps and millisecond longs, and compares New
 * York's offset at an instant with its offset now.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import java.util.TimeZone;

import net.ixsaza.pocketinformant.Utils;

public class ToodledoUtils { 
	public static long strToDate(String strValue)
	{
		return Utils.strToLong(strValue) * 1000;
	}
	
	public static String dateToStr(long dDate)
	{
		// Zero maps to an empty string, and integer division drops milliseconds, so 1500 gives
		// "1".
		return (dDate != 0 ? ((dDate/1000) + "") : "");
	}
	
	public static long getDSTDiff(long dDate)
	{
		TimeZone.getAvailableIDs();
		
		TimeZone tz = TimeZone.getTimeZone("America/New_York");
		// Zero when Utils.getGMTOffset gives the same value for both instants.
		return Utils.getGMTOffset(tz, dDate) - Utils.getGMTOffset(tz, System.currentTimeMillis());
	}
}
