/*
 * A dialog that asks the user for one line of text, building its whole layout in code: an edit
 * field above a row with OK and Cancel buttons. The constructor only stores the title, initial
 * value, hint, input type and callback; the views are created in onCreate, and once the dialog is
 * shown the soft keyboard is requested for the edit field. OK hands the current text to the
 * listener and closes the dialog, while Cancel just closes it.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class LabelEntryDialog extends Dialog implements View.OnClickListener {

    Button mOkButton;
    Button mCancelButton;
    EditText mText;
    Drawable mBgFocusDrawable;
    AppPreferences mPrefs;

    String mInitialValue;
    int mTitleId;
    int mHintId;
    int mInputType;

    private final OnTextChangedListener mListener;

	public interface OnTextChangedListener{
		/**
		 * Called when the user confirms the entered text
		 */
		void textChanged(String text);
	}

    /**
     * Zero for hintId or inputType leaves the edit field's defaults in place, as
     * prepareContentView skips them.
     */
    public LabelEntryDialog(Context context, int titleId, String value, int hintId,
            int inputType, OnTextChangedListener listener) {
        super(context);
        mPrefs = new AppPreferences(context, false);
        mTitleId = titleId;
        mInitialValue = value;
        mHintId = hintId;
        mInputType = inputType;
        mListener = listener;
        
        setOnShowListener(new DialogInterface.OnShowListener() {

    		// Dialog runs onCreate on the first show, before this listener fires, so mText already
    		// exists here.
    		public void onShow(DialogInterface dialog) {
    			InputMethodManager imm = (InputMethodManager)
    			getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    			if (imm != null) imm.showSoftInput(mText, InputMethodManager.SHOW_IMPLICIT);
    		}

    	});
    }
    
    public View prepareContentView() {

        // Setup the layout to contain the components
        LinearLayout ll = new LinearLayout(getContext()) {
          @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
              Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
              // The content is kept at least three quarters as wide as the shorter screen side: on
              // a 480x800 display the minimum is 480 * 3 / 4 = 360, so a measured width of 300 is
              // measured again with an exact width of 360.
              if (getMeasuredWidth() < Math.min(d.getWidth(), d.getHeight()) * 3 / 4) {
                  super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(d.getWidth(), d.getHeight()) * 3 / 4,
                      MeasureSpec.EXACTLY), heightMeasureSpec);
              }
          }
        };
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(10, 10, 10, 10);

        mText = new EditText(this.getContext());
        if (mInputType != 0) {
            mText.setInputType(mInputType);
        }
        if (mHintId != 0) {
            mText.setHint(mHintId);
        }
        // Single-line mode keeps the field to one row, so Enter cannot add a line break.
        mText.setSingleLine(true);
        mText.setText(mInitialValue);
	    	
        mOkButton = new Button(getContext());
        mOkButton.setText(getContext().getString(R.string.button_ok));
        // Both buttons take weight 1 in the horizontal row, so they split its width equally.
        mOkButton.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                1));
        mOkButton.setOnClickListener(this);
        
        mCancelButton = new Button(getContext());
        mCancelButton.setText(getContext().getString(R.string.button_cancel));
        mCancelButton.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                1));
        mCancelButton.setOnClickListener(this);
        
        // Setup the layout to contain the buttons
        LinearLayout ll2 = new LinearLayout(getContext());
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        ll2.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll2.setGravity(Gravity.CENTER);

        ll2.addView(mOkButton);
        ll2.addView(mCancelButton);
        
        ll.addView(mText);
        ll.addView(ll2);
        
        // Focusing and selecting the initial value means the first keystroke replaces it rather
        // than appending to it.
        mText.requestFocus();
        mText.selectAll();
        
        return ll;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set first, then the freshly built view tree becomes the content.
        setTitle(mTitleId);
        setContentView(prepareContentView());
    }

	public void onClick(View v) {

    	// The listener is called before dismiss, and only for OK; clicks from any other view
    	// neither notify nor close.
    	if (v == mOkButton) 
    	{
			mListener.textChanged(mText.getText().toString());
		}
    	
    	if (v == mOkButton || v == mCancelButton) 
    	{
    		this.dismiss();
    	}
		
	}  
}
