/*
 * Starts MainActivity under Robolectric with seeded state (an install time, the full-version flag,
 * the billing test hook, or a newsletter URL) and checks which start-up dialogs appear and what
 * they leave behind. start() builds the activity and lets its delayed work run, and alert() finds
 * a shown AlertDialog by the start of its message.
 */
package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import net.ixsaza.pocketinformant.billing.BillingService;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.stubs.NewsletterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The licence and trial check at start-up, and the first-run newsletter sign-up. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final android.content.Context mCtx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.setUp();
	}

	@After
	public void tearDown() {
		// The hook is static, not tied to this test instance, so it is reset after every test.
		BillingService.setPurchasedForTests(false);
	}

	private MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs main-looper work due within four seconds of virtual time, so delayed start-up
		// checks have shown their dialogs before the test looks.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		return a;
	}

	private static AlertDialog alert(String start) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only AlertDialog's shadow exposes a message, so other dialogs count as no match.
			CharSequence msg = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
			if (msg != null && msg.toString().startsWith(start)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void anEndedTrialSaysSoAndClosesTheApp() {
		// Puts the install time fifteen days (15 × 86,400,000 ms) back, which the test expects to
		// be past the trial.
		new AppPreferences(mCtx).setLong(AppPreferences.REG_INSTALLED, System.currentTimeMillis() - 15 * 86400000L);
		MainActivity a = start();
		AlertDialog over = alert("Your trial period is over.");
		assertTrue("trial over dialog", over != null);
		over.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aFullVersionPassesWithoutTheTrial() {
		new AppPreferences(mCtx).setBoolean(AppPreferences.REG_FULL_VERSION, true);
		start();
		// The trial dialog's text for 1, cut to 20 characters, is the prefix that no shown dialog
		// may start with.
		assertEquals(null, alert(mCtx.getString(R.string.dialog_trial_template, 1).substring(0, 20)));
	}

	@Test
	public void aPurchaseConfirmedByTheStoreUnlocksTheFullVersion() {
		String trial = mCtx.getString(R.string.dialog_trial_template, 1).substring(0, 20);
		BillingService.setPurchasedForTests(true);
		MainActivity a = start();
		assertEquals(null, alert(trial));
		assertTrue(alert(mCtx.getString(R.string.alert_purchase_successful)) != null);
		assertTrue(a.mPrefs.getBoolean(AppPreferences.REG_FULL_VERSION));
	}

	@Test
	public void theFirstRunSignUpSendsTheAddressToTheNewsletterService() throws Exception {
		NewsletterServer server = new NewsletterServer();
		try {
			PreferenceManager.getDefaultSharedPreferences(mCtx).edit()
					.putString(Utils.SignupDialog.NEWSLETTER_URL, server.getUrl()).commit();
			start();
			Dialog signup = null;
			// Keeps the last SignupDialog shown.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof Utils.SignupDialog) {
					signup = d;
				}
			}
			((EditText) signup.findViewById(R.id.EMailField)).setText("me@example.com");
			signup.findViewById(R.id.SubscribeButton).performClick();
			// The address reaches the stub server off the main thread, so the test polls up to 100
			// rounds of 20 ms, about two seconds, and idles the looper each time.
			for (int i = 0; i < 100 && server.mAddresses.isEmpty(); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals("[me@example.com]", server.mAddresses.toString());
		} finally {
			server.stop();
		}
	}
}
