package net.ixsaza.pocketinformant.sync.wds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.jmdns.impl.constants.DNSConstants;

import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.stubs.WdsDesktop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pairing with real mDNS: the wizard finds the advertised desktop stand-in, then the sync finds it
 * again when the stored port is stale. Multicast must stay off the machine's network, so this runs
 * only where loopback is the only interface (stubs/wds-mdns-test.sh: a network namespace of its
 * own) and is skipped everywhere else.
 */
@RunWith(RobolectricTestRunner.class)
public class WdsDiscoveryTest {
	@Test
	public void findsDesktopByMdnsAndPairs() throws Exception {
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Any interface that is not loopback stops the test as skipped, not failed.
			assumeTrue("mDNS runs only inside stubs/wds-mdns-test.sh", n.isLoopback());
		}
		// Fails when net.mdns.port was set to another value before DNSConstants was loaded, as
		// WdsSyncTest sets it to -1.
		assertEquals(5353, DNSConstants.MDNS_PORT);
		Host.setUp();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		WdsDesktop desktop = new WdsDesktop(WdsSyncTest.DESKTOP, WdsSyncTest.PHRASE);
		// The desktop must be running before it advertises its port.
		desktop.start();
		desktop.advertise(InetAddress.getByName("127.0.0.1"));
		desktop.put("tasks", null, WdsSyncTest.fields("title", "Buy milk"));
		try {
			WdsAuthWizardCredentials wizard = Robolectric.buildActivity(WdsAuthWizardCredentials.class).setup().get();
			// Waits up to 100 × 100 ms, 10 s, for the wizard's JmDNS instance to exist before
			// asking it to pair.
			for (int i = 0; i < 100 && wizard.mJmDNS == null; i++) Thread.sleep(100);
			wizard.mPairButton.performClick();
			AlertDialog select = null;
			// Polls for up to 300 × 100 ms, 30 s, idling the main looper, until the latest dialog
			// is a list rather than a progress dialog.
			for (int i = 0; i < 300 && ((select = ShadowAlertDialog.getLatestAlertDialog()) == null || select instanceof ProgressDialog); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			shadowOf(select).clickOnItem(0);
			AlertDialog pass = ShadowAlertDialog.getLatestAlertDialog();
			// The pass-phrase field is the first child of the dialog's LinearLayout.
			EditText phrase = (EditText) ((LinearLayout) shadowOf(pass).getView()).getChildAt(0);
			phrase.setText("shrt");
			pass.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The dialog stays open after a four-character phrase, and closes only after the right
			// phrase.
			assertTrue(pass.isShowing());
			phrase.setText(WdsSyncTest.PHRASE);
			pass.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertFalse(pass.isShowing());

			MainDbInterface db = new MainDbInterface(wizard);
			// The first sorted calendar is the event calendar and the second the task calendar, as
			// in WdsSyncTest's setUp.
			Account a = WdsSyncTest.finish(wizard, db.mTblCalendar.getSortedList().get(0).getId(),
					db.mTblCalendar.getSortedList().get(1).getId());
			assertEquals(WdsSyncTest.DESKTOP, a.name);
			assertEquals(0, WdsSyncTest.sync(a).stats.numIoExceptions);
			assertEquals(1, db.mTblTask.getModifiedSince(0).size());

			// A stale port: the sync looks the desktop up again
			AccountManager.get(wizard).setUserData(a, Wds.PREF_LAST_HOST_PORT, "1");
			desktop.put("tasks", null, WdsSyncTest.fields("title", "Buy bread"));
			assertEquals(0, WdsSyncTest.sync(a).stats.numIoExceptions);
			assertEquals(2, db.mTblTask.getModifiedSince(0).size());
			// The rediscovered port is stored in the byte-swapped form the desktop advertises.
			assertEquals("" + WdsSyncTest.advertisedPort(desktop), AccountManager.get(wizard).getUserData(a, Wds.PREF_LAST_HOST_PORT));
		} finally {
			// Stops the desktop even when an assertion or a timeout fails first.
			desktop.stop();
		}
	}
}
