/*
 * Task editor screen built on BaseEdit: getModel or restoreModel produces a single ModelTask,
 * createController wraps it in a ControllerTaskEdit, and commitModel writes the recurrence and the
 * task back through mDb. The recurrence model lives in the controller, so reload, saveModel and
 * restoreModel carry it across controller rebuilds and saved-state bundles. The options menu and
 * the tablet "more" button both dispatch to configureView, toggleOptional, copy and
 * saveAsTemplate. Results from template selection and from save-as-template naming come back
 * through onActivityResult.
 */
package net.ixsaza.pocketinformant.editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.SingleValueEnterActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerTaskEdit;
import net.ixsaza.pocketinformant.controller.utils.EditFieldsConfigurator;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.dialog.ButtonDialog;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TaskEdit extends BaseEdit {

    /**
     * Recurrence read back from saved state by restoreModel; it is handed to the next controller
     * only while recurRestored is set.
     */
    ModelRecur recurModel;
    /**
     * Set by restoreModel and cleared by createController, so a restored recurrence, even a null
     * one, is applied to exactly one controller.
     */
    boolean recurRestored = false;
    /**
     * Task progress when the editor loaded it; commitModel compares against it so completion is
     * only triggered when progress newly reaches 100.
     */
    int mInitialProgress;
    /**
     * True when editing a template; read from the "templateMode" extra or from the saved bundle.
     */
    boolean mTemplate;
    boolean mTemplatesPresent;
    LinearLayout mButtonsContainer;
    /**
     * Whether the controller also shows optional fields; flipped by toggleOptional.
     */
    boolean mAllFields = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTemplatesPresent = mDb.mTblTask.isTemplatesPresent();
    }

    @Override
    boolean isObservedTable(String tableName) {
        // Only changes to "TableTask" are treated as relevant to this editor.
        return tableName.equals("TableTask");
    }

    @Override
    void reload() {
        // The recurrence is read from the current controller before super.reload and set on
        // mController afterwards, so edits to it survive the reload.
        ModelRecur recur = ((ControllerTaskEdit) mController).getRecurModel();
        super.reload();
        ((ControllerTaskEdit) mController).setRecurModel(recur);
    }

    @Override
    void initContent(boolean bFirst) {
        Button moreButton = null;
        // Only tablet hardware gets the floating "more" button; elsewhere moreButton stays null
        // and onPrepareOptionsMenu offers the same commands.
        if (Utils.isTabletHardware())
        {
            moreButton = FloatingButtonsLayout.initButton(TaskEdit.this, 0, android.R.drawable.ic_menu_more, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Entries mirror onPrepareOptionsMenu: 0 is passed as the label where that
                    // menu omits the item, that is configure view in template mode, the
                    // optional-fields toggle when the stored visibility equals the defaults, and
                    // copy for a new task.
                    AppPreferences.PreferenceBooleanHashtable vis = new AppPreferences.PreferenceBooleanHashtable(mPrefs.getString("TaskVisibleFields_7"), ControllerTaskEdit.getDefaultVisibility());
                    AppPreferences.PreferenceBooleanHashtable vDefault = ControllerTaskEdit.getDefaultVisibility();
                    ButtonDialog.show(v.getContext(), v.getContext().getString(R.string.title_more_commands),
                            new int[]{mTemplate ? 0 : R.string.menu_configure_view,
                                    vis.equals(vDefault) ? 0 : mAllFields ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields,
                                    isNew(mModel) ? 0 : R.string.menu_copy, R.string.menu_save_as_template},
                            new int[]{mTemplate ? 0 : R.drawable.configure_view,
                                    R.drawable.toggle_fields, android.R.drawable.ic_menu_edit, R.drawable.apply_template},
                            new Runnable[]{new Runnable(){@Override public void run() {configureView();}}, new Runnable(){@Override public void run() {toggleOptional();}},
                                    new Runnable(){@Override public void run() {copy();}}, new Runnable(){@Override public void run() {saveAsTemplate();}} });
                }
            });
        }
        super.initContent(bFirst, moreButton);
    }

    @Override
    BaseController createController(boolean bFirst) {
        // The controller is built on the only task in mModel plus the current template and
        // all-fields flags.
        ControllerTaskEdit controller = new ControllerTaskEdit(this, mDb, (ModelTask)mModel.elementAt(0), mTemplate, mAllFields);
        // Hand over the recurrence restored from saved state, then clear the flag so later
        // rebuilds do not reapply it.
        if (recurRestored)
            controller.setRecurModel(recurModel);
        recurRestored = false;
        // Prefill happens only on the first build for a new task: a copy source in mCopyFromId
        // wins over the default template, and the default template is skipped in template mode and
        // applied only if the stored id still loads a task marked as a template.
        if (bFirst)
        {
            if (isNew(mModel))
            {
                if (mCopyFromId != 0)
                {
                    ModelTask source = mDb.mTblTask.get(mCopyFromId);
                    controller.applyTemplate(source);
                }
                else if (!mTemplate && mPrefs.getLong("TemplateDefaultTask") != 0)
                {
                    ModelTask template = mDb.mTblTask.get(mPrefs.getLong("TemplateDefaultTask"));
                    if (template != null && template.isTemplate())
                        controller.applyTemplate(template);
                }
            }
        }
        return controller;
    }

    @Override
    Vector<BaseModel> getModel(Bundle extras, boolean bOriginal)
    {
        // Lookup order: a non-zero "rowId" loads the stored task, otherwise a
        // "taskTemporaryStorage" bundle builds one, otherwise an empty ModelTask is used; a lookup
        // returning null also falls back to an empty task.
        ModelTask model = new ModelTask();
        long lId;
        if (extras != null)
        {
            if ((lId=extras.getLong("rowId")) != 0)
                model = mDb.mTblTask.get(lId);
            else if (extras.getBundle("taskTemporaryStorage") != null)
                model = new ModelTask(extras.getBundle("taskTemporaryStorage"));

            // Template mode and initial progress are recorded only when building the working
            // model, not the original copy.
            if (!bOriginal)
                mTemplate = extras.getBoolean("templateMode");

            if (model == null)
                model = new ModelTask();
        }
        if (!bOriginal)
            mInitialProgress = model.getProgress();
        Vector<BaseModel> retVal = new Vector<BaseModel>();
        retVal.add(model);
        return retVal;
    }

    @Override
    BaseModel restoreModel(Bundle saved, boolean bOriginal)
    {
        // On the working-model restore, recurModel is reset and recurRestored set even without a
        // "recurTemporaryStorage" entry, so the next createController then passes null to
        // setRecurModel.
        if (!bOriginal)
        {
            recurModel = null;
            recurRestored = true;
            if (saved.containsKey("recurTemporaryStorage"))
            {
                recurModel = new ModelRecur(saved.getBundle("recurTemporaryStorage"));
            }
        }
        return new ModelTask(saved);
    }

    @Override
    void restoreExtraInfo(Bundle saved)
    {
        mTemplate = saved.getBoolean("templateMode");
    }

    @Override
    int getNewTitle()
    {
        return R.string.title_task_new;
    }


    @Override
    int getEditTitle()
    {
        return R.string.title_task_edit;
    }

    @Override
    int getSaveChangesTitle()
    {
        return R.string.title_task_modified;
    }

    @Override
    void saveModel(Bundle outState)
    {
        super.saveModel(outState);
        // The recurrence goes into its own bundle under "recurTemporaryStorage" only when present;
        // restoreModel looks for that key.
        ModelRecur recur = ((ControllerTaskEdit)mController).getRecurModel();
        if (recur != null)
        {
            Bundle dest = new Bundle();
            recur.save(dest);
            outState.putBundle("recurTemporaryStorage", dest);
        }
        outState.putBoolean("templateMode", mTemplate);
    }

    @Override
    void commitModel() {
        ModelTask task = (ModelTask)mModel.elementAt(0);
        ModelRecur recur = ((ControllerTaskEdit)mController).getRecurModel();
        if (recur != null)
        {
            recur.setPatternDateStart(task.getDate());
            mDb.mTblRecur.commit(recur);
            task.setRecurId(null, recur.getId());
        }
        // With no recurrence the task's recur link is set to 0.
        if (recur == null)
            task.setRecurId(null, 0L);

        // A template with a null or empty name gets the default no-name label.
        if (mTemplate && (task.getTemplateName() == null || task.getTemplateName().length() == 0))
            task.setTemplateName(getString(R.string.label_template_no_name));

        task.modify();
        mDb.mTblTask.commit(task);
        // After the task is committed the recurrence is committed again with the task as its
        // parent.
        if (recur != null)
        {
            recur.setParent(task);
            mDb.mTblRecur.commit(recur);
        }

        // Example: a task loaded at 40 and saved at 100 gets progress reset to 0 and is passed to
        // ActionTask.completeTask; one loaded at 100 and saved at 100 is left as is, as are
        // templates.
        if (!task.isTemplate() && task.getProgress() == 100 && mInitialProgress != 100) {
            task.setProgress(0);
            ActionTask.completeTask(this, mDb, task, false);
        }
    }


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt on every prepare from the current state; ids 502, 503, 405 and 507
        // match the cases in onOptionsItemSelected.
        menu.clear();
        if (!mTemplate)
		    menu.add(0, 502, 0, R.string.menu_configure_view).setIcon(R.drawable.configure_view);
        AppPreferences.PreferenceBooleanHashtable v = new AppPreferences.PreferenceBooleanHashtable(mPrefs.getString("TaskVisibleFields_7"), ControllerTaskEdit.getDefaultVisibility());
        AppPreferences.PreferenceBooleanHashtable vDefault = ControllerTaskEdit.getDefaultVisibility();
        if (!v.equals(vDefault))
		    menu.add(0, 503, 0, mAllFields ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields).setIcon(R.drawable.toggle_fields);

        if (!isNew(mModel))
            menu.add(0, 405, 0, R.string.menu_copy).setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, 507, 0, R.string.menu_save_as_template).setIcon(R.drawable.apply_template);

        return true;
	}

	public void configureView()
	{
        // The configurator edits the "TaskVisibleFields_7" preference and is given reload as its
        // callback.
        EditFieldsConfigurator.show(TaskEdit.this, "TaskVisibleFields_7", ControllerTaskEdit.getConfigureKeys(), ControllerTaskEdit.getConfigureLabels(), new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
	}

	public void toggleOptional()
    {
        // reload follows so the editor is rebuilt with the new flag.
        mAllFields = !mAllFields;
        reload();
    }

    public void copy()
    {
        // After starting the copy, this editor closes with RESULT_CANCELED without saving.
        ActionModel.copyItem(TaskEdit.this, mModel.elementAt(0));
        setResult(RESULT_CANCELED);
        finish();
    }

    public void saveAsTemplate()
    {
        // The template name is asked for in SingleValueEnterActivity; its result arrives under
        // request code 700.
        Intent i = new Intent(TaskEdit.this, SingleValueEnterActivity.class);
        i.putExtra("labelId", R.string.label_task_template);
        startActivityForResult(i, 700);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            long id;
            ModelTask model;
            // 500 applies a chosen template if its id still loads a template and reloads; 700
            // saves the edits, stores a template from the task and recurrence under the entered
            // name, and closes only if the controller reports no changes against mOriginalModel.
            switch (requestCode) {
                case 500:
                    id = data.getExtras().getLong("templateId");
                    model = mDb.mTblTask.get(id);
                    if (model != null && model.isTemplate())
                    {
                        ((ControllerTaskEdit)mController).applyTemplate(model);
                        reload();
                    }
                    break;
                case 700:
                    String value = data.getExtras().getString("value");
                    save();
                    ActionModel.saveAsTemplate(mDb, mModel.elementAt(0), ((ControllerTaskEdit)mController).getRecurModel(), value);
                    if (!mController.isModified(mOriginalModel))
                        finish();
                    break;
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled ids return true; any other item is left to the base class.
		boolean bRet = true;
		
		switch (item.getItemId())
		{
		case 502:
            configureView();
			break;

        case 503:
            toggleOptional();
            break;

        case 405:
            copy();
            break;

        case 507:
            saveAsTemplate();
            break;

		default:
			bRet = super.onOptionsItemSelected(item);
		}
		
		return bRet;

	}
}
