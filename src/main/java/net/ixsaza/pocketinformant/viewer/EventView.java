/*
 * Detail screen for one calendar event, restored from a Bundle of event data stored under
 * "eventTemporaryStorage" rather than from a row id alone. The event type decides between
 * ModelEventAndroid, built with the database interface, and a plain ModelEvent. createControls
 * builds the controller, floating buttons and colored header and replaces the content view. reload
 * reads non-recurring events again from the event table, loading attendees for Android events,
 * then rebuilds. The options menu and tablet buttons offer move to date, copy and save as
 * template. Save as template asks for a name in SingleValueEnterActivity, and onActivityResult
 * completes it.
 */
package net.ixsaza.pocketinformant.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.net.URLEncoder;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.SingleValueEnterActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionCategory;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerEventView;
import net.ixsaza.pocketinformant.controls.ButtonScreenHeader;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventAndroid;

public class EventView extends BaseView {
	ControllerEventView mController;
	ModelEvent mModel;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which createControls calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		// Saved state holds the same keys that onSaveInstanceState writes, so it is read before
		// the intent.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

		int virtualType = extras.getInt("virtualType");
		// The bundle carries the event's fields, so the model is rebuilt from it without a
		// database read.
		Bundle tmp = extras.getBundle("eventTemporaryStorage");	
		
		// type 1 is an Android calendar event
		if (virtualType == ModelEvent.TYPE_ANDROID) {
			mModel = new ModelEventAndroid(tmp, mDb);
		} else {
			mModel = new ModelEvent(tmp);
		}
	
		// The first build uses the model straight from the bundle; only reload goes to the
		// database.
		createControls();
	}
	
	@Override
	public BaseController getController() {
		return mController;
	}

	@Override
	public void reload() {
		// Recurring instances are not read again; they keep their in-memory data and only have
		// their controls rebuilt.
		if (mModel != null && !mModel.isRecurInstance()) {
			// Looked up by both id and type, since the type selects the kind of model returned; a
			// null result closes the screen below.
			mModel = mDb.mTblEvent.get(mModel.getId(), mModel.getType());
			if(mModel != null && mModel instanceof ModelEventAndroid) {
				((ModelEventAndroid)mModel).loadAttendees(this);
			}
		}
		
		if (mModel == null) {
			finish();
		} else {
			createControls();
		}
	}
	
	public void createControls() {
		// A new controller is created for every build, and setContentView at the end replaces the
		// previous views.
		mController = new ControllerEventView(this, mDb, mModel);

		// buttons
		Button buttonMoveToDate = null;
		Button buttonCopy = null;
		Button buttonSaveAsTemplate = null;
		// The three extra actions get buttons only on tablets; elsewhere they are menu items 404,
		// 405 and 507.
		if (Utils.isTabletHardware()) {
			buttonMoveToDate = FloatingButtonsLayout.initButton(this,
					R.string.menu_move_to_date, R.drawable.move_to_date,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActionModel.moveToDate(EventView.this, mDb, mModel);
						}
					});

			buttonCopy = FloatingButtonsLayout.initButton(this,
					R.string.menu_copy, android.R.drawable.ic_menu_edit,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActionModel.copyItem(EventView.this, mModel);
							finish();
						}
					});

			buttonSaveAsTemplate = FloatingButtonsLayout.initButton(this,
					R.string.menu_save_as_template, R.drawable.apply_template,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveAsTemplate();
						}
					});
		}

		Button buttonEdit = FloatingButtonsLayout.initButton(this, R.string.menu_edit,
				android.R.drawable.ic_menu_edit, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The callback finishes this screen only when the edit action runs it, not
						// right after the click.
						ActionModel.editItem(EventView.this, mDb, mModel,
								new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
					}
				});
		// Read-only events keep the edit and delete buttons visible but disabled.
		if (mModel.isReadOnly()) {
			buttonEdit.setEnabled(false);
		}

		Button buttonDelete = FloatingButtonsLayout.initButton(this,
				R.string.menu_delete, android.R.drawable.ic_menu_delete,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionModel.deleteItem(EventView.this, mDb, mModel);
					}
				});
		if (mModel.isReadOnly()) {
			buttonDelete.setEnabled(false);
		}

		FloatingButtonsLayout buttonsLayout;
		if (Utils.isTabletHardware()) {
			// Tablets show two rows: copy, move and template first, then edit and delete.
			buttonsLayout = new FloatingButtonsLayout(this,
					mController.getParentView(), //
					new Button[][] { //
					new Button[] { buttonCopy, buttonMoveToDate, buttonSaveAsTemplate },
							new Button[] { buttonEdit, buttonDelete } });
		} else {
			buttonsLayout = new FloatingButtonsLayout(this,
					mController.getParentView(), //
					new Button[] { buttonEdit, buttonDelete });
		}
		
		mController.getParentView().setPadding(0, 0, 0, 0);
		buttonsLayout.setHeader(new EventViewHeader(this, mModel));

		this.setContentView(buttonsLayout);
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
		return tableName.equals("TableEvent");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("rowId", mModel.getId());
		// onCreate reads back the type and the model snapshot below to choose and rebuild the
		// model class.
		outState.putInt("virtualType", mModel.getType());
		
		Bundle tmp = new Bundle();
		mModel.save(tmp);
		outState.putBundle("eventTemporaryStorage", tmp);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Cleared on each preparation so that repeated openings do not add the three items twice.
		menu.clear();
	
		menu.add(0, 404, 0, R.string.menu_move_to_date).setIcon(R.drawable.move_to_date);
		menu.add(0, 405, 0, R.string.menu_copy).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 507, 0, R.string.menu_save_as_template).setIcon(R.drawable.apply_template);

		return true;
	}
	
	void saveAsTemplate() {
		Intent intent1 = new Intent(EventView.this, SingleValueEnterActivity.class);
		intent1.putExtra("labelId", R.string.label_event_template);
		// Request code 700 is matched in onActivityResult, where the entered name arrives under
		// "value".
		startActivityForResult(intent1, 700);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;		
		switch (item.getItemId()) {
		case 507:
			saveAsTemplate();
			handled = true;
			break;
		case 405:
			ActionModel.copyItem(this, mModel);
			finish();
			
			handled = true;
			break;
		case 404:
			ActionModel.moveToDate(this, mDb, mModel);
			handled = true;
			break;
		}
		// Any unmatched item id is left to the superclass.
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class also forwards every result, including 103 and 700, to the controller.
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only successful results are acted on; cancelled ones are ignored.
		if(resultCode == RESULT_OK) {			
			switch(requestCode) {
			case 103:
				// Applies the category choice carried in the result extras.
				ActionCategory.postSetCategory(mDb, data.getExtras());
				break;
			case 700:
				Bundle b= data.getExtras();
				String name = b.getString("value");
					
				// Saves the model and its pattern as a template under the entered name, then
				// closes the screen.
				ActionModel.saveAsTemplate(mDb, mModel, mModel.getPattern(mDb), name);
				finish();
				break;
			}
		}
	}
	
	/**
	 * Event view's header
	 */
	class EventViewHeader extends ButtonScreenHeader {
		ModelEvent mModel;

		public EventViewHeader(Context context, ModelEvent model) {
			super(context, "");

			int top = 0xFF999999;
			int bot = 0xFF666666;
			float height = 52.0f;
			float fontLarge = 2.3f;
			float fontSmall = 2.6f;

			// A non-empty model color replaces the grey gradient with a lighter top and darker
			// bottom of that color. On a light color the title turns black with a white shadow so
			// it stays readable.
			String color = model.getModelColor();
			if(color != null && color.length() != 0) {
				int colorTmp = Utils.strToInt(color);
				top = Utils.getLighterColor(colorTmp);
				bot = Utils.getDarkerColor(colorTmp);
				
				if(!Utils.isDarkColor(colorTmp)) {
					mTitle.setTextColor(0xFF000000);
					mTitle.setShadowLayer((float) 1.0, (float) 1.0, (float) 1.0,
							0xFFFFFFFF);
				}
			}

			mBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top,
					bot });
			mHeight = Utils.scale(height);

			mFontSizeMultiplierLarge = fontLarge;
			mFontSizeMultiplierSmall = fontSmall;

			mPadding = 0;

			mModel = model;

			String subject = mModel.getDisplaySubject(context, mDb);
			final String location = mModel.getLocation();
			// Records the width used by the map button on the right, or 0 when there is none, for
			// balancing the left side below.
			int size = 0;
			if (location != null && location.length() > 0) {
				// Both parts are HTML-escaped before the markup is built, so characters such as
				// "<" in a subject or location show as text. The location goes on a smaller second
				// line.
				setLabel(Html.fromHtml(TextUtils.htmlEncode(subject) + "<br><small>"
						+ TextUtils.htmlEncode(location) + "</small>"));

				IconButton mapBtn = new IconButton(context,
						context.getResources().getDrawable(R.drawable.button_map));
				mapBtn.setMargin((mHeight - mapBtn.getIcon().getIntrinsicHeight()) / 2);
				mapBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setPressed(false);
						v.postInvalidate();

						try {
							// URLEncoder turns spaces into "+", so "Main St 5" becomes
							// q=Main+St+5. Any exception from starting the activity, such as when
							// no app handles geo URIs, is swallowed.
							v.getContext()
									.startActivity(
											new Intent(Intent.ACTION_VIEW, Uri
													.parse("geo:0,0?q="
															+ URLEncoder.encode(location))));
						} catch (Exception e) {
						}
					}
				});
				setRightControl(mapBtn);
				size = mHeight;

			} else {
				setLabel(subject);
			}

			// Keeps both sides filled: the lock on the left gets a placeholder on the right when
			// there is no map button, and a map button alone gets a placeholder on the left of the
			// same size.
			if (model.getPrivacy() != BaseModel.PRIVACY_NORMAL) {
				IconButton privacyBtn = new IconButton(context, context
						.getResources().getDrawable(R.drawable.lock));
				privacyBtn.setMargin((mHeight - privacyBtn.getIcon()
						.getIntrinsicHeight()) / 2);
				privacyBtn.setClickable(false);
				setLeftControl(privacyBtn);

				if (size == 0) {
					setRightControl(Utils.getPlaceholder(context, mHeight, mHeight));
				}
			} else if (size != 0) {
				setLeftControl(Utils.getPlaceholder(context, size, size));
			}
		}
	}
}
