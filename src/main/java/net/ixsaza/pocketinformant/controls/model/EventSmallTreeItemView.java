/*
 * Builds a compact event row as a Button whose text is an HTML string. The string holds either the
 * start time or an arrow image for events that began before the given date, then the subject and
 * optional location, then the size, colours and optional italics. Colour placeholders are inserted
 * first and replaced once the label and time colours are chosen from the category or text colour
 * settings. onDraw adds a rounded colour background and a separator line. A click opens the event
 * and a long press builds the ActionMenu context menu.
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
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class EventSmallTreeItemView extends Button
	implements View.OnCreateContextMenuListener, View.OnClickListener {

	MainDbInterface mDb;
	AppPreferences mPrefs;
	ModelEvent mModel;
	Paint mSeparatorPaint;
	Paint mBg;
	int mBgColor;

	/**
	 * Marker object passed to ExtraTagsHandler alongside the custom drawableFrom tag and its
	 * ImageSpan.
	 */
	static class DrawableFrom {}
	
	@SuppressWarnings("deprecation")
	public EventSmallTreeItemView(MainDbInterface db, AppPreferences prefs, ModelEvent model, long date, float fontSize) {
		super(db.mCtx, (android.util.AttributeSet) null, 0);
		
		setLayoutParams(new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
	    mDb = db;
		mPrefs = prefs;
		mModel = model;
		setBackgroundColor(Color.TRANSPARENT);
		setBackgroundResource(R.drawable.empty_button);
		// Set text and images
		Context ctx = getContext();
		String spec = TextUtils.htmlEncode(
				model.getDisplaySubject(ctx, mDb));
		if (model.getLocation() != null && model.getLocation().length() != 0) {
			spec += " (" + TextUtils.htmlEncode(model.getLocation()) + ")";
		}
		spec = Utils.tag(spec, "font", "color=\"%LABEL_COLOR%\"");
		int labelColor = Color.BLACK;
		int timeColor = Color.BLACK;
		// The start time is greyed once the event's end lies in the past.
		if (mModel.getDateEnd() < System.currentTimeMillis())
			timeColor = 0xFF666666;
		Drawable drawableFrom = null;
		if (!mModel.getAllDay()) {
			long dateStart = mModel.getDateStart();
			// An event that began before the given date shows an arrow image instead of a start
			// time. The image is sized to the default Paint text size, scaled and multiplied by
			// fontSize.
			if (dateStart < date) {
				drawableFrom = ctx.getResources().
					getDrawable(R.drawable.time_button_up);
				float h = Utils.scaleFloat(
					(new Paint()).getTextSize()); 
				h *= fontSize;
				drawableFrom.setBounds(0, 0, (int) h, (int) h);
				// The custom tag wraps a non-breaking space as its text.
				spec = "<drawableFrom>&nbsp;</drawableFrom> " + spec;
			} else {
				spec = Utils.tag(Utils.dateToHoursMinutesStr(dateStart), "font", "color=\"%TIME_COLOR%\"") +
					" " + spec;
			}
		}
		// Apply size change
		spec = Utils.tagFontSize(spec, fontSize / 1.1f);
		// If past, turn on indication if enabled
		if (mModel.getDateEnd() < System.currentTimeMillis() &&
			mPrefs.getBoolean("EventPastItalic")) {
			spec = Utils.tag(spec, "i");
		}
		mSeparatorPaint = new Paint();
    	mSeparatorPaint.setColor(Color.LTGRAY);
    	mBg = new Paint();
    	mBg.setStyle(Paint.Style.FILL);
    	mBg.setAntiAlias(true);
    	mBgColor = Color.TRANSPARENT;
    	String[] customTags = {"drawableFrom"};
        Object[] customMarks = {new DrawableFrom()};
        Object[] customSpans = {new ImageSpan(drawableFrom, DynamicDrawableSpan.ALIGN_BASELINE)};
        // Two colour modes: the category colour as text colour with no background, or the category
        // colour as background with a contrasting text colour.
        if (Utils.isEventCategoryColorText()) {
    		int textColor = model.getTextColor(mPrefs);
    		if (textColor == Color.TRANSPARENT)
    			textColor = model.getColor(db);
    		if (textColor != Color.TRANSPARENT)
    			labelColor = textColor;
    		mBgColor = Color.TRANSPARENT;
    	} else {
	        // Get color tag and process white/black font
    		mBgColor = model.getColor(db);
    		int textColor = model.getTextColor(mPrefs);
    		if (textColor == Color.TRANSPARENT)
    			textColor = Utils.getContrastColor(mBgColor);
    		if (textColor != Color.TRANSPARENT) {
    			labelColor = textColor;
    			// On a dark background the time colour is lightened: black becomes white, and the
    			// past-event grey 0xFF666666 becomes 0xFF999999.
    			if (Utils.isDarkColor(mBgColor)) {
    				if (timeColor == Color.BLACK) timeColor = Color.WHITE;
    				else timeColor = 0xFF999999;
    			}
    		}
    	}
    	// Placeholders are replaced only now, after both colours are final.
    	spec = spec.replaceAll("%LABEL_COLOR%", Utils.htmlColor(labelColor));
    	spec = spec.replaceAll("%TIME_COLOR%", Utils.htmlColor(timeColor));
    	// Set direct styling
    	setGravity(Gravity.TOP | Utils.getAlignment(ctx));
		setText(Html.fromHtml(spec, null, new Utils.ExtraTagsHandler(customTags, customMarks, customSpans)));
		setPadding(Utils.scale(4), Utils.scale(2), Utils.scale(4), Utils.scale(2));
		
		Drawable iconsDrawable = mModel.getIconsDrawable(ctx, mPrefs, true, Utils.isDarkColor(mBgColor), true);
	    setCompoundDrawablesWithIntrinsicBounds(null, null, iconsDrawable, null);
	    // Resets the minimum height so the row shrinks to its text and padding.
	    setMinimumHeight(0);
	    
	    setOnCreateContextMenuListener(this);
		setOnClickListener(this);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		// The colour fill is skipped while focused or pressed, leaving the button's own background
		// state visible.
		if (!isFocused() && !isPressed() && mBgColor != Color.TRANSPARENT) {
			mBg.setColor(mBgColor);
			c.drawRoundRect(
				new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()),
				Utils.scale(5), Utils.scale(5), mBg);
		}
	    super.onDraw(c);
	    // Separator drawn along the bottom pixel row of the measured area.
	    c.drawLine(0, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, mSeparatorPaint);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ActionMenu.createContextMenu(getContext(), menu, mDb, mModel);
	}
	
	@Override
	public void onClick(View v) {
		ActionModel.openItem(getContext(), mDb, mModel);
	}

}
