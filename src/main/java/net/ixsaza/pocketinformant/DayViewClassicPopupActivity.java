/*
 * Shows today's classic day view in a popup window and keeps its time display current. onCreate
 * builds the day view and wraps it in a FloatingButtonsLayout without buttons. On tablet hardware
 * in portrait, it sizes the window to about half the screen, anchored near the top-left. A Timer
 * ticks every 10 seconds off the UI thread, and MainTimer posts updateTime through the Handler
 * when more than 30 seconds have passed since its last update. onDestroy cancels the timer and
 * drops pending handler messages, so no update runs after the activity is gone.
 */
package net.ixsaza.pocketinformant;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.MainViewEventDayClassic;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class DayViewClassicPopupActivity extends TouchDismissableActivity
{
	MainViewEventDayClassic mDayView;
	
	AppPreferences mPrefs;

	MainDbInterface mDb;
	
	Handler mHandler;
	
	Timer mMainTimer;

	TimerTask mMainTimerTask;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		if(Utils.isTabletHardware())
		{
			// requestWindowFeature has to come before setContentView, which runs further down.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		mDb = new MainDbInterface(this);

		mPrefs = new AppPreferences(this, false);
		
		// On this early return the handler and timer are never created, which is why onDestroy
		// checks both for null.
		if (icicle != null && Utils.isTabletHardware())
		{
			// The popup is not restored on tablets
			finish();
			return;
		}

		mHandler = new Handler();
		
		mMainTimer = new Timer();
		mMainTimerTask = new MainTimer();
		// First tick after 10 seconds, then every 10 seconds.
		mMainTimer.schedule(mMainTimerTask, 10 * 1000, 10 * 1000);
		
		mDayView = new MainViewEventDayClassic(this, mDb, Utils.getToday(), true);
		mDayView.fillData();
		
		/* Set the content view. */
		setContentView(new FloatingButtonsLayout(this, mDayView, (Button[])null));

		mDayView.setPadding(0, 0, 0, 0);

		if (Utils.isTabletHardware() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// For example, a 800x1280 portrait screen gives a 400-pixel-wide window that is 640
			// plus scale(20) high.
			getWindow().setLayout(display.getWidth() / 2, display.getHeight() / 2 + Utils.scale(20));
			getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
			getWindow().getAttributes().x = Utils.scale(40);
			getWindow().getAttributes().y = Utils.scale(55);
		}
	}
	
	public class MainTimer extends TimerTask
	{
		/**
		 * Starts at 0, so the first tick always posts an update.
		 */
		long mLastTimeUpdated;

		public static final long TIME_UPDATE_INTERVAL = 30 * 1000;
		
		@Override
		public void run()
		{
			if (mDayView != null)
			{
				// With 10-second ticks and a strict 30-second test, updates land about every 30 to
				// 40 seconds, depending on timer jitter.
				if (System.currentTimeMillis() - mLastTimeUpdated > TIME_UPDATE_INTERVAL)
				{
					mLastTimeUpdated = System.currentTimeMillis();

					// TimerTask runs on the Timer's own thread, so the view update is posted to
					// the Handler created in onCreate.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mDayView.updateTime();
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		if (mMainTimer != null)
		{
			mMainTimer.cancel();
		}
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
