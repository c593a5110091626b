/*
 * Draws one contact row of a tree list as a custom View: the photo at the left, a bold name with
 * an optional details line, optional accessory icons and a multiselect toggle strip at the right,
 * and a bottom separator. Drawing state is built lazily, because onDraw calls init on first use to
 * create paints, the photo and the label. onTouchEvent records whether a press started and ended
 * on the photo or on the selector strip. onClick reads those flags to pick one of three actions: a
 * dialog of contact actions, toggling multiselection, or opening the item.
 */
package net.ixsaza.pocketinformant.controls.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.contact.AddressInfo;
import net.ixsaza.pocketinformant.model.contact.EmailInfo;
import net.ixsaza.pocketinformant.model.contact.ImInfo;
import net.ixsaza.pocketinformant.model.contact.PhoneInfo;
import net.ixsaza.pocketinformant.model.contact.WebsiteInfo;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ContactTreeItemView extends View implements TreeViewGroup.MultiselectTreeItemView,
	View.OnCreateContextMenuListener, View.OnClickListener {
	
	MainDbInterface mDb;
	AppPreferences mPrefs;
	protected ModelContact mModel;
	Drawable mAccessory;
	Drawable mIcon;
	String mLabel;
	String mDetails;
	String mExtras;
	/**
	 * Full row height in pixels, including one pixel reserved at the bottom for the separator
	 * line.
	 */
	int mHeight;
	int mMargin;
	boolean mSeparator;
	Paint mLabelPaint;
	Paint mDetailsPaint;
	Paint mSeparatorPaint;
	Drawable mBgFocusDrawable;
	TreeViewGroup mParent;
	boolean mInitialized;
	/**
	 * Hit boundary for photo taps: the photo's right edge plus the margin. It stays 0 until the
	 * photo has been drawn once, so earlier touches never count as photo presses.
	 */
	int mImageRight;
	/**
	 * The pushed flags live from ACTION_DOWN to ACTION_UP or ACTION_CANCEL; the released flags
	 * carry the tap result from onTouchEvent to onClick.
	 */
	boolean mImagePushed;
	boolean mImageReleased;
	boolean mMultiselect;
	boolean mSelected;
	boolean mSelectorPushed;
	boolean mSelectorReleased;
	Drawable mSelector;
	
	public ContactTreeItemView(
		TreeViewGroup parent,
		MainDbInterface db, 
		AppPreferences prefs, 
		ModelContact model,
		float fontSize,
		boolean multiselect) {
		super(db.mCtx);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.mDb = db;
		this.mPrefs = prefs;
		this.mExtras = null;
		this.mSeparator = true;
		this.mParent = parent;
		// Height scales with font size; for example, if Utils.scale(52) returns 52 and fontSize is
		// 1.2, the row is 52 + 1 = 53 pixels.
		this.mHeight = (int) (Utils.scale(52) * fontSize / 1.2f) + 1; // +1 for separator
		this.mMargin = Utils.scale(5);
		this.mModel = model;
		this.mInitialized = false;
		this.mMultiselect = multiselect;
		mSelected = false;
	} 
	
	public void setExtras(String extras) {
		mExtras = extras;		
	}
	
	public void setDrawSeparator(boolean separator) {
		mSeparator = separator;		
	}
	
	/**
	 * Must run before drawing. It resets the icon, label and details, so values set through
	 * setIcon, setLabel or setDetails before it runs are replaced; details meant to survive it
	 * must go through setExtras.
	 */
	public void init() {
		mIcon = null;
		mLabel = null;
		mDetails = null;
		mAccessory = mModel.getIconsDrawable(getContext(), false, true);
		setBackgroundColor(Color.TRANSPARENT);
		mLabelPaint = new Paint();
	    mLabelPaint.setColor(Color.BLACK);
	    mLabelPaint.setAntiAlias(true);
	    mLabelPaint.setTypeface(Typeface.create(
	    		mLabelPaint.getTypeface(), Typeface.BOLD));
	    // Label text is a third of the row height and details a quarter, using integer division: a
	    // 53-pixel row gives sizes 17 and 13.
	    mLabelPaint.setTextSize(mHeight / 3);
	    mDetailsPaint = new Paint();
	    mDetailsPaint.setColor(Color.BLACK);
	    mDetailsPaint.setAntiAlias(true);
	    mDetailsPaint.setTextSize(mHeight / 4);
	    // The separator paint exists only if separators were enabled when init ran, so
	    // setDrawSeparator has no effect after that; onDraw skips the line while the paint is
	    // null.
	    if (mSeparator) {
	    	mSeparatorPaint = new Paint();
	    	mSeparatorPaint.setColor(Color.LTGRAY);
	    }
	    // The selector drawable is pinned to a pressed and focused state, so drawing it always
	    // shows the highlight whatever the View's own state; onDraw reuses it for the row, the
	    // photo and the selector strip.
	    mBgFocusDrawable = getContext().getResources().getDrawable(android.R.drawable.list_selector_background);
	    mBgFocusDrawable.setState(new int[] {
	        android.R.attr.state_enabled,
	        android.R.attr.state_focused,
	        android.R.attr.state_window_focused,
	        android.R.attr.state_pressed
	    });
	    setFocusable(true);
	    setClickable(true);
	    setOnCreateContextMenuListener(this);
	    setOnClickListener(this);
	    // The callback updates the label once the display name becomes available
	    setLabel(mModel.getDisplayName(mPrefs, new Utils.CookieRunnable() {
			@Override
			public void run() {
				String result = (String) getCookie();
				setLabel(result);
			}
		}));
	    // Falls back to the default contact picture when the model has no photo.
	    Bitmap bmp = mModel.getPhoto(getContext());
	    if (bmp != null) {
	    	mIcon = new BitmapDrawable(bmp);
		} else {
			mIcon = getContext().getResources().getDrawable(R.drawable.contact_picture);
		}
	    if (mMultiselect) {
	    	mSelector = getContext().getResources().getDrawable(R.drawable.multiselect_button);
	    }
	    if (mExtras != null) {
	    	setDetails(mExtras);
	    }
	    mInitialized = true;
	}
	
	public void setIcon(int resId) {
		mIcon = getContext().getResources().getDrawable(resId);
		invalidate();
	}
	
	public void setLabel(int resId) {
		setLabel(getContext().getString(resId));
	}

	public void setLabel(String text) {
		mLabel = text;
		invalidate();
	}
	
	public void setDetails(int resId) {
		setDetails(getContext().getString(resId));
	}

	public void setDetails(String text) {
		mDetails = text;
		invalidate();
	}
	
	public Paint getLabelPaint() {
		return mLabelPaint;
	}

	public Paint getDetailsPaint() {
		return mDetailsPaint;
	}
	
	public ModelContact getModel() {
		return mModel;
	}
	
	public void setAccessoryView(Drawable accessory) {
		mAccessory = accessory;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever width is offered and ignores the height spec, always reporting the fixed
		// row height.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), mHeight);
	}

	public void setMultiselected(boolean what) {
		mSelected = what;
		invalidate();
		// The parent is told after the repaint is requested; with no parent the change stays
		// local.
		if (mParent != null) {
			mParent.onMultiselectChanged(this);
		}
	}

	public boolean getMultiselected() {
	    return mSelected;
	}
	
	@Override
	protected void onDraw(Canvas c) {
		if (!mInitialized) init();
		// The full-row highlight is suppressed while a press that began on the photo or the
		// selector is in progress, so only that region lights up.
		boolean rowFocused = (isFocused() || isPressed()) &&
			!mImagePushed && !mSelectorPushed;
		if (rowFocused) {
			mBgFocusDrawable.setBounds(new Rect(
					0, 0, 
					getWidth(), getHeight()));
			mBgFocusDrawable.draw(c);
		}
		int accessoryShift = 0;
		if (mAccessory != null) {
			accessoryShift = mAccessory.getIntrinsicWidth();
		}
	    int selectorShift = 0;
	    if (mMultiselect) {
	    	selectorShift = Utils.scale(40);
	    }
	    int x = mMargin;
		if (mIcon != null) {
			int iconHeight = mHeight;
		    // Photo is scaled to the full row height, keeping its aspect ratio; a 96x128 photo in
		    // a 53-pixel row becomes 53 * 96 / 128 = 39 pixels wide, drawn from x = 0.
		    int iconWidth = iconHeight * mIcon.getIntrinsicWidth() / mIcon.getIntrinsicHeight();
		    mIcon.setBounds(
		    	0, 
		    	0, 
		    	iconWidth, 
		    	iconHeight);
		    mIcon.draw(c);
		    if (mImagePushed) {
		    	// Half alpha makes the photo highlight translucent; alpha is restored to 255
		    	// because the same drawable highlights the row and the selector.
		    	mBgFocusDrawable.setAlpha(128);
			    mBgFocusDrawable.setBounds(mIcon.getBounds());
			    mBgFocusDrawable.draw(c);
			    mBgFocusDrawable.setAlpha(255);
		    }
		    x = mIcon.getBounds().right + mMargin;
		    mImageRight = x;
		}
		Rect labelBounds = null;
		Rect detailsBounds = null;
		if (mLabel != null && mLabel.length() != 0) {
			labelBounds = new Rect();
			mLabelPaint.getTextBounds(mLabel, 0, mLabel.length(), labelBounds);
		}
		if (mDetails != null && mDetails.length() != 0) {
			detailsBounds = new Rect();
			mDetailsPaint.getTextBounds(mDetails, 0, mDetails.length(), detailsBounds);
		}
		if (labelBounds != null) {
			// Clip for double lines case
			c.save();
			// Clipping keeps a long label or details line from running under the accessory icons
			// and the selector strip.
			c.clipRect(0, 0, getWidth() - accessoryShift - selectorShift, getHeight());
			// The free vertical space is split into three equal gaps when there are two lines and
			// two when there is one. With a 53-pixel row, label bounds 13 high and details bounds
			// 10 high, y = (53 - 13 - 10) / 3 = 10.
			int y = mHeight;
			y -= labelBounds.height();
			if (detailsBounds != null) y = (y - detailsBounds.height()) / 3;
			else y /= 2;
			android.graphics.Paint.FontMetrics labelMetrics = mLabelPaint.getFontMetrics();
			android.graphics.Paint.FontMetrics detailsMetrics = mDetailsPaint.getFontMetrics();
			// Baseline sits one text size below the gap, nudged up by half the descent.
			c.drawText(mLabel, x, 
					y + mLabelPaint.getTextSize() - 
					labelMetrics.descent / 2f,
					mLabelPaint);
			if (detailsBounds != null) {
				// Details baseline follows two gaps plus both text sizes; in the example that is
				// 20 + 17 + 13 minus half the details descent.
				c.drawText(mDetails, x,
						y * 2 +
						mLabelPaint.getTextSize() + 
						mDetailsPaint.getTextSize() -
						detailsMetrics.descent / 2f,
						mDetailsPaint);
			}
			c.restore();
		}
		if (mMultiselect) { 
	    	// Highlights the whole selector strip while the press that began there is still down.
	    	if (mSelectorPushed) {
			    mBgFocusDrawable.setBounds(
			    		getWidth() - selectorShift,
			    		0,
			    		getWidth(),
			    		getHeight());
			    mBgFocusDrawable.draw(c);
		    }
	    	Drawable selector = mSelector;
	    	if (mSelected)
	    		selector = getContext().getResources().getDrawable(R.drawable.multiselect_selected);
		    // Centres the image inside the rightmost scaled 40-pixel strip and vertically in the
		    // row; with a 40-pixel strip and a 30-pixel image, it spans from width - 35 to width -
		    // 5.
		    selector.setBounds(
		    	getWidth() - selectorShift + (Utils.scale(40) - selector.getIntrinsicWidth()) / 2,
		    	(getHeight() - selector.getIntrinsicHeight()) / 2,
		    	getWidth() - (Utils.scale(40) - selector.getIntrinsicWidth()) / 2,
		    	(getHeight() + selector.getIntrinsicHeight()) / 2);
		    selector.draw(c);
	    }
		if (mAccessory != null) {
		    int height = mAccessory.getIntrinsicHeight();
		    // Accessory icons sit immediately left of the selector strip, vertically centred.
		    mAccessory.setBounds(
		    	getWidth() - accessoryShift - selectorShift, 
		    	(getHeight() - height) / 2, 
		    	getWidth() - selectorShift, 
		    	(getHeight() + height) / 2);
		    mAccessory.draw(c);
		}
		if (mSeparatorPaint != null) {
			// Uses the last pixel row, the one reserved by the + 1 in the row height.
			c.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mSeparatorPaint);
		}
	}

	/**
	 * True only in multiselect mode when the x coordinate falls within the rightmost scaled 40
	 * pixels of the measured width.
	 */
	private boolean isSelectorPushed(float eventX) {
		boolean retVal = false;
	    if (mMultiselect) { 
	    	int width = getMeasuredWidth();
	    	if (eventX >= width - Utils.scale(40) &&
	    		eventX <= width) {
	    		retVal = true;
	    	} else {
	    		retVal = false;
	    	}
	    }
	    return retVal;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass handles press state and click detection. onClick relies on this method's
		// ACTION_UP handling having already set the released flags.
		boolean retVal = super.onTouchEvent(event);
		postInvalidate();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press counts as on the photo when it starts left of mImageRight, and on the
			// selector when it starts inside the right strip.
			mImagePushed = event.getX() < mImageRight;
			mSelectorPushed = isSelectorPushed(event.getX());
			setPressed(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A photo tap needs both down and up left of the boundary; with mImageRight 44, down
			// at 20 and up at 60 gives no photo release, so the click opens the item instead.
			if (mImagePushed)
				mImageReleased = event.getX() < mImageRight;
			else mImageReleased = false;
			if (mSelectorPushed) {
				mSelectorReleased = isSelectorPushed(event.getX());
			} else mSelectorReleased = false;
			setPressed(false);
			// Clearing the pushed flags lets the next draw restore the normal row highlight.
			mSelectorPushed = mImagePushed = false;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancel clears only the pushed flags; the released flags keep their last values.
			mSelectorPushed = mImagePushed = false;
		}
		return retVal;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ActionMenu.createContextMenu(getContext(), menu, mDb, mModel);
	}
	
	@Override
	public void onClick(View v) {
		// Release the button
    	v.setPressed(false);
    	v.postInvalidate();
		// A photo tap builds three parallel vectors in which index i describes one entry: the
		// command id, the cookie (number, address or URL) passed to processContactMenu, and the
		// HTML label. Each phone appears twice, once to call and once to text.
		if (mImageReleased) {
			mImageReleased = false;
			final Vector<Integer> menuCommands = new Vector<Integer>();
			final Vector<CharSequence> menuLabels = new Vector<CharSequence>();
			final Vector<String> menuCookies = new Vector<String>();
			Context ctx = getContext();
			Vector<PhoneInfo> phones = mModel.getPhones(ctx);
			for (PhoneInfo phone : phones) {
				menuCommands.add(R.id.Mnu_Contact_Call);
				menuCookies.add(phone.getNumber());
				menuLabels.add(
					android.text.Html.fromHtml(
					ctx.getString(R.string.menu_call) + " " +
					android.text.TextUtils.htmlEncode(
						phone.getTypeLabel(ctx)) + 
					"<br><small>" + 
					android.text.TextUtils.htmlEncode(
						phone.getNumber()) + "<small>"
					)
				);
			}
			for (PhoneInfo phone : phones) {
				menuCommands.add(R.id.Mnu_Contact_Text);
				menuCookies.add(phone.getNumber());
				menuLabels.add(
					android.text.Html.fromHtml(
					ctx.getString(R.string.menu_text) + " " +
					android.text.TextUtils.htmlEncode(
						phone.getTypeLabel(ctx)) + 
					"<br><small>" + 
					android.text.TextUtils.htmlEncode(
						phone.getNumber()) + "<small>"
					)
				);
			}
			Vector<EmailInfo> emails = mModel.getEmails(ctx);
			for (EmailInfo email : emails) {
				menuCommands.add(R.id.Mnu_Contact_Email);
				menuCookies.add(email.getAddress());
				menuLabels.add(
					android.text.Html.fromHtml(
					ctx.getString(R.string.menu_email) + " " +
					android.text.TextUtils.htmlEncode(
						email.getTypeLabel(ctx)) + 
					"<br><small>" + 
					android.text.TextUtils.htmlEncode(
						email.getAddress()) + "<small>"
					)
				);
			}
			// Chat and web entries carry no verb prefix; their label is just the type label over
			// the data.
			Vector<ImInfo> ims = mModel.getIms(ctx);
			for (ImInfo im : ims) {
				menuCommands.add(R.id.Mnu_Contact_Chat);
				menuCookies.add(im.getData());
				menuLabels.add(
					android.text.Html.fromHtml(
					android.text.TextUtils.htmlEncode(
						im.getTypeLabel(ctx)) + 
					"<br><small>" + 
					android.text.TextUtils.htmlEncode(
						im.getData()) + "<small>"
					)
				);
			}
			Vector<AddressInfo> addresses = mModel.getAddresses(ctx);
			for (AddressInfo address : addresses) {
				menuCommands.add(R.id.Mnu_Contact_Map);
				menuCookies.add(address.getFormattedAddress());
				menuLabels.add(
					android.text.Html.fromHtml(
					ctx.getString(R.string.menu_map) + " " +
					android.text.TextUtils.htmlEncode(
						address.getTypeLabel(ctx)) + 
					"<br><small>" + 
					android.text.TextUtils.htmlEncode(
						address.getFormattedAddress()) + "<small>"
					)
				);
			}
			Vector<WebsiteInfo> websites = mModel.getWebsites(ctx);
			for (WebsiteInfo website : websites) {
				menuCommands.add(R.id.Mnu_Contact_Web);
				menuCookies.add(website.getUrl());
				menuLabels.add(
					android.text.Html.fromHtml(
					android.text.TextUtils.htmlEncode(
						website.getTypeLabel(ctx)) + 
					"<br><small>" + 
					android.text.TextUtils.htmlEncode(
						website.getUrl()) + "<small>"
					)
				);
			}
			// No dialog is shown when the contact has no phones, emails, IM entries, addresses or
			// websites.
			if (menuCommands.size() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				// This call gets the display name without a callback, unlike the asynchronous form
				// used in init.
				builder.setTitle(mModel.getDisplayName(mPrefs));
				CharSequence[] labels = new CharSequence[menuCommands.size()];
				for (int i = 0; i < menuCommands.size(); i++)
					labels[i] = menuLabels.elementAt(i);
				builder.setItems(labels,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The chosen index selects the same position in the command and cookie
							// vectors, which are final so the listener can capture them.
							int menuCommand = menuCommands.elementAt(which);
							String menuCookie = menuCookies.elementAt(which);
							ActionMenu.processContactMenu(getContext(), mModel, menuCommand, menuCookie);
						}
					});
				builder.show();
			}
		} else {
			// A tap released on the selector strip toggles selection; any other tap opens the
			// contact.
			if (mSelectorReleased) {
				mSelectorReleased = false;
				setMultiselected(!getMultiselected());				
			} else 
				ActionModel.openItem(getContext(), mDb, mModel);
		}
	}
}
