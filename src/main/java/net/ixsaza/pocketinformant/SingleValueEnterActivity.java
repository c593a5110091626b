/*
 * Lets the user edit one line of text and returns it to the calling activity. The label id, the
 * current text and the baseline text come from saved state or the launching intent, and a scroll
 * view shows an edit field above floating Save and Cancel buttons. Save returns RESULT_OK with a
 * "value" extra, while Cancel and the default result report RESULT_CANCELED. Releasing Back
 * compares the field with the baseline and asks whether to save only when they differ.
 * onSaveInstanceState writes the same three keys that onCreate reads, so the edited text and
 * baseline survive recreation.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;

public class SingleValueEnterActivity extends Activity 
{
    LinearLayout mParentView;
	EditText mValueField;
    TextView mLabelField;
    String mValueOriginal;
    int mLabelId;
    boolean mBackPushed;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Saved state is read before the intent so that a recreated activity shows the text being
        // edited, not the caller's starting value.
        Bundle extras = savedInstanceState;
		if (null == extras) {
			extras = getIntent().getExtras();
		}
        mLabelId = extras.getInt("labelId");
        String value = "";
        if (extras.containsKey("value")) {
        	value = extras.getString("value");
        }
        // The baseline used by isModified is kept separately from the shown text; when the key is
        // absent, the incoming value is the baseline, so untouched text counts as unchanged.
        if (extras.containsKey("valueOriginal")) {
        	mValueOriginal = extras.getString("valueOriginal");
        }
        else {
        	mValueOriginal = value;
        }
        
        final ScrollView scrollParent = new ScrollView(this);
        Button buttonSave = FloatingButtonsLayout.initButton(this, R.string.menu_save, android.R.drawable.ic_menu_save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
        Button buttonCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel, android.R.drawable.ic_menu_revert, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				SingleValueEnterActivity.this.finish();
			}
		});
        
       	setContentView(new FloatingButtonsLayout(this, scrollParent, new Button[] { buttonSave, buttonCancel }));

        mParentView = new LinearLayout(this);
        mParentView.setOrientation(LinearLayout.VERTICAL);
        // The two flags occupy different bits, so adding them gives the same value as OR-ing them.
        mParentView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        scrollParent.addView(mParentView);

        // Add the fields
        mValueField = new EditText(this);
        mValueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mValueField.setText(value);
        mParentView.addView(mValueField);
        
        setTitle(mLabelId);
        // The default result is cancelled, so leaving by any path other than Save, including the
        // dialog's No button, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putInt("labelId", mLabelId);
    	outState.putString("value", mValueField.getText().toString());
    	outState.putString("valueOriginal", mValueOriginal);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Recording the press lets onKeyUp act only on a Back release whose press reached this
        	// activity.
        	mBackPushed = true;
        }
        return super.onKeyDown(keyCode, msg);
	}
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mBackPushed) {
        	// Back is consumed here, so finishing depends on confirmAndFinish rather than on the
        	// framework's default Back handling.
        	confirmAndFinish();
        	return true;
        }
        return super.onKeyUp(keyCode, msg);
	}

    public void saveAndFinish()
    {
		Intent intent = new Intent();
		// The caller reads the edited text from the "value" extra.
		intent.putExtra("value",  mValueField.getText().toString());
		setResult(RESULT_OK, intent);
	    finish();
    }
    
    public void confirmAndFinish()
    {
        if (isModified()) {
        	AlertDialog.Builder alert = new AlertDialog.Builder( this );
    		alert.setTitle(R.string.app_name);
    	    alert.setMessage(R.string.dialog_save_changes);
    	    alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					saveAndFinish();
				}
			});
    	    alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					SingleValueEnterActivity.this.finish();
				}
			});
    	    alert.show();
        }
        else {
            this.finish();
        }
    }
    
    /**
     * Uses an exact string comparison, so any difference, including case or whitespace, counts as
     * a change and brings up the save prompt.
     */
    private boolean isModified()
    {
    	String valueNew = mValueField.getText().toString();
        return !valueNew.equals(mValueOriginal);
    }
}
