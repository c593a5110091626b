/*
 * Base activity for detail screens that show one model record and close or refresh themselves when
 * the database announces a change. onCreate prepares formats, a database interface and
 * preferences, and registers a receiver for the update broadcast; onDestroy unregisters it. The
 * receiver reads the table name, change kind and row id from the intent, and subclasses choose
 * their tables by overriding isObservedTable. Matching changes go to processChange on the UI
 * thread, which either finishes the activity or calls reload. Subclasses supply the model and
 * controller, and activity results are passed on to the controller.
 */
package net.ixsaza.pocketinformant.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.database.BaseProvider;

public abstract class BaseView extends TouchDismissableActivity {
	/**
	 * Shared with subclasses, which hand it to their controllers and model actions.
	 */
	MainDbInterface mDb;
	AppPreferences mPrefs;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.initFormats(this);

		this.mDb = new MainDbInterface(this);
		mPrefs = new AppPreferences(this, false);

		// Registered on each create and unregistered in onDestroy, so each registration is paired
		// with one unregister.
		registerReceiver(mDataUpdateReceiver, new IntentFilter(
				"net.ixsaza.pocketinformant.updated"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// stop receiving data update events anymore
		unregisterReceiver(mDataUpdateReceiver);
	}

	/**
	 * Called by data observer to reload the view contents
	 */
	abstract public void reload();

	/**
	 * @return this view's controller
	 */
	abstract public BaseController getController();

	/**
	 * @return this view's model
	 */
	abstract public BaseModel getModel();

	/**
	 * Observes no table by default, so every broadcast is ignored until a subclass overrides this.
	 */
	boolean isObservedTable(String tableName) {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getController must return a non-null controller by now, or this call throws.
		this.getController().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Database change event observer
	 */
	BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to change 0 and row 0, and processChange treats row 0 as
			// matching the shown record.
			String tableName = intent.getStringExtra("table");
			int flag = intent.getIntExtra("change", 0);
			long id = intent.getLongExtra("rowId", 0);
			
			if (isObservedTable(tableName)) {
				processChange(flag, id);
			}
		}
	};

	void processChange(final int flag, final long rowId) {
		// finish and reload work on views, so they are posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (BaseView.this.getModel() == null) {
					finish();
				} else if (rowId == BaseView.this.getModel().getId()
						|| rowId == 0) {
					// Reached when the change names this record's id or row 0. For example,
					// CHANGE_EDITED with row 0 closes the screen, while the same flag with this
					// record's id reloads it; any other flag does nothing.
					switch (flag) {
					case BaseProvider.CHANGE_DELETED:
						finish();
						break;
					case BaseProvider.CHANGE_EDITED:
						if (rowId == 0) {
							finish();
							break;
						}
						reload();
						break;
					case BaseProvider.CHANGE_BULK:
						reload();
						break;
					}
				} else {
					// Changes to other rows of an observed table also cause a full reload.
					reload();
				}
			}
		});
	}
}
