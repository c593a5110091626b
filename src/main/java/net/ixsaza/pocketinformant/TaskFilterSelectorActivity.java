/*
 * Shows a task status filter picker and returns the chosen filter to the caller as a string extra
 * named "statusFilterInfo". The filter the caller passes in is both the initial selection and the
 * default RESULT_OK result, so leaving with Back hands back the unchanged filter. Picking a list
 * entry returns that filter, Clear returns the active-tasks filter, and Cancel returns
 * RESULT_CANCELED. On tablet hardware the title bar is removed, a recreated instance closes
 * itself, and in portrait the window is sized and placed as a floating panel; on other devices
 * each exit fades out.
 */
package net.ixsaza.pocketinformant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TaskFilterList;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainViewTask;
import net.ixsaza.pocketinformant.mainview.BaseMainViewTask.StatusFilterInfo;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TaskFilterSelectorActivity extends TouchDismissableActivity implements net.ixsaza.pocketinformant.controls.TaskFilterList.TaskFilterListSelectedListener
{
	MainDbInterface mDb;
    AppPreferences mPrefs;
    boolean mCanceled;

    TaskFilterList mFilterList;
    /**
     * Holds the filter in effect when the picker opened; it is the default result and the value
     * written to saved state.
     */
    StatusFilterInfo mOriginalStatusFilter;
    boolean mBackPushed;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if (Utils.isTabletHardware()) {
        	// The window feature has to be requested before setContentView runs later in onCreate.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

    	mDb = new MainDbInterface(this);
		mPrefs = new AppPreferences(this, false);

		// Default status filter
		mOriginalStatusFilter = new StatusFilterInfo(ModelTask.FILTER_ACTIVE, 0, 0);
    
        // A tablet that recreates this activity gets RESULT_CANCELED and no view at all;
        // onSaveInstanceState still works because mOriginalStatusFilter was already set above.
        if (null != savedInstanceState && Utils.isTabletHardware()) {
        	// On tablets, close the selector instead of restoring it
        	setResult(RESULT_CANCELED);
        	mCanceled = true;
        	finish();
        }
        else {
            Bundle extras = savedInstanceState;
            if (null == extras) {
                extras = getIntent().getExtras();
            }
			if (null != extras) {
				// The extra's string form is parsed back into a filter, so the text written by
				// toString must round-trip through this constructor.
				mOriginalStatusFilter = new BaseMainViewTask.StatusFilterInfo(extras.getString("statusFilterInfo"));
			}
			
			// Build the view
			mFilterList = new TaskFilterList(this, mOriginalStatusFilter);
	        mFilterList.setOnFilterSelectedListener(this);

	        // Set up buttons
	        Button buttonClear = FloatingButtonsLayout.initButton(this, R.string.menu_clear, android.R.drawable.ic_menu_delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Intent intent = new Intent();
                    // Clear resets to the same active-only filter that onCreate uses as its
                    // default.
                    intent.putExtra("statusFilterInfo", new StatusFilterInfo(ModelTask.FILTER_ACTIVE, 0, 0).toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    if (!Utils.isTabletHardware()) {
    	                // overridePendingTransition is called right after finish so that the fade
    	                // replaces the default closing animation.
    	                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
				}
			});
	        Button buttonCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel, android.R.drawable.ic_menu_revert, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    mCanceled = true;
                    finish();
                    if (!Utils.isTabletHardware()) {
    	                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
				}
			});
	        
	       	setContentView(new FloatingButtonsLayout(this, mFilterList, new Button[] { buttonClear, buttonCancel }));
	        mFilterList.setPadding(0, 0, 0, 0);
	        
	        // Set the default result
	        Intent intent = new Intent();
	        // Back and a touch dismissal finish without setting a result, so this OK result with
	        // the original filter is what the caller receives in those cases.
	        intent.putExtra("statusFilterInfo", mOriginalStatusFilter.toString());
	        setResult(RESULT_OK, intent);
	        
	        mCanceled = false;
	        
	        // Adjust window to show as floating dialog
	        if (Utils.isTabletHardware() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				getWindow().setLayout(display.getWidth() / 2, display.getHeight() / 2 + Utils.scale(20));
			    getWindow().setGravity(Gravity.TOP + Gravity.LEFT);
			    getWindow().getAttributes().x = Utils.scale(40);
			    getWindow().getAttributes().y = Utils.scale(55);
	        }
			
			if (!Utils.isTabletHardware()) {
	        	// The title is set only where a title bar exists, since tablets requested
	        	// FEATURE_NO_TITLE.
	        	setTitle(getString(R.string.title_status_filter_selector));
	        }
        }
    }
    
   	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the original filter is saved, because choosing an entry finishes the activity at
        // once and leaves no pending selection to keep.
        outState.putString("statusFilterInfo", mOriginalStatusFilter.toString());
    	super.onSaveInstanceState(outState);
    }

	@Override
	public boolean onFilterSelected(StatusFilterInfo filter) {
        Intent intent = new Intent();
        intent.putExtra("statusFilterInfo", filter.toString());
        setResult(RESULT_OK, intent);
        finish();
        if (!Utils.isTabletHardware()) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        return true;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mBackPushed = true;
		}
		return super.onKeyDown(keyCode, msg);
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Every Back release is consumed, even one whose press this activity never saw, but it
        // only finishes when the press was recorded, leaving the default result in place.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (mBackPushed) {
                finish();
                if (!Utils.isTabletHardware()) {
    	            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
        	}
            return true;
        }
        else {
        	return super.onKeyUp(keyCode, msg);
        }
	}
}
