/*
 * A toolbar for a multi-item selection of tasks, events and contacts, with a delete button, a
 * second button that changes with the selection, a quick-edit button and a summary title. update()
 * must run before any button is used, because the click handlers read the selection and the
 * per-kind counts that only update() sets. update() also picks the second button's label and
 * visibility. Quick edit sends the mix of kinds to one of four menu builders, each giving
 * ButtonDialog parallel arrays of string ids and runnables. On non-tablet hardware the second
 * button stays hidden and its action becomes the first menu entry.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionCalendar;
import net.ixsaza.pocketinformant.actions.ActionCategory;
import net.ixsaza.pocketinformant.actions.ActionContact;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controls.dialog.ButtonDialog;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ModelMultiselectToolbar extends LinearLayout {

    /**
     * The current selection, replaced on each update() and read by every click handler and menu
     * runnable.
     */
    Vector<BaseModel> mModels;
    MainDbInterface mDb;
    /**
     * True unless a selected task is completed, so a single completed task switches both the
     * second button and the first task-menu entry to marking tasks incomplete.
     */
    boolean mModeComplete;
    /**
     * True unless a selected task or contact is starred; events never change it.
     */
    boolean mModeSetStarred;
    /**
     * Per-kind counts from the last update(); every dispatch below chooses its branch from which
     * of these are zero.
     */
    int mTasks;
    int mEvents;
    int mContacts;
    TextView mTitle;
    Button mSecondButton;

    /**
     * Builds the layout once with three buttons in a row above the title; the selection arrives
     * later through update().
     */
    public ModelMultiselectToolbar(Context ctx, MainDbInterface db) {
        super(ctx);

        mDb = db;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        Button deleteButton = FloatingButtonsLayout.initButton(ctx, R.string.menu_delete, android.R.drawable.ic_menu_delete, new View.OnClickListener() {
            public void onClick(View v) {
                ActionModel.deleteItems(mDb, mModels);
            }
        });

        // The second button is created without an icon because its text is replaced in update() to
        // suit the selection.
        mSecondButton = FloatingButtonsLayout.initButton(ctx, R.string.button_complete, 0, new View.OnClickListener() {
            public void onClick(View v) {
                // Same branch order as the label logic in update(): tasks only completes or
                // uncompletes, any events with no contacts (tasks allowed) moves to a date,
                // contacts only sets groups; mixes with contacts do nothing.
                if (mTasks != 0 && mEvents == 0 && mContacts == 0) {
                    ActionTask.completeTasks(mDb, mModels, mModeComplete);
                } else if (mEvents != 0 && mContacts == 0) {
                    ActionModel.moveItems(mDb, mModels);
                } else if (mTasks == 0 && mEvents == 0 && mContacts != 0) {
                    ActionContact.setGroups(getContext(), mModels);
                }
            }
        });

        Button quickEditButton = FloatingButtonsLayout.initButton(ctx, R.string.button_quick_edit, android.R.drawable.ic_menu_edit, new View.OnClickListener() {
            public void onClick(View v) {
                // Mixes that include contacts with another kind, or an empty selection, match no
                // branch and open no menu.
                if (mTasks != 0 && mEvents == 0 && mContacts == 0) {
                    showTaskMenu();
                } else if (mTasks == 0 && mEvents != 0 && mContacts == 0) {
                    showEventMenu();
                } else if (mTasks == 0 && mEvents == 0 && mContacts != 0) {
                    showContactMenu();
                } else if (mTasks != 0 && mEvents != 0 && mContacts == 0) {
                    showTaskEventMenu();
                }
            }
        });

        Button[] b = { deleteButton, mSecondButton, quickEditButton };

        LinearLayout buttonLayout = new LinearLayout(ctx);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.setLayoutParams(p);
        for (int i = 0; i < b.length; i++) {
            // Any null that initButton returns is left out of the row.
            if (b[i] != null) {
                // Equal weight of 1.0 makes the visible buttons share the row width evenly; a GONE
                // button takes no share.
                LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                b[i].setLayoutParams(lp);
                buttonLayout.addView(b[i]);
            }
        }

        // On phones the second button's action is offered as the first quick-edit menu entry
        // instead.
        if (!Utils.isTabletHardware()) {
            mSecondButton.setVisibility(View.GONE);
        }

        addView(buttonLayout);

        mTitle = new TextView(ctx);
        // A single space gives the title a text line of height before the first update().
        mTitle.setText(" ");
        mTitle.setTextColor(Color.WHITE);
        mTitle.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams p2 = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mTitle.setLayoutParams(p2);
        mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mTitle);

        setPadding(Utils.scale(3), Utils.scale(3), Utils.scale(3), Utils.scale(3));

        int colors[] = { 0xff666666, 0xff333333 };
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        setBackgroundDrawable(background);
    }

    /**
     * Recounts the selection from scratch, so the flags and counts only reflect the vector passed
     * in this call.
     */
    public void update(Vector<BaseModel> vModels) {
        mModels = vModels;

        mTasks = 0;
        mEvents = 0;
        mContacts = 0;

        mModeComplete = true;
        mModeSetStarred = true;

        // Items of any other BaseModel type are not counted and change no flag.
        for (BaseModel m : mModels) {
            if (m instanceof ModelTask) {
                mTasks++;
                if (((ModelTask)m).isCompleted() && mModeComplete) {
                    mModeComplete = false;
                }
                if ((((ModelTask)m).getStarred()) && mModeSetStarred) {
                    mModeSetStarred = false;
                }
            } else if (m instanceof ModelContact) {
                mContacts++;
                if (((ModelContact)m).isStarred() && mModeSetStarred) {
                    mModeSetStarred = false;
                }
            } else if (m instanceof ModelEvent) {
                mEvents++;
            }
        }

        // For example 2 tasks and 1 event gives the formatted plural task label, ", ", the
        // singular event label, a space and label_selected; an empty selection leaves the title
        // empty.
        StringBuffer selection = new StringBuffer();
        if (mTasks > 0) {
            if (mTasks == 1) {
                selection.append(getContext().getString(R.string.label_selected_task));
            } else {
                selection.append(String.format(getContext().getString(R.string.label_selected_tasks), mTasks));
            }
        }
        if (mEvents > 0) {
            if (selection.length() > 0) {
                selection.append(", ");
            }
            if (mEvents == 1) {
                selection.append(getContext().getString(R.string.label_selected_event));
            } else {
                selection.append(String.format(getContext().getString(R.string.label_selected_events), mEvents));
            }
        }
        if (mContacts > 0) {
            if (selection.length() > 0) {
                selection.append(", ");
            }
            if (mContacts == 1) {
                selection.append(getContext().getString(R.string.label_selected_contact));
            } else {
                selection.append(String.format(getContext().getString(R.string.label_selected_contacts), mContacts));
            }
        }
        if (selection.length() > 0) {
            selection.append(" ");
            selection.append(getContext().getString(R.string.label_selected));
        }
        mTitle.setText(selection.toString());

        // Shown again on tablets because an earlier update may have hidden it in the final else
        // branch.
        if (Utils.isTabletHardware()) {
            mSecondButton.setVisibility(View.VISIBLE);
        }
        if (mTasks != 0 && mEvents == 0 && mContacts == 0) {
            // Example: three tasks with one completed leave mModeComplete false, so the label
            // reads incomplete and a click passes false to completeTasks.
            mSecondButton.setText(mModeComplete ? R.string.button_complete : R.string.button_incomplete);
        } else if (mEvents != 0 && mContacts == 0) {
            mSecondButton.setText(R.string.menu_move_to_date);
        } else if (mTasks == 0 && mEvents == 0 && mContacts != 0) {
            mSecondButton.setText(R.string.menu_set_groups);
        } else {
            mSecondButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the task quick-edit menu; the eleven ids here and the eleven runnables below are
     * matched by position, so an entry must be added or moved in both arrays together.
     */
    void showTaskMenu() {
        // Tasks that have children are offered no set-parent entry.
        boolean hasChildren = mDb.mTblTask.hasChildren(mModels);
        // Hidden entries stay 0 so every id keeps the index of its runnable
        int nId[] = new int[11];
        int nIndex = 0;

        // A tablet already shows complete on the second button, so this first entry is hidden
        // there.
        nId[nIndex++] = Utils.isTabletHardware() ? 0 : (mModeComplete ? R.string.button_complete : R.string.button_incomplete);
        nId[nIndex++] = R.string.menu_move_to_date;
        boolean hasDate = false;
        // Clear date appears only when at least one selected task has a non-zero date; non-task
        // items are skipped.
        for (Enumeration<BaseModel> e = mModels.elements(); e.hasMoreElements(); ) {
            BaseModel m = e.nextElement();
            if (m instanceof ModelTask
                    && ((ModelTask)m).getDate() != 0) {
                hasDate = true;
            }
        }
        nId[nIndex++] = hasDate ? R.string.menu_clear_date : 0;
        // Label and action both follow mModeSetStarred: if nothing is starred it sets the star,
        // otherwise it clears it on the selection.
        nId[nIndex++] = mModeSetStarred ? R.string.menu_set_starred : R.string.menu_clear_starred;
        nId[nIndex++] = R.string.menu_set_categories;
        nId[nIndex++] = R.string.menu_set_calendar;
        nId[nIndex++] = R.string.menu_set_importance;
        nId[nIndex++] = hasChildren ? 0 : R.string.menu_set_parent;
        nId[nIndex++] = R.string.menu_set_project;
        nId[nIndex++] = R.string.menu_set_context;
        nId[nIndex++] = R.string.menu_set_action;

        // The dialog title reuses the summary text built by the last update().
        String titleStr = mTitle.getText().toString();

        Runnable[] onClick = new Runnable[] {
            new Runnable() {
                public void run() {
                    ActionTask.completeTasks(mDb, mModels, mModeComplete);
                }
            },
            new Runnable() {
                public void run() {
                    ActionModel.moveItems(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionTask.clearDate(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionModel.setStarred(mDb, mModels, mModeSetStarred);
                }
            },
            new Runnable() {
                public void run() {
                    ActionCategory.setCategories(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    // Preferences are built when the entry is clicked rather than when the menu
                    // opens.
                    AppPreferences appPrefs = new AppPreferences(getContext(), false);
                    ActionCalendar.setCalendar(appPrefs, mDb, mModels, null);
                }
            },
            new Runnable() {
                public void run() {
                    ActionTask.setImportance(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionTask.setParent(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionTask.setProject(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionTask.setContext(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionTask.setAction(mDb, mModels);
                }
            }
        };

        ButtonDialog.show(getContext(), titleStr, nId, null, onClick);
    }

    /**
     * Menu for a selection made only of events; the three ids line up by index with the three
     * runnables.
     */
    void showEventMenu() {
        int nId[] = new int[3];
        int nIndex = 0;

        // On tablets the move-to-date entry is hidden because the second button already moves
        // events.
        nId[nIndex++] = Utils.isTabletHardware() ? 0 : R.string.menu_move_to_date;
        nId[nIndex++] = R.string.menu_set_categories;
        nId[nIndex++] = R.string.menu_set_calendar;

        String titleStr = mTitle.getText().toString();

        Runnable[] onClick = new Runnable[] {
            new Runnable() {
                public void run() {
                    ActionModel.moveItems(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionCategory.setCategories(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    AppPreferences appPrefs = new AppPreferences(getContext(), false);
                    ActionCalendar.setCalendar(appPrefs, mDb, mModels, null);
                }
            }
        };

        ButtonDialog.show(getContext(), titleStr, nId, null, onClick);
    }

    /**
     * Menu for a selection made only of contacts; the star entry uses the same set-or-clear rule
     * as the task menu.
     */
    void showContactMenu() {
        int nId[] = new int[3];
        int nIndex = 0;

        // On tablets set groups is already on the second button, so this entry is hidden.
        nId[nIndex++] = Utils.isTabletHardware() ? 0 : R.string.menu_set_groups;
        nId[nIndex++] = R.string.menu_set_account;
        nId[nIndex++] = mModeSetStarred ? R.string.menu_set_starred : R.string.menu_clear_starred;

        String titleStr = mTitle.getText().toString();

        Runnable[] onClick = new Runnable[] {
            new Runnable() {
                public void run() {
                    ActionContact.setGroups(getContext(), mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionContact.setAccount(getContext(), mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionModel.setStarred(mDb, mModels, mModeSetStarred);
                }
            }
        };

        ButtonDialog.show(getContext(), titleStr, nId, null, onClick);
    }

    /**
     * Used for a mix of tasks and events without contacts, so it offers only actions that apply to
     * both kinds; the entries match the event-only menu.
     */
    void showTaskEventMenu() {
        int nId[] = new int[3];
        int nIndex = 0;

        // The tablet check matches update(), which shows move to date on the second button for
        // this mix.
        nId[nIndex++] = Utils.isTabletHardware() ? 0 : R.string.menu_move_to_date;
        nId[nIndex++] = R.string.menu_set_categories;
        nId[nIndex++] = R.string.menu_set_calendar;

        String titleStr = mTitle.getText().toString();

        Runnable[] onClick = new Runnable[] {
            new Runnable() {
                public void run() {
                    ActionModel.moveItems(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    ActionCategory.setCategories(mDb, mModels);
                }
            },
            new Runnable() {
                public void run() {
                    AppPreferences appPrefs = new AppPreferences(getContext(), false);
                    ActionCalendar.setCalendar(appPrefs, mDb, mModels, null);
                }
            }
        };

        ButtonDialog.show(getContext(), titleStr, nId, null, onClick);
    }
}
