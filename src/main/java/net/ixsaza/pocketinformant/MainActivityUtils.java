package net.ixsaza.pocketinformant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;

import java.util.TimerTask;

import net.ixsaza.pocketinformant.billing.BillingService;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.EventTaskProvider;
import net.ixsaza.pocketinformant.provider.TaskProvider;
import net.ixsaza.pocketinformant.provider.database.BaseProvider;
import net.ixsaza.pocketinformant.provider.database.MainDbDirect;
import net.ixsaza.pocketinformant.sync.gtask.GTask;
import net.ixsaza.pocketinformant.sync.toodledo.Toodledo;
import net.ixsaza.pocketinformant.sync.wds.Wds;

/**
 * Start-up checks (beta expiry, SD card, registration), sync requests and the helpers MainActivity
 * hands to the platform: content observers, the gesture listener, the main timer and the purchase
 * observer.
 */
public class MainActivityUtils {
	/**
	 * Expiry date (ms) of a beta build. 0 marks a build that is no beta and never expires.
	 */
	static final long BETA_EXPIRES = 0;

	/**
	 * The store's public key of this app for the licence check; not part of the sources.
	 */
	static final String LICENSE_KEY = "";

	static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * Accounts whose adapters sync tasks only (TaskProvider), and accounts whose adapters sync
	 * events and tasks (EventTaskProvider).
	 */
	static final String[] TASK_ACCOUNT_TYPES = { Toodledo.ACCOUNT_TYPE, GTask.ACCOUNT_TYPE };
	static final String[] EVENT_TASK_ACCOUNT_TYPES = { Wds.ACCOUNT_TYPE, "net.ixsaza.pocketinformant.pi_online" };

	/**
	 * Days after which completed tasks are deleted at start-up, indexed by the
	 * TaskAutoDeleteCompleted value. -1: never here ("0" never, "2" is done on completion by
	 * ActionTask). "1" (on close) deletes all completed tasks at the next start.
	 */
	static final int[] AUTO_DELETE_DAYS = { -1, 0, -1, 15, 30, 60, 90 };

	public static void checkBetaExpiration(MainActivity activity) {
		if (BETA_EXPIRES != 0 && System.currentTimeMillis() > BETA_EXPIRES) {
			showAndClose(activity, activity.getString(R.string.dialog_beta_expired));
		}
	}

	/**
	 * The database lives on the SD card, so without one the app cannot run.
	 */
	public static void checkSDCard(MainActivity activity) {
		if (!MainDbDirect.sdCardAvailable()) {
			showAndClose(activity, activity.getString(R.string.dialog_no_sd_card));
		}
	}

	/**
	 * Shows the message in a dialog that can only be confirmed; confirming closes the activity.
	 */
	static void showAndClose(final MainActivity activity, CharSequence message) {
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}

	/**
	 * A full version passes. Otherwise the store is asked for a purchase, then (PIPurchaseObserver)
	 * for the licence, and without either the trial runs (checkTrial).
	 */
	public static void checkRegistration(MainActivity activity, boolean updateNeeded) {
		if (activity.mPrefs.getBoolean(AppPreferences.REG_FULL_VERSION)) {
			return;
		}
		activity.mPIPurchaseObserver = new PIPurchaseObserver(activity, updateNeeded);
		activity.mBillingService = new BillingService();
		activity.mBillingService.restoreTransactions(activity.mPIPurchaseObserver);
	}

	static void checkLicense(final MainActivity activity, final boolean updateNeeded) {
		activity.mChecker = new LicenseChecker(activity, new StrictPolicy(), LICENSE_KEY);
		activity.mChecker.checkAccess(new LicenseCheckerCallback() {
			public void allow() {
				activity.mPrefs.setLong(AppPreferences.REG_GOOGLE_CONFIRMED, System.currentTimeMillis());
			}

			public void dontAllow() {
				// The checker answers on its own thread.
				activity.mHandler.post(new Runnable() {
					public void run() {
						checkTrial(activity, updateNeeded);
					}
				});
			}
		});
	}

	/**
	 * The trial lasts REG_TRIAL_SERVER days from REG_INSTALLED. While it runs a fresh launch says
	 * how many days are left; once over the app says so and closes.
	 */
	static void checkTrial(MainActivity activity, boolean updateNeeded) {
		if (activity.isFinishing()) {
			return;
		}
		AppPreferences prefs = activity.mPrefs;
		long left = prefs.getLong(AppPreferences.REG_INSTALLED) + prefs.getInt(AppPreferences.REG_TRIAL_SERVER) * DAY_MS
				- System.currentTimeMillis();
		if (left <= 0) {
			showAndClose(activity, Html.fromHtml(activity.getString(R.string.dialog_trial_over_terminate_html)));
		}
		else if (updateNeeded) {
			new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.dialog_trial_template, (int) ((left + DAY_MS - 1) / DAY_MS)))
				.setPositiveButton(R.string.button_ok, null)
				.show();
		}
	}

	/**
	 * Deletes completed tasks per the TaskAutoDeleteCompleted setting, off the UI thread.
	 */
	public static void deleteCompletedTasks(final MainActivity activity) {
		int mode = Utils.strToInt(activity.mPrefs.getString(AppPreferences.TASK_AUTO_DELETE_COMPLETED));
		if (mode > 0 && mode < AUTO_DELETE_DAYS.length && AUTO_DELETE_DAYS[mode] >= 0) {
			final int days = AUTO_DELETE_DAYS[mode];
			new Thread() {
				public void run() {
					activity.getDb().mTblTask.deleteCompleted(days);
				}
			}.start();
		}
	}

	/**
	 * Requests a sync of every sync account; the event and task adapters are all reached through
	 * syncTasks.
	 */
	public static void syncEverything(MainActivity activity, boolean manual) {
		syncTasks(activity, manual);
	}

	public static void syncEvents(Context ctx, boolean manual) {
		forAccounts(ctx, EVENT_TASK_ACCOUNT_TYPES, EventTaskProvider.AUTHORITY, syncExtras(manual));
	}

	public static void syncTasks(Context ctx, boolean manual) {
		Bundle extras = syncExtras(manual);
		forAccounts(ctx, TASK_ACCOUNT_TYPES, TaskProvider.AUTHORITY, extras);
		forAccounts(ctx, EVENT_TASK_ACCOUNT_TYPES, EventTaskProvider.AUTHORITY, extras);
	}

	static Bundle syncExtras(boolean manual) {
		Bundle extras = new Bundle();
		if (manual) {
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		}
		return extras;
	}

	/**
	 * Requests a sync of authority for every account of the types.
	 */
	static void forAccounts(Context ctx, String[] types, String authority, Bundle extras) {
		AccountManager manager = AccountManager.get(ctx);
		for (String type : types) {
			for (Account account : manager.getAccountsByType(type)) {
				ContentResolver.requestSync(account, authority, extras);
			}
		}
	}

	/**
	 * Called when the activity goes: the sync requests hold nothing of it, so there is nothing to
	 * release.
	 */
	public static void cleanupSync(MainActivity activity) {
	}

	/**
	 * Shows the next view of the switcher, which BaseMainView.doFling has already moved to its new
	 * day, sliding in from the right when going forward, then brings the activity to its day.
	 */
	public static void switchViews(MainActivity activity, boolean forward) {
		float from = forward ? 1.0f : -1.0f;
		TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -from, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		inAnimation.setDuration(400);
		outAnimation.setDuration(400);
		activity.mRootSwitcher.setInAnimation(inAnimation);
		activity.mRootSwitcher.setOutAnimation(outAnimation);
		activity.mRootSwitcher.showNext();
		activity.setCurrentDay(activity.getView().getCurrentDay(), false);
	}

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Watches a platform provider ("TableEvent": calendar, "TableContact": contacts): drops the
	 * matching cache and tells the views observing that table to refresh.
	 */
	public static class AndroidContentObserver extends ContentObserver {
		MainActivity mActivity;
		String mTableTag;

		public AndroidContentObserver(MainActivity activity, String tableTag) {
			super(activity.mHandler);
			mActivity = activity;
			mTableTag = tableTag;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mTableTag.equals("TableEvent")) {
				mActivity.getDb().mTblEvent.invalidateDatabaseCache();
			}
			else {
				TableContact.invalidateDatabaseCache();
			}
			Intent i = new Intent("net.ixsaza.pocketinformant.updated");
			i.putExtra("table", mTableTag);
			i.putExtra("change", BaseProvider.CHANGE_BULK);
			i.putExtra("rowId", 0L);
			mActivity.sendBroadcast(i);
		}
	}

	/**
	 * Hands flings to the current main view.
	 */
	public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
		MainActivity mActivity;

		public GestureListener(MainActivity activity) {
			mActivity = activity;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			BaseMainView view = mActivity.getView();
			return e1 != null && view != null && view.doFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Runs on the timer thread every MAIN_TIMER_INTERVAL: while the activity is in front, the main
	 * view and a side panel view move their current-time marks on the UI thread.
	 */
	public static class MainTimer extends TimerTask {
		MainActivity mActivity;

		public MainTimer(MainActivity activity) {
			mActivity = activity;
		}

		@Override
		public void run() {
			if (!mActivity.mPaused) {
				mActivity.mHandler.post(new Runnable() {
					public void run() {
						if (mActivity.getView() != null) {
							mActivity.getView().updateTime();
						}
						if (mActivity.getHelper() != null && mActivity.getHelper().getView() instanceof BaseMainView) {
							((BaseMainView) mActivity.getHelper().getView()).updateTime();
						}
					}
				});
			}
		}
	}

	/**
	 * Gets the store's answer about the purchase: a purchase makes this the full version,
	 * otherwise the licence check follows.
	 */
	public static class PIPurchaseObserver implements BillingService.PurchaseObserver {
		MainActivity mActivity;
		boolean mUpdateNeeded;

		public PIPurchaseObserver(MainActivity activity, boolean updateNeeded) {
			mActivity = activity;
			mUpdateNeeded = updateNeeded;
		}

		public void onPurchaseStateChange(boolean purchased) {
			if (purchased) {
				mActivity.mPrefs.setBoolean(AppPreferences.REG_FULL_VERSION, true);
				new AlertDialog.Builder(mActivity)
					.setTitle(R.string.title_purchase_successful)
					.setMessage(R.string.alert_purchase_successful)
					.setPositiveButton(R.string.button_ok, null)
					.show();
			}
			else {
				checkLicense(mActivity, mUpdateNeeded);
			}
		}
	}
}
