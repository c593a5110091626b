/*
 * Shows one task on its own screen and rebuilds that screen from the database whenever reload
 * runs. onCreate takes the row id from the launching intent, or from the saved state after a
 * recreate. reload then builds a fresh controller, the floating edit and delete buttons, and a
 * colored header. Tablet hardware also gets copy, move and save-as-template buttons, while the
 * options menu offers those three actions on every device. Saving as a template is a round trip:
 * saveAsTemplate asks another activity for a name, and onActivityResult stores the template and
 * closes the screen.
 */
package net.ixsaza.pocketinformant.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.SingleValueEnterActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerTaskView;
import net.ixsaza.pocketinformant.controls.ButtonScreenHeader;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelTask;

public class TaskView extends BaseView {
	ControllerTaskView mController;
	ModelTask mModel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A non-null saved state wins, so a recreated activity reopens the row id written by
		// onSaveInstanceState rather than the original intent's.
		Bundle bundle = (savedInstanceState == null) ? getIntent().getExtras() :
			savedInstanceState;
		long rowId = bundle.getLong("rowId");
		
		// The model may come back null if the row is gone; reload then finishes the activity
		// instead of building views.
		mModel = mDb.mTblTask.get(rowId);
		reload();
		
		// The tip shows only once, because the flag is set right after showing it. With TOP
		// gravity the vertical offset is cut to 70%, e.g. 100 becomes 70.
		if (!mPrefs.getBoolean("TipTaskViewProgress")) {
			Toast tip = Toast.makeText(this, 
					R.string.tip_slide_to_update_progress, Toast.LENGTH_LONG);
			tip.setGravity(Gravity.TOP,
					tip.getXOffset(), (int)(tip.getYOffset() * 0.7f));
			tip.show();
			
			mPrefs.setBoolean("TipTaskViewProgress", true);
		}
	}
	
	@Override
	public BaseController getController() {
		return mController;
	}
	
	@Override
	public void reload() {
		// The task is fetched again so that changes made elsewhere appear. If the lookup yields
		// null, the next check closes the screen.
		if (mModel != null)
			mModel = mDb.mTblTask.get(mModel.getId());

		if (mModel == null)
			finish();
		else {
			// A new controller is made on every reload, and getController hands out only the
			// latest one.
			mController = new ControllerTaskView(this, mDb, mModel);
			
			Button btn_edit = null;
			Button btn_move = null;
			Button btn_delete = null;
			Button btn_copy = null;
			Button btn_save_as_template = null;
			
			// These three buttons stay null on non-tablet hardware, which is safe only because the
			// phone layout below does not reference them.
			if (Utils.isTabletHardware()) {
				btn_move = FloatingButtonsLayout.initButton(this, 
						R.string.menu_move_to_date, 
						R.drawable.move_to_date, 
						new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionModel.moveToDate(TaskView.this, mDb, mModel);
					}
				});
				
				btn_copy = FloatingButtonsLayout.initButton(this, 
						R.string.menu_copy, 
						android.R.drawable.ic_menu_edit, 
						new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionModel.copyItem(TaskView.this, mModel);
						finish();
					}
				});
				
				btn_save_as_template = FloatingButtonsLayout.initButton(this, 
						R.string.menu_save_as_template, 
						R.drawable.apply_template, 
						new OnClickListener() {
					@Override
					public void onClick(View v) {
						saveAsTemplate();
					}
				});
			}
			btn_edit = FloatingButtonsLayout.initButton(this, 
					R.string.menu_edit, 
					android.R.drawable.ic_menu_edit, 
					new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionModel.editItem(TaskView.this, mDb, mModel);
					finish();
				}
			});
			btn_delete = FloatingButtonsLayout.initButton(this, 
					R.string.menu_delete, 
					android.R.drawable.ic_menu_delete, 
					new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionModel.deleteItem(TaskView.this, mDb, mModel);
				}
			});
			
			FloatingButtonsLayout layout = null;
			// Tablets get two button rows (copy, move, template / edit, delete); other hardware
			// gets a single row with edit and delete.
			if (Utils.isTabletHardware()) {
				layout = new FloatingButtonsLayout(this, mController.getParentView(), 
						new Button[][] {
						new Button[] {
								btn_copy,
								btn_move,
								btn_save_as_template
						},
						new Button[] {
								btn_edit,
								btn_delete
						}});
			} else {
				layout = new FloatingButtonsLayout(this, mController.getParentView(), 
						new Button[] {
						btn_edit,
						btn_delete});
			}
			
			mController.getParentView().setPadding(0, 0, 0, 0);

			layout.setHeader(new TaskViewHeader(this, mModel));
			
			setContentView(layout);
		}
		
	}
	
	@Override
	public BaseModel getModel() {
		return mModel;
	}
	
	@Override
	boolean isObservedTable(String table) {
		// Only changes reported for the task table concern this view.
		return table.equals("TableTask");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the id that onCreate reads back from the bundle when the activity is recreated.
		outState.putLong("rowId", mModel.getId());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The menu is cleared before items are added, because this runs each time the menu is
		// prepared; without it the items would pile up.
		menu.clear();
		
		// These ids (404, 405, 507) must match the cases in onOptionsItemSelected.
		menu.add(0, 404, 0, R.string.menu_move_to_date).setIcon(
				R.drawable.move_to_date);
		menu.add(0, 405, 0, R.string.menu_copy).setIcon(
				android.R.drawable.ic_menu_edit);
		menu.add(0, 507, 0, R.string.menu_save_as_template).setIcon(
				R.drawable.apply_template);
		
		return true;
	}
	
	/**
	 * This request code lets onActivityResult recognize the reply carrying the template name.
	 */
	final static int REQUEST_SAVE_AS_TEMPLATE_NAME = 700;
	
	void saveAsTemplate() {
		Intent i = new Intent(TaskView.this, SingleValueEnterActivity.class);
		i.putExtra("labelId", R.string.label_task_template);
		startActivityForResult(i, REQUEST_SAVE_AS_TEMPLATE_NAME);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 404:
			ActionModel.moveToDate(this, mDb, mModel);
			break;
		// Copy finishes the screen and returns at once; the other handled cases break to the
		// shared return true.
		case 405:
			ActionModel.copyItem(this, mModel);
			finish();
			return true;
			
		case 507:
			saveAsTemplate();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Cancelled or failed results are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		// The shared model actions get the first chance to handle the result. This screen handles
		// its own request code only when they return false.
		if (!ActionModel.processModelActions(requestCode, mDb, intent)) {
			switch(requestCode) {
			case REQUEST_SAVE_AS_TEMPLATE_NAME:
				Bundle bundle = intent.getExtras(); 
				// The entered template name comes back under the "value" extra.
				String name = bundle.getString("value");
				
				ActionModel.saveAsTemplate(
						mDb, mModel, mModel.getPattern(mDb), name);
				finish();
				break;
			}
		}
	}
	
	/**
	 * Header bar with a gradient built from the task color, a star toggle on the right, and a lock
	 * icon or an empty placeholder on the left.
	 */
	class TaskViewHeader extends ButtonScreenHeader {
		ModelTask mModel;
		
		public TaskViewHeader(Context ctx, ModelTask model) {
			super(ctx, "");
			
			// Without a task color the header uses a fixed gray gradient.
			int bg1 = 0xff999999;
			int bg2 = 0xff666666;
			
			String color = model.getModelColor();
			if (color != null && color.length() != 0) {
				int i = Utils.strToInt(color);
				bg1 = Utils.getLighterColor(i);
				bg2 = Utils.getDarkerColor(i);
				// On a light task color the title switches to black with a white shadow so it
				// stays readable.
				if (!Utils.isDarkColor(i)) {
					mTitle.setTextColor(0xFF000000);
					mTitle.setShadowLayer(1.0f, 1.0f, 1.0f, 0xFFFFFFFF);
				}
			}
			mBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
					new int[] {bg1, bg2});
			
			mHeight = Utils.scale(52);
			mFontSizeMultiplierLarge = 2.3f;
			mFontSizeMultiplierSmall = 2.6f;
			mPadding = 0;
			
			mModel = model;
			
			setLabel(mModel.getDisplaySubject(ctx));
			
			IconButton star = new IconButton(ctx, 
					mModel.getStarred() ? 
							ctx.getResources().getDrawable(R.drawable.starred)
							: ctx.getResources().getDrawable(R.drawable.star_grey));
			star.setChecked(mModel.getStarred());
			// Centers the icon vertically in the header: for example, a height of 78 and an icon
			// height of 48 give a margin of 15.
			star.setMargin(((mHeight - star.getIcon().getIntrinsicHeight()) / 
					2));
			star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setPressed(false);
					v.postInvalidate();
					
					IconButton chk = (IconButton)v;
					// The checked state flips before setStarred runs, and the icon is then chosen
					// from the new state.
					chk.setChecked(!chk.isChecked());
					
					ActionModel.setStarred(mDb, mModel);
					chk.setIcon(
							chk.isChecked() ? 
									R.drawable.starred :
										R.drawable.star_grey);
				}
			});
			setRightControl(star);
			
			// Any privacy other than normal shows a lock that cannot be clicked. Otherwise a
			// square placeholder of header height fills the left slot.
			if (model.getPrivacy() != BaseModel.PRIVACY_NORMAL) {
				IconButton lock = new IconButton(ctx, 
						ctx.getResources().getDrawable(R.drawable.lock));
				lock.setMargin((mHeight - 
						lock.getIcon().getIntrinsicHeight()) / 2);
				lock.setClickable(false);
				setLeftControl(lock);
			}
			else {
				setLeftControl(Utils.getPlaceholder(ctx, mHeight, mHeight));
			}
		}
	}
}
