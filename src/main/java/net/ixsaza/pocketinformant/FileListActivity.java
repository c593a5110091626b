/*
 * Shows a directory browser rooted at "/sdcard" so the user can pick either a file whose name ends
 * with a given suffix or a folder, and returns the choice's absolute path as "selectedFileName".
 * The list type, suffix and current folder come from the launching intent or from saved state
 * under the same keys. mRootPath holds the current folder relative to the root, and fillData
 * rebuilds the list from it whenever the user enters a folder or presses back. mItems backs the
 * adapter, so a click position maps straight to a row's full path.
 */
package net.ixsaza.pocketinformant;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class FileListActivity extends ListActivity {
	public static final int LIST_TYPE_FILE = 1;
	public static final int LIST_TYPE_FOLDER = 2;

	public static final String TOP_ROOT = "/sdcard";
	
	boolean mBackPushed;
	int mType;
	String mFileMask;
	String mRootPath;
	ArrayList<HashMap<String, String>> mItems;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the launching intent's extras, so a recreated activity
        // resumes in the folder it was browsing.
        if (savedInstanceState == null)
        	savedInstanceState = this.getIntent().getExtras();
        if (savedInstanceState != null) {
        	mType = savedInstanceState.getInt("listType");
        	mFileMask = savedInstanceState.getString("mode");
        	if (savedInstanceState.containsKey("rootPath"))
        		mRootPath = savedInstanceState.getString("rootPath");
        	else
        		mRootPath = "";
        }

        this.setTitle(this.getString(mType == LIST_TYPE_FILE ? R.string.title_select_file : R.string.title_select_folder));
        ListView listView = this.getListView();
        listView.setBackgroundColor(Color.WHITE);
        
        fillData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("listType", mType);
    	outState.putString("mode", mFileMask);
    	outState.putString("rootPath", mRootPath);
    }

    private ArrayList<HashMap<String, String>> getWithCurrentFilter() {
		// mRootPath is relative to TOP_ROOT: "" gives "/sdcard/" and "/Music" gives
		// "/sdcard//Music". If that folder no longer exists, browsing falls back to the top and
		// the relative path is reset.
		File root = new File(TOP_ROOT + "/" + mRootPath);
		if (!root.exists()) {
			root = new File(TOP_ROOT);
			mRootPath = "";
		}
		
	    FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String filename) { 
	        	// An empty mask accepts every name; otherwise the name must end with the mask.
	        	// Folders are filtered the same way, so with mask ".csv" a folder named "Music" is
	        	// not listed.
	        	return mFileMask.length() == 0 ? true : filename.endsWith(mFileMask); 
	        } 
	    };

		File[] files = root.listFiles(filter);
		// listFiles returns null when the path is not a readable directory; an empty array makes
		// the list empty instead of failing.
		if (files == null)
			files = new File[0];

		// Insertion sort
		Vector<File> vFiles = new Vector<File>();
		
		for (int i = 0; i < files.length; ++i)
			vFiles.add(files[i]);

		// File.compareTo compares path names, so folders and files are ordered together by name.
		Utils.insertionSort(vFiles, new Comparator<File>() {
			public int compare(File object1, File object2) {
				return object1.compareTo(object2);
			}
		});
		
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		for (Enumeration<File> e = vFiles.elements(); e.hasMoreElements(); ) {
			File file = e.nextElement();
			
			if (file.isHidden())
				continue;
			if (mType == LIST_TYPE_FOLDER && !file.isDirectory())
				continue;

			HashMap<String, String> item = new HashMap<String, String>();

			item.put("fullName", file.getAbsolutePath());
			// The drawable id is stored as a string because SimpleAdapter binds map values as
			// strings and parses a numeric string bound to an ImageView as a resource id.
			item.put("icon", Integer.toString(file.isDirectory() ? R.drawable.folder : R.drawable.file));
			item.put("displayName", file.getName());
			
			list.add(item);
		}
		
		return list;
    }
    
    private void fillData() {
		mItems = getWithCurrentFilter();
		
		// Only "icon" and "displayName" are shown; "fullName" stays in the map for
		// onListItemClick.
		SimpleAdapter items = new SimpleAdapter(
				this, 
				mItems, 
				R.layout.file_list_item, 
				new String[] { "icon", "displayName" }, 
				new int[] { R.id.file_list_icon, R.id.file_list_name });

        setListAdapter(items);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is acted on only at key-up, and only if this activity also saw the matching
		// key-down.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			mBackPushed = true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mBackPushed) {
				// At the top, back cancels the picker. Otherwise the last segment is cut off:
				// "/Music/Rock" becomes "/Music", and "/Music" (last slash at 0) becomes "".
				// Math.max keeps the end index at 0 when there is no slash.
				if (mRootPath.length() == 0) {
					finish();
					this.setResult(RESULT_CANCELED);
				}
				else {
					File file = new File(TOP_ROOT + "/" + mRootPath);
					mRootPath = mRootPath.substring(0, Math.max(mRootPath.lastIndexOf('/'), 0));
					fillData();
				}
				mBackPushed = false;
			}
			// Back is consumed here so the default handling does not close the picker while it is
			// inside a folder.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, String> item = mItems.get(position);
		
		if (item.get("fullName").equals("..")) {
			File file = new File(TOP_ROOT + "/" + mRootPath);
			mRootPath = file.getParent();
			fillData();
		}
		else {
			File file = new File(item.get("fullName"));
			// In file mode a folder click descends into that folder. In folder mode the folder
			// itself is returned, as is any file in file mode.
			if (file.isDirectory() && mType == LIST_TYPE_FILE) {
				mRootPath += "/" + file.getName();
				fillData();
			}
			else {
				Intent i = new Intent();
				i.putExtra("selectedFileName", file.getAbsolutePath());
				this.setResult(RESULT_OK, i);
				finish();
			}
		}
	}
}
