/*
 * Builds one row of a task list: a checkbox image sized from the font scale, then a borderless
 * button whose HTML title holds the subject, a progress percentage and an inline
 * TaskDetailsDrawable, with the task's icons on the right. The constructor's color branch picks an
 * overdue background, a category text color or a category background. It applies the chosen text
 * color to both the title and the details drawable. onDraw paints that background and a
 * translucent progress bar under the children, then a bottom separator. Tapping the title opens
 * the task, the checkbox completes it, and a long press builds its context menu.
 */
package net.ixsaza.pocketinformant.controls.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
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
import net.ixsaza.pocketinformant.controls.drawable.TaskDetailsDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Displays a single Task item in a list of hierarchical tasks.
 */
public class TaskSmallTreeItemView extends LinearLayout
implements View.OnCreateContextMenuListener, View.OnClickListener {

	ModelTask mModel;
	Paint mBg;
	int mBgColor;
	Paint mSeparatorPaint;
	ImageButton mCheckbox;
	Button mTask;

	MainDbInterface mDb;
	AppPreferences mPrefs;

	/**
	 * Empty marker type; its instance is handed to ExtraTagsHandler as the mark for the
	 * detailsDrawable tag.
	 */
	static class DetailsDrawable {}

	public TaskSmallTreeItemView(MainDbInterface db, AppPreferences prefs, ModelTask value, float fontScale) {
		super(db.mCtx);
		mDb = db;
		mPrefs = prefs;
		Context ctx = getContext();
		mModel = value;
		this.setBackgroundColor(0x00000000);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER_VERTICAL);

		// Completion checkbox, sized from the default Paint text size
		final float fontSize = Utils.scaleFloat(new Paint().getTextSize());
		// The button is a square 1.6 times the checkbox font size, and the bitmap inside is
		// resized to the font size itself; for example, 20 px gives a 32 px button holding a 20 px
		// image.
		final float checkboxFontSize = fontSize * fontScale;
		mCheckbox = new ImageButton(ctx);
		mCheckbox.setBackgroundResource(R.drawable.empty_button);
		mCheckbox.setLayoutParams(new ViewGroup.LayoutParams((int)(1.6f * checkboxFontSize), (int)(1.6f * checkboxFontSize)));
		// The image shows whether the task was completed when the row was built.
		BitmapDrawable bmpDraw = (BitmapDrawable)getContext().getResources().getDrawable(mModel.isCompleted() ? R.drawable.multiselect_checked : R.drawable.multiselect_unchecked);
		Bitmap bmp = Utils.getResizedBitmap(bmpDraw.getBitmap(), (int)checkboxFontSize, (int)checkboxFontSize);
		mCheckbox.setImageBitmap(bmp);
		this.addView(mCheckbox);

		mTask = new Button(ctx, null, 0);
		mTask.setBackgroundResource(R.drawable.empty_button);
		mTask.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(mTask);

		String strTitle = TextUtils.htmlEncode(value.getDisplaySubject(ctx));
		// Progress shows only when partial: 40 appends " (40%)", while 0 and 100 append nothing.
		if (mModel.getProgress() != 0 && mModel.getProgress() != 100) {
			strTitle += " (";
			strTitle += mModel.getProgress();
			strTitle += "%)";
		}
		strTitle = Utils.tag(strTitle, "font", "color=\"" + "%LABEL_COLOR%" + "\"");
		strTitle = Utils.tagFontSize(strTitle, fontScale / 1.1f);
		int textColor = 0xFF000000;

		// Finalize display
		mSeparatorPaint = new Paint();
		mSeparatorPaint.setColor(0xFFCCCCCC);
		mBg = new Paint();
		mBg.setStyle(Paint.Style.FILL);
		mBg.setAntiAlias(true);
		mBgColor = 0x00000000;

		final float mainFontSize = Utils.scaleFloat(new Paint().getTextSize() * fontScale);
		final DetailsDrawable detailsDrawableTag = new DetailsDrawable();
		final TaskDetailsDrawable detailsDrawable = new TaskDetailsDrawable(mDb, mPrefs, TaskDetailsDrawable.DRAW_ALL, value, (int)mainFontSize);
		// Bounds are set here because the ImageSpan below sizes and draws itself from the
		// drawable's bounds.
		detailsDrawable.setBounds(0, 0, detailsDrawable.getIntrinsicWidth(), detailsDrawable.getIntrinsicHeight());
		// An overdue task with the TaskOverdueColor preference equal to "0" takes precedence over
		// category colors: the overdue color fills the background and the text takes its contrast
		// color.
		if (value.isOverdue() && mPrefs.getString("TaskOverdueColor").equals("0")) {
			mBgColor = mPrefs.getInt("ColorOverdue");
			textColor = Utils.getContrastColor(mBgColor);
			detailsDrawable.setColor(textColor);
		} else 	if (Utils.isTaskCategoryColorText()) {
			int catTextColor = value.getTextColor(mPrefs);
			if (catTextColor == 0)
				catTextColor = value.getColor(mDb);
			if (catTextColor != 0) {
				textColor = catTextColor;
				detailsDrawable.setColor(catTextColor);
			}
			mBgColor = 0x00000000;
		} else {
			mBgColor = value.getColor(mDb);
			// A zero text color falls back to the contrast of the background, and the details
			// drawable follows the title color.
			int catTextColor = value.getTextColor(mPrefs);
			if (catTextColor == 0)
				catTextColor = Utils.getContrastColor(mBgColor);
			if (catTextColor != 0) {
				textColor = catTextColor;
				detailsDrawable.setColor(catTextColor);
			}
		}

		// The &nbsp; gives the custom tag some content; the tag handler covers it with the details
		// image span.
		strTitle = strTitle + " <detailsDrawable>&nbsp;</detailsDrawable>";
		strTitle = strTitle.replaceAll("%LABEL_COLOR%", Utils.htmlColor(textColor));

		mTask.setGravity(Utils.getAlignment(ctx) | Gravity.TOP);

		String customTags[] = new String[] { "detailsDrawable" };
		Object customMarks[] = new Object[] { detailsDrawableTag };
		// One entry each: the tag name, its marker object, and the ImageSpan meant for the tag's
		// text.
		Object customSpan[] = new Object[] { new ImageSpan(detailsDrawable, ImageSpan.ALIGN_BOTTOM) };

		mTask.setText(Html.fromHtml(strTitle, null, new Utils.ExtraTagsHandler(customTags, customMarks, customSpan)));
		mTask.setPadding(Utils.scale(2), Utils.scale(1), Utils.scale(4), Utils.scale(2));

		// The icons pick their variant from whether the final background is dark.
		final Drawable icons = mModel.getIconsDrawable(ctx, mPrefs, true, Utils.isDarkColor(mBgColor), true);
		mTask.setCompoundDrawablesWithIntrinsicBounds(null, null, icons, null);

		mTask.setOnCreateContextMenuListener(this);
		mTask.setOnClickListener(this);
		mCheckbox.setOnClickListener(this);
	}

	public void setSingleLine(boolean value) {
		mTask.setSingleLine(value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only when idle: the colored background first, then a translucent grey bar sized to the
		// progress; with a width of 400 px and progress 25, the bar covers 100 px. Width is
		// multiplied by progress before dividing by 100, so integer division does not turn the
		// fraction into zero.
		if (!this.isFocused() && !this.isPressed()) {
			if (mBgColor != 0x00000000) {
				mBg.setColor(mBgColor);
				canvas.drawRoundRect(new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight()), Utils.scale(5), Utils.scale(5), mBg);
			}
			if (mModel.getProgress() != 0) {
				mBg.setColor(0x22333333);
				canvas.drawRect(new RectF(0, 0, this.getMeasuredWidth() * mModel.getProgress() / 100, this.getMeasuredHeight()), mBg);
			}
		}
		super.onDraw(canvas);

		canvas.drawLine(0, this.getMeasuredHeight()-1, this.getMeasuredWidth(), this.getMeasuredHeight()-1, mSeparatorPaint);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ActionMenu.createContextMenu(getContext(), menu, mDb, mModel);
	}

	@Override
	public void onClick(View v) {
		if (v == mTask) {
			ActionModel.openItem(this.getContext(), mDb, mModel);
		}	else if (v == mCheckbox) {
			// A checkbox tap completes the task through ActionTask.
			ActionTask.completeTask(getContext(), mDb, mModel, true);
		}
	}
}
