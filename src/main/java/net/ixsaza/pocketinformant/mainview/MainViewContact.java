/*
 * Shows the contact list: a search bar and a tree of contacts grouped under the upper-cased first
 * letter of each compare name, with favorite, group and account filter buttons in the header and
 * toolbars. Filter state lives in the account filter object, the group id field, the
 * "LastContactStarred" preference and the search text. The setters invalidate the TableContact
 * cache, recolor the header through updateHeader and may call fillData. fillData gives mDataLoader
 * two runnables: one that queries mItems, and one that rebuilds the tree from it while keeping the
 * scroll position through prefs.
 */
package net.ixsaza.pocketinformant.mainview;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.vending.licensing.util.Base64;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionContact;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controls.GradientButton;
import net.ixsaza.pocketinformant.controls.GradientSegmentButton;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.ContactTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.ModelContact;

public class MainViewContact extends BaseMainView implements View.OnCreateContextMenuListener {
	/**
	 * One row holding a search icon, a single-line text field and a clear button; the parent
	 * container keeps them as mField, mTrigger and mExtraField, and the private getters cast them
	 * back.
	 */
	public static class SearchView extends BaseController.FieldTriggerContainer {

		public SearchView( final Context ctx, final TextWatcher listener ) {
			super( ctx,
					new EditText(
							ctx ), new ImageButton(
									ctx ) {
				@Override
				protected void onMeasure(
						int widthMeasureSpec, int heightMeasureSpec
						)
				{
					// The clear button is measured as a fixed square of 20 scaled units of icon
					// plus 6 on each side, which matches the bitmap size and padding set on it
					// below.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									Utils.scale(
											20.0f ) + (Utils.scale(
													6.0f )*2 ),
													MeasureSpec.EXACTLY ),
													MeasureSpec.makeMeasureSpec(
															Utils.scale(
																	20.0f ) + (Utils.scale(
																			6.0f )*2 ),
																			MeasureSpec.EXACTLY ) );
				}
			}, new ImageView(
					ctx ) );

			setBackgroundDrawable(
					new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]
									{
											0xff666666,
											0xff333333,
									} ) );

			setLayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT ) );
			setOrientation(
					HORIZONTAL );
			setGravity(
					Gravity.CENTER_VERTICAL );

			getSearchIcon(
			).setImageBitmap(
					Utils.getResizedBitmap(
							ctx,
							R.drawable.search,
							Utils.scale(
									20.0f ),
									Utils.scale(
											20.0f ) ) );
			getSearchIcon(
			).setPadding(
					Utils.scale(
							6.0f ),
							Utils.scale(
									6.0f ),
									Utils.scale(
											6.0f ),
											Utils.scale(
													6.0f ) );

			getClearButton(
			).setImageBitmap(
					Utils.getResizedBitmap(
							ctx,
							R.drawable.clear,
							Utils.scale(
									20.0f ),
									Utils.scale(
											20.0f ) ) );
			getClearButton() .setBackgroundResource(
					R.drawable.empty_button );
			getClearButton(
			).setPadding(
					Utils.scale(
							6.0f ),
							Utils.scale(
									6.0f ),
									Utils.scale(
											6.0f ),
											Utils.scale(
													6.0f ) );
			getClearButton(
			).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(
								View v
								)
						{
							// Emptying the field fires the TextWatcher passed in, so clearing the
							// search also reloads the list.
							getEditText(
							).setText(
									"" );

						}
					} );

			getEditText(
			).setLayoutParams(
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT ) );
			getEditText(
			).setInputType(
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME );
			getEditText(
			).setSingleLine(
					true );
			// Every edit of the field reaches the caller's listener; MainViewContact uses it to
			// refill the list.
			getEditText(
			).addTextChangedListener(
					listener );

		}

		public EditText getEditText(
				)
		{
			return (EditText)mField;
		}

		private ImageView getSearchIcon(
				)
		{
			return (ImageView)mExtraField;
		}

		private ImageButton getClearButton(
				)
		{
			return (ImageButton)mTrigger;
		}

	}
	/**
	 * Written by the load runnable in fillData and read by the build runnable that follows it.
	 */
	Vector<ModelContact> mItems;

	TreeViewGroup mTree;

	SearchView mSearch;

	/**
	 * Cleared on each search edit so that the first rebuild after a new search does not save the
	 * old list's scroll position; set again once a tree is committed.
	 */
	boolean mDataFilled;

	ContactAccountFilterInfo mContactAccountFilter;

	/**
	 * Starts at 0 and is passed unchanged to TableContact.getList.
	 */
	long mContactGroupFilter;

	GradientButton mFavoriteSelector;


	GradientSegmentButton mFilterSelector;

	GradientButton mButtonNewContact;

	/**
	 * A set of accounts used to limit contact queries; while mNoFilter is true there is no account
	 * restriction, whatever the vector holds.
	 */
	public static class ContactAccountFilterInfo {
		Vector<Account> mAccounts = new Vector<Account>( );


		boolean mNoFilter = true;

		public boolean isNoFilter(
				)
		{
			return mNoFilter;
		}

		public void setNoFilter(
				boolean value )
		{
			mNoFilter = value;
		}

		public Vector<Account> getAccounts(
				)
		{
			return mAccounts;
		}

		/**
		 * Create an empty filter
		 */
		public ContactAccountFilterInfo( )
		{
		}

		/**
		 * Parses the form made by toString: "names|types", each a comma list of Base64 strings in
		 * matching order, so "n1,n2|t1,t2" gives accounts (n1,t1) and (n2,t2). Null, empty or
		 * badly shaped input leaves the filter off.
		 */
		public ContactAccountFilterInfo( String encodedString ) {
			this( );

			if( encodedString == null || encodedString.length( ) == 0 ) return;

			//Cut the concatenationString (|) and create the parts
			String[] strs = encodedString.split("\\|");
			if( strs.length != 2 ) return;

			String[] names = strs[0].split( "," );
			String[] types = strs[1].split( "," );

			// A different number of names and types would leave some accounts without a partner,
			// so the string is rejected.
			if( names.length != types.length ) return;

			try {
				for( int i=0; i < names.length; i++ ) {
					mAccounts.add(
							new Account(
									new String(
											Base64.decode(
													names[i]
													) ),
													new String(
															Base64.decode(
																	types[i]
																			) ) ) );

				}
				// Reached only if every entry decoded. After a decode exception, accounts added
				// before it stay in the vector, but the filter stays off.
				mNoFilter = false;
			} catch( Exception ce ) {
				//Ignore this
			}
		}

		@Override
		public String toString(
				)
		{
			// The inverse of the parsing constructor; when there is no filter the empty string
			// comes back, and the constructor reads that as no filter again.
			if( mNoFilter == false ) {
				StringBuffer buffNames = new StringBuffer( );
				StringBuffer buffTypes = new StringBuffer( );
				for( Account a : mAccounts ) {
					if( buffNames.length( ) != 0 ) {
						buffNames.append( "," );
						buffTypes.append( "," );
					}
					buffNames.append(
							Base64.encode(
									a.name.getBytes( )
									) );
					buffTypes.append(
							Base64.encode(
									a.type.getBytes( )
									) );
				}
				return buffNames.toString(
						) + "|" +
						buffTypes.toString(
								);
			} else {
				return "";
			}
		}

		public String getFilter(
				)
		{
			// Builds a SQL where fragment with one placeholder per account, written once for names
			// and once for types; two accounts give "account_name in (?,?) and account_type in
			// (?,?)".
			if( isNoFilter( ) == false ) {
				StringBuffer q = new StringBuffer( );

				for( int i=0; i < getAccounts( ).size( ); i++ ) {
					if( i != 0 ) q.append(
							"," );
					q.append(
							"?" );
				}

				return "account_name in (" + q.toString(
						) + ") and account_type in (" + q.toString(
								) + ")";
			} else {
				return "";
			}
		}

		/**
		 * Fills the placeholders in getFilter order, names first and then types: two accounts give
		 * {n0, n1, t0, t1}. Returns null when there is no filter.
		 */
		public String[] getParams(
				)
		{
			if (isNoFilter()) {
				return null;
			}
			String[] accounts = new String[getAccounts().size() * 2];
			for (int i = 0; i < getAccounts().size(); i++) {
				accounts[i] = getAccounts().elementAt(i).name;
				accounts[getAccounts().size() + i] = getAccounts().elementAt(i).type;
			}
			return accounts;
		}
	}

	public MainViewContact(
			final Context ctx,
			final MainDbInterface db
			)
	{
		super( ctx,
				db,
				"FontContact",
				!Utils.isTabletSetting( ));

		setMultiselectEnabled(
				true );
		mDataFilled = false;
		mContactAccountFilter = new ContactAccountFilterInfo( );

		mContactGroupFilter = 0L;

		// On Kindle the header buttons are 2 units lower, 30 scaled units instead of 32.
		int kindleOffset = 0;
		if( Utils.isKindle( ) == true ) {
			kindleOffset += 2;
		}

		mFavoriteSelector = new GradientButton(
				ctx,
				Utils.isTabletSetting( ) ? 0xff808080 : 0x40808080,
						R.drawable.star_white,
						Utils.scale(
								32.0f ),
								Utils.scale(
										32-kindleOffset ) );
		mFavoriteSelector.setOnClickListener(
				new OnClickListener( ) {
					@Override
					public void onClick(
							View v
							)
					{
						// Flips the starred-only preference. The starred check is done while the
						// tree is built, so a refill is enough and no query change is needed.
						mPrefs.setBoolean(
								"LastContactStarred",
								!mPrefs.getBoolean(
										"LastContactStarred" ) );
						updateHeader( );
						fillData( );
					}
				} );

		// Phone layout only: segment 0 is an arrow that opens the contact group filter, and the
		// favorite button is placed into segment 1. On tablets mFilterSelector stays null and the
		// favorite button goes straight to the left toolbar.
		if( Utils.isTabletSetting( ) == false ) {
			mFilterSelector = new GradientSegmentButton(
					ctx,
					Utils.isTabletSetting( ) ? 0xff808080 : 0x40808080,
							new int[]{
							R.drawable.arrow_left,
							0
					},
					new int[]{
							Utils.scale(
									32.0f ),
									Utils.scale(
											32.0f )
					},
					Utils.scale(
							32-kindleOffset ) );

			mFilterSelector.replaceButton(
					mFavoriteSelector,
					1 );
			mFilterSelector.setOnSegmentClickListener(
					new GradientSegmentButton.OnSegmentClickListener( ) {
						@Override
						public void segmentClicked(
								GradientSegmentButton view,
								int index
								)
						{
							if( index == 0 ) {
								((MainActivity)getContext( )).showContactGroupFilter( );
							}
						}

						@Override
						public void onCreateSegmentContextMenu(
								GradientSegmentButton view,
								int index,
								ContextMenu menu,
								View v,
								ContextMenu.ContextMenuInfo menuInfo )
								{

								}

					} );
		}

		if( Utils.isTabletSetting( ) == false ) {
			mHeader.setLeftControl(
					mFilterSelector );
		}

		mHeader.setOnClickListener(
				new OnClickListener( ) {
					@Override
					public void onClick(
							View v
							)
					{
						// Tapping the header jumps the tree back to the top.
						mTree.scrollTo(
								0,
								0 );
					}
				} );

		mButtonNewContact = new GradientButton(
				ctx,
				0xff808080,
				R.drawable.new_item,
				Utils.scale(
						32.0f ),
						Utils.scale(
								32-kindleOffset ) );
		mButtonNewContact.setOnClickListener(
				new OnClickListener( ) {
					@Override
					public void onClick(
							View v
							)
					{
						ActionContact.newContact(
								getContext( ),
								mDb );
					}
				} );



		setMainHeaderLabel(
				ctx.getString(
						R.string.header_contacts ) );

		// Runs last so that the buttons and filter fields above already exist when the search view
		// and tree are built.
		createControls(
				);
	}

	@Override
	public void getLeftToolbarButtons(
			Vector<View> vButtons )
			{
		// Gives the segment button on phones and the bare favorite button on tablets, matching how
		// the constructor builds them.
		if( Utils.isTabletSetting( ) == false ) {
			vButtons.add(
					mFilterSelector );
		} else {
			vButtons.add(
					mFavoriteSelector );
		}
			}

	@Override
	public void getToolbarButtons(
			Vector<View> vButtons )
			{
		vButtons.add(
				mButtonNewContact ) ;
		// The base class's category button; updateHeader colors it by the account filter.
		vButtons.add(
				mCategoryFilterSelector );
			}

	@Override
	public void createControls(
			)
	{
		super.createControls(
				);

		mSearch = new SearchView(
				getContext( ),
				new TextWatcher(
						) {
					@Override
					public void afterTextChanged(
							Editable s
							)
					{
						// Each change to the search text resets mDataFilled and reloads, so the
						// list follows typing.
						mDataFilled = false;
						fillData( );
					}

					@Override
					public void beforeTextChanged(
							CharSequence s,
							int start,
							int count,
							int after
							)
					{
					}

					@Override
					public void onTextChanged(
							CharSequence s,
							int start,
							int before,
							int count
							)
					{
					}
				} );

		mTree = new TreeViewGroup( getContext( ) );

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT );

		mTree.setLayoutParams(
				params );
		mTree.setHeadersCollapsible(
				false );
		mTree.setMultiselectChangeListener(
				this );
		mTree.setThumbScrolling(
				true );

		// The search bar is the tree's header view, so it sits above the contact groups inside the
		// tree.
		mTree.setHeaderView(
				mSearch );
		mContentView.addView(
				mTree );

		mContentView.setOnCreateContextMenuListener(
				this );
		postCreateControls( );
	}

	@Override
	public void updateHeader(
			)
	{
		super.updateHeader(
				);

		// Red marks an active starred-only filter; otherwise the normal base color, which is
		// opaque on tablets and translucent on phones.
		if( mPrefs.getBoolean(
				"LastContactStarred" ) == true ) {
			mFavoriteSelector.setBaseColor(
					0xffCC3333 );
		} else {
			mFavoriteSelector.setBaseColor(
					Utils.isTabletSetting( ) ? 0xff808080 : 0x40808080 );
		}

		// The category button turns red while an account filter is set.
		if( mContactAccountFilter.isNoFilter( ) == true ) {
			mCategoryFilterSelector.setBaseColor(
					Utils.isTabletSetting( ) ? 0xff808080 : 0x40808080 );
		} else {
			mCategoryFilterSelector.setBaseColor(
					0xffCC3333 );
		}
	}

	public ContactAccountFilterInfo getContactAccountFilter(
			)
	{
		return mContactAccountFilter;
	}

	public void setContactAccountFilter(
			ContactAccountFilterInfo info,
			boolean requery
			)
	{
		// The cache is dropped before the new filter is stored, so the next query runs against the
		// new accounts. Passing requery false only updates the state and header.
		TableContact.invalidateDatabaseCache( );
		mContactAccountFilter = info;
		updateHeader( );

		if( requery == true ) {
			fillData( );
		}
	}

	public long getContactGroupFilter(
			)
	{
		return mContactGroupFilter;
	}

	public void setContactGroupFilter(
			long groupId,
			boolean requery
			)
	{
		TableContact.invalidateDatabaseCache( );

		// The header label is set to the group's display name before the id is stored. The
		// activity layout is told about the change at the end, whether or not a requery ran.
		setMainHeaderLabel(
				TableContact.groupToString(
						getContext( ),
						groupId ) );
		mContactGroupFilter = groupId;
		updateHeader( );

		if( requery == true ) {
			fillData( );
		}

		MainActivity parent = (MainActivity)getContext( );
		parent.getLayout( ).viewUpdated(
				this );
	}

	public void saveScrollPosition(
			)
	{
		// Keyed in prefs, so the position outlives this view object.
		mPrefs.setInt(
				"LastContactScrollPos",
				mTree.getScrollY( ) );
	}

	public void restoreScrollPosition(
			)
	{
		// The saved offset is applied on the next global layout, after the committed tree has been
		// laid out, and the listener then removes itself so it runs once.
		getViewTreeObserver( ).addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener( ) {
					@Override
					public void onGlobalLayout(
							)
					{
						int scrollY = mPrefs.getInt(
								"LastContactScrollPos" );
						mTree.scrollTo(
								0,
								scrollY );
						getViewTreeObserver( ).removeGlobalOnLayoutListener(
								this );
					}
				} );
	}

	public Vector<ModelContact> getWithCurrentFilter( )
	{
		// With no search text the account and group filters apply. With text, only the prefs and
		// the text are passed to the filtered query.
		if( mSearch.getEditText( ).getText( ).length( ) == 0 ){
			return TableContact.getList(
					mPrefs,
					mContactAccountFilter,
					mContactGroupFilter );
		}
		//So if filtering has to be done
		else
		{
			return TableContact.getFilteredList(
					mPrefs,
					mSearch.getEditText(
					).getText(
					).toString( ) );
		}
	}


	@Override
	public void fillData(
			)
	{
		super.fillData(
				);

		mDataLoader.checkCompletion(
				);
		mHeader.showProgress(
				true );

		mDataLoader.startDataLoad(
				new Runnable( ) {
					@Override
					public void run( )
					{
						mItems = getWithCurrentFilter( );
						
						// While the search is empty, the result is empty and TableContact reports
						// a reset cache, the query is repeated. When a search is active, the first
						// result is used.
						while(mSearch.getEditText( ).getText( ).length( ) == 0
								&& mItems.size( ) == 0
								&& TableContact.isCacheReset( )) {
							mItems = getWithCurrentFilter();
						}
					}
				},
				new Runnable( ) {
					@Override
					public void run( )
					{
						// Saves the old scroll position only if a tree was already built since the
						// last search edit.
						if( mDataFilled == true ) {
							saveScrollPosition( );
						}

						mTree.reset(
								);
						TreeViewGroup.ItemGroup currGroup = null;

						// 0 means no group has been opened yet, so the first contact that passes
						// always starts a group.
						char lastFirstChar = 0;

						Enumeration<ModelContact> e = mItems.elements( );
						while( e.hasMoreElements( ) == true ) {
							ModelContact model = e.nextElement(
									);

							// Starred-only filtering happens here: with the preference on,
							// unstarred contacts are skipped.
							if( mPrefs.getBoolean(
									"LastContactStarred" ) == false || model.isStarred( ) ) {
								// A null or empty compare name puts the contact under the ' '
								// group.
								char firstChar = ' ';
								if( model.getCompareName( ) != null && model.getCompareName( ).length( ) != 0 ) {
									firstChar = model.getCompareName( ).toUpperCase( ).charAt( 0 );
								}

								if(
										lastFirstChar == 0 ||
										currGroup == null ||
										firstChar != lastFirstChar ) {

									String name = new String(
											new char[] { firstChar } );

									lastFirstChar = firstChar;

									// An existing group for the letter is reused and a missing one
									// is added, so one letter maps to one group even if it comes
									// back later in the list.
									currGroup = mTree.getGroup(
											name.charAt( 0 ) );
									if( currGroup == null ) {
										currGroup = mTree.addGroup(
												name.charAt( 0 ),
												name );
									}
									currGroup.setDefaultHeader(
											name,
											1 );
								}

								ContactTreeItemView view = new ContactTreeItemView(
										mTree,
										mDb,
										mPrefs,
										model,
										mPrefs.getFontSizeMultiplierByKey(
												"FontContact" ),
												true );

								TreeViewGroup.TreeItem item = new TreeViewGroup.TreeItem(
										getContext( ),
										view );
								currGroup.getItems( ).add(
										item );
							}
						}

						// Items are added to the groups first and shown in a single commit, then
						// the scroll position is restored and the progress indicator hidden.
						mTree.commit(
								);

						mDataFilled = true;

						restoreScrollPosition( );

						mHeader.showProgress(
								false );
					}
				} );
	}

	@Override
	public void addMenuItems(
			Menu menu )
			{
		// Item id 103 opens a new contact from the options menu.
		menu.add(
				0,
				103,
				0,
				R.string.menu_new_contact ).setIcon(
						android.R.drawable.ic_menu_add );
			}

	/**
	 * Left empty: the contact view adds no show or hide completed items.
	 */
	@Override
	public void addShowHideCompletedMenuItems(
			Menu menu )
			{
			}

	@Override
	public int getOrientation(
			)
	{
		return mPrefs.getOrientation(
				"OrientationContact" );
	}

	@Override
	public boolean isObservedTable(
			String name )
			{
		// Only changes to the "TableContact" table concern this view.
		return name.equals(
				"TableContact" );
			}

	@Override
	public boolean supportsToggle(
			)
	{
		// This view reports that it does not support toggling.
		return false;
	}

	/**
	 * Registered on the content view in createControls but adds no entries.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo
			)
	{
	}

}
