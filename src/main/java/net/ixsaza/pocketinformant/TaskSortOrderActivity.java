/*
 * Edits the task sort order, which is an ordered list of fields, each sorted ascending or
 * descending. The list is read from the "TaskSortOrder_1" preference, or from saved instance state
 * after the activity is recreated. It is edited in memory in mFields and written back only by the
 * Save button, while Cancel simply finishes. updateControls rebuilds the whole screen from mFields
 * after each add, move or delete; each SortFieldView row calls back into moveUp, moveDown or
 * delete, but flipping a direction only changes the shared SortOrderInfo and relabels that one
 * row.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.prefs.AppPreferences.SortOrderInfo;

public class TaskSortOrderActivity extends Activity {
    LinearLayout mParentView;
    AppPreferences mPrefs;
    /**
     * Working copy of the sort order, where element position is sort priority. Rows hold
     * references to these same SortOrderInfo objects, so their edits land here directly.
     */
    Vector<SortOrderInfo> mFields;
    ImageButton mAddButton;
    
    /**
     * The five static arrays are parallel: index i describes one field in each of them. Adding a
     * sortable field means adding an entry at the same position in every array.
     */
    final static public String[] FIELD_NAMES = {
        "subject", "starred", "virtual_date",
        "importance", "virtual_completed", "virtual_undated",
        "virtual_overdue", "virtual_next_action"
    };
    /**
     * Direction a field starts with when it is added from the picker; only the first entry,
     * subject, starts ascending.
     */
    final static private Boolean[] FIELD_DEFAULT_ASC = {
        true, false, false, false, false, false, false, false
    };
    public final static int[] FIELD_LABELS = {
        R.string.label_settings_task_sort_subject, R.string.label_settings_task_sort_starred,
        R.string.label_settings_task_sort_virtual_date, R.string.label_settings_task_sort_importance,
        R.string.label_settings_task_sort_virtual_completed, R.string.label_settings_task_sort_virtual_undated,
        R.string.label_settings_task_sort_virtual_overdue, R.string.label_settings_task_sort_virtual_next_action
    };
    /**
     * Chosen by updateLabels when the field is ascending; FIELD_LABELS_DESC is used otherwise.
     */
    final static private int[] FIELD_LABELS_ASC = {
        R.string.label_settings_task_sort_subject_asc, R.string.label_settings_task_sort_starred_asc,
        R.string.label_settings_task_sort_virtual_date_asc, R.string.label_settings_task_sort_importance_asc,
        R.string.label_settings_task_sort_virtual_completed_asc, R.string.label_settings_task_sort_virtual_undated_asc,
        R.string.label_settings_task_sort_virtual_overdue_asc, R.string.label_settings_task_sort_virtual_next_action_asc
    };
    final static private int[] FIELD_LABELS_DESC = {
        R.string.label_settings_task_sort_subject_desc, R.string.label_settings_task_sort_starred_desc,
        R.string.label_settings_task_sort_virtual_date_desc, R.string.label_settings_task_sort_importance_desc,
        R.string.label_settings_task_sort_virtual_completed_desc, R.string.label_settings_task_sort_virtual_undated_desc,
        R.string.label_settings_task_sort_virtual_overdue_desc, R.string.label_settings_task_sort_virtual_next_action_desc
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPrefs = new AppPreferences(this, false);
        String sortOrder;
        // A non-null bundle means the activity is being recreated, so the unsaved edits stored by
        // onSaveInstanceState win over the persisted preference.
        if (savedInstanceState == null) {
            sortOrder = mPrefs.getString("TaskSortOrder_1");
        } else {
            sortOrder = savedInstanceState.getString("sortOrder");
        }
        mFields = SortOrderInfo.stringToVector(sortOrder);

        ScrollView scrollParent = new ScrollView(this);
        Button buttonSave = FloatingButtonsLayout.initButton(this, R.string.menu_save, android.R.drawable.ic_menu_save, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisting happens only here, so leaving by Cancel or Back discards all edits.
                mPrefs.setString("TaskSortOrder_1", SortOrderInfo.vectorToString(mFields));
                finish();
            }
        });
        Button buttonCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel, android.R.drawable.ic_menu_revert, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(new FloatingButtonsLayout(this, scrollParent, new Button[] {
                buttonSave, buttonCancel
        }));

        // mParentView must exist before updateControls runs, because that method clears and
        // refills it.
        mParentView = new LinearLayout(this);
        mParentView.setOrientation(LinearLayout.VERTICAL);
        scrollParent.addView(mParentView);
        scrollParent.setPadding(0, 0, 0, 0);
        
        setTitle(getString(R.string.title_task_sort_order));

        updateControls();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps in-progress edits across recreation; onCreate reads this key back instead of the
        // preference.
        outState.putString("sortOrder", SortOrderInfo.vectorToString(mFields));
    }

    /**
     * Discards every child view and rebuilds the header with its add button, one row plus
     * separator per entry, a wide separator and the help text. Rebuilding is what keeps each row's
     * isFirst and isLast flags in step with current positions.
     */
    void updateControls() {
        mParentView.removeAllViews();

        BaseController.ModelFieldEditHeaderView header = new BaseController.ModelFieldEditHeaderView(this, R.string.label_order_by, Utils.scale(40.0f));
        mAddButton = header.getButton();
        // When every known field is already listed there is nothing left to add. For example, with
        // all 8 names present the button is hidden.
        if (mFields.size() >= FIELD_NAMES.length) {
            mAddButton.setVisibility(View.INVISIBLE);
        }
        header.getButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.title_field_selector);
                // Both arrays are sized to the number of unused fields. For example, if mFields
                // holds subject and importance there are 6 slots, and the loop fills indexes with
                // {1,2,4,5,6,7}. The index < names.length check stops writes past the end if the
                // two counts disagree.
                final String[] names = new String[FIELD_LABELS.length - mFields.size()];
                final int[] indexes = new int[FIELD_LABELS.length - mFields.size()];
                int index = 0;
                for (int i = 0; i < FIELD_LABELS.length; i++) {
                    boolean exists = false;
                    for (SortOrderInfo sortInfo : mFields) {
                        if (sortInfo.mFieldName.equals(FIELD_NAMES[i])) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists && index < names.length) {
                        indexes[index] = i;
                        names[index++] = v.getContext().getString(FIELD_LABELS[i]);
                    }
                }
                // which is a position in the filtered list, and indexes maps it back to the static
                // arrays. In the example above, which=1 gives indexes[1]=2, so virtual_date is
                // added with its default, descending.
                builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFields.add(new SortOrderInfo(FIELD_NAMES[indexes[which]], FIELD_DEFAULT_ASC[indexes[which]]));
                        dialog.dismiss();
                        // Rebuild so the new row appears, the neighbouring arrows update and the
                        // add button may hide.
                        updateControls();
                    }
                });
                builder.show();
            }
        });
        mParentView.addView(header);
        mParentView.addView(Utils.getSeparatorView(this));

        for (int i = 0; i < mFields.size(); i++) {
            mParentView.addView(new SortFieldView(this, mFields.elementAt(i), i == 0, i == (mFields.size() - 1)));
            mParentView.addView(Utils.getSeparatorView(this));
        }

        mParentView.addView(Utils.getWideSeparatorView(this, Utils.scale(2.0f)));
        
        TextView help = new TextView(this);
        help.setText(Html.fromHtml(getString(R.string.label_task_sort_order_help)));
        help.setPadding(Utils.scale(4.0f), Utils.scale(2.0f), Utils.scale(4.0f), Utils.scale(2.0f));
        mParentView.addView(help);
    }
    
    /**
     * Finds the entry by equals and moves it one place earlier with a remove then insert; the
     * first entry stays put. For example, moving c in [a,b,c] removes it at 2 and inserts it at 1,
     * giving [a,c,b].
     */
    void moveUp(SortOrderInfo sortInfo) {
        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.elementAt(i).equals(sortInfo)) {
                if (i != 0) {
                    mFields.removeElementAt(i);
                    mFields.insertElementAt(sortInfo, i - 1);
                }
                break;
            }
        }
        updateControls();
    }
    
    /**
     * Mirror of moveUp: the entry moves one place later, and the last entry is left where it is.
     */
    void moveDown(SortOrderInfo sortInfo) {
        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.elementAt(i).equals(sortInfo)) {
                if (i != (mFields.size() - 1)) {
                    mFields.removeElementAt(i);
                    mFields.insertElementAt(sortInfo, i + 1);
                }
                break;
            }
        }
        updateControls();
    }
    
    /**
     * Removes the matching entry, then rebuilds so positions and arrow visibility are recomputed.
     */
    void delete(SortOrderInfo sortInfo) {
        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.elementAt(i).equals(sortInfo)) {
                mFields.removeElementAt(i);
            }
        }
        updateControls();
    }
    
    /**
     * One list row: a label button filling the remaining width, followed by up, down and delete
     * image buttons of fixed size.
     */
    public class SortFieldView extends ViewGroup {
        int mValue;
        Button mField;
        ImageButton mUpButton;
        ImageButton mDownButton;
        ImageButton mDeleteButton;
        SortOrderInfo mSortInfo;
        
        public SortFieldView(Context ctx, SortOrderInfo sortInfo, boolean isFirst, boolean isLast) {
            super(ctx);
            
            mSortInfo = sortInfo;

            mField = new Button(ctx, null);
            mField.setBackgroundResource(R.drawable.empty_button);
            mField.setGravity(Utils.getAlignment(ctx) | Gravity.CENTER_VERTICAL);
            mField.setPadding(Utils.scale(5.0f), Utils.scale(2.0f), Utils.scale(2.0f), Utils.scale(2.0f));
            mField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the direction needs no rebuild because only this row's text
                    // changes; the change is already in mFields.
                    mSortInfo.mAsc = !mSortInfo.mAsc;
                    updateLabels();
                }
            });
            addView(mField);
            
            mUpButton = new ImageButton(ctx);
            mUpButton.setImageResource(R.drawable.arrow_up);
            mUpButton.setBackgroundResource(R.drawable.empty_button);
            mUpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveUp(mSortInfo);
                }
            });
            // INVISIBLE rather than GONE keeps the space, so onMeasure and onLayout still reserve
            // room for all three buttons and the rows line up.
            if (isFirst) {
                mUpButton.setVisibility(View.INVISIBLE);
            }
            addView(mUpButton);

            mDownButton = new ImageButton(ctx);
            mDownButton.setImageResource(R.drawable.arrow_down);
            mDownButton.setBackgroundResource(R.drawable.empty_button);
            mDownButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveDown(mSortInfo);
                }
            });
            if (isLast) {
                mDownButton.setVisibility(View.INVISIBLE);
            }
            addView(mDownButton);
            
            mDeleteButton = new ImageButton(ctx);
            mDeleteButton.setImageResource(R.drawable.button_minus);
            mDeleteButton.setBackgroundResource(R.drawable.empty_button);
            mDeleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(mSortInfo);
                }
            });
            // Delete is hidden when this is the only row, so the list cannot be emptied from this
            // screen.
            if (isFirst && isLast) {
                mDeleteButton.setVisibility(View.INVISIBLE);
            }
            addView(mDeleteButton);

            updateLabels();
        }
        
        /**
         * Looks up the field's position by name and shows the ascending or descending label in big
         * bold text. A name not in FIELD_NAMES leaves the text unchanged.
         */
        void updateLabels() {
            for (int i = 0; i < FIELD_NAMES.length; i++) {
                if (FIELD_NAMES[i].equals(mSortInfo.mFieldName)) {
                    String html = "<big><b>" + getContext().getString(mSortInfo.mAsc ? FIELD_LABELS_ASC[i] : FIELD_LABELS_DESC[i]) + "</b></big>";
                    mField.setText(Html.fromHtml(html));
                }
            }
        }
        
        public SortOrderInfo getSortInfo() {
            return mSortInfo;
        }

        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width comes from the spec size whatever the mode. The label gets what is left
            // after the three buttons; for example, a 480 px row with 40 px buttons leaves 360 px.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int mainFieldWidth = width;

            int buttonHeight = MeasureSpec.makeMeasureSpec(Utils.scale(44.0f), MeasureSpec.EXACTLY);
            int buttonWidth = MeasureSpec.makeMeasureSpec(Utils.scale(40.0f), MeasureSpec.EXACTLY);
            mUpButton.measure(buttonWidth, buttonHeight);
            mDownButton.measure(buttonWidth, buttonHeight);
            mDeleteButton.measure(buttonWidth, buttonHeight);
            mainFieldWidth -= mUpButton.getMeasuredWidth() + mDownButton.getMeasuredWidth() + mDeleteButton.getMeasuredWidth();
            mField.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            // Keep the field at least as tall as the buttons
            if (mField.getMeasuredHeight() < Utils.scale(44.0f)) {
                mField.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.scale(44.0f), MeasureSpec.EXACTLY));
            }

            // The row is as tall as the taller of the button height and the label.
            setMeasuredDimension(width, Math.max(Utils.scale(44.0f), mField.getMeasuredHeight()));
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Each child is centred vertically, with top (H-h)/2 and bottom (H+h)/2. For example,
            // a 50 px label in a 66 px row spans 8 to 58. Children are placed left to right, with
            // curX advancing by each measured width.
            mField.layout(0, (getMeasuredHeight() - mField.getMeasuredHeight()) / 2,
                    mField.getMeasuredWidth(), (getMeasuredHeight() + mField.getMeasuredHeight()) / 2);
            int curX = mField.getMeasuredWidth();

            mUpButton.layout(curX, (getMeasuredHeight() - mUpButton.getMeasuredHeight()) / 2,
                    curX + mUpButton.getMeasuredWidth(), (getMeasuredHeight() + mUpButton.getMeasuredHeight()) / 2);
            curX += mUpButton.getMeasuredWidth();
            
            mDownButton.layout(curX, (getMeasuredHeight() - mDownButton.getMeasuredHeight()) / 2,
                    curX + mDownButton.getMeasuredWidth(), (getMeasuredHeight() + mDownButton.getMeasuredHeight()) / 2);
            curX += mDownButton.getMeasuredWidth();
            
            mDeleteButton.layout(curX, (getMeasuredHeight() - mDeleteButton.getMeasuredHeight()) / 2,
                    curX + mDeleteButton.getMeasuredWidth(), (getMeasuredHeight() + mDeleteButton.getMeasuredHeight()) / 2);
        }
    }
}
