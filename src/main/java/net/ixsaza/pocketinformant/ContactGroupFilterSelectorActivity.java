/*
 * Shows a ContactGroupFilterList for picking one contact group, built from the current group id
 * and account filter, and returns the choice as a long "contactGroupFilter" extra. Picking a group
 * calls onFilterSelected, which sets the result and finishes. Show all returns 0, Cancel returns
 * RESULT_CANCELED, and Back returns the original id under the RESULT_OK preset in onCreate. On
 * tablets the activity has no title, and in portrait it is a half-width window near the top left.
 * A recreated tablet instance closes itself as cancelled. On other hardware it has a title and
 * closes with a fade.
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

import net.ixsaza.pocketinformant.controls.ContactGroupFilterList;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.mainview.MainViewContact;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ContactGroupFilterSelectorActivity
	extends TouchDismissableActivity
	implements ContactGroupFilterList.ContactGroupFilterListSelectedListener
{
	
    MainViewContact.ContactAccountFilterInfo	mAccountFilter;
    
    /**
     * The group id the activity was opened with; Back returns it unchanged, and it is kept across
     * recreation.
     */
    long						mOriginalGroupFilter;
    ContactGroupFilterList		mFilterList;
    boolean						mCanceled;
    
    AppPreferences				mPrefs;
    boolean						mBackPushed;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Utils.isTabletHardware())
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mPrefs = new AppPreferences(this, false);
        mOriginalGroupFilter = 0;
        
		// On tablets a recreated instance finishes as cancelled before any view is built, and the
		// return skips the rest of onCreate.
		if (Utils.isTabletHardware() && (savedInstanceState != null)) {
			setResult(RESULT_CANCELED);
			mCanceled = true;
			finish();
			return;
		}
		
        Bundle extras = null;
        if (savedInstanceState == null)
        	extras = getIntent().getExtras();
        else
        	extras = savedInstanceState;
        mAccountFilter = new MainViewContact.ContactAccountFilterInfo();
        if (extras != null) {
        	mOriginalGroupFilter = extras.getLong("contactGroupFilter");
        	mAccountFilter = new MainViewContact.ContactAccountFilterInfo(extras.getString("contactAccountFilter"));
        }
        
		mFilterList = new ContactGroupFilterList(this, mOriginalGroupFilter, mAccountFilter);
		mFilterList.setOnFilterSelectedListener(this);
		
		Button btnClear = FloatingButtonsLayout.initButton(this, R.string.menu_show_all,
			android.R.drawable.ic_menu_view,
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					// 0 is the value this activity returns for Show all.
					intent.putExtra("contactGroupFilter", (long)0);
					setResult(RESULT_OK, intent);
					finish();
					if (!Utils.isTabletHardware())
		        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		Button btnCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel,
			android.R.drawable.ic_menu_revert,
			new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					mCanceled = true;
					finish();
					if (!Utils.isTabletHardware())
		        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
        
        FloatingButtonsLayout parentView = new FloatingButtonsLayout(this,
        	mFilterList, new Button[] { btnClear, btnCancel });
        setContentView(parentView);
        
		mFilterList.setPadding(0, 0, 0, 0);
		
		// Presets RESULT_OK with the original group, so closing with Back hands back the unchanged
		// filter rather than a cancel.
		Intent intent = new Intent();
		intent.putExtra("contactGroupFilter", mOriginalGroupFilter);
		setResult(RESULT_OK, intent);
		mCanceled = false;
		
		if (Utils.isTabletHardware() &&
			(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
    		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
    		int width = display.getWidth();  // deprecated
    		// The window is half the display width, so an 800-pixel portrait display gives a
    		// 400-pixel window, offset by the scaled 40 and 55.
    		getWindow().setLayout(width / 2, WindowManager.LayoutParams.WRAP_CONTENT);
			getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
    		getWindow().getAttributes().x = Utils.scale(40f);
    		getWindow().getAttributes().y = Utils.scale(55f);
		}
		
		if (!Utils.isTabletHardware())
			setTitle(getString(R.string.title_contact_group_selector));
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the original values, not a pending choice, because a choice finishes the activity
        // at once.
        outState.putLong("contactGroupFilter", mOriginalGroupFilter);
        outState.putString("contactAccountFilter", mAccountFilter.toString());
    	super.onSaveInstanceState(outState);
    }
    
    public boolean onFilterSelected(long groupFilter) {
		Intent intent = new Intent();
		intent.putExtra("contactGroupFilter", groupFilter);
		setResult(RESULT_OK, intent);
		finish();
		if (!Utils.isTabletHardware())
    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		return true;
    }
    
    /**
     * Recording the press means onKeyUp finishes only when the matching Back key-down reached this
     * activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        	mBackPushed = true;
        return super.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (mBackPushed) {
    	        finish();
    			if (!Utils.isTabletHardware())
    				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    		}
    		// Every Back release is consumed here, so the default Back handling never runs;
    		// closing comes only from the finish above.
    		return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }
}
