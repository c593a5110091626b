/*
 * Shows a calendar view between two dates in a popup and returns the date the user picks. The date
 * range comes from "dateFrom" and "dateTo" in the saved state or intent extras, and is saved back
 * from the view in onSaveInstanceState. The result stays cancelled until onDateSelected returns
 * RESULT_OK with a "dateSelected" extra. The back key closes the popup on key up, but only after
 * this activity has seen the matching key down. On phones, closing uses a fade transition.
 */
package net.ixsaza.pocketinformant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import net.ixsaza.pocketinformant.controls.EndlessCalendarView;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class EndlessCalendarPopupActivity extends TouchDismissableActivity implements EndlessCalendarView.OnDateSelectedListener
{
	EndlessCalendarView mCalendarView;
	
	AppPreferences mPrefs;

	MainDbInterface mDb;
	
	Handler mHandler;

	Timer mMainTimer;

	TimerTask mMainTimerTask;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// requestWindowFeature has to come before setContentView, which runs further down.
		if(Utils.isTabletHardware())
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		mDb = new MainDbInterface(this);

		mPrefs = new AppPreferences(this, false);
		
		if (icicle != null && Utils.isTabletHardware())
		{
			// The popup is not restored on tablets
			finish();
			return;
		}

		mHandler = new Handler();

		// These defaults are always overwritten below; Bundle.getLong returns 0 for a missing key,
		// not today.
		long start = Utils.getToday();
		long end = Utils.getToday();
		
		if (icicle == null)
		{
			// The saved state is tried first, so a restored instance keeps the range the view had
			// rather than the intent's range.
			icicle = getIntent().getExtras();
		}
		start = icicle.getLong("dateFrom");
		end = icicle.getLong("dateTo");
		
		mCalendarView = new EndlessCalendarView(this, start, end);
		mCalendarView.setOnDateSelectedListener(this);
		
		/* Set the content view. */
		setContentView(new FloatingButtonsLayout(this, mCalendarView, (Button[])null));

		mCalendarView.setPadding(0, 0, 0, 0);

		if (Utils.isTabletHardware() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Same sizing as the classic day popup: for 800x1280, a 400-pixel width and 640 plus
			// scale(20) height.
			getWindow().setLayout(display.getWidth() / 2, display.getHeight() / 2 + Utils.scale(20));
			getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
			getWindow().getAttributes().x = Utils.scale(40);
			getWindow().getAttributes().y = Utils.scale(55);
		}
		
		// Leaving by back or touch-dismiss reports cancel; only onDateSelected sets RESULT_OK.
		setResult(RESULT_CANCELED);

		if (!Utils.isTabletHardware())
		{
			setTitle(getString(R.string.title_endless_calendar));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putLong("dateFrom", mCalendarView.getDateFrom());
		outState.putLong("dateTo", mCalendarView.getDateTo());
	}

	/**
	 * Set on back key down, so onKeyUp only closes the popup for a press that started in this
	 * activity.
	 */
	boolean mBackPushed;
	
	@Override
	public void onDateSelected(long date)
	{
		Intent i = new Intent();
		i.putExtra("dateSelected", date);
		setResult(RESULT_OK, i);
		finish();

		if (!Utils.isTabletHardware())
		{
			// The transition is overridden right after finish, so it applies to this close.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			mBackPushed = true;
		}

		return super.onKeyDown(keyCode, event);
	}	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bReturn = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mBackPushed)
			{
				finish();
				
				if (!Utils.isTabletHardware())
				{
					// Use a fade out animation for the back transition
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
			
			// A back key up is always reported as handled, even when no matching key down was seen
			// and nothing closes.
			bReturn = true;
		}
		else
		{
			bReturn = super.onKeyUp(keyCode, event);
		}
		
		return bReturn;
	}
}
