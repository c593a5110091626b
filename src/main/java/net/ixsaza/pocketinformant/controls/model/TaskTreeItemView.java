/*
 * Builds one row of a task tree list: an indent spacer, a completion checkbox, a button with the
 * task's HTML label, details image and icons, and a selector button in multiselect mode. The
 * constructor creates the children and picks the background and label colors from the overdue
 * state, preferences and category colors. onMeasure and onLayout size and place the children by
 * hand for the current mode: the full row, the task info only, or the checkbox only. onDraw paints
 * a rounded background and a progress bar, then a separator line. Clicks open the task, complete
 * it, or toggle the multiselection, which is reported to the parent tree.
 */
package net.ixsaza.pocketinformant.controls.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.drawable.TaskDetailsDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * The view is its own click and context-menu listener and registers itself on its child buttons at
 * the end of the constructor.
 */
public class TaskTreeItemView extends LinearLayout implements View.OnCreateContextMenuListener, View.OnClickListener,
        TreeViewGroup.MultiselectTreeItemView {
    protected ModelTask mModel;
    protected Button mTask;
    ImageButton mCheckbox;
    MainDbInterface mDb;
    Paint mSeparatorPaint;
    /**
     * Multiselection state, changed only through setMultiselected.
     */
    boolean mSelected;
    /**
     * One of the MODE_ constants; onMeasure, onLayout and onDraw each branch on it.
     */
    int mMode;
    /**
     * Spacer child whose width sets the tree depth; setIndentLevel replaces it with a new view.
     */
    View mIndent;
    int mIndentLevel;
    Paint mBg;
    AppPreferences mPrefs;
    TreeViewGroup mParent;
    /**
     * Background fill color for onDraw, where 0 means no background; it is set by the color rules
     * in the constructor.
     */
    int mBgColor;
    boolean mMultiselect;
    /**
     * Stays null unless the row was built in multiselect mode, so every use checks for null.
     */
    ImageButton mSelector;

    /**
     * MODE_ALL lays out indent, checkbox and task; MODE_TASK_INFO puts the checkbox outside the
     * bounds; MODE_CHECKBOX shows only the checkbox.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_TASK_INFO = 1;
    public static final int MODE_CHECKBOX = 2;

    /**
     * An instance is the object paired with the "detailsDrawable" tag name in the arrays passed to
     * ExtraTagsHandler.
     */
    static class DetailsDrawable {

    }

    public TaskTreeItemView(TreeViewGroup parent, ModelTask model, AppPreferences prefs, MainDbInterface db,
            String fontSizePref, boolean multiselect) {
        super(prefs.mCtx);
        mParent = parent;
        mDb = db;
        mPrefs = prefs;
        mIndentLevel = 0;
        mMultiselect = multiselect;

        Context ctx = getContext();
        mModel = model;
        mSelected = false;
        mMode = MODE_ALL;
        setBackgroundColor(0);

        // Used when no preference key is given; otherwise the multiplier comes from the preference
        // named by fontSizePref.
        float fontSizeMultiplier = 1.2f;
        if (fontSizePref != null)
            fontSizeMultiplier = mPrefs.getFontSizeMultiplierByKey(fontSizePref);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_VERTICAL);
        // Starts with zero width; setIndentLevel later swaps in a wider placeholder at the same
        // child index.
        mIndent = Utils.getPlaceholder(ctx, 0, 1);
        addView(mIndent);
        mCheckbox = new ImageButton(ctx);
        mCheckbox.setBackgroundResource(R.drawable.empty_button);
        // The image shows the completion state at construction; onClick swaps it when the checkbox
        // is tapped.
        Drawable drawable = ctx.getResources().getDrawable(
                mModel.isCompleted() ? R.drawable.multiselect_checked : R.drawable.multiselect_unchecked);
        mCheckbox.setImageDrawable(drawable);
        // The button is 1.6 times the image, so a 30 by 30 image gets a 48 by 48 touch area.
        mCheckbox.setLayoutParams(new LinearLayout.LayoutParams((int) (drawable.getIntrinsicWidth() * 1.6f),
                (int) (drawable.getIntrinsicHeight() * 1.6f)));

        addView(mCheckbox);

        mTask = new Button(ctx, null, 0);
        mTask.setBackgroundResource(R.drawable.empty_button);
        mTask.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mTask);

        if (mMultiselect) {
            mSelector = new ImageButton(ctx);
            mSelector.setBackgroundResource(R.drawable.empty_button);
            mSelector.setImageResource(R.drawable.multiselect_button);
            addView(mSelector);
        }

        // The subject is HTML-encoded because the label is later parsed by Html.fromHtml, and a
        // raw "<" or "&" would otherwise be read as markup.
        String label = TextUtils.htmlEncode(model.getDisplaySubject(ctx));

        // The percentage is added only for partial progress, so 40 gives "Subject (40%)", while 0
        // and 100 add nothing.
        if (mModel.getProgress() != 0 && mModel.getProgress() != 100) {
            label = label + " (" + mModel.getProgress() + "%)";
        }

        label = Utils.tag(label, "font", "color=\"%LABEL_COLOR%\"");

        // With the default multiplier of 1.2, the label font is scaled by about 1.09.
        label = Utils.tagFontSize(label, fontSizeMultiplier / 1.1f);

        label = Utils.tag(label, "b");

        // Stays black for tasks with id 0, because the color rules below run only for a non-zero
        // id.
        int labelColor = Color.BLACK;

        mSeparatorPaint = new Paint();
        mSeparatorPaint.setColor(Color.LTGRAY);

        mBg = new Paint();
        mBg.setStyle(Paint.Style.FILL);
        mBg.setAntiAlias(true);
        mBgColor = 0;
        // This Paint only supplies a text size for the details drawable: the default Paint size,
        // scaled by the font multiplier and Utils.scaleFloat.
        Paint p = new Paint();
        p.setTextSize(Utils.scaleFloat(p.getTextSize() * fontSizeMultiplier));

        Drawable descriptionImage = null;
        // A task with id 0 gets no details drawable and no details line in its label.
        if (mModel.getId() != 0) {
            descriptionImage = new TaskDetailsDrawable(mDb, mPrefs, TaskDetailsDrawable.DRAW_ALL, model,
                    (int) p.getTextSize());
            descriptionImage.setBounds(0, 0, descriptionImage.getIntrinsicWidth(), descriptionImage.getIntrinsicHeight());
            // The overdue color applies only when the TaskOverdueColor preference is "0": the
            // background becomes ColorOverdue and the text takes its contrast color.
            if (model.isOverdue() && mPrefs.getString("TaskOverdueColor").equals("0")) {
                mBgColor = mPrefs.getInt("ColorOverdue");
                labelColor = Utils.getContrastColor(mBgColor);
                ((TaskDetailsDrawable) descriptionImage).setColor(labelColor);
            }
            else if (Utils.isTaskCategoryColorText()) {
                // In category-as-text mode the task's text color is tried first, then its category
                // color, with black as the fallback, and no background is drawn.
                labelColor = model.getTextColor(mPrefs);
                if (labelColor == 0)
                    labelColor = model.getColor(mDb);
                if (labelColor != 0) {
                    ((TaskDetailsDrawable) descriptionImage).setColor(labelColor);
                }
                else
                    labelColor = Color.BLACK;
                mBgColor = 0;
            }
            else {
                // Otherwise the category color fills the background, and the text uses the task's
                // own text color or else a contrast color for that background.
                mBgColor = model.getColor(mDb);
                labelColor = model.getTextColor(mPrefs);
                if (labelColor == 0)
                    labelColor = Utils.getContrastColor(mBgColor);
                if (labelColor != 0)
                    ((TaskDetailsDrawable) descriptionImage).setColor(labelColor);
                else
                    labelColor = Color.BLACK;
            }
            // This tag is matched by the ExtraTagsHandler below and paired with the details
            // ImageSpan. The &nbsp; gives the span a character to replace. It is appended only for
            // tasks with a non-zero id.
            label += "<br><detailsDrawable>&nbsp;</detailsDrawable>";
        }
        // The placeholder is inserted where the subject is wrapped in its font tag and filled in
        // only here, because the label color is known only after the overdue and category color
        // rules have run.
        label = label.replaceAll("%LABEL_COLOR%", Utils.htmlColor(labelColor));

        mTask.setGravity(Gravity.TOP | Utils.getAlignment(ctx));

        // These three arrays are parallel: entry i of each gives a tag name, its marker object,
        // and the span that replaces the tagged text.
        String[] tagsList = new String[] {
                "detailsDrawable"
        };
        Object[] tagsList2 = new Object[] {
                new DetailsDrawable()
        };

        Object[] imagesTable = new Object[] {
                new ImageSpan(descriptionImage, ImageSpan.ALIGN_BOTTOM)
        };

        mTask.setText(Html.fromHtml(label, null, new Utils.ExtraTagsHandler(tagsList, tagsList2, imagesTable)));

        mTask.setPadding(Utils.scale(2), Utils.scale(1), Utils.scale(4), Utils.scale(2));

        ////////////////// ICONS
        Drawable iconsDrawable = mModel.getIconsDrawable(ctx, mPrefs, false, Utils.isDarkColor(mBgColor), true);
        // isDarkColor(mBgColor) is passed so getIconsDrawable can adapt the icons for a dark
        // background; the icons are drawn at the right edge of the task button.
        mTask.setCompoundDrawablesWithIntrinsicBounds(null, null, iconsDrawable, null);

        mTask.setOnCreateContextMenuListener(this);

        mTask.setOnClickListener(this);
        mCheckbox.setOnClickListener(this);
        if (mSelector != null)
            mSelector.setOnClickListener(this);

    }

    /**
     * Only stores the mode and does not request a new layout; the value is read on the next
     * measure, layout and draw.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * The loop finds the current spacer's index so its replacement keeps its position; level 2
     * gives a width of 2 × Utils.scale(20).
     */
    public void setIndentLevel(int level) {
        mIndentLevel = level;
        for (int i = 0; i < getChildCount(); i++) {
            if (this.getChildAt(i) == mIndent) {
                this.removeViewAt(i);
                mIndent = Utils.getPlaceholder(getContext(), level * Utils.scale(20), 1);
                this.addView(mIndent, i);
                break;
            }
        }
    }

    public int getIndentLevel() {
        return mIndentLevel;
    }

    /**
     * The parent is notified and the view redrawn even when the value does not change.
     */
    public void setMultiselected(boolean selected) {
        mSelected = selected;
        invalidate();
        if (mParent != null) {
            mParent.onMultiselectChanged(this);
        }
        if (mSelector != null) {
            mSelector.setImageResource(mSelected ? R.drawable.multiselect_selected : R.drawable.multiselect_button);
        }
    }

    @Override
    public boolean getMultiselected() {
        return mSelected;
    }

    public ModelTask getModel() {
        return mModel;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Runs first so every child has measured sizes for the adjustments below.
        super.onMeasure(wSpec, hSpec);
        // If there is both task (button) and multiselect button, there has to be
        // some limit on their size so they don't overlap.
        if (mTask != null && mSelector != null) {
            // The selector gets a fixed scaled 40 by 40 size. The task is then measured again with
            // its own width minus the selector's, and an unbounded height so its text can wrap.
            int hSpecSize = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
            int wSpecSize = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
            mSelector.measure(wSpecSize, hSpecSize);
            wSpecSize = MeasureSpec.makeMeasureSpec(mTask.getMeasuredWidth() - mSelector.getMeasuredWidth(),
                    MeasureSpec.EXACTLY);
            hSpecSize = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
            mTask.measure(wSpecSize, hSpecSize);
        }

        int rowHeight = 0;
        if (mMode != MODE_CHECKBOX) {
            rowHeight = Math.max(mCheckbox.getMeasuredHeight(), mTask.getMeasuredHeight());
            if (mSelector != null)
                rowHeight = Math.max(rowHeight, mSelector.getMeasuredHeight());
        }
        else {
            // In checkbox-only mode the row height comes from the parent's height spec and not
            // from the children.
            rowHeight = MeasureSpec.getSize(hSpec);
        }
        // Children shorter than the row are measured again at the exact row height with the same
        // width, so a 48-high checkbox beside a 70-high task becomes 70 high.
        if (mCheckbox.getMeasuredHeight() < rowHeight) {
            mCheckbox.measure(MeasureSpec.makeMeasureSpec(mCheckbox.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        if (mTask.getMeasuredHeight() < rowHeight) {
            mTask.measure(MeasureSpec.makeMeasureSpec(mTask.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        if (mSelector != null && mSelector.getMeasuredHeight() < rowHeight) {
            mSelector.measure(MeasureSpec.makeMeasureSpec(mSelector.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }

        // The reported width follows the mode: task-info mode leaves out the checkbox width, and
        // checkbox mode reports only the checkbox width.
        switch (mMode) {
            case MODE_ALL:
                setMeasuredDimension(getMeasuredWidth(), rowHeight);
                break;
            case MODE_TASK_INFO:
                setMeasuredDimension(getMeasuredWidth() - mCheckbox.getMeasuredWidth(), rowHeight);
                break;
            case MODE_CHECKBOX:
                setMeasuredDimension(mCheckbox.getMeasuredWidth(), rowHeight);
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // x is the left edge of the next child, and it grows as children are placed from left to
        // right.
        int x = 0;
        if (mMode == MODE_TASK_INFO) {
            // In task-info mode the checkbox is placed entirely left of x = 0, so it sits outside
            // this view's bounds. This matches the width onMeasure reports in task-info mode, which
            // excludes it.
            mCheckbox.layout(-mCheckbox.getMeasuredWidth(), (b - t - mCheckbox.getMeasuredHeight()) / 2,
                    0, (b - t + mCheckbox.getMeasuredHeight()) / 2);
        }
        else {
            // The indent is placed only in MODE_ALL, so in checkbox mode the checkbox starts at x
            // = 0.
            if (mMode == MODE_ALL) {
                mIndent.layout(x, (b - t - mIndent.getMeasuredHeight()) / 2,
                        x + mIndent.getMeasuredWidth(), (b - t + mIndent.getMeasuredHeight()) / 2);
                x += mIndent.getMeasuredWidth();
            }
            mCheckbox.layout(x, (b - t - mCheckbox.getMeasuredHeight()) / 2,
                    x + mCheckbox.getMeasuredWidth(), (b - t + mCheckbox.getMeasuredHeight()) / 2);
            x += mCheckbox.getMeasuredWidth();
        }

        // In checkbox mode the task and selector keep their earlier positions.
        if (mMode != MODE_CHECKBOX) {
            mTask.layout(x, (b - t - mTask.getMeasuredHeight()) / 2,
                    x + mTask.getMeasuredWidth(), (b - t + mTask.getMeasuredHeight()) / 2);
            x = x + mTask.getMeasuredWidth();
            if (mSelector != null) {
                mSelector.layout(x, (b - t - mSelector.getMeasuredHeight()) / 2,
                        x + mSelector.getMeasuredWidth(), (b - t + mSelector.getMeasuredHeight()) / 2);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Task-info mode extends the background 5 scaled pixels to the left, and checkbox mode
        // extends it 5 to the right.
        int leftOffset = 0;
        int width = getMeasuredWidth();
        switch (mMode) {
            case TaskTreeItemView.MODE_TASK_INFO:
                leftOffset -= Utils.scale(5);
                break;
            case TaskTreeItemView.MODE_CHECKBOX:
                width += Utils.scale(5);
                break;
        }
        // The background and progress bar are drawn only while the row is neither focused nor
        // pressed.
        if (!isFocused() && !isPressed()) {
            if (mBgColor != 0) {
                mBg.setColor(mBgColor);
                // The right edge stops short of the selector, so the selector has no background
                // color.
                canvas.drawRoundRect(new RectF(leftOffset, 0, width - (mSelector == null ? 0 : mSelector.getMeasuredWidth()), getMeasuredHeight()),
                        Utils.scale(5), Utils.scale(5), mBg);
            }
            if (mMode == TaskTreeItemView.MODE_ALL && mModel.getProgress() != 0) {
                mBg.setColor(0x22333333);
                // The bar width is proportional to progress, so a width of 400 at 25% gives a
                // right edge of 100. The multiplication runs before the integer division.
                canvas.drawRect(new RectF(leftOffset, 0, width * mModel.getProgress() / 100, getMeasuredHeight()), mBg);
            }
        }
        super.onDraw(canvas);
        // Drawn after the children so the separator sits on top, one pixel above the bottom edge.
        canvas.drawLine(0, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, mSeparatorPaint);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ActionMenu.createContextMenu(getContext(), menu, mDb, mModel);
    }

    @Override
    public void onClick(View v) {
        if (v == mTask) {
            ActionModel.openItem(getContext(), mDb, mModel);
        }
        else if (v == mCheckbox) {
            // The image is picked from the inverse of the state before completeTask runs, so
            // tapping an incomplete task shows the checked image.
            Drawable drawable = getContext().getResources().getDrawable(
                    !mModel.isCompleted() ? R.drawable.multiselect_checked : R.drawable.multiselect_unchecked);
            mCheckbox.setImageDrawable(drawable);
            ActionTask.completeTask(getContext(), mDb, mModel, true);
        }
        else if (v == mSelector) {
            // Toggling goes through setMultiselected, so the parent tree is notified and the
            // selector image is updated.
            setMultiselected(!getMultiselected());
        }
    }
}
