/*
 * Shows the task list as a tree whose tasks are placed into header groups by a user-selected mode:
 * none, progress, date, action status, importance, context, category or folder. fillData gives the
 * data loader two steps: the first queries and filters tasks into mItems, and the second rebuilds
 * the tree from them. Each task is assigned to groups through getGroupForModel, and subtasks are
 * then indented under their parent within the same group. The chosen mode is held in mGroupMode,
 * is changed through the ItemSelectView opened by showGroupSelector, and is stored in preferences
 * for each status filter. The nested configurator classes are passed to group header context menus
 * and write a group's value onto a model.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controls.GradientButton;
import net.ixsaza.pocketinformant.controls.GradientSegmentButton;
import net.ixsaza.pocketinformant.controls.ItemSelectView;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableTask;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.provider.database.ProviderTask;

/**
 * Main view for tasks. It listens for clicks on its header and footer buttons, for context menu
 * creation on the content view, and for changes made in the grouping selector.
 */
public class MainViewTask extends BaseMainViewTask implements View.OnCreateContextMenuListener, 
    View.OnClickListener, ItemSelectView.OnSelectionChangeListener
{
    /**
     * Header button on the left that opens the status filter through MainActivity.
     */
    GradientButton mFilterSelector;
    /**
     * Two-segment control: segment 0 opens the grouping selector, and segment 1 is swapped for the
     * category filter selector in the constructor.
     */
    GradientSegmentButton mRightSelector;
    GradientButton mButtonNewTask;
    
    /**
     * Grouping selector whose values are the GROUP_ constants. It starts hidden and is slid in or
     * out by showGroupSelector.
     */
    ItemSelectView mGroup;
    /**
     * Tasks that passed the current filters. The first loader step of fillData stores them and the
     * second step reads them.
     */
    Vector<ModelTask> mItems;
    TreeViewGroup mTree;
    
    /**
     * Current grouping, one of the GROUP_ constants. Any value outside them falls into the default
     * case of getGroupForModel and gives a single ungrouped list.
     */
    int mGroupMode;
    /**
     * When true, the next tree build sets each header group's expanded state from the
     * TaskGroupExpanded preference instead of restoring which groups were collapsed. fillData
     * clears it after each build, and the constructor, setStatusFilter and selectionChanged set it
     * again.
     */
    boolean mResetGroups;
    
    /**
     * Progress bucket indexes. Each one is passed to getOrAddGroup as the group id and to
     * ModelProgressConfigurator, so the two uses must stay in step.
     */
    public static final int PROGRESS_GROUP_OVERDUE = 0;
    public static final int PROGRESS_GROUP_DUE_TODAY = 1;
    public static final int PROGRESS_GROUP_DUE_TOMORROW = 2;
    public static final int PROGRESS_GROUP_DUE_WEEK = 3;
    public static final int PROGRESS_GROUP_DUE_MONTH = 4;
    public static final int PROGRESS_GROUP_OVER_MONTH = 5;
    public static final int PROGRESS_GROUP_UNDATED = 6;
    
    /**
     * Grouping modes, listed in mGroup in this order with matching labels.
     */
    public static final int GROUP_NONE = 0;
    public static final int GROUP_PROGRESS = 1;
    public static final int GROUP_DATE = 2;
    public static final int GROUP_ACTION = 3;
    public static final int GROUP_IMPORTANCE = 4;
    public static final int GROUP_CONTEXT = 5;
    public static final int GROUP_CATEGORY = 6;
    public static final int GROUP_FOLDER = 7;

    /**
     * Duration in milliseconds of both slide animations in showGroupSelector.
     */
    public static final int GROUP_CONTROL_ANIMATION = 400;
    
    /**
     * Builds the header controls, the footer button and the grouping selector, then calls
     * createControls. createControls adds mGroup to the content view, so mGroup must exist before
     * that call.
     */
    public MainViewTask(Context ctx, MainDbInterface db)
    {
        super(ctx, db, "FontTask");
        setMultiselectEnabled(true);                
        
        mGroupMode = GROUP_NONE;        
        mResetGroups = true;
               
        // Both header icon dimensions are 32 units passed through Utils.scale.
        final int ICON_SIZE = Utils.scale(32.0f); 
        int ICON_SIZE2 = Utils.scale(32.0f); 
        
        // Prepare the header
        mFilterSelector = new GradientButton(ctx, 0x40808080, R.drawable.arrow_left, ICON_SIZE, ICON_SIZE2);
        mFilterSelector.setOnClickListener(this);
        mHeader.setLeftControl(mFilterSelector);
        
        // On Kindle the right selector and the footer icon shrink by 2 units, so Utils.scale
        // receives 30 instead of 32.
        int ACTION_BUTTON_REDUCE_SIZE = Utils.isKindle() ? 2 : 0;
        mHeader.setRightControl(null);

        // The right selector gets an opaque gray on tablets and a translucent gray everywhere
        // else.
        int color = Utils.isTabletSetting() ? 0xFF808080 : 0x40808080;
        int[] draw = {R.drawable.sort, 0};
        int[] sizes = {Utils.scale(32.0f), Utils.scale(32.0f)};
        mRightSelector = new GradientSegmentButton(
            ctx,
            color, draw, sizes, Utils.scale(32 - ACTION_BUTTON_REDUCE_SIZE));
        // mCategoryFilterSelector is a base-class field. Because it fills segment 1,
        // segmentClicked only needs to react to segment 0.
        mRightSelector.replaceButton(mCategoryFilterSelector, 1);
        mRightSelector.setOnSegmentClickListener(new GradientSegmentButton.OnSegmentClickListener() {
            public void onCreateSegmentContextMenu(
                GradientSegmentButton parentView, int segment,
                ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {              
            }
            public void segmentClicked(GradientSegmentButton parentView, int segment) {
                if (segment == 0) {
                    showGroupSelector();
                }
            }
        });
        
        // On tablets the header keeps no right control, so there the selector reaches the screen
        // only through getToolbarButtons.
        if (!Utils.isTabletSetting()) {
            mHeader.setRightControl(mRightSelector);
        }
        
        // Tapping the header scrolls the tree back to its top.
        mHeader.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTree.scrollTo(0, 0);
            }
        });
                
        // The footer button reuses ICON_SIZE2, now 48 units, paired with the possibly
        // Kindle-reduced 32 units.
        ICON_SIZE2 = Utils.scale(48.0f); 
        int ICON_SIZE3 = Utils.scale(32 - ACTION_BUTTON_REDUCE_SIZE);
        
        // Prepare footer 
        mButtonNewTask = new GradientButton(ctx, 0xFF808080, R.drawable.new_task, ICON_SIZE2, ICON_SIZE3);        
        mButtonNewTask.setOnClickListener(this);
        
        // When a slide animation ends, this callback flips the selector's visibility: GONE becomes
        // VISIBLE and anything else becomes GONE. It also clears mViewInAnimation. On the animated
        // path, showGroupSelector only starts the animations and relies on this callback to change
        // visibility.
        mGroup = new ItemSelectView(ctx) {
            @Override
            protected void onAnimationEnd() {
                if (mGroup.getVisibility() == View.GONE) {
                    mGroup.setVisibility(View.VISIBLE);
                }
                else {
                    mGroup.setVisibility(View.GONE);
                }
                mViewInAnimation = null;                
                super.onAnimationEnd();
            } 
        };
        // The two arrays are parallel: the i-th value is shown with the i-th label.
        mGroup.setItems(new int[] { 
            GROUP_NONE, GROUP_PROGRESS, GROUP_DATE, GROUP_ACTION, GROUP_IMPORTANCE, GROUP_CONTEXT, GROUP_CATEGORY, 
            GROUP_FOLDER },
            new int[] {
            R.string.label_group_none, R.string.label_group_progress, R.string.label_group_date, 
            R.string.label_group_action, R.string.label_group_importance, R.string.label_group_context, 
            R.string.label_group_category, R.string.label_group_folder
        });
        mGroup.setOnSelectionChangeListener(this);
        // Starts with GROUP_NONE. setStatusFilter later replaces it with the mode saved for the
        // chosen filter.
        mGroup.setSelectedValue(mGroupMode);
        
        createControls();
    }

    @Override
    public void createControls() 
    {    
        // The base implementation runs first, and mContentView used below is a base-class field.
        super.createControls();
        
        // Fill content
        mContentView.addView(mGroup);
        // mGroup is added before the tree and starts hidden. showGroupSelector slides the tree
        // down by mGroup's height to make room for it.
        mGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));                        
        mGroup.setVisibility(View.GONE);
                
        // The tree reports multiselect changes to this view and lets the user collapse group
        // headers.
        mTree = new TreeViewGroup(getContext());
        mTree.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));                        
        mTree.setMultiselectChangeListener(this);
        mTree.setHeadersCollapsible(true);
        
        // The TaskGroupNumber preference is read only here, when the controls are created.
        mTree.setShowNumber(mPrefs.getBoolean("TaskGroupNumber"));        
        mContentView.addView(mTree);
        
        // Additional content view menu
        mContentView.setOnCreateContextMenuListener(this);
        
        // Runs after both mGroup and mTree have been added to the content view.
        postCreateControls();

    }
        
    // Filter settings

    @Override
    public void setStatusFilter(StatusFilterInfo filter, boolean bNavigateBack)
    {
        // Save mode
        if (mDataFilled) {
            // Before switching, the current mode is saved under a key built from the filter still
            // held in mStatusFilter. For example, filter 3 gives the key "LastTaskGroupMode3".
            // This step is skipped until data has been filled once.
            mPrefs.setInt("LastTaskGroupMode" + mStatusFilter.getFilter(), mGroupMode);
        }
        
        // Load prev mode
        mGroupMode = mPrefs.getInt("LastTaskGroupMode" + filter.getFilter());
        // Loads the mode saved for the new filter and shows it in the selector, so each filter
        // keeps its own grouping.
        mGroup.setSelectedValue(mGroupMode);
        
        // A new filter starts from the default expanded state rather than from the previous
        // filter's collapsed groups.
        mResetGroups = true;        
        
        super.setStatusFilter(filter, bNavigateBack);
    }
    
    public int getGroupMode()
    {
        return mGroupMode;
    }
    
    /**
     * The new-task button and the right selector are both offered, on tablets as well as on
     * phones.
     */
    @Override
    public void getToolbarButtons(Vector<View> vButtons) 
    {
        vButtons.add(mButtonNewTask);
        vButtons.add(mRightSelector);
    }

    // Database interaction
    
    @Override
    public void fillData()
    {
        super.fillData();
        
        // Fill and display list data
        mDataLoader.checkCompletion();
        // The progress indicator is turned on here and turned off at the end of the second
        // runnable.
        mHeader.showProgress(true);
        // The first runnable stores the filtered tasks in mItems, and the second runnable reads
        // mItems to rebuild the tree, so the second depends on the first having run.
        mDataLoader.startDataLoad(
            new Runnable() {
                @Override
                public void run() {
                    // Retrieve from database
                    mItems = getWithCurrentFilter();
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    // Save collapsed state
                    ArrayList<Long> vCollapsed = mTree.getCollapsedGroups();
                    
                    // Re-load tree data
                    mTree.reset();
                    
                    // Build list of existing tasks ids:
                    Vector<Long> vTasksIds = new Vector<Long>();
                    for (Enumeration<ModelTask> e = mItems.elements(); e.hasMoreElements();) {
                        vTasksIds.add(e.nextElement().getId());
                    }
                                       
                    // Each task gets a new TaskTreeItemView and TreeItem for every group it
                    // belongs to. A task with two categories therefore appears twice, with
                    // separate views.
                    for (Enumeration<ModelTask> e = mItems.elements(); e.hasMoreElements();) {
                        final ModelTask modelT = e.nextElement();
                        
                        // Find group ids
                        for (Enumeration<TreeViewGroup.ItemGroup> eGroup = getGroupForModel(modelT).elements(); 
                              eGroup.hasMoreElements();)
                        {
                            // Add the item
                            TaskTreeItemView itemView = new TaskTreeItemView(mTree, modelT, mPrefs, mDb, mFontSizeKey, true);
                            TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(getContext(), itemView);
                            
                            final TreeViewGroup.ItemGroup group = eGroup.nextElement();
                            // Groups without a header view keep their expanded state unchanged.
                            if (group.getHeaderView() != null) {
                                if (mResetGroups) {
                                    group.setExpanded(mPrefs.getBoolean("TaskGroupExpanded"));
                                }
                                else {
                                    // Otherwise the group is expanded unless its id is in
                                    // vCollapsed, the list taken from the tree before reset. This
                                    // keeps a collapsed group collapsed across a reload that uses
                                    // the same grouping.
                                    group.setExpanded(!vCollapsed.contains(group.getId()));
                                }
                            }
                            // Items are appended in mItems order, which getWithCurrentFilter has
                            // already sorted.
                            group.getItems().add(treeItem);                                                         
                        }
                    }
                    
                    // Move child items right below their parent within the same group
                    // and indent them
                    boolean modified = false;
                    // group keeps its value between iterations, so after a move the same group is
                    // scanned again instead of advancing to the next one.
                    TreeViewGroup.ItemGroup group = null;
                    // The loop keeps running while groups remain or while the last pass moved an
                    // item. After a move, modified is set, the next pass skips eGroup.next(), and
                    // the same group is rescanned from its end. This repeats until a pass makes no
                    // move.
                    for (Iterator<TreeViewGroup.ItemGroup> eGroup = mTree.getGroups().iterator(); 
                            eGroup.hasNext() || modified;) 
                    {
                        if (!modified) {
                            group = eGroup.next();
                        }
                        modified = false;
                        
                        // Scans from the last item and stops at the first move, because the move
                        // shifts the indexes of the items after it.
                        for (int iItem = group.getItems().size() - 1; iItem >= 0 && !modified; iItem--) {
                            TreeViewGroup.TreeItem item = group.getItems().get(iItem);
                            if (!(item.getView() instanceof TaskTreeItemView)) continue;
                            TaskTreeItemView taskView = (TaskTreeItemView)item.getView();                       
                            // Items that are already indented are skipped, so each child moves at
                            // most once and the rescans come to an end. Nested subtasks also get
                            // indent level 1.
                            if (taskView.getIndentLevel() != 0) continue;
                            // A parent id of 0 marks a top-level task.
                            if (taskView.getModel().getParentId() == 0) continue;
                            
                            // Find parent in the list
                            for (int i = 0; i < group.getItems().size(); i++) {
                                // The parent is looked up only within this group. A subtask whose
                                // parent is in another group, or was filtered out, stays in place
                                // and unindented.
                                TreeViewGroup.TreeItem parentItem = group.getItems().get(i);
                                if (!(parentItem.getView() instanceof TaskTreeItemView)) continue;
                                TaskTreeItemView taskParentView = (TaskTreeItemView)parentItem.getView();
                                if (taskParentView.getModel().getId() == taskView.getModel().getParentId()) {
                                    taskView.setIndentLevel(1);
                                    // Example: with items [P, X, C] where C's parent is P, C at
                                    // index 2 is found with its parent at index 0. C gets indent
                                    // 1, and group.move(2, 1) is called to place it right below P.
                                    group.move(iItem, i+1);
                                    modified = true;
                                    break;
                                }
                            }
                        }
                    }             
                    
                    // On the completed filters, when at least one task is shown, a
                    // delete-completed button is set as the tree footer. In every other case the
                    // footer is cleared.
                    if ((mItems.size() != 0) && ((mStatusFilter.getFilter() == ModelTask.FILTER_COMPLETED) || 
                        (mStatusFilter.getFilter() == ModelTask.FILTER_COMPLETED_TODAY))) 
                    {
                        Button deleteCompleted = new Button(getContext());
                        deleteCompleted.setText(R.string.menu_delete_completed);
                        deleteCompleted.setTextColor(Color.BLACK);
                        deleteCompleted.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                        deleteCompleted.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActionTask.deleteCompletedTasks(getContext(), mDb);
                            }
                        });
                        mTree.setFooterView(deleteCompleted);
                    }
                    else {
                        mTree.setFooterView(null);
                    }
                    
                    // Show tree
                    mTree.commit();
                    // Cleared only after the tree is committed, so later reloads restore the
                    // collapsed state captured from this build.
                    mResetGroups = false;
                    mHeader.showProgress(false);
                }
            }    
        );   
    }
    
    /**
     * Gets or creates the progress group for idx with labelId as its label, passing idx as the id
     * and "" + idx as the string. It then attaches the header context menu and adds the group to
     * groups.
     */
    private void addProgressGroup (Vector<TreeViewGroup.ItemGroup> groups, final int labelId, final int idx)
    {       
        final TreeViewGroup.ItemGroup group = mTree.getOrAddGroup(labelId, 1, idx, "" + idx);
        ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
            new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) 
                {
                    Context ctx = v.getContext();
                    // The menu title joins the progress label with the bucket label, and the menu
                    // receives a ModelProgressConfigurator for idx.
                    ActionMenu.createGroupHeaderContextMenu(ctx, menu, 
                        ctx.getString(R.string.label_group_progress) + ": " + ctx.getString(labelId), 0, false, true,
                        new ModelProgressConfigurator(idx));
                }
            }
        );
        
        groups.add(group);
    }
    
    /**
     * Returns the groups that modelT belongs to under mGroupMode, creating groups in mTree as
     * needed. Every mode adds exactly one group except GROUP_CATEGORY, which adds one group per
     * comma-separated category. Each call replaces the header context menu listener of the group
     * it returns, so the listener built for the last task placed in a group is the one that stays.
     */
    private Vector<TreeViewGroup.ItemGroup> getGroupForModel(final ModelTask modelT)
    {
        Vector<TreeViewGroup.ItemGroup> groups = new Vector<TreeViewGroup.ItemGroup>();
        
        switch (mGroupMode) {
        // None
        default: {
            // GROUP_NONE and any unknown mode put every task into the tree's default group.
            TreeViewGroup.ItemGroup group = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);
            groups.add(group);
            break;
        }
        // Overdue is checked first, so an overdue task never lands in a dated bucket. A date of 0
        // means undated.
        case GROUP_PROGRESS:           
            if (modelT.isOverdue()) {
                addProgressGroup(groups, R.string.label_task_progress_overdue, PROGRESS_GROUP_OVERDUE);
                break;
            }
            long date = modelT.getDate();
            if (date == 0) {
                addProgressGroup(groups, R.string.label_task_progress_undated, PROGRESS_GROUP_UNDATED);
                break;
            }
            // Comparisons use the day-truncated date. With today as T: T goes to today, T+1 to
            // tomorrow, T+2 through T+7 to week, T+8 through T+30 to month, and T+31 onward to
            // over month.
            date = Utils.truncateDate(date);
            if (date == Utils.getToday()) {
                addProgressGroup(groups, R.string.label_task_progress_due_today, PROGRESS_GROUP_DUE_TODAY );
            }
            else if (date == Utils.addDays(Utils.getToday(), 1)) {
                addProgressGroup(groups, R.string.label_task_progress_due_tomorrow, PROGRESS_GROUP_DUE_TOMORROW);
            }
            else if (date <= Utils.addDays(Utils.getToday(), 7)) {
                addProgressGroup(groups, R.string.label_task_progress_due_week, PROGRESS_GROUP_DUE_WEEK);
            }
            else if (date <= Utils.addDays(Utils.getToday(), 30)) {
                addProgressGroup(groups, R.string.label_task_progress_due_month, PROGRESS_GROUP_DUE_MONTH);
            }
            else { 
                addProgressGroup(groups, R.string.label_task_progress_over_month, PROGRESS_GROUP_OVER_MONTH);
            }
            break;
            
        // Undated tasks share the none group, which is given the string of Long.MAX_VALUE. Dated
        // tasks are grouped by their truncated day, so tasks at different times of the same day
        // share a group. That group is labeled with the weekday-year string and colored with
        // Utils.getDateColor.
        case GROUP_DATE: {
            TreeViewGroup.ItemGroup group;
            if (modelT.getDate() == 0) {
                group = mTree.getOrAddGroup(R.string.label_none, 1, 
                    0, "" + Long.MAX_VALUE);
            }
            else { 
                group = mTree.getOrAddGroup(Utils.dateToWeekDayYearStr(modelT.getDate()), 1, 
                    Utils.truncateDate(modelT.getDate()), "" + modelT.getDate());
                int color = Utils.getDateColor(modelT.getDate(), mPrefs);
                ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).colorize(
                    color, Utils.getContrastColor(color));
            }
            
            ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenu.ContextMenuInfo menuInfo) 
                        {
                            Context ctx = v.getContext();
                            // The date configurator receives this task's full date, not the
                            // truncated day used as the group id.
                            ActionMenu.createGroupHeaderContextMenu(ctx, menu,
                                modelT.getDate() == 0 ? ctx.getString(R.string.label_group_date) + ": " + 
                                    ctx.getString(R.string.label_none) : 
                                Utils.dateToWeekDayYearStr(modelT.getDate()), modelT.getDate(), 
                                false, true, new ActionMenu.ModelDateConfigurator(modelT.getDate())); 
                        }
                    }
                );
            
            groups.add(group);
            break;
        }            
            
        // GTD_STATUS_NONE uses the none group. Every other status uses its LABELS_GTD_STATUS entry
        // with the status as id, so the status must be a valid index into that array, including
        // for the menu title below.
        case GROUP_ACTION: {
            TreeViewGroup.ItemGroup group;
            if (modelT.getGtdStatus() == ModelTask.GTD_STATUS_NONE) {
                group = mTree.getOrAddGroup(R.string.label_none, 1, 
                    0, "" + Long.MAX_VALUE);
            }
            else { 
                group = mTree.getOrAddGroup(ModelTask.LABELS_GTD_STATUS[modelT.getGtdStatus()], 1, 
                    modelT.getGtdStatus(), "" + modelT.getGtdStatus());
            }
            
            ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenu.ContextMenuInfo menuInfo) 
                        {
                            Context ctx = v.getContext();
                            ActionMenu.createGroupHeaderContextMenu(ctx, menu, 
                                ctx.getString(R.string.label_group_action) + ": " + 
                                    ctx.getString(ModelTask.LABELS_GTD_STATUS[modelT.getGtdStatus()]), 
                                0, false, true, new ModelActionConfigurator(modelT.getGtdStatus()));
                        }
                    }
                );
            
            groups.add(group);
            break;
        }
            
        case GROUP_IMPORTANCE: {
            
            // An importance outside IMPORTANCE_UI_NONE..IMPORTANCE_UI_TOP is reset to
            // IMPORTANCE_UI_NORMAL and committed to the task table right here, so grouping by
            // importance can write to the database. The check also keeps the LABELS_IMPORTANCE
            // index below in range.
            if (modelT.getImportance() < ModelTask.IMPORTANCE_UI_NONE || modelT.getImportance() > ModelTask.IMPORTANCE_UI_TOP) {
                modelT.setImportance(ModelTask.IMPORTANCE_UI_NORMAL);
                mDb.mTblTask.commit(modelT);
            }
            // The string passed is 8 minus the importance. For example, importance 2 gives "6" and
            // importance 5 gives "3", so a higher importance produces a smaller string.
            final TreeViewGroup.ItemGroup group = mTree.getOrAddGroup(ModelTask.LABELS_IMPORTANCE[modelT.getImportance()], 1, 
                modelT.getImportance(), "" + (8 - modelT.getImportance()));
            int color = modelT.getImportanceColor(mPrefs);
            ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).colorize(
                color, Utils.getContrastColor(color));
            
            ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenu.ContextMenuInfo menuInfo) 
                        {
                            Context ctx = v.getContext();
                            ActionMenu.createGroupHeaderContextMenu(ctx, menu, 
                                ctx.getString(R.string.label_group_importance) + ": " + 
                                    ctx.getString(ModelTask.LABELS_IMPORTANCE[modelT.getImportance()]), 0, 
                                false, true, new ModelImportanceConfigurator(modelT.getImportance()));                            
                        }
                    }
                );
            groups.add(group);
            break;
        }
            
        // A context id of 0 skips the lookup. A nonzero id with no lookup row also lands in the
        // none group.
        case GROUP_CONTEXT: {
            final ModelLookup lookup = (modelT.getContextID() != 0) ?                     
                mDb.mTblLookup.get(modelT.getContextID()) : null;
            final TreeViewGroup.ItemGroup group;
            if (lookup == null) {
                group = mTree.getOrAddGroup(R.string.label_none, 1, 
                    0, Utils.MAX_STRING);
            }
            else {
                // Named contexts use the lookup's id and its value.
                group = mTree.getOrAddGroup(lookup.getValue(), 1, 
                    lookup.getId(), lookup.getValue());
            }
            
            ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenu.ContextMenuInfo menuInfo) 
                        {
                            Context ctx = v.getContext();
                            ActionMenu.createGroupHeaderContextMenu(ctx, menu, 
                                ctx.getString(R.string.label_group_context) + ": " + 
                                    (lookup == null ? ctx.getString(R.string.label_none) : lookup.getValue()), 
                                0, false, true, new ModelContextConfigurator(modelT.getContextID()));
                        }
                    }
                );
            groups.add(group);
            break;
        }
            
        // Categories are comma separated. An empty or null string becomes a single empty entry, so
        // the task lands in the none group. For example, "Work,Home" yields the groups "Work" and
        // "Home".
        case GROUP_CATEGORY: {
            String[] paCategories;
            if (TextUtils.isEmpty(modelT.getCategories())) {
                paCategories = new String[1];
                paCategories[0] = "";
            }
            else {
                paCategories = modelT.getCategories().split(",");
            }
            
            // One group per category; tasks without categories go to "none"
            int len = paCategories.length;
            for (int i = 0; i < len; i++) {
                final String category = paCategories[i];
                
                final TreeViewGroup.ItemGroup group;
                // A named category uses its hashCode as the group id and its name as the string.
                if (category.length() > 0) {                
                    group = mTree.getOrAddGroup(category, 1, 
                        category.hashCode(), category);
                }
                else { 
                    group = mTree.getOrAddGroup(R.string.label_none, 1, 
                        0, Utils.MAX_STRING);
                }
                
                if (category.length() > 0) {
                    // The header is colored only when the category exists in the category table
                    // and has a nonempty color, which is parsed with Utils.strToInt.
                    final ModelCategory catModel = mDb.mTblCategory.getCategoryByName(category);
                    if (catModel != null) {
                        String color = catModel.getColor();
                        if (color.length() != 0) {
                            ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).colorize(
                                Utils.strToInt(color), Utils.getContrastColor(Utils.strToInt(color)));
                        }
                    }
                }
                
                ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
                        new View.OnCreateContextMenuListener() {
                            @Override
                            public void onCreateContextMenu(ContextMenu menu, View v,
                                ContextMenu.ContextMenuInfo menuInfo) 
                            {
                                Context ctx = v.getContext();
                                ActionMenu.createGroupHeaderContextMenu(ctx, menu, 
                                    ctx.getString(R.string.label_group_category) + ": " + 
                                        (category.length() == 0 ? ctx.getString(R.string.label_none) : category), 
                                    0, false, true, new ModelCategoryConfigurator(category));
                            }
                        }
                    );
                groups.add(group);
            }
            break;
        }
        
        // Folder grouping follows context grouping, but it uses the task's project id.
        case GROUP_FOLDER: {
            final ModelLookup lookup = (modelT.getProjectID() != 0) ?                     
                mDb.mTblLookup.get(modelT.getProjectID()) : null;
            TreeViewGroup.ItemGroup group;
            if (lookup == null) {
                group = mTree.getOrAddGroup(R.string.label_none, 1, 
                    0, Utils.MAX_STRING);
            }
            else {
                group = mTree.getOrAddGroup(lookup.getValue(), 1, 
                    lookup.getId(), lookup.getValue());
            }
            ((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                            ContextMenu.ContextMenuInfo menuInfo) 
                        {
                            Context ctx = v.getContext();
                            ActionMenu.createGroupHeaderContextMenu(ctx, menu, 
                                ctx.getString(R.string.label_group_folder) + ": " + 
                                    (lookup == null ? ctx.getString(R.string.label_none) : lookup.getValue()), 
                                0, false, true, new ModelFolderConfigurator(modelT.getProjectID()));
                        }
                    }
                );
            groups.add(group);
            break;
        }
        } 
        return groups;
    }
    
    /**
     * Queries tasks by completion state. It keeps only rows that pass privacy, are not templates,
     * and pass both the status filter and the category filter, then returns them sorted with
     * sortList.
     */
    private Vector<ModelTask> getWithCurrentFilter()
    {
        Vector<ModelTask> list = new Vector<ModelTask>();
        
        StatusFilterInfo filter = getStatusFilter();
        
        // Initialize selection string
        StringBuilder sbWhere = new StringBuilder();
        
        // Build the WHERE part        
        if (filter.getFilter() == ModelTask.FILTER_COMPLETED ||
            filter.getFilter() == ModelTask.FILTER_COMPLETED_TODAY) 
        {
            // The completed filters fetch only tasks whose progress is 100.
            sbWhere.append("progress = 100");
        }
        else {
            // also include the task that was just completed
            sbWhere.append("progress != 100 OR task_id = " + TableTask.getJustCompletedTask());
        }
        
        // Query the tasks
        Cursor crsrTask = mDb.mTblTask.getList(ProviderTask.ALL_FIELDS, sbWhere.toString(), null);
        
        // A null cursor leaves the list empty.
        if (crsrTask != null) {
            
            if (crsrTask.moveToFirst()) {
                do {
                    // An interrupt stops reading rows. The rows gathered so far are still sorted
                    // and returned, and the cursor is still closed.
                    if (Thread.currentThread().isInterrupted()) break;
                    
                    // Create the model from the current row
                    ModelTask modelT = new ModelTask(crsrTask);
                    // The privacy and template checks run before the filter checks.
                    if (modelT.checkPrivacy(mPrefs) && !modelT.isTemplate()) {                        
                        if (modelT.checkWithFilter(mPrefs, getStatusFilter()) && mCategoryFilter.check(modelT.getCategories())) {
                            list.add(modelT);    
                        }
                    }
                } while (crsrTask.moveToNext());
            }
            crsrTask.close();
        }
        
        mDb.mTblTask.sortList(list, true);
        
        return list;
    }
    
    /**
     * Prefills a new task with values implied by the current status filter: no dates for undated,
     * the filter's status value as project id or context id for projects and contexts, starred for
     * starred, or next-action status for actions. Each check is independent, and other models are
     * left unchanged.
     */
    @Override
    public void adjustNewItem(BaseModel model) 
    {
        if (model instanceof ModelTask) {
            
            if (getStatusFilter().getFilter() == ModelTask.FILTER_UNDATED) {
                ((ModelTask)model).setDateStart(0);
                ((ModelTask)model).setDateEnd(0);
            }
            if (getStatusFilter().getFilter() == ModelTask.FILTER_PROJECTS) {
                ((ModelTask)model).setProjectID(getStatusFilter().getStatus());
            }
            if (getStatusFilter().getFilter() == ModelTask.FILTER_CONTEXTS) {
                ((ModelTask)model).setContextID(getStatusFilter().getStatus());
            }
            if (getStatusFilter().getFilter() == ModelTask.FILTER_STARRED) {
                ((ModelTask)model).setStarred(true);
            }
            if (getStatusFilter().getFilter() == ModelTask.FILTER_ACTIONS) {
                ((ModelTask)model).setGtdStatus(ModelTask.GTD_STATUS_NEXT_ACTION);
            }
        }
    }
    
    @Override
    public boolean supportsToggle()
    {
        return true;
    }

    /**
     * Counts the expanded and collapsed header groups and then sets all of them the same way:
     * expand only when collapsed groups outnumber expanded ones. Example: 2 expanded and 2
     * collapsed is a tie, so all of them collapse.
     */
    public void expandCollapseAll()
    {
        // Determine state of groups
        int collapsed = 0;
        int expanded = 0;
        for (TreeViewGroup.ItemGroup group : mTree.getGroups()) {
            if (group.getHeaderView() == null) continue;
            if (group.isExpanded()) {
                expanded ++;
            }
            else {
                collapsed++;
            }
        }
        
        boolean expand = collapsed > expanded;
        for (TreeViewGroup.ItemGroup group : mTree.getGroups()) {
            if (group.getHeaderView() == null) continue;
            group.setExpanded(expand);
        }
        // commit is called after the states change, as fillData does after building the tree.
        mTree.commit();
    }
    
    @Override
    public void addMenuItems(Menu menu)
    {
        menu.add(0, 102, 0, R.string.menu_new_task).setIcon(android.R.drawable.ic_menu_add);
    }

    @Override
    public void addShowHideCompletedMenuItems(Menu menu)
    {
        // Nothing to do
    }
    
    /**
     * Toggles the grouping selector. When the tree has been measured, it slides the tree and the
     * selector over GROUP_CONTROL_ANIMATION ms and leaves the visibility flip to mGroup's
     * onAnimationEnd. When the tree height is 0, it changes the visibility at once.
     */
    public void showGroupSelector() 
    {       
        if (mGroup.getVisibility() == View.GONE) {
            if (mTree.getMeasuredHeight() != 0) {
                // mGroup is measured at the tree's exact width, with its height bounded only by
                // Integer.MAX_VALUE, so its height is known before it is shown.
                mGroup.measure(View.MeasureSpec.makeMeasureSpec(mTree.getMeasuredWidth(), View.MeasureSpec.EXACTLY), 
                    View.MeasureSpec.makeMeasureSpec(0x7FFFFFFF, View.MeasureSpec.AT_MOST));
                
                // The tree slides down by the selector's height while the selector slides in from
                // one height above its final place.
                TranslateAnimation animTree = new TranslateAnimation(0.0f, 0.0f, 0.0f, mGroup.getMeasuredHeight());
                animTree.setDuration(GROUP_CONTROL_ANIMATION);

                TranslateAnimation animGroup = new TranslateAnimation(0.0f, 0.0f, -mGroup.getMeasuredHeight(), 0.0f);
                animGroup.setDuration(GROUP_CONTROL_ANIMATION);

                mTree.startAnimation(animTree);
                mGroup.setAnimation(animGroup);
                mViewInAnimation = mGroup;
            }
            else {
                mGroup.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (mTree.getMeasuredHeight() != 0) {                
                // Hiding moves both views up by the selector's measured height.
                TranslateAnimation animTree = new TranslateAnimation(0.0f, 0.0f, 0.0f, -mGroup.getMeasuredHeight());
                animTree.setDuration(GROUP_CONTROL_ANIMATION);

                TranslateAnimation animGroup = new TranslateAnimation(0.0f, 0.0f, 0.0f, -mGroup.getMeasuredHeight());
                animGroup.setDuration(GROUP_CONTROL_ANIMATION);

                mTree.startAnimation(animTree);
                mGroup.setAnimation(animGroup);
                mViewInAnimation = mGroup;
            }
            else {
                mGroup.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void addMenuItemsToTheEnd(Menu menu) 
    {
        menu.add(0, 305, 0, R.string.menu_delete_completed).setIcon(android.R.drawable.ic_menu_delete);
    }

    /**
     * Adds the helper menu only for the content view itself, and only when no other items have
     * been added to the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo)
    {        
        if ((v == mContentView) && (menu.size() == 0)) {          
            ActionMenu.createHelperContextMenu(getContext(), menu);
        }
    }
    
    /**
     * The context is cast to MainActivity, so any other context would throw ClassCastException. A
     * new task is created for getCurrentDay.
     */
    @Override
    public void onClick(View v)
    {
        if (v == mFilterSelector) {
            ((MainActivity)getContext()).showStatusFilter();
        }
        else if (v == mButtonNewTask) {
            ActionTask.newTask(getContext(), ((MainActivity)getContext()).getDb(), getCurrentDay());
        }
    }

    /**
     * A new grouping resets the expanded states and reloads through fillData. The mode is not
     * saved here; setStatusFilter saves it on the next filter change once data has been filled.
     */
    @Override
    public void selectionChanged(View view, int newValue)
    {
        mGroupMode = newValue;
        
        mResetGroups = true;
        fillData();
    }
    
    // Custom model configurators
    public static class ModelActionConfigurator implements ActionMenu.ModelConfigurator {
        /**
         * Each configurator holds one group value and, in configure, writes it to a ModelTask.
         * Other model types are left unchanged.
         */
        int mAction;
        public ModelActionConfigurator(int action) { mAction = action; }
        public void configure(BaseModel model) {
            if (model instanceof ModelTask) {
                ((ModelTask)model).setGtdStatus(mAction);
            }
        }
    };    
 
    /**
     * Writes the header's importance, which getGroupForModel has already brought into range.
     */
    public static class ModelImportanceConfigurator implements ActionMenu.ModelConfigurator {
        int mImportance;
        public ModelImportanceConfigurator(int imp) { mImportance = imp; }
        public void configure(BaseModel model) {
            if (model instanceof ModelTask) {
                ((ModelTask)model).setImportance(mImportance);
            }
        }
    };
    
    /**
     * Writes the project id taken from the task whose header menu was built last.
     */
    public static class ModelFolderConfigurator implements ActionMenu.ModelConfigurator {
        long mProjectId;
        public ModelFolderConfigurator(long project) { mProjectId = project; }
        public void configure(BaseModel model) {
            if (model instanceof ModelTask) {
                ((ModelTask)model).setProjectID(mProjectId);
            }
        }
    };

    /**
     * Writes the context id taken from the task whose header menu was built last.
     */
    public static class ModelContextConfigurator implements ActionMenu.ModelConfigurator {
        long mContextId;
        public ModelContextConfigurator(long context) { mContextId = context; }
        public void configure(BaseModel model) {
            if (model instanceof ModelTask) {
                ((ModelTask)model).setContextID(mContextId);
            }
        }
    };
 
    /**
     * Sets a new task's start and end dates to one day inside the picked progress bucket: overdue
     * is yesterday, then today, tomorrow, +3, +15 and +31 days, and undated is 0.
     */
    public static class ModelProgressConfigurator implements ActionMenu.ModelConfigurator {
        int mProgress;
        public ModelProgressConfigurator(int progress) { mProgress = progress; }
        public void configure(BaseModel model) {
            if (model instanceof ModelTask) {
                long curTime = Utils.getToday();
                // -1 marks an unknown progress index, which leaves the dates untouched. 0 is a
                // real value here and means undated.
                long newTime = -1;
                switch (mProgress) {
                case PROGRESS_GROUP_OVERDUE: 
                    newTime = Utils.addDays(curTime, -1); 
                    break;
                case PROGRESS_GROUP_DUE_TODAY: 
                    newTime = curTime;
                    break;
                case PROGRESS_GROUP_DUE_TOMORROW: 
                    newTime = Utils.addDays(curTime, 1); 
                    break;
                case PROGRESS_GROUP_DUE_WEEK: 
                    // Each offset lands in its own bucket under getGroupForModel: +3 is within 7
                    // days, +15 is within 30 days, and +31 is beyond 30 days.
                    newTime = Utils.addDays(curTime, 3);
                    break; 
                case PROGRESS_GROUP_DUE_MONTH: 
                    newTime = Utils.addDays(curTime, 15);
                    break;
                case PROGRESS_GROUP_OVER_MONTH: 
                    newTime = Utils.addDays(curTime, 31); 
                    break;
                case PROGRESS_GROUP_UNDATED: 
                    newTime = 0; 
                    break;
                }
                
                if (newTime != -1) {
                    ((ModelTask)model).setDateStart(newTime);
                    ((ModelTask)model).setDateEnd(newTime);
                }
            }
        }
    };
    
    /**
     * Replaces the whole categories string with this single category. The none group passes an
     * empty string.
     */
    public static class ModelCategoryConfigurator implements ActionMenu.ModelConfigurator {
        String mCategory;
        public ModelCategoryConfigurator(String category) { mCategory = category; }
        public void configure(BaseModel model) {
            if (model instanceof ModelTask) {
                ((ModelTask)model).setCategories(mCategory);
            }
        }
    };

}
