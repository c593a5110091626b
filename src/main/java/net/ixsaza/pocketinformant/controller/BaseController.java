/*
 * Builds the shared base for controllers that show or edit model data, together with the custom
 * views they place on screen. BaseController keeps the context, database interface, editable flag,
 * preferences and a scaled button width, and its abstract methods leave loading, saving, change
 * checks and activity results to subclasses. ModelFieldEditView holds one field's configuration
 * and a stack of ModelFieldEditSetView children. Each set builds one ModelFieldEditSetItemView row
 * per value key. Values flow from the set's map into EditTexts or custom handler fields, and back
 * through saveValues and getValues. init must run before addValues or addEmptyValues, because the
 * sets read the parent's configuration fields. ModelFieldView is a read-only row: a formatted
 * label button, optional action buttons and a bottom separator line.
 */
package net.ixsaza.pocketinformant.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.dialog.LabelEntryDialog;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * The non-static inner classes ModelFieldEditSetView and ModelFieldEditView read mCtx and
 * BUTTON_WIDTH from the enclosing controller instance, so they can only be created through a
 * controller.
 */
public abstract class BaseController {

	Context mCtx;
	boolean mEditable;
	/**
	 * Width of the right-hand buttons in edit rows and field headers: 40 passed through
	 * Utils.scale, and fixed once at construction.
	 */
	int BUTTON_WIDTH;
	MainDbInterface mDb;
	AppPreferences mPrefs;
	
	public BaseController(Context ctx, MainDbInterface db, boolean editable)  {
		mCtx = ctx;
		mEditable = editable;
		mDb = db;
		BUTTON_WIDTH = Utils.scale(40);
		// A fresh AppPreferences is made for each controller from the same context it was given.
		mPrefs = new AppPreferences(ctx, false);
	}
	
	/**
	 * The base version reports nothing by returning null; subclasses can override it to return a
	 * string instead.
	 */
	public String verify() {
		return null;
	}
	
	public abstract View getParentView();
	
	public abstract ViewGroup getLayoutView();
	
	public abstract void load(boolean editable);
	
	/**
	 * Receives the current model data so a subclass can compare it against what it loaded.
	 */
	public abstract boolean isModified(Vector<BaseModel> currentModelData);
	
	public abstract void save();
	
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Maps each resource id to its drawable, keeping the order, so index i of the result matches
	 * index i of the input; an empty array gives an empty array.
	 */
	static Drawable[] resToDrawable(Context ctx, int[] res) {
		Drawable[] retVal = new Drawable[res.length];
		for (int i = 0; i < res.length; i++) {
			retVal[i] = ctx.getResources().getDrawable(res[i]);
		}
		return retVal;
	}

	/** Common interface for handling custom fields. */
	public static interface CustomFieldHandler {
		/** Initialize custom field. Optionally contains data. */
		public View init(String key, String data);
		/** Retrieve user entered data from field.  */
		public String getValue(String key, View field);
	}
	
	/** Factory that creates custom field handlers on demand. */
	public static interface CustomFieldHandlerFactory {
		/** Create a new handler instance. */
		public CustomFieldHandler newInstance();
	}
	
	/** ViewGroup that contains a main view, a trigger view on the right and an optional view on the left */
	public static class FieldTriggerContainer extends LinearLayout {
		/**
		 * The main view, stretched to take whatever width the trigger leaves.
		 */
		protected View mField;
		protected View mTrigger;
		/**
		 * Optional leading view; null when the three-argument constructor is used.
		 */
		protected View mExtraField;
		
		/**
		 * Delegates with a null extra view, so the row holds only field and trigger.
		 */
		public FieldTriggerContainer(Context ctx, View field, View trigger) {
			this(ctx, field, trigger, null);
		}
		
		public FieldTriggerContainer(Context ctx, View field, View trigger, View extra) {
			super(ctx);
			mField = field;
			mTrigger = trigger;
			mExtraField = extra;
			
			// Lays the children out in one horizontal row, centred vertically.
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			
			if (mExtraField != null) {
				addView(mExtraField);				
			}
			
			addView(mField);
			// FILL_PARENT lets the LinearLayout pass hand the field the full width first;
			// onMeasure then shrinks it by the trigger's width.
			LayoutParams selfPars = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mField.setLayoutParams(selfPars);
			
			addView(mTrigger);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			if (mField != null && mTrigger != null) {
				// Re-measures the field at exactly its width minus the trigger's, at its current
				// height, so the trigger fits to its right. Example: field measured at 300 and
				// trigger at 40 give a field of 260.
				mField.measure(MeasureSpec.makeMeasureSpec(mField.getMeasuredWidth() - mTrigger.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mField.getMeasuredHeight(), MeasureSpec.EXACTLY));
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Places the children left to right by hand: extra view, field, then trigger, each
			// centred in the height b - t. Example: a height of 60 and a child of 40 give top 10
			// and bottom 50.
			int curX = 0;
			
			if (mExtraField != null) {
				mExtraField.layout(curX, (b - t - mExtraField.getMeasuredHeight()) / 2, 
									curX + mExtraField.getMeasuredWidth(), (b - t + mExtraField.getMeasuredHeight())/2);
				curX += mExtraField.getMeasuredWidth();
			}
			
			mField.layout(curX, (b - t - mField.getMeasuredHeight()) / 2, 
								curX + mField.getMeasuredWidth(), (b - t + mField.getMeasuredHeight())/2);
			curX += mField.getMeasuredWidth();
			mTrigger.layout(curX, (b - t - mTrigger.getMeasuredHeight()) / 2, 
								curX + mTrigger.getMeasuredWidth(), (b - t + mTrigger.getMeasuredHeight())/2);
		}
	}

	/**
	 * Header row for a multi-value field: a label on the left, any extra icon buttons, then the
	 * plus button at the right end.
	 */
	public static class ModelFieldEditHeaderView extends ViewGroup {
		
		TextView mLabel;
		ImageButton mButton;
		/**
		 * Stays null when no extra icons are given; measure and layout skip it in that case.
		 */
		ImageButton[] mExtraButtons;
		int mButtonWidth;
		
		public ModelFieldEditHeaderView(Context ctx, int labelId, int buttonWidth) {
			this(ctx, labelId, buttonWidth, null);
		}
		
		/**
		 * Extra buttons are created in the order of extraButtonIcons, and getExtraButton indexes
		 * them the same way.
		 */
		public ModelFieldEditHeaderView(Context ctx, int labelId, int buttonWidth, int[] extraButtonIcons) {
			super(ctx);
			setBackgroundColor(Color.TRANSPARENT);

			mButtonWidth = buttonWidth;
			
			mLabel = Utils.getTextLabel(ctx, labelId);
			mLabel.setPadding(Utils.scale(5), 0, 0, 0);
			addView(mLabel);
			
			mButton = new ImageButton(ctx);
			// The plus button is what ModelFieldEditView wires to add an empty value set.
			mButton.setImageResource(R.drawable.button_plus);
			mButton.setBackgroundResource(R.drawable.empty_button);
			addView(mButton);
			
			if (extraButtonIcons != null) {
				mExtraButtons = new ImageButton[extraButtonIcons.length];
				for (int i = 0; i < extraButtonIcons.length; i++) {
					mExtraButtons[i] = new ImageButton(ctx);
					mExtraButtons[i].setImageResource(extraButtonIcons[i]);
					mExtraButtons[i].setBackgroundResource(R.drawable.empty_button);
					addView(mExtraButtons[i]);
				}
			}
		}
		
		public ImageButton getButton() {
			return mButton;
		}
		
		public ImageButton getExtraButton(int num) {
			return mExtraButtons[num];
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Every button is fixed at mButtonWidth by scale(44), and the label gets exactly what
			// is left. Example: a width of 480, buttons of 40 and two extra buttons give a label
			// of 480 - 120 = 360. The height is the larger of scale(44) and the label's height.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int labelWidth = width;
			int buttonHeightSpec = MeasureSpec.makeMeasureSpec(Utils.scale(44), MeasureSpec.EXACTLY);
			int buttonWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mButtonWidth, MeasureSpec.EXACTLY);

			mButton.measure(buttonWidthMeasureSpec, buttonHeightSpec);
			labelWidth -= mButton.getMeasuredWidth();
			if (mExtraButtons != null) {
				for (ImageButton b : mExtraButtons) {
					b.measure(buttonWidthMeasureSpec, buttonHeightSpec);
					labelWidth -= b.getMeasuredWidth();
				}
			}
			
			mLabel.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			
			setMeasuredDimension(width, Math.max(Utils.scale(44), mLabel.getMeasuredHeight()));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The label sits at x = 0, then the extra buttons follow, and the plus button goes
			// last; all are centred vertically.
			mLabel.layout(0, (getMeasuredHeight() - mLabel.getMeasuredHeight()) / 2, mLabel.getMeasuredWidth(), (getMeasuredHeight() + mLabel.getMeasuredHeight()) / 2);
			int curX = mLabel.getMeasuredWidth();
			if (mExtraButtons != null) {
				for (ImageButton btn : mExtraButtons) {
					btn.layout(curX, (getMeasuredHeight() - btn.getMeasuredHeight()) / 2, curX + btn.getMeasuredWidth(), (getMeasuredHeight() + btn.getMeasuredHeight()) / 2);
					curX += btn.getMeasuredWidth();
				}
			}
			mButton.layout(curX, (getMeasuredHeight() - mButton.getMeasuredHeight()) / 2, curX + mButton.getMeasuredWidth(), (getMeasuredHeight() + mButton.getMeasuredHeight()) / 2);
		}
	}

	/**
	 * One entry of a field, for example one set of values with its type, shown as a vertical stack
	 * of item rows built by updateControls.
	 */
	public class ModelFieldEditSetView extends LinearLayout {
		
		/**
		 * One row for one value key: an optional type button on the left, the input field in the
		 * middle and an optional right control.
		 */
		public class ModelFieldEditSetItemView extends ViewGroup {
			String mValueKey;
			Button mTypeButton;
			View mButton;
			View mField;
			/**
			 * A handler is created per row from the parent's factory, and getValue asks it first.
			 */
			CustomFieldHandler mCustomHandlerInstance;
			
			public ModelFieldEditSetItemView(Context ctx, String value, Button typeButton, View rightControl) {
				super(ctx);
				setBackgroundColor(Color.TRANSPARENT);

				mValueKey = value;
				mTypeButton = typeButton;
				if (mTypeButton != null) {
					addView(mTypeButton);
				}
				
				// A custom field is tried first; when the factory is absent or init returns null,
				// the row falls back to a single-line EditText.
				if (ModelFieldEditSetView.this.mParent.mCustomHandlerFactory != null) {
					mCustomHandlerInstance = ModelFieldEditSetView.this.mParent.mCustomHandlerFactory.newInstance();
					// The initial text comes from the enclosing set's mValues, looked up by this
					// row's key.
					mField = mCustomHandlerInstance.init(value, mValues.get(value));
				}
				
				if (mField == null) {
					mField = new EditText(getContext());
					
					((EditText)mField).setHint(ModelFieldEditSetView.this.mParent.mValueHints.get(value));
					((EditText)mField).setText(mValues.get(value));
					((EditText)mField).setSingleLine(true);
					
					// The input type comes from the parent's per-key map, and 0 selects plain text
					// with sentence capitalisation.
					int inputType = ModelFieldEditSetView.this.mParent.mValueInputTypes.get(value);
					if (inputType != 0) {
						((EditText)mField).setInputType(inputType);
					}
					else {
						((EditText)mField).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					}
				}
				
				addView(mField);
				
				setButton(rightControl);
			}
			
			/**
			 * Replaces the right control, removing any previous one first so a row never holds
			 * two.
			 */
			public void setButton(View button) {
				if (mButton != null) {
					removeView(mButton);
				}
				
				mButton = button;
				if (mButton != null) {
					addView(mButton);
				}
			}
			
			public String getValueKey() {
				return mValueKey;
			}

			/**
			 * A non-null value from the custom handler wins; otherwise the EditText's text is
			 * returned.
			 */
			public String getValue() {
				String val = null;
				if (mCustomHandlerInstance != null) {
					val = mCustomHandlerInstance.getValue(mValueKey, mField);
				}
				if (val == null) {
					val = ((EditText)mField).getText().toString();
				}
				return val;
			}

			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The right control is fixed at BUTTON_WIDTH by scale(44), and the type button at
				// one third of the width. The field takes the rest. Example: with a width of 480
				// and a button width of 40, the type button gets 160, so the field gets 480 - 40 -
				// 160 = 280. The row height is the largest child height.
				int width = MeasureSpec.getSize(widthMeasureSpec);
				int baseHeight = 0;
				int fieldWidth = width;
				
				if (mButton != null) {
					int buttonHeightSpec = MeasureSpec.makeMeasureSpec(Utils.scale(44), MeasureSpec.EXACTLY);
					int buttonWidthSpec = MeasureSpec.makeMeasureSpec(BUTTON_WIDTH, MeasureSpec.EXACTLY);
					
					mButton.measure(buttonWidthSpec, buttonHeightSpec);
					fieldWidth -= mButton.getMeasuredWidth();
					baseHeight = mButton.getMeasuredHeight();
				}

				if (mTypeButton != null) {
					int buttonHeightSpec = MeasureSpec.makeMeasureSpec(Utils.scale(44), MeasureSpec.UNSPECIFIED);
					int buttonWidthSpec = MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY);
					
					mTypeButton.measure(buttonWidthSpec, buttonHeightSpec);
					fieldWidth -= mTypeButton.getMeasuredWidth();
					baseHeight = Math.max(baseHeight, mTypeButton.getMeasuredHeight());
				}
				
				mField.measure(MeasureSpec.makeMeasureSpec(fieldWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				setMeasuredDimension(width, Math.max(baseHeight, mField.getMeasuredHeight()));
			}
			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Children are placed left to right in the order type button, field, right
				// control.
				int curX = 0;
				if (mTypeButton != null) {
					mTypeButton.layout(curX, (getMeasuredHeight() - mTypeButton.getMeasuredHeight()) / 2, curX + mTypeButton.getMeasuredWidth(), (getMeasuredHeight() + mTypeButton.getMeasuredHeight()) / 2);
					curX += mTypeButton.getMeasuredWidth();
				}
				mField.layout(curX, (getMeasuredHeight() - mField.getMeasuredHeight()) / 2, curX + mField.getMeasuredWidth(), (getMeasuredHeight() + mField.getMeasuredHeight()) / 2);
				curX += mField.getMeasuredWidth();
				if (mButton != null) {
					mButton.layout(curX, (getMeasuredHeight() - mButton.getMeasuredHeight()) / 2, curX + mButton.getMeasuredWidth(), (getMeasuredHeight() + mButton.getMeasuredHeight()) / 2);
				}
			}
		}
		
		ModelFieldEditView mParent;
		Button mTypeButton;
		ImageButton mDeleteButton;
		/**
		 * The map passed in by the caller; saveValues writes edits back into this same map.
		 */
		Map<String, String> mValues;
		/**
		 * Passed through unchanged so callers can match the set to stored data via getDataId.
		 */
		long mId;
		int mTypeKey;
		String mCustomLabel;
		/**
		 * When false and compact keys exist, only the compact key subset is shown.
		 */
		boolean mExpanded;
		
		/**
		 * updateControls runs before any row exists, so its saveValues call writes nothing on this
		 * first build.
		 */
		public ModelFieldEditSetView(ModelFieldEditView parent, 
									 Context ctx,
									 long id, 
									 int typeKey, 
									 String customLabel, 
									 Map<String, String> values) {
			super(ctx);
			mParent = parent;
			mId = id;
			
			setOrientation(LinearLayout.VERTICAL);
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			mExpanded = false;
			
			mValues = values;
			mTypeKey = typeKey;
			mCustomLabel = customLabel;
			
			updateControls();
		}
		
		public ImageButton getDeleteButton() {
			return mDeleteButton;
		}
		
		public long getDataId() {
			return mId;
		}
		
		/**
		 * Flushes the rows' current text into the map first, so the result reflects unsaved edits.
		 */
		public Map<String, String> getValues() {
			saveValues();
			return mValues;
		}
		
		public int getType() {
			return mTypeKey;
		}
		
		public String getCustomLabel() {
			// The last entry of mTypeKeys is the custom type. The label is returned only while
			// that type is selected, and null otherwise even if mCustomLabel holds text.
			return mParent.mTypeKeys != null && mTypeKey == mParent.mTypeKeys[mParent.mTypeKeys.length - 1] ? mCustomLabel : null;
		}
		
		/**
		 * Saves the visible rows before removing them, so toggling between compact and full views
		 * keeps typed text. It then rebuilds every row from the chosen key list.
		 */
		private void updateControls() {
			saveValues();
			removeAllViews();
			
			String[] valueKeys;
			// Compact keys are used only when defined and the set is collapsed; otherwise every
			// value key is shown.
			if (mParent.mValueCompactKeys != null && !mExpanded) {
				valueKeys = mParent.mValueCompactKeys;
			}
			else {
				valueKeys = mParent.mValueKeys;
			}

			for (int x = 0; x < valueKeys.length; x++) {
				String valueKey = valueKeys[x];
				
				View rightControl = null;
				
				// The type button appears only on the first row, only when more than one type
				// label exists, and is created anew on each rebuild.
				if (mParent.hasMultipleTypes() && x == 0) {
					mTypeButton = new Button(getContext());
					mTypeButton.setGravity(Utils.getAlignment(getContext()) | Gravity.CENTER_VERTICAL);
					// Opens a list with one label per type key. Picking the last item asks for a
					// custom label instead of switching at once.
					mTypeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
							builder.setTitle(R.string.title_select_label);
							String[] labels = new String[mParent.mTypeKeys.length];
							
							for (int i = 0; i < mParent.mTypeKeys.length; i++) {
								// Each type key is looked up in mTypeLabels to get a string
								// resource id.
								labels[i] = getContext().getString(mParent.mTypeLabels.get(mParent.mTypeKeys[i]));
							}
							
							builder.setItems(labels, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									if (item == mParent.mTypeKeys.length - 1) {
										LabelEntryDialog lDialog = new LabelEntryDialog(getContext(),
												R.string.label_label, "", R.string.label_hint_custom_label,  0,
												new LabelEntryDialog.OnTextChangedListener() {
													@Override
													public void textChanged(String newLabel) {
														// An empty or null label leaves the type and label
														// unchanged.
														if (newLabel != null && newLabel.length() != 0) {
															mTypeKey = mParent.mTypeKeys[mParent.mTypeKeys.length - 1];
															mCustomLabel = newLabel;
															updateTypeButton();
														}
													}
												});
										lDialog.show();
									}
									else {
										mTypeKey = mParent.mTypeKeys[item];
										updateTypeButton();
									}
								}
							});
							builder.show();
						}
					});
					
					updateTypeButton();
				}
				
				// The first row gets the delete button whenever the field is not TYPE_SINGLE.
				// Since this branch is checked first, a one-key set shows delete rather than the
				// more/less toggle.
				if (x == 0 && mParent.mControlType != ModelFieldEditView.TYPE_SINGLE) {
					// A rebuild reuses the existing delete button so it keeps the listener set in addValues.
					if (mDeleteButton != null && mDeleteButton.getParent() != null) {
						((ViewGroup)mDeleteButton.getParent()).removeView(mDeleteButton);
					}
					rightControl = mDeleteButton != null ? mDeleteButton : new ImageButton(getContext());
					((ImageButton)rightControl).setImageResource(R.drawable.button_minus);
					rightControl.setBackgroundResource(R.drawable.empty_button);
					mDeleteButton = (ImageButton)rightControl;
				}
				else if (x == valueKeys.length - 1 && mParent.mValueCompactKeys != null) {
					rightControl = new ImageButton(getContext());
					((ImageButton)rightControl).setImageResource(mExpanded ? R.drawable.button_less : R.drawable.button_more);
					rightControl.setBackgroundResource(R.drawable.empty_button);
					rightControl.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mExpanded = !mExpanded;
							// The rebuild removes the row holding this button, so it is posted to
							// run after the click handler has returned.
							v.post(new Runnable() {
								@Override
								public void run() {
									updateControls();
								}
							});
						}
					});
				}
				else if (mParent.hasButtonNearFields()) {
					// A blank placeholder of button size keeps the fields lined up with rows that
					// do carry a button.
					rightControl = Utils.getPlaceholder(getContext(), BUTTON_WIDTH, Utils.scale(44));
				}
				
				// Only row 0 receives mTypeButton, which may still be null when there is a single
				// type.
				addView(new ModelFieldEditSetItemView(getContext(), valueKey, (x == 0 ? mTypeButton : null), rightControl));
			}
		}
		
		/**
		 * Copies each row's value into mValues by key. Keys hidden in compact mode have no row, so
		 * their earlier map values stay untouched.
		 */
		public void saveValues() {
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				if (v instanceof ModelFieldEditSetItemView) {
					ModelFieldEditSetItemView field = (ModelFieldEditSetItemView)v;
					mValues.put(field.getValueKey(), field.getValue());
				}
			}
		}
		
		/**
		 * For the custom type it shows the custom label, or the generic custom text if that label
		 * is empty. Any other type shows its label from mTypeLabels.
		 */
		public void updateTypeButton() {
			if (mTypeKey == mParent.mTypeKeys[mParent.mTypeKeys.length - 1]) {
				if (mCustomLabel != null && mCustomLabel.length() > 0) {
					mTypeButton.setText(mCustomLabel);
				}
				else {
					mTypeButton.setText(R.string.label_custom);
				}
			}
			else {
				mTypeButton.setText(getContext().getString(mParent.mTypeLabels.get(mTypeKey)));
			}
		}
	}

	/**
	 * Container for one editable field: an optional header, then zero or more
	 * ModelFieldEditSetView children configured by init.
	 */
	public class ModelFieldEditView extends LinearLayout {
		
		/**
		 * TYPE_SINGLE shows a plain label and no add or delete buttons. The other two types add a
		 * header plus button and a delete button per set.
		 */
		public static final int TYPE_SINGLE = 0;
		public static final int TYPE_ZERO_OR_ONE = 1;
		public static final int TYPE_ZERO_OR_MANY = 2;

		int mControlType;
		CustomFieldHandlerFactory mCustomHandlerFactory;
		int mLabel;
		/**
		 * The last element is treated as the custom type throughout the set views.
		 */
		int[] mTypeKeys;
		Map<Integer, Integer> mTypeLabels;
		String[] mValueKeys;
		/**
		 * An optional subset of mValueKeys shown while a set is collapsed; null disables the
		 * toggle.
		 */
		String[] mValueCompactKeys;
		Map<String, Integer> mValueHints;
		Map<String, Integer> mValueInputTypes;
		/**
		 * Null unless init built a header, meaning a non-zero label and a non-single control type.
		 */
		ImageButton mHeaderButton;

		
		public ModelFieldEditView(Context ctx) {
			super(ctx);
			setOrientation(LinearLayout.VERTICAL);
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * Stores the configuration the sets read, then builds the header. A label of 0 adds no
		 * header at all, and TYPE_SINGLE gets a text label without a button.
		 */
		public void init(int ctrlType, CustomFieldHandlerFactory customHandlerFactory, int label, Map<Integer, Integer> typeLabels, int[] typeKeys, String[] valueKeys, String[] compactValueKeys, 
				Map<String, Integer> valueHints, Map<String, Integer> valueInputTypes) {
			mControlType = ctrlType;
			mCustomHandlerFactory = customHandlerFactory;
			mLabel = label;
			mTypeLabels = typeLabels;
			mTypeKeys = typeKeys;
			mValueKeys = valueKeys;
			mValueCompactKeys = compactValueKeys;
			mValueHints = valueHints;
			mValueInputTypes = valueInputTypes;
		
			if (mLabel != 0) {
				if (mControlType != TYPE_SINGLE) {
					ModelFieldEditHeaderView header = new ModelFieldEditHeaderView(getContext(), label, BUTTON_WIDTH);
					mHeaderButton = header.getButton();
					header.getButton().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							addEmptyValues();
						}
					});
					addView(header);
				}
				else {
					TextView fieldLabel = Utils.getTextLabel(getContext(), label);
					fieldLabel.setPadding(Utils.scale(5), 0, 0, 0);
					addView(fieldLabel);
				}
			}
		}
		
		/**
		 * Counts only set children, so the header view is not included.
		 */
		public int getNumberOfSets() {
			int no = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				if (v instanceof ModelFieldEditSetView)
					no++;
			}
			return no;
		}
		
		/**
		 * Maps every value key to an empty string, then adds a set with id 0. Its type is the
		 * first type key, or 0 when there are no type keys.
		 */
		public void addEmptyValues() {
			Map<String, String> valueMap = new HashMap<String, String>();
			for (String key : mValueKeys) {
				valueMap.put(key, "");
			}
			if (mTypeKeys == null) {
				addValues(0, 0, null, valueMap);
			}
			else {
				addValues(0, mTypeKeys[0], null, valueMap);
			}
		}
		
		/**
		 * Creates the set, wires its delete button if it has one, then adds it. For
		 * TYPE_ZERO_OR_ONE the header plus button is hidden, so it never offers a second set.
		 */
		public void addValues(long id, int typeKey, String customLabel, Map<String, String> values) {
			final ModelFieldEditSetView editSet = new ModelFieldEditSetView(this, getContext(), id, typeKey, customLabel, values);
			
			if (editSet.getDeleteButton() != null) {
				editSet.getDeleteButton().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal is posted so the set holding the clicked button is removed after
						// the click has been handled.
						v.post(new Runnable() {
							@Override
							public void run() {
								removeView(editSet);
								// The plus button comes back for TYPE_ZERO_OR_ONE only once no set
								// remains.
								if (getNumberOfSets() == 0) {
									if (mHeaderButton != null && mControlType == TYPE_ZERO_OR_ONE) {
										mHeaderButton.setVisibility(View.VISIBLE);
									}
								}
							}
						});
					}
				});
			}
			
			addView(editSet);
			
			if (mHeaderButton != null && mControlType == TYPE_ZERO_OR_ONE) {
				mHeaderButton.setVisibility(View.INVISIBLE);
			}
		}
		
		private boolean hasMultipleTypes() {
			// Counts entries of the label map rather than mTypeKeys, so a single label means no
			// type button.
			return mTypeLabels != null && mTypeLabels.size() > 1;
		}
		
		private boolean hasButtonNearFields() {
			// True when rows need a right-side column, either for type buttons or for the compact
			// toggle, so placeholders keep the fields aligned.
			return hasMultipleTypes() || mValueCompactKeys != null;
		}
	}

	/**
	 * A read-only row: a main button showing header and data, optional action icon buttons on the
	 * right and a light grey line along the bottom.
	 */
	public static class ModelFieldView extends ViewGroup {

		Button mMainButton;
		String mHeader;
		String mData;
		ImageButton[] mButtons;
		int mButtonSize;
		Paint mSeparatorPaint;
		/**
		 * Parallel to mButtons: clicking button i runs runnable i.
		 */
		Runnable[] mButtonRunnables;
		Runnable mMainRunnable;
		int mLeftIcon;
		int mRightIcon;

		/**
		 * Escapes both parts as HTML. The header is big and bold, and the value follows after a
		 * spacer with each newline turned into a line break. A null value gives the header alone.
		 * Example: "Phone" and "a\nb" give <big><b>Phone</b></big><br><ssmall><br></ssmall>a<br>b.
		 */
		public static CharSequence formatLines(final String header, final String value) {
			String safeTitle = header;
			if (TextUtils.isEmpty(safeTitle)) { safeTitle = ""; }
			CharSequence label = Html.fromHtml(
					"<big><b>" + TextUtils.htmlEncode(safeTitle) + "</b></big>" + (value == null ? "" : "<br><ssmall><br></ssmall>" + TextUtils.htmlEncode(value).replaceAll("\n", "<br>")),
					null, 
					new Utils.ExtraTagsHandler());
			
			return label;
		}

		/**
		 * Formats the label from header and data, then converts the icon resource ids to drawables
		 * through the other constructors.
		 */
		public ModelFieldView(Context ctx, String header, String data, int rightIcon, Runnable run, int[] buttons, Runnable[] buttonsRuns) {
			this(ctx, header, data, formatLines(header, data), rightIcon, run, buttons, buttonsRuns);
		}

		public ModelFieldView(Context ctx, String header, String data, CharSequence label, int rightIcon, Runnable run, int[] buttons, Runnable[] buttonsRuns) {
			this(ctx, header, data, label, rightIcon, run, resToDrawable(ctx, buttons), buttonsRuns);
		}
		
		public ModelFieldView(Context ctx, String header, String data, int rightIcon, Runnable mainRunnable, Drawable[] buttons, Runnable[] buttonsRuns) {
			this(ctx, header, data, formatLines(header, data), rightIcon, mainRunnable, buttons, buttonsRuns);
		}

		public ModelFieldView(final Context ctx, final String header, final String data, final CharSequence label, final int rightIcon, final Runnable mainRunnable, Drawable[] buttons, Runnable[] buttonsRuns) {
			super(ctx);
			setBackgroundColor(Color.TRANSPARENT);

			// Scaled 52 is both the width of each action button and the minimum row height.
			mButtonSize = Utils.scale(52);
			mHeader = header;
			mData = data;
			mLeftIcon = 0;
			mRightIcon = 0;
			mSeparatorPaint = new Paint();
			mSeparatorPaint.setColor(Color.LTGRAY);
			
			mMainButton = new Button(ctx);
			mMainButton.setBackgroundResource(R.drawable.empty_button);
			// A non-zero rightIcon is used as the drawable resource for the right icon.
			if (rightIcon != 0) {
				mRightIcon = rightIcon;
			}
			mMainButton.setText(label);
			// Turns web addresses, e-mail addresses, phone numbers and map addresses in the label
			// into clickable links.
			Linkify.addLinks(mMainButton, Linkify.ALL);
			mMainButton.setGravity(Gravity.CENTER_VERTICAL);
			mMainButton.setTextColor(Color.BLACK);
			mMainButton.setPadding(Utils.scale(5), Utils.scale(2), 0, Utils.scale(2));
			mMainRunnable = mainRunnable;
			if (mMainRunnable != null) {
				mMainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMainRunnable.run();
					}
				});
			}
			
			// The long-press menu copies the raw mData to the clipboard, not the formatted label.
			mMainButton.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle(mHeader);
					menu.add(Menu.NONE, 405, Menu.NONE, R.string.menu_copy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							ClipboardManager clip = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(mData);
							return true;
						}
					});
				}
			});
			
			addView(mMainButton);
			
			mButtonRunnables = buttonsRuns;
			if (buttons != null) {
				mButtons = new ImageButton[buttons.length];
				for (int i = 0; i < buttons.length; i++) {
					mButtons[i] = new ImageButton(ctx);
					mButtons[i].setImageDrawable(buttons[i]);
					mButtons[i].setBackgroundResource(R.drawable.empty_button);
					// One listener per button finds the clicked button's index by identity and
					// runs the runnable at that index.
					mButtons[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							for (int i = 0; i < mButtons.length; i++) {
								if (mButtons[i] == v) {
									mButtonRunnables[i].run();
									return;
								}
							}
						}
					});
					addView(mButtons[i]);
				}
			}
			
			updateIcons();
			
			// Without this, a ViewGroup skips onDraw and the separator line would not appear.
			setWillNotDraw(false);
		}
		
		/**
		 * Stores the resource id and rebuilds both compound drawables, since setCompoundDrawables
		 * replaces all of them at once.
		 */
		public void setLeftIcon(int left) {
			mLeftIcon = left;
			updateIcons();
		}
		
		/**
		 * setCompoundDrawables needs explicit bounds. The left icon is inset by scale(5) on its
		 * right to leave a gap before the text, and its bounds are widened by that amount.
		 */
		private void updateIcons() {
			Drawable left = null;
			Drawable right = null;
			if (mLeftIcon != 0) {
				Drawable rawLeft = getContext().getResources().getDrawable(mLeftIcon);
				left = new InsetDrawable(rawLeft, 0, 0, Utils.scale(5), 0);
				left.setBounds(0, 0, rawLeft.getIntrinsicWidth() + Utils.scale(5), rawLeft.getIntrinsicHeight());
			}
			if (mRightIcon != 0) {
				right = getContext().getResources().getDrawable(mRightIcon);
				right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
			}
			mMainButton.setCompoundDrawables(left, null, right, null);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Buttons are first measured at mButtonSize to find the label width, then the label is
			// measured without a height limit. A taller label re-measures the buttons to its
			// height; a shorter one is stretched to mButtonSize. Example: with size 52, a label of
			// 80 makes the buttons 80 tall, and a label of 30 becomes 52.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int labelWidth = measureButtons(width, mButtonSize);
			int labelHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
			int labelWidthSpec = MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY);
			
			mMainButton.measure(labelWidthSpec, labelHeightSpec);
			if (mMainButton.getMeasuredHeight() > mButtonSize) {
				measureButtons(width, mMainButton.getMeasuredHeight());
			}
			else if (mMainButton.getMeasuredHeight() < mButtonSize) {
				mMainButton.measure(labelWidthSpec, MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(width, Math.max(mMainButton.getMeasuredHeight(), mButtonSize));
		}

		/**
		 * Measures each button at mButtonSize by the given height and returns the width left for
		 * the label. Example: 480 with two buttons of 52 leaves 376.
		 */
		private int measureButtons(int width, int height) {
			int labelWidth = width;
			int buttonHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			int buttonWidthSpec = MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY);

			if (mButtons != null) {
				for (View v : mButtons) {
					v.measure(buttonWidthSpec, buttonHeightSpec);
					labelWidth -= mButtonSize;
				}
			}
			
			return labelWidth;
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The main button starts at x = 0, and the action buttons follow it left to right,
			// each centred vertically.
			mMainButton.layout(0, (getMeasuredHeight() - mMainButton.getMeasuredHeight()) / 2, mMainButton.getMeasuredWidth(), (getMeasuredHeight() + mMainButton.getMeasuredHeight()) / 2);
			if (mButtons != null) {
				int curX = mMainButton.getMeasuredWidth();
				for (View v : mButtons) {
					v.layout(curX, (getMeasuredHeight() - v.getMeasuredHeight()) / 2, curX + v.getMeasuredWidth(), (getMeasuredHeight() + v.getMeasuredHeight()) / 2);
					curX += v.getMeasuredWidth();
				}
			}
		}
		
		@Override
		protected void onDraw(Canvas c) {
			super.onDraw(c);
			
			// Draws a one-pixel line across the full width on the last pixel row of the view.
			c.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, mSeparatorPaint);
		}
	}
}
