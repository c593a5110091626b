/*
 * Builds and runs an editable form for one or more raw contact models. For each model it creates a
 * star toggle, one field editor per contact data MIME type, an account selector and a
 * group-membership list. These views go, in order, into mControls, which the constructor places in
 * a vertical LinearLayout inside a ScrollView. mStarred, mAccount and mGroup hold one entry per
 * model, in the same order as mModels, and save() writes the i-th widgets back into the i-th
 * model. Photo picking starts an external activity with request code 1000, and the host must pass
 * that result to onActivityResult.
 */
package net.ixsaza.pocketinformant.controller;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.dialog.LabelEntryDialog;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.model.contact.BaseInfo;
import net.ixsaza.pocketinformant.model.contact.GroupInfo;
import net.ixsaza.pocketinformant.model.contact.ImInfo;
import net.ixsaza.pocketinformant.model.contact.NicknameInfo;
import net.ixsaza.pocketinformant.model.contact.PhotoInfo;

public class ControllerContactEdit extends BaseController {
	/**
	 * Each incoming BaseModel is cast to ModelContactRaw, so the caller must pass only raw contact
	 * models or the cast throws.
	 */
	Vector<ModelContactRaw> mModels = new Vector<ModelContactRaw>();
	/**
	 * Holds the field editors and their separator views in display order; the constructor adds
	 * exactly these views to the layout.
	 */
	Vector<View> mControls;
	/**
	 * The per-model widget lists below are index-aligned with mModels, and save() relies on that
	 * by reading elementAt(i) from each.
	 */
	Vector<IconButton> mStarred;
	Vector<GroupControls> mGroup;
	Vector<AccountControls> mAccount;
	ScrollView mScrollParent;
	ViewGroup mParentView;

	/**
	 * Upper bound, in scaled pixels, for the longer side of a picked photo before it is
	 * JPEG-encoded.
	 */
	int MAX_PHOTO_SIZE;
		
	public ControllerContactEdit(Context ctx, MainDbInterface db, Vector<BaseModel> models) {
		super(ctx, db, true);
		
		for (BaseModel model: models) {
			mModels.add((ModelContactRaw) model);
		}
		
		this.MAX_PHOTO_SIZE 	= Utils.scale(64);
		// load() must run before the layout is built because it fills mControls, which the loop
		// below adds to the scroll content.
		load(false);

        mScrollParent = new ScrollView(mCtx);
        mParentView = new LinearLayout(mCtx);
        ((LinearLayout) mParentView).setOrientation(LinearLayout.VERTICAL);
        
        mScrollParent.addView(mParentView);
        // Per model this yields name, photo, phone, email, address, company, IM, note, nickname,
        // website, SIP, event, relation, account and groups, each followed by a separator.
        for (View v: mControls) {
        	mParentView.addView(v);
        }
	}

	/**
	 * Swaps in new model objects without rebuilding any views, so the rows on screen stay and the
	 * next save() writes them into the new objects. mStarred, mAccount and mGroup are not rebuilt,
	 * so the new list must have no more entries than the old one for save() to index them.
	 */
	public void replaceModels(Vector<BaseModel> models) {
		mModels = new Vector<ModelContactRaw>();

		for (BaseModel model: models) {
			mModels.add((ModelContactRaw) model);
			// Every ContactEditView in mControls is pointed at the model of the current iteration;
			// with a single model, each editor ends up on that model.
			for (View control: mControls) {
				if (control instanceof ContactEditView) {
					((ContactEditView) control).setModel((ModelContactRaw) model);
				}
			}
		}		
	}
	
	@Override
	public View getParentView() {
		return mScrollParent;
	}
	
	public ViewGroup getLayoutView() {
		return mParentView;
	}
	
	/**
	 * Calls save() first, so the live models are overwritten with the current UI state before the
	 * comparison. Models are compared by position, and a different count counts as modified.
	 * Starred flag and account are checked directly, then each pair is compared through equals()
	 * on cleaned copies.
	 */
	public boolean isModified(Vector<BaseModel> originalModels) {
		save();
        if (mModels.size() == originalModels.size()) {
			for (int i = 0; i < mModels.size(); i ++) {
				ModelContactRaw model = mModels.elementAt(i);
				ModelContactRaw originalModel = (ModelContactRaw) originalModels.elementAt(i);
				
				if (model.getStarred() != originalModel.getStarred()) {
					return true;					
				}

				// The account name and type of both models must be non-null here because equals is
				// called on them.
				if (!model.getAccountName().equals(originalModel.getAccountName())) {
					return true;					
				}
				if (!model.getAccountType().equals(originalModel.getAccountType())) {
					return true;					
				}

				// Round-trips each model through a Bundle so that cleanEmptyFields runs on
				// throwaway copies, leaving mModels and originalModels unchanged.
				Bundle state = new Bundle();
				model.save(state);
				ModelContactRaw modelCopy = new ModelContactRaw(state);
				modelCopy.cleanEmptyFields();
				state = new Bundle();
				originalModel.save(state);
				ModelContactRaw originalModelCopy = new ModelContactRaw(state);
				originalModelCopy.cleanEmptyFields();
				
				if (!modelCopy.equals(originalModelCopy)) {
					return true;
				}
			}
	        return false;        		
        }
        return true;
	}
	
	@Override
	public void load(boolean applyingTemplate) {
		// Recreates all four lists from scratch, so repeated calls never append to widgets from a
		// previous load.
		mControls = new Vector<View>();
		mStarred = new Vector<IconButton>();
		mAccount = new Vector<AccountControls>();
		mGroup = new Vector<GroupControls>();
		
		for (final ModelContactRaw model: mModels) {
			IconButton starredView = new IconButton(mCtx, null);
			Drawable starred = mCtx.getResources().getDrawable(R.drawable.starred);
			// Centres the star icon in a cell of BUTTON_WIDTH by 44 scaled pixels. For example, a
			// width of 40 and a 24-pixel icon gives a horizontal margin of (40 - 24) / 2 = 8.
			starredView.setMargin((BUTTON_WIDTH - starred.getIntrinsicWidth()) / 2, (Utils.scale(44) - starred.getIntrinsicHeight()) / 2);
            starredView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					IconButton starredView = (IconButton) v;
					
					// Clicking only flips the view's checked state and icon; the model's starred
					// flag changes only when save() copies it.
					v.setPressed(false);
					v.postInvalidate();					
					starredView.setChecked(!starredView.isChecked());
					starredView.setIcon(starredView.isChecked() ? R.drawable.starred : R.drawable.star_grey);					
				}
			});
            starredView.setChecked(model.getStarred());
            starredView.setIcon(model.getStarred() ? R.drawable.starred : R.drawable.star_grey);
            mStarred.add(starredView);
            
            // Name fields
            ContactEditView nameField = createAndLoad(model, ModelFieldEditView.TYPE_SINGLE, 0, "vnd.android.cursor.item/name", true, null);
            // The star button is shown only by attaching it to the first item of the name field's
            // first set view. If that structure is missing it stays off screen but is still kept
            // in mStarred and saved.
            if (nameField.getChildCount() > 0 && nameField.getChildAt(0) instanceof ModelFieldEditSetView) {
            	ModelFieldEditSetView nameSet = (ModelFieldEditSetView) nameField.getChildAt(0);
            	if (nameSet.getChildCount() > 0 && nameSet.getChildAt(0) instanceof ModelFieldEditSetView.ModelFieldEditSetItemView) {
            		ModelFieldEditSetView.ModelFieldEditSetItemView firstName = (ModelFieldEditSetView.ModelFieldEditSetItemView) nameSet.getChildAt(0);
            		firstName.setButton(starredView);
            	}
            }
            
            // Picture
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_ONE, R.string.label_contact_photo, "vnd.android.cursor.item/photo", false, new CustomPhotoHandlerFactory());

            // Various fields
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_phone, "vnd.android.cursor.item/phone_v2", true, null);
            // The forceValues flag (true for name, phone, email and note) makes an editor add one
            // blank row when the model has no data of that MIME type.
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_email, "vnd.android.cursor.item/email_v2", true, null);
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_address, "vnd.android.cursor.item/postal-address_v2", false, null);
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_company, "vnd.android.cursor.item/organization", false, null);
            // IM rows use a custom handler for the protocol value, and events (below) use one for
            // the date value. Photos use the photo handler above.
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_im, "vnd.android.cursor.item/im", false, new CustomImHandlerFactory());
            createAndLoad(model, ModelFieldEditView.TYPE_SINGLE, R.string.label_contact_note, "vnd.android.cursor.item/note", true, null);
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_nickname, "vnd.android.cursor.item/nickname", false, null);
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_website, "vnd.android.cursor.item/website", false, null);
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_sip, "vnd.android.cursor.item/sip_address", false, null);
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_event, "vnd.android.cursor.item/contact_event", false, new CustomEventHandlerFactory());
            createAndLoad(model, ModelFieldEditView.TYPE_ZERO_OR_MANY, R.string.label_contact_relation, "vnd.android.cursor.item/relation", false, null);
            
            // The selector defaults to index 0, and setSelectedAccount keeps that default when the
            // model's account is not in the list.
            final AccountControls account = new AccountControls(mCtx);
            account.setSelectedAccount(model.getAccountName(), model.getAccountType());
            mControls.add(account);
            mControls.add(Utils.getSeparatorView(mCtx));
            mAccount.add(account);
            
            final GroupControls group = new GroupControls(mCtx);
            // The account must be set before load(), because setAccount() empties the group list
            // and would wipe the loaded memberships.
            group.setAccount(account.getSelectedAccount());
            group.load(model.getData("vnd.android.cursor.item/group_membership"));
            mControls.add(group);
            mControls.add(Utils.getSeparatorView(mCtx));
            mGroup.add(group);
            
            // On any later account choice the group list is cleared, because the group selector
            // fetches its choices for the currently set account.
            account.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					group.setAccount(account.getSelectedAccount());
					group.clear();
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/**
	 * Appends the new editor and a separator to mControls. It returns the editor so the caller can
	 * reach its child views, as the name field does for the star.
	 */
	private ContactEditView createAndLoad(ModelContactRaw model, int controlType, int labelId, 
			String mimeType, boolean forceValues, CustomFieldHandlerFactory customHandler) {
		ContactEditView field = new ContactEditView(mCtx, controlType, model, labelId, mimeType, forceValues, customHandler);
        mControls.add(field);
        mControls.add(Utils.getSeparatorView(mCtx));
        return field;
	}

	/**
	 * Handles only the photo picker's request code 1000 with RESULT_OK. Any exception while
	 * reading, scaling or encoding the image is swallowed, so a failed pick leaves the current
	 * photo as it was.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			Uri selectedImage = intent.getData();
			try {
				Bitmap image = MediaStore.Images.Media.getBitmap(mCtx.getContentResolver(), selectedImage);
				// Only images larger than MAX_PHOTO_SIZE are scaled; smaller ones are encoded at
				// their own size.
				if (image.getWidth() > MAX_PHOTO_SIZE || image.getHeight() > MAX_PHOTO_SIZE) {
					float scaleFactor;
					
					// The longer side sets the factor, so the aspect ratio is kept. For example,
					// with a bound of 64 a 200x100 image gives 64 / 200 = 0.32 and becomes 64x32.
					if (image.getWidth() > image.getHeight()) {
						scaleFactor = ((float) MAX_PHOTO_SIZE) / image.getWidth();
					} else {
						scaleFactor = ((float) MAX_PHOTO_SIZE) / image.getHeight();						
					}
					// The (int) casts truncate, so a side may come out one pixel short of the
					// exact scaled value.
					image = Utils.getResizedBitmap(image, (int) (image.getWidth() * scaleFactor), (int) (image.getHeight() * scaleFactor));
				}
				
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.JPEG, 70, output);
				// The encoded photo goes to whichever photo handler last initialised a data15
				// value. Without one, the picked image is dropped.
				if (mPhotoHandler != null) {
					mPhotoHandler.mValue = PhotoInfo.encodePhoto(output.toByteArray());
					mPhotoHandler.updatePhotoSelector();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * First copies the star, account and groups of the i-th widgets into the i-th model. Then each
	 * ContactEditView saves its rows into the model it currently references.
	 */
	public void save() {
		for (int i = 0; i < mModels.size(); i ++) {
			ModelContactRaw model = mModels.elementAt(i);
			model.setStarred(mStarred.elementAt(i).isChecked());
			
			Account account = mAccount.elementAt(i).getSelectedAccount();
			// The selected Account is read from the combo box, so the model always gets a name and
			// type taken from the account list.
			model.setAccountName(account.name);
			model.setAccountType(account.type);
			
			mGroup.elementAt(i).save(model);
		}
		
		for (View v: mControls) {
			if (v instanceof ContactEditView) {
				((ContactEditView) v).save();
			}
		}
	}
	
	/**
	 * A combo box of device accounts. Each option shows the HTML-escaped account name with the
	 * formatted account type in small text below it, so characters such as < or & appear
	 * literally.
	 */
	public static class AccountControls extends ButtonComboBox {
		Vector<Account> mAccounts;
		
		public AccountControls(Context ctx) {
			super(ctx, R.string.label_contact_account, null);
			
			// Falls back to the other getSortedAccounts variant when the first list is empty.
			// getSelectedAccount() assumes at least one account is present.
			mAccounts = TableContact.getSortedAccounts(ctx);
			if (mAccounts.size() == 0) {
				mAccounts = TableContact.getSortedAccounts(ctx, false);
			}
			Vector<CharSequence> options = new Vector<CharSequence>();
			for (Account account: mAccounts) {
				options.add(Html.fromHtml(TextUtils.htmlEncode(account.name) + "<br><small>" + TextUtils.htmlEncode(Utils.formatAccountType(account.type)) + "</small>"));
			}
			setOptions(options);
			setSelectedIndex(0);
		}
		
		public Account getSelectedAccount() {
			return mAccounts.elementAt(getSelectedIndex());
		}
		
		/**
		 * Selects the first account whose name and type both match; with no match the current
		 * selection is left unchanged.
		 */
		public void setSelectedAccount(String name, String type) {
			for (int i = 0; i < mAccounts.size(); i ++) {
				Account account = mAccounts.elementAt(i);
				if (account.name.equals(name) && account.type.equals(type)) {
					setSelectedIndex(i);
					return;
				}
			}
		}
	}
	
	/**
	 * A vertical list with a header whose button adds a group, followed by one GroupView per
	 * selected group. mGroupControls mirrors the GroupView children so they can be removed and
	 * listed.
	 */
	public static class GroupControls extends LinearLayout {
		Vector<GroupView> mGroupControls;
		Account mAccount;
		ImageButton mHeaderButton;
		
		public GroupControls(Context ctx) {
			super(ctx);
			
			setOrientation(LinearLayout.VERTICAL);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			ModelFieldEditHeaderView header = new ModelFieldEditHeaderView(getContext(), R.string.label_contact_group, Utils.scale(40), null);
			mHeaderButton = header.getButton();
			// The add button offers only groups not already selected (null means no current row)
			// and appends the chosen one.
			header.getButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectGroup(getContext(), getSelectedGroups(), null, new Utils.CookieRunnable() {
						public void run() {
							long groupId = (Long) getCookie();
							addGroup(groupId);
						}
					});
				}
			});
			addView(header);
			
			mGroupControls = new Vector<GroupView>();
		}
		
		/**
		 * Changing the account also empties the displayed groups.
		 */
		void setAccount(Account account ) {
			mAccount = account;
			updateGroupControls(new Vector<GroupInfo>());
		}
		
		/**
		 * Builds a GroupInfo holding only the chosen group id. It then rebuilds every row from the
		 * current GroupInfo objects plus the new one, so existing rows keep their model objects.
		 */
		void addGroup(long groupId) {
			Vector<GroupInfo> selectedGroups = getSelectedGroups();
			GroupInfo group = new GroupInfo();
			group.setGroupId(groupId);
			selectedGroups.add(group);
			updateGroupControls(selectedGroups);
		}
		
		/**
		 * Shows a single-choice dialog of the current account's groups. Groups already used by
		 * other rows are removed, but curGroup stays so an edited row can keep its own group. The
		 * chosen id reaches the caller through the runnable's cookie.
		 */
		void selectGroup(Context ctx, final Vector<GroupInfo> selectedGroups, Long curGroup, final Utils.CookieRunnable runnable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.title_contact_group_selector);
			
            final Vector<Utils.ModelIdValue> groups = TableContact.getSortedGroups(ctx, mAccount);
            
            // Remove used account groups
            for (int i = groups.size() - 1; i >= 0; i --) {
            	Utils.ModelIdValue group = groups.elementAt(i);
            	
            	for (GroupInfo selectedGroup: selectedGroups) {
            		if (group.getId() == selectedGroup.getGroupId()) {
                		// Leave current selection in (if exists)
                		if (curGroup == null || group.getId() != curGroup) {
                			groups.remove(i);
                		}
                		break;
                	}
            	}
            }
            
            CharSequence[] names = new CharSequence[groups.size()];
            // Stays -1, meaning no preselected item, unless curGroup is one of the remaining
            // groups.
            int index = -1;
            for (int i = 0; i < groups.size(); i ++) {
            	names[i] = groups.elementAt(i).getValue();
            	if (curGroup != null) {
            		if (groups.elementAt(i).getId() == curGroup) {
            			index = i;
            		}
            	}
            }
            builder.setSingleChoiceItems(names, index, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int which) {
    		    	// The cookie is set before run(), and the id is boxed to Long, which the
    		    	// callbacks unbox.
    		    	runnable.setCookie(groups.elementAt(which).getId());
    		    	runnable.run();
    		    	dialog.dismiss();
    		    }
    		});
            builder.show();			
		}
		
		/**
		 * Each entry of the group-membership data must be a GroupInfo, or the cast throws.
		 */
		public void load(Vector<BaseInfo> groups) {
    		Vector<GroupInfo> temp = new Vector<GroupInfo>();
    		for (BaseInfo group: groups) {
    			temp.add((GroupInfo) group);
    		}
    		updateGroupControls(temp);
		}
		
		public void clear() {
			updateGroupControls(new Vector<GroupInfo>());
		}
		
		/**
		 * Removes every existing row and creates new GroupView objects, each with its own delete
		 * listener, for the given models.
		 */
		void updateGroupControls(Vector<GroupInfo> groups) {
			// Remove existing
			for (GroupView group: mGroupControls) {
				removeView(group);
			}
			mGroupControls.clear();

			// Add them back
			for (GroupInfo group: groups) {
				GroupView control = new GroupView(getContext(), group, new GroupDeleteListener());
				addView(control);
				mGroupControls.add(control);
			}			
		}
		
        /**
         * Merges the visible rows into the model's group-membership vector in place. A row with a
         * non-zero id that matches an entry updates that entry's group id. Any other row's
         * GroupInfo is appended. For example, if data holds ids 5 and 7 and the UI shows row 5
         * plus a new row, 5 is updated, the new row is appended and 7 is removed.
         */
        public void save(ModelContactRaw toModel) {
        	Vector<BaseInfo> data = toModel.getData("vnd.android.cursor.item/group_membership");
        	Vector<BaseInfo> exist = new Vector<BaseInfo>();
        	
			for (int i = 0; i < getChildCount(); i ++) {
				View v = getChildAt(i);
				if (v instanceof GroupView) {
					GroupView editSet = (GroupView) v;
					boolean found = false;
		        	long id = editSet.getModel().getId();
		        	if (id != 0) {
						for (BaseInfo info: data) {
		        			if (info.getId() == id) {
								((GroupInfo) info).setGroupId(editSet.getModel().getGroupId());
		        				exist.add(info);
		        				found = true;
		        				break;
		        			}
		        		}
		        	}
					if (!found) {
	    				GroupInfo info = editSet.getModel();
	    				exist.add(info);
						data.add(info);
					}	    			
				}
			}
			// Removes, walking backwards, every entry not collected in exist. The match is by
			// object identity, not equals, so only entries the loop above used survive.
			for (int i = data.size() - 1; i >= 0; i --) {
	    		BaseInfo info = data.elementAt(i);
	    		boolean found = false;
	    		for (BaseInfo foundInfo: exist) {
	    			if (foundInfo == info) {
	    				found = true;
	    				break;
	    			}
	    		}
	    		if (!found) {
					data.remove(i);
	    		}	    			
			}	        	
        }
        
		/**
		 * Returns the live GroupInfo objects, not copies, and skips rows whose model is null.
		 */
		public Vector<GroupInfo> getSelectedGroups() {
			Vector<GroupInfo> groups = new Vector<GroupInfo>();
			
			for (GroupView groupView: mGroupControls) {
				GroupInfo model = groupView.getModel();
				if (model != null) {
					groups.add(model);
				}
			}
			return groups;
		}
        
		class GroupTriggerClickListener implements OnClickListener {
			public void onClick(View v) {
			}
		}

		/**
		 * Detaches the row from both mGroupControls and the layout. save() reads the children, so
		 * the membership is dropped from the model on the next save.
		 */
		private class GroupDeleteListener implements View.OnClickListener {
			public void onClick(View v) {
				mGroupControls.remove(v);
				removeView(v);
			}
		}
		
		/**
		 * One group row: a button showing the group name, which reopens the selector, with a
		 * delete button to its right.
		 */
		public class GroupView extends ViewGroup {
			Button mSelector;
			ImageButton mDeleteButton;
			OnClickListener mDeleteListener;
			GroupInfo mModel;
			
			public GroupView(Context ctx, GroupInfo model, OnClickListener deleteListener) {
				super(ctx);
				
				mDeleteListener = deleteListener;
				mModel = model;
				
				mSelector = new Button(ctx);
				mSelector.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Passes its own group id as curGroup so it stays selectable. Picking a
						// different group replaces mModel with a fresh GroupInfo holding only that
						// id instead of editing the old object.
						selectGroup(getContext(), getSelectedGroups(), mModel.getGroupId(), new Utils.CookieRunnable() {
							public void run() {
								long groupId = (Long) getCookie();
								if (mModel.getGroupId() != groupId) {
									mModel = new GroupInfo();
									mModel.setGroupId(groupId);
								}
								initControls();
							}	
						});
					}
				});
				addView(mSelector);
				
		        // Delete button
		        mDeleteButton = new ImageButton(ctx);
		        mDeleteButton.setImageResource(R.drawable.button_minus);
		        mDeleteButton.setBackgroundResource(R.drawable.empty_button);
		        mDeleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mDeleteListener != null) {
							mDeleteListener.onClick(GroupView.this);
						}
					}
		        });	
		        
		        addView(mDeleteButton);
		        
				initControls();
			}
			
			public GroupInfo getModel() {
				return mModel;
			}
			
	        /**
	         * The delete button gets a fixed 40x44 scaled size and the selector gets exactly the
	         * rest of the width. For example, a 480-wide row with a scale of 1 gives a 440-wide
	         * selector. The row height is the larger of 44 scaled pixels and the selector's
	         * height.
	         */
	        @Override 
	        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = MeasureSpec.getSize(widthMeasureSpec);

				int mainFieldWidth = width;
				int buttonHeight =  MeasureSpec.makeMeasureSpec(Utils.scale(44), MeasureSpec.EXACTLY);
				int buttonWidth = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
				
				// Then the remaining controls
				mDeleteButton.measure(buttonWidth, buttonHeight);
				mainFieldWidth -= mDeleteButton.getMeasuredWidth();
				
				mSelector.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				
		        setMeasuredDimension(width, Math.max(Utils.scale(44), mSelector.getMeasuredHeight()));
	        }		
	        
	        @Override
	        protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        	// First set the TEXT box
	        	mSelector.layout(
	        			0,
	        			(getMeasuredHeight() - mSelector.getMeasuredHeight()) / 2, 
	        			mSelector.getMeasuredWidth(),
	        			(getMeasuredHeight() + mSelector.getMeasuredHeight()) / 2); 

	        	// Then the others to the right
	        	int curX = mSelector.getMeasuredWidth();
	        	// Placed directly after the selector's measured width, and both children are
	        	// centred vertically in the row.
	        	mDeleteButton.layout(
	        			curX,
	        			(getMeasuredHeight() - mDeleteButton.getMeasuredHeight()) / 2,
	        			curX + mDeleteButton.getMeasuredWidth(),
	        			(getMeasuredHeight() + mDeleteButton.getMeasuredHeight()) / 2); 
	        }
	        
	        /**
	         * Refreshes the button text from the current model, which is needed after the selector
	         * swaps mModel.
	         */
	        public void initControls() {
	        	mSelector.setText(mModel.getName(getContext()));
	        }
		}
	}
	
	/**
	 * Edits all data entries of one MIME type for one model. Keys, labels, hints and input types
	 * come from a BaseInfo of that MIME type and are passed to the base editor, and the rows are
	 * then filled from the model's data.
	 */
	public class ContactEditView extends ModelFieldEditView {
		ModelContactRaw mModel;
		String mMimeType;
		
		public ContactEditView(Context ctx, int controlType, ModelContactRaw model, int labelId, String mimeType, boolean forceValues, CustomFieldHandlerFactory customHandlerFactory) {
			super(ctx);
			
			BaseInfo info = BaseInfo.newInstance(mimeType);
			int[] typeKeys = info.getTypeKeys();
			int[] typeLabels = info.getTypeLabels();
            String[] valueKeys = info.getValueKeys();
            String[] valueCompactKeys = info.getValueCompactKeys();
            int[] valueHints = info.getValueHints();
            int[] valueInputTypes = info.getValueInputTypes();
            
    		Map<Integer, Integer> typeMap = null;
    		// The type map is built only when both arrays exist, and typeLabels must be at least
    		// as long as typeKeys.
    		if (typeKeys != null && typeLabels != null) {
    			typeMap = new HashMap<Integer, Integer>();
    			for (int i = 0; i < typeKeys.length; i ++) {
    				typeMap.put(typeKeys[i], typeLabels[i]);
    			}
    		}

    		Map<String, Integer> hintMap = new HashMap<String, Integer>();
			// valueKeys, valueHints and valueInputTypes are treated as parallel arrays with one
			// hint and one input type per value key.
			for (int i = 0; i < valueKeys.length; i ++) {
				hintMap.put(valueKeys[i], valueHints[i]);
			}           		
    		Map<String, Integer> inputTypeMap = new HashMap<String, Integer>();
			for (int i = 0; i < valueKeys.length; i ++) {
				inputTypeMap.put(valueKeys[i], valueInputTypes[i]);
			}

			mModel = model;
			mMimeType = mimeType;

            init(controlType, customHandlerFactory, labelId, typeMap, typeKeys, valueKeys, valueCompactKeys, hintMap, inputTypeMap);
    		
        	Vector<BaseInfo> data = model.getData(mimeType);
        	
        	// An empty data list gets one blank row only when forceValues is set; otherwise the
        	// editor starts with no rows.
        	if (data.size() == 0 && forceValues) {
        		addEmptyValues();
        	} else {
				for (BaseInfo dataInfo: data) {
					// Photo entries without a thumbnail and nickname entries without a name get no
					// row. save() then finds no row for them and removes them from the model's
					// data.
					if (dataInfo instanceof PhotoInfo && ((PhotoInfo) dataInfo).getThumbnail() == null) {
						continue;
					} else if (dataInfo instanceof NicknameInfo && ((NicknameInfo) dataInfo).getName() == null) {
						continue;					
					}						
					
		        	Map<String, String> values = dataInfo.getValues();
		    		addValues(dataInfo.getId(), dataInfo.getType(), dataInfo.getLabel(), values);
				}
        	}
		}

		public ModelContactRaw getModel() {
			return mModel;
		}

		/**
		 * Only changes which model save() writes into; the rows on screen are not reloaded from
		 * the new model.
		 */
		public void setModel(ModelContactRaw model) {
			mModel = model;
		}

		/**
		 * Merges rows into the model's data vector for this MIME type in place. A row whose
		 * non-zero data id matches an entry overwrites that entry's type, label and values. Any
		 * other row becomes a new BaseInfo of this MIME type. Entries left unmatched, compared by
		 * identity, are removed.
		 */
		public void save() {
        	Vector<BaseInfo> data = mModel.getData(mMimeType);
        	Vector<BaseInfo> exist = new Vector<BaseInfo>();
        	
			for (int i = 0; i < getChildCount(); i ++) {
				View v = getChildAt(i);
				
				if (v instanceof ModelFieldEditSetView) {
					ModelFieldEditSetView editSet = (ModelFieldEditSetView) v;
					boolean found = false;
		        	long id = editSet.getDataId();
		        	if (id != 0) {
						for (BaseInfo info: data) {
		        			if (info.getId() == id) {
		        				info.setType(editSet.getType());
		        				info.setLabel(editSet.getCustomLabel());
		        				info.setValues(editSet.getValues());

		        				exist.add(info);
		        				found = true;
		        				break;
		        			}
		        		}
		        	}
					if (!found) {
	    				BaseInfo info = BaseInfo.newInstance(mMimeType);
	    				info.setType(editSet.getType());
	    				info.setLabel(editSet.getCustomLabel());
	    				info.setValues(editSet.getValues());
	    				exist.add(info);
						data.add(info);
					}	    			
				}
			}
			// Walks backwards so removals do not shift the entries still to be checked.
			for (int i = data.size() - 1; i >= 0; i --) {
	    		BaseInfo info = data.elementAt(i);
	    		boolean found = false;
	    		for (BaseInfo foundInfo: exist) {
	    			if (foundInfo == info) {
	    				found = true;
	    				break;
	    			}
	    		}
	    		if (!found) {
					data.remove(i);
	    		}	    			
			}	        			
		}
	}
	
	/**
	 * Set by each photo handler when it initialises its data15 value, so it always refers to the
	 * one created last. onActivityResult writes the picked photo there.
	 */
	CustomPhotoHandler mPhotoHandler;
	/**
	 * Supplies the view for the data15 value key only and returns null for every other key. mValue
	 * holds the encoded photo string.
	 */
	class CustomPhotoHandler implements CustomFieldHandler {
		ImageButton mPhotoSelector;
		String mValue;
		
		public View init(String valueKey, String value) {
			if (valueKey.equals("data15")) {
				mPhotoHandler = this;
				mValue = value;
			
				// An empty photo value opens the image picker at once, so adding a blank photo row
				// goes straight to the gallery. mCtx must be an Activity for these casts.
				if (mValue == null || mValue.length() == 0) {
			        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			        ((Activity) mCtx).startActivityForResult(i, 1000);
				}

				mPhotoSelector = new ImageButton(mCtx) {
					@Override 
			        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						int width = MeasureSpec.getSize(widthMeasureSpec);
						
				        // Passes the width as AT_MOST so the button can be narrower than the row
				        // instead of stretching to it.
				        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
				    }				
				};
				mPhotoSelector.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				        ((Activity) mCtx).startActivityForResult(i, 1000);
					}
				});
				
				updatePhotoSelector();
				return mPhotoSelector;
			}
			return null;
		}
		
		/**
		 * Returns the current encoded string, which onActivityResult may have replaced since
		 * init().
		 */
		public String getValue(String valueKey, View field) {
			if (valueKey.equals("data15")) {
				return mValue;
			}
			return null;
		}
		
		public void updatePhotoSelector() {
			// When decodePhoto returns null, the default contact picture is shown instead of a
			// bitmap.
			byte[] photoArray = PhotoInfo.decodePhoto(mValue);

			if (photoArray != null)	{
				Bitmap bmp = BitmapFactory.decodeByteArray(photoArray, 0, photoArray.length);
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				mPhotoSelector.setImageBitmap(bmp);
			} else {
				mPhotoSelector.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.contact_picture));
			}				
		}
	}

	class CustomPhotoHandlerFactory implements CustomFieldHandlerFactory {
		public CustomFieldHandler newInstance() {
			return new CustomPhotoHandler();
		}
	}
	
	/**
	 * Handles the data1 value of event rows. The value is stored as a year-month-day string in the
	 * yyyy-MM-dd pattern and edited with a month-grid date dialog; an empty value starts as today.
	 */
	class CustomEventHandler implements CustomFieldHandler, MonthGridDatePickerDialog.OnDateChangedListener {
		Button mDateSelector;
		String mValue;
		
		public View init(String valueKey, String value) {
			if (valueKey.equals("data1")) {
				mValue = value;
				if (TextUtils.isEmpty(mValue)) {
					mValue = dateToValue(Utils.getToday());
				}
				mDateSelector = new Button(mCtx);
				mDateSelector.setGravity(Gravity.CENTER);
				mDateSelector.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MonthGridDatePickerDialog dlg = new MonthGridDatePickerDialog(mCtx, CustomEventHandler.this, valueToDate(mValue));
						dlg.show();
					}
				});
				updateDateSelector();
				return mDateSelector;
			}
			return null;
		}
		
		/**
		 * Formats with the default locale and time zone, the same pattern valueToDate parses, so
		 * values round-trip.
		 */
		String dateToValue(long date) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			return format.format(new Date(date));
		}
		
		/**
		 * A null or unparseable value makes parse throw, the exception is swallowed and today is
		 * used instead.
		 */
		long valueToDate(String value) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			
			try {
				date = format.parse(value);
			} catch (Exception e) {
			}
			return date == null ? Utils.getToday() : date.getTime();
		}

		public String getValue(String valueKey, View field) {
			if (valueKey.equals("data1")) {
				return mValue;
			}
			return null;
		}
		
		public void updateDateSelector() {
			mDateSelector.setText(Utils.dateToShortStr(valueToDate(mValue)));
		}

		/**
		 * Called by the date dialog and stores the new date in the same string form that getValue
		 * returns.
		 */
		public void dateChanged(long date) {
			mValue = dateToValue(date);
			updateDateSelector();
		}
	}

	class CustomEventHandlerFactory implements CustomFieldHandlerFactory {
		public CustomFieldHandler newInstance() {
			return new CustomEventHandler();
		}
	}
	
	/**
	 * Handles the data5 protocol value of IM rows. The value is decoded into a protocol type key
	 * and a custom label, and the last entry of getProtocolTypes serves as the custom type.
	 */
	class CustomImHandler implements CustomFieldHandler {
		Button mProtocolButton;
		int mTypeKey;
		int[] mTypeKeys;
		String mCustomLabel;
		
		public View init(String valueKey, String value) {
			if (valueKey.equals("data5")) {
				mTypeKey = ImInfo.decodeProtocol(value);
				mCustomLabel = ImInfo.decodeCustom(value);
				mTypeKeys = ImInfo.getProtocolTypes();

				mProtocolButton = new Button(mCtx);
				mProtocolButton.setGravity(Gravity.CENTER_VERTICAL | Utils.getAlignment(mCtx));
				mProtocolButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
				    	builder.setTitle(R.string.title_select_label);

				    	// The last list entry is replaced by the custom-protocol label; all others
				    	// use ImInfo's protocol labels.
				    	final String[] labels = new String[mTypeKeys.length];
				    	for (int i = 0; i < mTypeKeys.length; i ++) {
				    		if (i == mTypeKeys.length - 1) {
				    			labels[i] = mCtx.getString(R.string.label_contact_im_protocol_custom);
				    		} else {
				    			labels[i] = ImInfo.getProtocolLabel(mTypeKeys[i]);
				    		}
				    	}
				    	builder.setItems(labels, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Choosing the last item asks for text. Only non-empty text
								// switches to the custom type, so cancelling or entering nothing
								// keeps the previous protocol.
								if (which == mTypeKeys.length - 1) {
									new LabelEntryDialog(mCtx, R.string.label_protocol, "", R.string.label_hint_custom_protocol, 0, new LabelEntryDialog.OnTextChangedListener() {
										public void textChanged(String value) {
											if (value != null && value.length() != 0) {
												mTypeKey = mTypeKeys[mTypeKeys.length - 1];
												mCustomLabel = value;
												updateCustomButton();												
											}
										}}
									).show();
								} else {
									// A built-in protocol keeps the old mCustomLabel, which is
									// still passed to encodeProtocol but no longer shown.
									mTypeKey = mTypeKeys[which];
									updateCustomButton();
								}
							}
				    	});
				    	builder.show();	
					}
				});
				updateCustomButton();

	        	return mProtocolButton;
			}	    		    		
			return null;
		}
		
		public String getValue(String valueKey, View field) {
			if (valueKey.equals("data5")) {
				return ImInfo.encodeProtocol(mTypeKey, mCustomLabel);
			}
			return null;
		}

		/**
		 * The custom type shows the user's label; every other type shows ImInfo's label for that
		 * key.
		 */
		public void updateCustomButton() {
			if (mTypeKey == mTypeKeys[mTypeKeys.length - 1]) {
				mProtocolButton.setText(mCustomLabel);
			} else {
				mProtocolButton.setText(ImInfo.getProtocolLabel(mTypeKey));				
			}
		}
	}

	class CustomImHandlerFactory implements CustomFieldHandlerFactory {
		public CustomFieldHandler newInstance() {
			return new CustomImHandler();
		}
	}
}
