/*
 * Detail screen for one contact, built from a row id taken from saved state or from the launching
 * intent. reload reads the contact again from TableContact. If the contact is gone it finishes;
 * otherwise it rebuilds the controller, floating buttons, header and content view from scratch.
 * onCreate calls reload once, and the base class calls it again on changes to the contact table.
 * Tablet hardware gets a copy button next to edit and delete, while other devices reach copy
 * through the options menu. The nested header shows the contact's name, photo and a star toggle
 * that saves the starred flag through ActionModel.
 */
package net.ixsaza.pocketinformant.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerContactView;
import net.ixsaza.pocketinformant.controls.ButtonScreenHeader;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;

public class ContactView extends BaseView {	
	ControllerContactView mController;
	ModelContact mModel;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which reload calls below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Saved state wins over the intent, so a recreated activity reopens the row that
		// onSaveInstanceState stored.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent()
				.getExtras();

		// A missing key yields row id 0.
		long rowId = extras.getLong("rowId");
		mModel = TableContact.get(this, rowId);

		// Builds the whole UI; if get returned null, the activity finishes here instead.
		reload();
	}

	@Override
	public BaseController getController() {
		return mController;
	}
	
	@Override
	public void reload() {
		// Reads the row again by id so the screen shows fresh data after a change broadcast; a
		// null model stays null and leads to finish.
		if (mModel != null) {
			mModel = TableContact.get(this, mModel.getId());
		}

		if (mModel == null) {
			finish();
		} else {
			// A new controller is made on every reload, and the old views are dropped when
			// setContentView replaces the content.
			mController = new ControllerContactView(this, mDb, mModel);
			
			// buttons
			Button buttonCopy = null;
			// Copy is offered as a button only on tablets; phones use the menu item 405.
			if (Utils.isTabletHardware()) {
				buttonCopy = FloatingButtonsLayout.initButton(this,
						R.string.menu_copy, android.R.drawable.ic_menu_edit,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActionModel.copyItem(ContactView.this, mModel);
								finish();
							}
						});
			}

			Button buttonEdit = FloatingButtonsLayout.initButton(this,
					R.string.menu_edit, android.R.drawable.ic_menu_edit,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActionModel.editItem(ContactView.this,
									mDb, mModel);
							// Closes this screen right after handing the contact to the edit
							// action.
							finish();
						}
					});

			Button buttonDelete = FloatingButtonsLayout.initButton(this,
					R.string.menu_delete, android.R.drawable.ic_menu_delete,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Unlike edit and copy, this listener does not call finish itself.
							ActionModel.deleteItem(ContactView.this,
									mDb, mModel);
						}
					});

			FloatingButtonsLayout buttonsLayout;
			if (Utils.isTabletHardware()) {
				// Tablets use a two-dimensional array holding a single row of three buttons,
				// phones a flat array of two.
				buttonsLayout = new FloatingButtonsLayout(this,
						mController.getParentView(), //
						new Button[][] { //
						new Button[] { buttonEdit, buttonCopy, buttonDelete } });
			} else {
				buttonsLayout = new FloatingButtonsLayout(this,
						mController.getParentView(), //
						new Button[] { buttonEdit, buttonDelete });
			}

			mController.getParentView().setPadding(0, 0, 0, 0);
			buttonsLayout.setHeader(new ContactViewHeader(this, mModel));

			this.setContentView(buttonsLayout);
		}
	}

	/**
	 * @return this view's model
	 */
	@Override
	public BaseModel getModel() {
		return mModel;
	}
	
	@Override
	boolean isObservedTable(String tableName) {
		// Compared against the "table" extra of the update broadcast.
		return tableName.equals("TableContact");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written under the same "rowId" key that onCreate reads back.
		outState.putLong("rowId", mModel.getId());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Cleared on each preparation so that opening the menu again does not add a second copy
		// entry.
		menu.clear();
	
		menu.add(0, 405, 0, R.string.menu_copy).setIcon(android.R.drawable.ic_menu_edit);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;		
		switch (item.getItemId()) {
		case 405:
			ActionModel.copyItem(this, mModel);
			finish();
			
			handled = true;
			break;
		}
		// Any item other than 405 is left to the superclass.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Contact view's header
	 */
	class ContactViewHeader extends ButtonScreenHeader {
		ModelContact mModel;

		public ContactViewHeader(Context context, ModelContact model) {
			// Starts with an empty label, which setLabel fills below.
			super(context, "");

			int top = 0xFF999999;
			int bot = 0xFF666666;
			float height = 52.0f;
			float fontLarge = 2.3f;
			float fontSmall = 2.6f;

			mBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top,
					bot });
			mHeight = Utils.scale(height);

			mFontSizeMultiplierLarge = fontLarge;
			mFontSizeMultiplierSmall = fontSmall;

			mPadding = 0;

			mModel = model;

			// Reads the outer activity's mPrefs, which BaseView.onCreate has set before reload
			// builds this header.
			setLabel(mModel.getDisplayName(mPrefs));

			// load icon
			Drawable d;
			// Falls back to the bundled contact picture when the contact has no photo.
			Bitmap bmp = mModel.getPhoto(getContext());
			if (bmp != null) {
				d = new BitmapDrawable(bmp);
			} else {
				d = getContext().getResources().getDrawable(R.drawable.contact_picture);
			}

			IconButton photoBtn = new IconButton(context, d);
			// Scales the icon to the header height and keeps its aspect ratio, multiplying before
			// the integer division. For example, a 120x96 drawable with mHeight 80 gives 120*80/96
			// = 100.
			int iconW = d.getIntrinsicWidth() * mHeight / d.getIntrinsicHeight();
			photoBtn.setOverrideSize(iconW, mHeight);
			photoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The photo does nothing on click apart from clearing its pressed state.
					v.setPressed(false);
					v.postInvalidate();
				}
			});
			setLeftControl(photoBtn);

			// set star
			IconButton starBtn = new IconButton(context,
					context.getResources().getDrawable(mModel.isStarred() ? R.drawable.starred : R.drawable.star_grey));
			starBtn.setChecked(mModel.isStarred());
			// Centres the star in an iconW by mHeight box; for example, iconW 100 and a 40 px wide
			// star give a horizontal margin of 30.
			starBtn.setMargin( //
					(iconW - starBtn.getIcon().getIntrinsicWidth()) / 2, //
					(mHeight - starBtn.getIcon().getIntrinsicHeight()) / 2);
			starBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setPressed(false);
					v.postInvalidate();

					IconButton btn = (IconButton) v;
					// Flips the local checked state, saves the star through ActionModel, then
					// picks the icon that matches the new state.
					btn.setChecked(!btn.isChecked());

					ActionModel.setStarred(mDb, mModel);

					btn.setIcon(btn.isChecked() ? R.drawable.starred : R.drawable.star_grey);
				}
			});
			setRightControl(starBtn);
		}
	}
}
