/*
 * Lists the events of one day, and optionally its tasks, in a popup with buttons to add an event
 * or a task on that day. onCreate reads the day and an optional category filter from the intent
 * extras and builds the tree with an empty-state label. On tablets it places the window beside the
 * screen area given in the extras. It then calls fillData and registers for "updated" broadcasts.
 * fillData runs the database query on a DataLoader background thread and rebuilds the tree on the
 * UI thread afterwards. A broadcast for the event or task table triggers fillData again, and OK
 * results from started activities go to ActionModel.processModelActions.
 */
package net.ixsaza.pocketinformant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionEvent;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class DayViewSimplePopupActivity extends TouchDismissableActivity
{
	MainDbInterface mDb;
	
	Handler mHandler;
	
	TreeViewGroup mTree;
	
	AppPreferences mPrefs;
	
	/**
	 * Written by the background part of fillData and read by the UI part that DataLoader posts
	 * after it.
	 */
	Vector<BaseModel> mItems;
	
	Timer mMainTimer;

	TimerTask mMainTimerTask;
	
	/**
	 * The day from the "date" extra; it drives the query, the window title and the date given to
	 * new events and tasks.
	 */
	long mCurrentDay;
	
	DataLoader mDataLoader;
	
	BaseMainView.CategoryFilterInfo mCategoryFilter;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		mDataLoader = new DataLoader();

		mDb = new MainDbInterface(this);
		
		mPrefs = new AppPreferences(this, false);
		
		// On this path the receiver is never registered; onDestroy catches the exception that
		// unregisterReceiver then throws.
		if (icicle != null && Utils.isTabletHardware())
		{
			// The popup is not restored on tablets
			finish();
			return;
		}

		Bundle data = getIntent().getExtras();
		mCurrentDay = data.getLong("date");
		// Without a "categoryFilter" extra, a default-constructed filter is used.
		mCategoryFilter = data.containsKey("categoryFilter") ? new BaseMainView.CategoryFilterInfo(data.getString("categoryFilter")) : new BaseMainView.CategoryFilterInfo();

		mHandler = new Handler();
		
		mTree = new TreeViewGroup(this);
		
		TextView noItems = new TextView(this);
		noItems.setText(R.string.label_no_items);
		noItems.setTextColor(0xff000000);
		noItems.setBackgroundColor(0);
		// The empty-state label is three text lines high.
		noItems.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)noItems.getTextSize() * 3));
		noItems.setGravity(Gravity.CENTER);
		mTree.setEmptyView(noItems);
		mTree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Button addEvent = FloatingButtonsLayout.initButton(this, R.string.menu_new_event, android.R.drawable.ic_menu_add, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActionEvent.newEvent(DayViewSimplePopupActivity.this, mDb, mCurrentDay);
			}
		});
		
		Button addTask = FloatingButtonsLayout.initButton(this, R.string.menu_new_task, android.R.drawable.ic_menu_add, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActionTask.newTask(DayViewSimplePopupActivity.this, mDb, mCurrentDay);
			}
		});

		/* Set the content view. */
		setContentView(new FloatingButtonsLayout(this, mTree, new Button[] { addEvent, addTask }).setMarginAboveButtons(false));

		mTree.setPadding(0, 0, 0, 0);
		
		setTitle(Utils.dateToWeekDayYearStr(mCurrentDay));
		
		if (Utils.isTabletHardware())
		{
			if (data.containsKey("left"))
			{
				int left = data.getInt("left");
				int right = data.getInt("right");
				int top = data.getInt("top");
				data.getInt("bottom");
				
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Width is half the shorter screen side, so a 800x1280 display gives w = 400.
				int w = Math.min(display.getWidth(), display.getHeight()) / 2;
				getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
				getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
				
				// The popup goes left of the area when it fits there. With w = 400 and left = 500,
				// x = 100. With left = 100 and right = 600, x starts at 600; 600 + 400 exceeds
				// 800, so it is clamped to 400.
				if (left >= w)
				{
					// Put to the left
					getWindow().getAttributes().x = left - w;
				}
				else
				{
					// Put to the right
					getWindow().getAttributes().x = right;
					if (getWindow().getAttributes().x + w > display.getWidth())
					{
						getWindow().getAttributes().x = display.getWidth() - w;
					}
				}
				
				getWindow().getAttributes().y = top;
			}
		}

		fillData();

		// Registered only after the first fillData has been started.
		registerReceiver(mDataUpdateReceiver, new IntentFilter("net.ixsaza.pocketinformant.updated"));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			unregisterReceiver(mDataUpdateReceiver);
		}
		catch(Exception e){}
	}
	
	BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String tableName = intent.getStringExtra("table");
			
			// Only changes to the event or task table refresh the list; broadcasts for other
			// tables are ignored.
			if (tableName.equals("TableEvent") || tableName.equals("TableTask"))
			{
				// fillData works on the DataLoader and the tree, so it is run through
				// runOnUiThread.
				DayViewSimplePopupActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						fillData();
					}
				});
			}
		}
	};

	public void fillData()
	{
		// Interrupts a load still running and blocks in 100 ms sleeps until that thread ends;
		// startDataLoad repeats this check.
		mDataLoader.checkCompletion();
		
		mDataLoader.startDataLoad(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the background thread; if the thread is interrupted, DataLoader does not
				// post the tree rebuild.
				mItems = getWithCurrentFilter();
			}
			
		}, new Runnable()
		{
			@Override
			public void run()
			{
				mTree.reset();

				TreeViewGroup.ItemGroup items = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);

				Enumeration<BaseModel> e = mItems.elements();
				while (e.hasMoreElements())
				{
					BaseModel model = e.nextElement();

					if (model instanceof ModelEvent)
					{
						ModelEvent event = (ModelEvent) model;

						// Events and tasks both use the "FontMonth" font-size key.
						EventTreeItemView v = new EventTreeItemView(mTree, event, mCurrentDay, false, mPrefs, mDb, "FontMonth", false);
						TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(DayViewSimplePopupActivity.this, v);
						items.getItems().add(treeItem);

					}
					else if (model instanceof ModelTask)
					{
						ModelTask task = (ModelTask) model;

						TaskTreeItemView v = new TaskTreeItemView(mTree, task, mPrefs, mDb, "FontMonth", false);
						TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(DayViewSimplePopupActivity.this, v);
						items.getItems().add(treeItem);
					}
				}

				mTree.commit();
			}
		});
	}
	
	@Override 
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only successful results are processed; cancelled or failed ones are ignored.
		if (resultCode == RESULT_OK)
		{
			ActionModel.processModelActions(requestCode, mDb, data);
		}
	}

	
	/**
	 * Tasks, when the "EventMonthShowTasks" preference is set, are appended by getFiltered into
	 * the same vector as the day's events, so events come first in the list.
	 */
	private Vector<BaseModel> getWithCurrentFilter()
	{
		Vector<BaseModel> vItems = mDb.mTblEvent.getSortedList(mCurrentDay, mCategoryFilter);

		if (mPrefs.getBoolean("EventMonthShowTasks"))
		{
			mDb.mTblTask.getFiltered("CommonFirstOthers", mCurrentDay, mCategoryFilter, vItems, "EventMonthShowOverdueTasks", "EventMonthShowUndatedTasks");
		}

		return vItems;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
