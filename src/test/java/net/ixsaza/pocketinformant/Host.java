package net.ixsaza.pocketinformant;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device that Robolectric stands for: what the platform would hold before the app starts
 * (an SD card, the device's log, and the stand-in system providers and accounts as they come in).
 */
public final class Host {
	/** The app keeps its database and exports on the card under this fixed path. */
	public static final File SD_CARD = new File("/sdcard");

	private Host() {}

	/** A device with an SD card and no data of the app: a fresh install. */
	public static void setUp() {
		// Android's SAX parser reports local names; the JDK's does so only when namespace-aware.
		System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device's log: what the app logs is added to the file that the logcat stand-in prints.
		if (ShadowLog.stream == null) {
			try {
				ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("ANDROID_LOG_FILE"), true), true);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		delete(new File(SD_CARD, "PocketInformant"));
		SD_CARD.mkdirs();
		// A worker the last test left running (a view's data loader) may have opened the app's
		// database on the old card already: the card is swapped, so the app reopens it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(SD_CARD)));
		ShadowLooper.idleMainLooper();
		HostProviders.install();
		// Utils keeps the resources of the last screen in a static, which outlives a test's application.
		Utils.initFormats(org.robolectric.RuntimeEnvironment.getApplication());
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
