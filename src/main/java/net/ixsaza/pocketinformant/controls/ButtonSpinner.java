package net.ixsaza.pocketinformant.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;

/**
 * Composite control using a button. It brings
 *  up a modal list of choices for selection.
 * 
 */
public class ButtonSpinner extends Button {

	CharSequence[] 		mOptions;
	protected int					mIndex;
	public AdapterView.OnItemSelectedListener 	mListener;
	String							mOverrideLabel;
	boolean							mTriggerMode;
	
	public ButtonSpinner(Context context, int[] options) {
		super(context);
		
		setOptions(options);
		mOverrideLabel = null;
		
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            if (mTriggerMode) {
	            	// Advance to the next option
	            	mIndex++;
	            	// Wraps from the last option back to index 0. Listeners get a null parent and
	            	// an id of 0.
	            	mIndex %= mOptions.length;
	    			updateLabels();
	                if (mListener != null)
	            		mListener.onItemSelected(null, ButtonSpinner.this, mIndex, 0);
	            }
	            else {
	            	// Show list and wait
					AlertDialog.Builder valueDialog = new AlertDialog.Builder(getContext());
			           
					valueDialog.setTitle(R.string.title_value_selector);
					// The dialog opens with the current index checked. A tap stores the index,
					// updates the text, notifies and then closes.
					valueDialog.setSingleChoiceItems(mOptions, mIndex, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	mIndex = which;
			    			updateLabels();
			                if (mListener != null)
			            		mListener.onItemSelected(null, ButtonSpinner.this, mIndex, 0);
			        		dialog.dismiss(); 
			            }
			        });
					
					// Subclasses may adjust the builder here, after the list is set and before it
					// is shown.
					configureBuilder(valueDialog);
					valueDialog.show();		
				}
			}
		});
	}
    
	/**
	 * Hook for further configuration of the dialog builder.
	 */
	public void configureBuilder(AlertDialog.Builder builder) {
		
	}
	
	/**
	 * Set trigger mode. In trigger mode, a click advances
	 * to the next option instead of showing the selection dialog.
	 */
	public void setTriggerMode(boolean on) {
		mTriggerMode = on;
	}
	
	/**
	 * By default the selected label is put in the selector.
	 * Sometime we don't want it to appear; this call allows
	 * an override label to be used. The selector is handled so that
	 * only when index 0 is selected is the override text put into it.
	 */
	public void setOverrideLabel(String overrideLabel) {
		mOverrideLabel = overrideLabel;
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		mListener = listener;
	}
	
    public void setOptions(int[] options) {
    	// A null array leaves the current options unchanged.
    	if (options != null) {
	    	mOptions = new CharSequence[options.length];
    	
	    	int i = 0;
	    	for (int option : options) {
	    		mOptions[i++] = getContext().getString(option);
	    	}
    	}
    }

    public void setOptions(Vector<CharSequence> options) {
    	
    	mOptions = new CharSequence[options.size()];
    	
    	int i = 0;
    	for (CharSequence option : options) {
    		mOptions[i++] = option;
    	}
    }
    
    protected void updateLabels() {
    	// The override text replaces only option 0. An out-of-range index shows empty text instead
    	// of indexing past the array.
    	if (mIndex == 0 && mOverrideLabel != null)
    		setText(mOverrideLabel);
    	else if (mIndex < 0 || mIndex >= mOptions.length)
    		setText("");
    	else
    		setText(mOptions[mIndex]);
    }
    
    /**
     * Select the given index and display it.
     */
	public void setSelectedIndex(int index) {
		// Any index is stored as is. updateLabels blanks the text if it is out of range, but
		// getSelectedItem indexes the array directly.
		mIndex = index;
		updateLabels();
	}

	public int getSelectedIndex() {
		return mIndex;
	}
	
	public String getSelectedItem() {
		return mOptions[mIndex].toString();
	}
	
	/**
	 * Configure the selection as read only.
	 */
	public void setReadOnly() {
		setBackgroundResource(R.drawable.empty_button);
		setPadding(Utils.scale(5f), Utils.scale(5f), Utils.scale(5f), Utils.scale(5f));
		// Black for both enabled and disabled states, so the disabled read-only text is not greyed
		// out.
		ColorStateList sl = new ColorStateList(new int[][] {{android.R.attr.state_enabled}, {-(android.R.attr.state_enabled)}}, 
        		                               new int[] {Color.BLACK, Color.BLACK});
		setTextColor(sl);
		setEnabled(false);
	}

}
