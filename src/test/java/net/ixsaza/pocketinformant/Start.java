/*
 * Opens one activity under Robolectric with native graphics and saves what it shows. The intent is
 * the package's launch intent unless start.activity names a class. A name starting with net. is
 * used whole; otherwise a leading dot is dropped and the app package is prefixed, so
 * .viewer.TaskView becomes net.ixsaza.pocketinformant.viewer.TaskView. After a looper idle, the
 * window's decor view is drawn into a PNG and dumped as an indented view tree, both under
 * target/start and named after the activity class.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens the launcher activity (or the one named by -Dstart.activity) under Robolectric as a user
 * opens the app, then writes a PNG of its window and a dump of its view tree. Run by ./start, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Qualifiers are set before setup and the build so that resources resolve for the large
		// landscape screen.
		if (Boolean.getBoolean("start.tablet")) {
			RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		}
		Host.setUp();
		String name = System.getProperty("start.activity", "");
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		Intent intent;
		if (name.isEmpty()) {
			intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		} else {
			intent = new Intent().setClassName(ctx,
					name.startsWith("net.") ? name : "net.ixsaza.pocketinformant." + name.replaceFirst("^\\.", ""));
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();

		View decor = activity.getWindow().getDecorView();
		File dir = new File("target/start");
		dir.mkdirs();
		File png = new File(dir, cls.getSimpleName() + ".png");
		// Sizes are clamped to at least 1 because createBitmap rejects a zero width or height,
		// which a decor without layout would give.
		Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File txt = new File(dir, cls.getSimpleName() + ".txt");
		try (PrintWriter w = new PrintWriter(txt, "UTF-8")) {
			dump(decor, "", w);
		}
		System.out.println("START: " + cls.getName() + " is open; screenshot " + png.getAbsolutePath()
				+ ", view tree " + txt.getAbsolutePath());
	}

	private static void dump(View v, String indent, PrintWriter w) {
		// A view that is not visible is left out together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their text is quoted as well.
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		w.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent + "  ", w);
			}
		}
	}
}
