/*
 * Checks that ids in R resolve in the packed resources to the expected type and entry names. It
 * also checks that each listed layout inflates with views of the expected classes at the ids the
 * app binds. check() inflates without a parent and reads its arguments as class-then-id pairs,
 * naming the layout and the id on failure.
 */
package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packed resource table answers R.java's ids, and each layout the code loads holds the views it binds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private final Context mCtx = RuntimeEnvironment.getApplication();

	@Test
	public void resourceTableKeepsTheIdsOfR() {
		Context ctx = mCtx;
		// Type and entry name both come from the resource table, so a shifted id would show up as
		// a wrong name.
		assertEquals("string", ctx.getResources().getResourceTypeName(R.string.app_name));
		assertEquals("app_name", ctx.getResources().getResourceEntryName(R.string.app_name));
		assertEquals("alarm_list_item", ctx.getResources().getResourceEntryName(R.layout.alarm_list_item));
		assertEquals("app_icon", ctx.getResources().getResourceEntryName(R.drawable.app_icon));
		// The app icon must load as a bitmap drawable.
		assertTrue(ctx.getResources().getDrawable(R.drawable.app_icon) instanceof BitmapDrawable);
		assertEquals("ThemeDialog", ctx.getResources().getResourceEntryName(R.style.ThemeDialog));
		// A lookup by name must give back R's own id.
		assertEquals(R.array.WeekdayLabels, ctx.getResources().getIdentifier("WeekdayLabels", "array", ctx.getPackageName()));
	}

	@Test
	public void layoutsHoldTheViewsTheCodeBinds() {
		check(R.layout.alarm_list_item, ImageView.class, R.id.alarm_list_icon, TextView.class, R.id.alarm_list_subject,
				TextView.class, R.id.alarm_list_details);
		check(R.layout.file_list_item, ImageView.class, R.id.file_list_icon, TextView.class, R.id.file_list_name);
		check(R.layout.button_preference_layout, Button.class, R.id.button_preference_button);
		check(R.layout.two_button_preference_layout, Button.class, R.id.button_preference_button_1,
				Button.class, R.id.button_preference_button_2);
		check(R.layout.mc_dialog, EditText.class, R.id.EMailField, View.class, R.id.SubscribeButton, View.class, R.id.CancelButton);
		// All four widget layouts share the same four header image views.
		for (int layout : new int[] { R.layout.widget_list, R.layout.widget_grid, R.layout.widget_list_small_header,
				R.layout.widget_grid_small_header }) {
			check(layout, ImageView.class, R.id.header_1, ImageView.class, R.id.header_2, ImageView.class, R.id.header_3,
					ImageView.class, R.id.header_4);
		}
	}

	private void check(int layout, Object... classAndIds) {
		View root = LayoutInflater.from(mCtx).inflate(layout, null);
		// The index steps by two because each pair is a class followed by an id.
		for (int i = 0; i < classAndIds.length; i += 2) {
			View v = root.findViewById((Integer) classAndIds[i + 1]);
			// isInstance is false for null, so a missing view fails the same way as a view of the
			// wrong class.
			assertTrue(mCtx.getResources().getResourceEntryName(layout) + " lacks " + classAndIds[i + 1],
					((Class<?>) classAndIds[i]).isInstance(v));
		}
	}
}
