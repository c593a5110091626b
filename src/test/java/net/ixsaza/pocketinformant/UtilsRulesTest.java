/*
 * Checks the Utils rules that views and editors rely on: day and month arithmetic, GMT conversion,
 * string parsing and joining, contrast colours and insertion sort. The tests run under Robolectric
 * so app resources and Android colour helpers are available. Some tests switch the JVM default
 * time zone, and restoreZone puts the saved zone back after each test so no zone leaks into the
 * next one.
 */
package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Utils that the views and editors rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
	/**
	 * Read when JUnit builds the instance, which happens for each test before its body changes the
	 * default zone.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	/**
	 * Builds a wall-clock time in whatever zone is the default at the time of the call. clear()
	 * drops the seconds and milliseconds getInstance would take from now, so equal arguments
	 * always give equal millis. The month is a zero-based Calendar constant.
	 */
	private static long local(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void dayArithmeticKeepsLocalMidnightsAcrossDstAndMonthEnds() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		long beforeSpring = local(2026, Calendar.MARCH, 28, 0);
		long spring = Utils.addDays(beforeSpring, 1);
		assertEquals(local(2026, Calendar.MARCH, 29, 0), spring);
		// On the spring change day Berlin loses an hour, so the next local midnight is 23 hours
		// on. addDays must therefore step calendar days, not add 24 hours; on the autumn day the
		// gap is 25 hours.
		assertEquals(23 * 3600000L, Utils.addDays(spring, 1) - spring);
		long autumn = local(2026, Calendar.OCTOBER, 25, 0);
		assertEquals(25 * 3600000L, Utils.addDays(autumn, 1) - autumn);
		assertEquals(autumn, Utils.truncateDate(autumn + 20 * 3600000L));
		assertEquals(local(2026, Calendar.MARCH, 1, 0), Utils.addDays(local(2026, Calendar.FEBRUARY, 28, 0), 1));
		assertEquals(local(2026, Calendar.FEBRUARY, 1, 0), Utils.truncateToMonth(local(2026, Calendar.FEBRUARY, 28, 15)));
		assertEquals(local(2027, Calendar.JANUARY, 1, 0), Utils.addMonthToDate(local(2026, Calendar.DECEMBER, 1, 0)));
		// The largest long must come back as it is, not wrap around when the zone offset is
		// applied.
		assertEquals(Long.MAX_VALUE, Utils.truncateDate(Long.MAX_VALUE));
	}

	@Test
	public void toGmtUndoesFromGmt() {
		for (String zone : new String[] { "America/Sao_Paulo", "Asia/Kolkata", "Europe/London" }) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			// Stepping seven hours plus 13 ms moves the sampled instants through every hour of the
			// day and off whole seconds over the year. Each zone's offset changes, if it has any,
			// and Kolkata's half-hour offset are therefore crossed.
			for (long t = local(2026, Calendar.JANUARY, 1, 0); t < local(2027, Calendar.JANUARY, 1, 0); t += 7 * 3600000L + 13) {
				assertEquals(zone, t, Utils.fromGMT(Utils.toGMT(t)));
			}
		}
	}

	@Test
	public void stringsParseAndFormatAsTheSettingsAndListsStoreThem() {
		assertEquals(42, Utils.strToInt(" 42 "));
		assertEquals(0, Utils.strToInt("x"));
		assertEquals(7L, Utils.strToLong(null, 7));
		assertTrue(Utils.strToBoolean("1") && Utils.strToBoolean("true") && !Utils.strToBoolean("0"));
		// The space after each comma is dropped but the empty field is kept. Joining with ","
		// therefore rebuilds the text without the spaces.
		Vector<String> parts = Utils.strManualExplode(',', "a, b,,c");
		assertEquals("[a, b, , c]", parts.toString());
		assertEquals("a,b,,c", Utils.strAssemble(",", parts));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5Digest("abc"));
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// The ordinal suffixes come from the app's resources through the Robolectric application
		// context, including the 11th exception.
		assertEquals("1st 2nd 3rd 11th 22nd", Utils.intToNumberStr(ctx, 1) + " " + Utils.intToNumberStr(ctx, 2) + " "
				+ Utils.intToNumberStr(ctx, 3) + " " + Utils.intToNumberStr(ctx, 11) + " " + Utils.intToNumberStr(ctx, 22));
	}

	@Test
	public void contrastColourIsReadableOnTheBackground() {
		assertEquals(Color.WHITE, Utils.getContrastColor(Color.rgb(20, 30, 120)));
		assertEquals(Color.BLACK, Utils.getContrastColor(Color.rgb(250, 240, 120)));
		assertTrue(Utils.isDarkColor(Color.BLACK));
		assertFalse(Utils.isDarkColor(Color.WHITE));
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void insertionSortSurvivesAComparatorThatNeverAnswersEqual() {
		Vector v = new Vector();
		for (int i : new int[] { 3, 1, 2, 2, 5 }) {
			v.add(i);
		}
		// The comparator returns -1 for equal values and never 0. The sort must still end and keep
		// both 2s.
		Utils.insertionSort(v, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Integer) a) <= ((Integer) b) ? -1 : 1;
			}
		});
		assertEquals("[1, 2, 2, 3, 5]", v.toString());
	}
}
