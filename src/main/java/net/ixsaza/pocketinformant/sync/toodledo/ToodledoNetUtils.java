/*
 * Static helpers that call the Toodledo web service with HTTP GET and turn its XML replies into
 * account, task, deleted-task, folder and context models. Each call builds a ToodledoURL, logs it
 * before the key, password or user id is appended, and hands it to parseXML with a SAX handler.
 * parseXML first looks for a server error element and only then runs the caller's handler.
 * Failures are recorded in a caller-supplied ErrorContext instead of being thrown. authenticate or
 * authenticateNoCache must run first, because every later call takes the key they return as
 * authToken.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoAccountInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoContextInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoDeletedTaskInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoFolderInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoTaskInfo;
import net.ixsaza.pocketinformant.sync.toodledo.parser.ParserAccountInfo;
import net.ixsaza.pocketinformant.sync.toodledo.parser.ParserContextList;
import net.ixsaza.pocketinformant.sync.toodledo.parser.ParserDeletedTaskList;
import net.ixsaza.pocketinformant.sync.toodledo.parser.ParserFolderList;
import net.ixsaza.pocketinformant.sync.toodledo.parser.ParserSingleValue;
import net.ixsaza.pocketinformant.sync.toodledo.parser.ParserTaskList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ToodledoNetUtils {
	
	/**
	 * Mutable error record passed through a sync run; methods fill it in instead of throwing, and
	 * callers check isFatal or mErrorCode afterwards.
	 */
	public static class ErrorContext {
        public int       mErrorCode          = 0;
        public int       mErrorId            = 0;
        public boolean   mFatalError         = false;
        public String    mError              = null;
        public boolean   mErrorFromServer    = false;
        
        public void reportError(int iCode, boolean bFatal) {
        	reportError(iCode, bFatal, "");
        }
        
        /**
         * Overwrites the code, fatal flag and message of any earlier report, so only the latest
         * error survives; mErrorId is not touched here.
         */
        public void reportError(int iCode, boolean bFatal, String strCustomError) {
        	mErrorCode = iCode;
        	mFatalError = bFatal;
        	mError = strCustomError;
        	Log.w("ToodledoSyncEngine", "Error occured: code=" + iCode + ", fatal = " + bFatal + ", custom message: " + strCustomError);
        }
        
        public boolean isFatal() {
        	return mFatalError;
        }
	}

    /**
     * In getTasksModifiedAfter a date at or below this many milliseconds is treated as an initial
     * download, e.g. a date of 0 or 5000 qualifies.
     */
    public static final long                       TIME_ERROR_MARGIN               = 5000;

	/**
	 * Tasks per getTasks page; page n starts at n * 150, e.g. page 2 starts at offset 300.
	 */
	public static final int DOWNLOAD_PAGE_SIZE = 150;
	/**
	 * Ids per bulk deleteTask request in deleteAllTasks; 60 ids go out as batches of 25, 25 and
	 * 10.
	 */
	public static final int DELETE_PAGE_SIZE = 25;

	private static final String APP_ID = "YOUR_APP_ID";
	private static final String API_KEY = "YOUR_API_KEY";

	/**
	 * Keys under which authenticate stores, through BaseSyncAdapter prefs on the account, the last
	 * username, password digest, derived key, key expiry and user id.
	 */
	private static final String PREF_KEY_TOODLEDO_LAST_USERNAME = "net.ixsaza.pocketinformant.toodledo.last_username";
	private static final String PREF_KEY_TOODLEDO_LAST_PASSWORD = "net.ixsaza.pocketinformant.toodledo.last_password";
	private static final String PREF_KEY_TOODLEDO_LAST_TOKEN = "net.ixsaza.pocketinformant.toodledo.last_token";
	private static final String PREF_KEY_TOODLEDO_LAST_TOKEN_EXPIRATION = "net.ixsaza.pocketinformant.toodledo.last_token_expiration";
	private static final String PREF_KEY_TOODLEDO_LAST_USER_ID = "net.ixsaza.pocketinformant.toodledo.last_user_id";

	/**
	 * Derives a key without reading or writing the cache: it looks up the user id, requests a
	 * token, then returns MD5(MD5(password) + API_KEY + token). Any failure yields "", with
	 * details left in error.
	 */
	public static String authenticateNoCache(String username, String password, ErrorContext error) {
	        String userId = getUserId(username, password, error);
	        // A user id shorter than 10 characters is treated as a failure, the same as an empty
	        // one.
	        if (TextUtils.isEmpty(userId) || userId.length() < 10)
	        	// returning "" is an indication that we have failed, consumers should not analyze a particular exception,
	        	// code in such cases
	            return "";

	        ToodledoURL url = new ToodledoURL(null);
	        url.setMethod("getToken");
	        url.addParam("appid", APP_ID);
	        // The signature is the MD5 of user id plus API key; it is logged before userid is
	        // added, so the logged URL leaves the id out.
	        url.addParam("sig", Utils.getMD5Digest(userId + API_KEY));
	        Toodledo.log(url.toString());
	        url.addParam("userid", userId);

	        String strToken;
	
	        ParserSingleValue parser = new ParserSingleValue("token");
	        // When the request fails strToken stays "" and is returned below; on success the
	        // method returns from inside the else branch.
	        if (!parseXML(url.toString(), parser, error))
	            strToken = "";
	        else {
	            strToken = parser.getValue();
	            return Utils.getMD5Digest(Utils.getMD5Digest(password) + API_KEY + strToken);
	        }
	
	        return strToken;
    }

    /**
     * Returns the cached key when the account name and password digest match the last success, the
     * key is non-empty and the expiry lies in the future. Otherwise it reuses the stored user id
     * for unchanged credentials or fetches and stores a new one, requests a token, and caches the
     * new key with a new expiry.
     */
    public static String authenticate(AccountManager am, Account account, ErrorContext error) {
        String lastUsername = BaseSyncAdapter.getPrefString(am, account, PREF_KEY_TOODLEDO_LAST_USERNAME);
        String lastPasswordDigest = BaseSyncAdapter.getPrefString(am, account, PREF_KEY_TOODLEDO_LAST_PASSWORD);
        String lastToken = BaseSyncAdapter.getPrefString(am, account, PREF_KEY_TOODLEDO_LAST_TOKEN);
        long lastTokenExpiration = BaseSyncAdapter.getPrefLong(am, account, PREF_KEY_TOODLEDO_LAST_TOKEN_EXPIRATION);
        // Only the digest is compared and stored, so a changed password gives a different digest
        // and forces a full re-authentication.
        String passwordDigest = Utils.getMD5Digest(am.getPassword(account));

        if (account.name.equals(lastUsername) && passwordDigest.equals(lastPasswordDigest) && !TextUtils.isEmpty(lastToken) && System.currentTimeMillis() < lastTokenExpiration) {
            return lastToken;
        } else {
	        String userId = "";
	
	        // The stored user id is reused only for the same credentials; otherwise userId stays
	        // "" and getUserId is called.
	        if (account.name.equals(lastUsername) && passwordDigest.equals(lastPasswordDigest))
	        	userId = BaseSyncAdapter.getPrefString(am, account, PREF_KEY_TOODLEDO_LAST_USER_ID);
	
	        if (TextUtils.isEmpty(userId)) {
	        	userId = getUserId(account.name, am.getPassword(account), error);
	            if (TextUtils.isEmpty(userId) || userId.length() < 10)
	            	// returning "" is an indication that we have failed, consumers should not analyze a particular exception,
	            	// code in such cases
	                return "";
	            // Stored at once, so a later attempt skips getUserid even if the token request
	            // below fails.
	            BaseSyncAdapter.setPref(am, account, PREF_KEY_TOODLEDO_LAST_USER_ID, userId);
	        }
	
	
	        ToodledoURL url = new ToodledoURL(null);
	        url.setMethod("getToken");
	        url.addParam("appid", APP_ID);
	        url.addParam("sig", Utils.getMD5Digest(userId + API_KEY));
	        Toodledo.log(url.toString());
	        url.addParam("userid", userId);

	        String strToken;
	
	        ParserSingleValue parser = new ParserSingleValue("token");
	        if (!parseXML(url.toString(), parser, error))
	            strToken = "";
	        else {
	            strToken = parser.getValue();
	            // cached key is dropped 5 minutes before the 4-hour mark
	            long tokenExpiration = System.currentTimeMillis() + 4 * 60 * 60 * 1000 - 5 * 60 * 1000;
	            // passwordDigest already holds MD5(password), so this gives the same key formula
	            // as authenticateNoCache.
	            String authKey = Utils.getMD5Digest(passwordDigest + API_KEY + strToken);
	            // All four prefs are written only after a successful token request, so a failed
	            // attempt leaves the previous cache as it was.
	            BaseSyncAdapter.setPref(am, account, PREF_KEY_TOODLEDO_LAST_USERNAME, account.name);
	            BaseSyncAdapter.setPref(am, account, PREF_KEY_TOODLEDO_LAST_PASSWORD, passwordDigest);
	            BaseSyncAdapter.setPref(am, account, PREF_KEY_TOODLEDO_LAST_TOKEN, authKey);
	            BaseSyncAdapter.setPref(am, account, PREF_KEY_TOODLEDO_LAST_TOKEN_EXPIRATION, tokenExpiration);
	            return authKey;
	        }
	
	        return strToken;
        }
    }

	/**
	 * Asks the server for the user id. Both email and password are trimmed, and the signature uses
	 * the trimmed email plus the API key. Returns "" if parseXML fails.
	 */
	public static String getUserId(String strEmail, String strPassword, ErrorContext error) {
		ToodledoURL url = new ToodledoURL(null);
		url.setMethod("getUserid");
		url.addParam("appid", APP_ID);
		url.addParam("email", strEmail.trim());
		url.addParam("sig", Utils.getMD5Digest(strEmail.trim() + API_KEY));
		Toodledo.log(url.toString());
		// Appended after logging, so the password does not reach the log.
		url.addParam("pass", strPassword.trim());

		String strUserId;

		ParserSingleValue parser = new ParserSingleValue("userid");
		if (!parseXML(url.toString(), parser, error))
		    strUserId = "";
		else
		    strUserId = parser.getValue();
		
		return strUserId;
	}

	/**
	 * Returns null when the request or the parse fails; unix=1 is always sent.
	 */
	public static ToodledoAccountInfo getAccountInfo(String authToken, ErrorContext error) {
        ToodledoURL url = new ToodledoURL(null);
        url.setMethod("getAccountInfo");
		url.addParam("unix", "1");
		Toodledo.log(url.toString());
		url.addParam("key", authToken);
		
		ParserAccountInfo parser = new ParserAccountInfo();
		ToodledoAccountInfo account = null; 
		if (parseXML(url.toString(), parser, error))
		    account = parser.getAccountInfo();
		
		return account;
	}

	/**
	 * Retries once after a 500 ms pause if the first attempt returns false. The second result is
	 * not checked, so callers must inspect error.
	 */
	public static void addTask(String authToken, ToodledoAccountInfo account, ToodledoTaskInfo task, ErrorContext error) {
		if (!addTaskInternal(authToken, account, task, error)) {
			Toodledo.log("Something went wrong on task addition, trying again");
			// An interruption during the pause is swallowed, and the retry still runs.
			try {
				Thread.sleep(500);
            } catch (Exception e) {
            }
            addTaskInternal(authToken, account, task, error);
		}
	}

	/**
	 * Returns false only when parseXML fails. A reply that parses to id 0 still returns true, but
	 * it reports a fatal ERROR_TASK_SYNC and sets the task id to 0.
	 */
	public static boolean addTaskInternal(String authToken, ToodledoAccountInfo account, ToodledoTaskInfo task, ErrorContext error) {
        boolean added = true;
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod("addTask");
        // updateURL adds the task's creation fields before the key is appended, so they appear in
        // the logged URL.
        task.updateURL(ToodledoTaskInfo.URL_CREATE, url, account);
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

        ParserSingleValue parser = new ParserSingleValue("id");
        if (!parseXML(url.toString(), parser, error)) {
        	added = false; // lets addTask retry
        }
        else {
            long id = Utils.strToLong(parser.getValue());
            if (id == 0) {
                error.reportError(Toodledo.ERROR_TASK_SYNC, true);
            }
            task.setId(id);
        }

        return added;
    }

	/**
	 * Neither the parse result nor the returned id is used; a failure shows only in error.
	 */
	public static void editTask(String authToken, ToodledoAccountInfo account, ToodledoTaskInfo task, ErrorContext error) {
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod("editTask");
		task.updateURL(ToodledoTaskInfo.URL_EDIT, url, account);
		Toodledo.log(url.toString());
		url.addParam("key", authToken);

		ParserSingleValue parser = new ParserSingleValue("id");
		parseXML(url.toString(), parser, error);
	}

    public static void deleteTask(String authToken, ToodledoAccountInfo account, long id, ErrorContext error) {
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod("deleteTask");
        // A single id goes out quoted, e.g. 42 becomes "42" with the quotes, unlike the bracketed
        // list sent by deleteAllTasks.
        url.addParam("tasks", "\"" + id + "\"");
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

        ParserSingleValue parser = new ParserSingleValue("id");
        parseXML(url.toString(), parser, error);
    }

    /**
     * Works in two phases. It pages through getTasks to collect every task id, then deletes the
     * ids in batches of DELETE_PAGE_SIZE. A failed page ends collection, but the ids already
     * gathered are still deleted. A failed delete batch stops all later batches.
     */
    public static void deleteAllTasks(String authToken, ToodledoAccountInfo account, ErrorContext error) {
        int iPage = 0;

        Vector<String> vIds = new Vector<String>();

        while (true) {
            ToodledoURL url = new ToodledoURL(account);
            url.setMethod("getTasks");
            url.addParam("start", "" + iPage * DOWNLOAD_PAGE_SIZE);
            url.addParam("num", "" + DOWNLOAD_PAGE_SIZE);
            Toodledo.log(url.toString());
            url.addParam("key", authToken);

            ParserTaskList taskList = new ParserTaskList(iPage * DOWNLOAD_PAGE_SIZE);

            if (!parseXML(url.toString(), taskList, error))
                break;

            Enumeration<ToodledoTaskInfo> e = taskList.getList().elements();

            while (e.hasMoreElements())
                vIds.add("" + e.nextElement().getId());

            // Paging ends when the parser reports no further tasks; otherwise the next request
            // starts DOWNLOAD_PAGE_SIZE further on.
            if (!taskList.hasMoreTasks())
                // This page was okay and it was the last one
                break;
            else
                iPage++;
        }

        Toodledo.log("Deleting all tasks: " + Utils.strAssemble(", ", vIds));

        StringBuffer tasks = new StringBuffer();
        for (int iCurrentTaskIndex = 0; iCurrentTaskIndex < vIds.size(); iCurrentTaskIndex++) {
            if (tasks.length() != 0)
                tasks.append(",");
            tasks.append("\"" + vIds.elementAt(iCurrentTaskIndex) + "\"");

            // Flushes after every 25th id and at the last one. For 30 ids it sends at index 24 (25
            // ids) and at index 29 (5 ids). An empty list sends no request.
            if ((iCurrentTaskIndex + 1) % DELETE_PAGE_SIZE == 0 || iCurrentTaskIndex == vIds.size() - 1) {
                Toodledo.log("Deleting a portion of tasks: " + tasks.toString());
                ToodledoURL url = new ToodledoURL(account);
                url.setMethod("deleteTask");
                url.addParam("tasks", "[" + tasks.toString() + "]");
                Toodledo.log(url.toString());
                url.addParam("key", authToken);

                ParserSingleValue parser = new ParserSingleValue("id");
                if (!parseXML(url.toString(), parser, error))
                    break;

                // The buffer is reset, so the next batch starts without a leading comma.
                tasks = new StringBuffer();
            }
        }
    }

    /**
     * Appends every task modified after date, page by page, requesting the listed fields. If a
     * later page fails, tasks from the pages already fetched stay in vResult.
     */
    public static void getTasksModifiedAfter(Vector<ToodledoTaskInfo> vResult,
                                           String authToken, ToodledoAccountInfo account,
                                           long date, boolean firstCompleted, ErrorContext error) {

        int iPage = 0;

        while (true) {
            ToodledoURL url = new ToodledoURL(account);
            url.setMethod("getTasks");
            url.addParam("modafter", ToodledoUtils.dateToStr(date));
            url.addParam("start", "" + iPage * DOWNLOAD_PAGE_SIZE);
            url.addParam("num", "" + DOWNLOAD_PAGE_SIZE);
            url.addParam("fields", "folder,context,tag,startdate,duedate,starttime,duetime,remind,repeat,status,star,priority,timer,added,note,parent");
            // On an initial download, i.e. a date within the margin, completed tasks are excluded
            // unless firstCompleted is set.
            if (!firstCompleted && date <= TIME_ERROR_MARGIN)
                url.addParam("comp", "0");
            Toodledo.log(url.toString());
            url.addParam("key", authToken);

            ParserTaskList taskList = new ParserTaskList(iPage * DOWNLOAD_PAGE_SIZE);

			if (!parseXML(url.toString(), taskList, error))
				break;

            Enumeration<ToodledoTaskInfo> e = taskList.getList().elements();

            while (e.hasMoreElements())
                vResult.add(e.nextElement());

            if (!taskList.hasMoreTasks())
                // This page was okay and it was the last one
                break;
            else
                iPage++;
        }
    }

    /**
     * Makes a single request with no paging, and appends deleted-task records only if the parse
     * succeeds.
     */
    public static void getTasksDeletedAfter(Vector<ToodledoDeletedTaskInfo> listResult,
                                            String authToken, ToodledoAccountInfo account,
                                            long date, ErrorContext error) {
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod("getDeleted");
        url.addParam("after", ToodledoUtils.dateToStr(date));
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

        ParserDeletedTaskList parser = new ParserDeletedTaskList();

        if (parseXML(url.toString(), parser, error)) {
	        for (ToodledoDeletedTaskInfo info : parser.getList())
	        	listResult.add(info);
        }
    }

    /**
     * Downloads folders and matches each one to a local project lookup. It tries the external id
     * under sSyncId first, then the name, and creates a lookup when neither matches. When the
     * names differ, the server name wins on a first sync or when the local row predates
     * lastSyncTime; otherwise the local name is sent back with editFolder. Returns null if the
     * request fails.
     */
    public static Vector<ToodledoFolderInfo> getFolderList(String sSyncId, String authToken, ToodledoAccountInfo account,
                                                           MainDbInterface db,
                                                           long start, long lastSyncTime,
                                                           boolean firstSync, ErrorContext error) {
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod("getFolders");
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

        Vector<ToodledoFolderInfo> vList = null;
        ParserFolderList folderList = new ParserFolderList();

        if (!parseXML(url.toString(), folderList, error))
            ;
        else {
            vList = folderList.getList();

            for (ToodledoFolderInfo folderInfo : vList) {
                ModelLookup f = db.mTblLookup.getByExternalUID(ModelLookup.TYPE_PROJECT, sSyncId, "" + folderInfo.getId());

                if (f == null) {
                    f = db.mTblLookup.getLookupByValue(folderInfo.getName(), ModelLookup.TYPE_PROJECT);

                    if (f != null) {
                        f.setExternalUID(sSyncId, "" + folderInfo.getId());
                        // Modification stamps written here are start - 1, which places the change
                        // just before the time this sync started.
                        f.setModified(start - 1);
                        db.mTblLookup.commit(f);
                    }
                } else if (f.getValue().compareTo(folderInfo.getName()) != 0) {
                    // Example: with lastSyncTime 2000, a local row modified at 1000 takes the
                    // server name. One modified at 3000 was renamed locally since the last sync,
                    // so its name is pushed to the server.
                    if (firstSync || f.getModified() < lastSyncTime) {
                        f.setValue(folderInfo.getName());
                        f.setModified(start - 1);
                        db.mTblLookup.commit(f);
                    }
                    else {
                        // This also changes the entry in the returned list, so callers see the
                        // local name.
                        folderInfo.setName(f.getValue());
                        editFolder(authToken, account, folderInfo, error);
                    }
                }

                // Reached only when neither the external id nor the name matched. A new project
                // lookup is created with the server name and id.
                if (f == null) {
                    f = new ModelLookup(ModelLookup.TYPE_PROJECT);
                    f.setValue(folderInfo.getName());
                    f.setModified(start - 1);
                    f.setExternalUID(sSyncId, "" + folderInfo.getId());
                    db.mTblLookup.commit(f);
                }
            }
        }

        return vList;
    }

    /**
     * Reconciles server contexts with local context lookups in the same way getFolderList does for
     * folders, sending local renames through editContext.
     */
    public static Vector<ToodledoContextInfo> getContextList(String sSyncId, String authToken, ToodledoAccountInfo account, MainDbInterface db,
                                                             long start, long lastSyncTime,
                                                             boolean firstSync, ErrorContext error) {
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod("getContexts");
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

        Vector<ToodledoContextInfo> vList = null;
        ParserContextList contextList = new ParserContextList();

        if (!parseXML(url.toString(), contextList, error))
            ;
        else {
            vList = contextList.getList();

            for (ToodledoContextInfo contextInfo : vList) {
                ModelLookup c = db.mTblLookup.getByExternalUID(ModelLookup.TYPE_CONTEXT, sSyncId, "" + contextInfo.getId());

                if (c == null) {
                    c = db.mTblLookup.getLookupByValue(contextInfo.getName(), ModelLookup.TYPE_CONTEXT);

                    if (c != null) {
                        c.setExternalUID(sSyncId, "" + contextInfo.getId());
                        c.setModified(start - 1);
                        db.mTblLookup.commit(c);
                    }
                } else if (c.getValue().compareTo(contextInfo.getName()) != 0) {
                    // The same rule as for folders: the server name wins unless the local context
                    // was renamed after lastSyncTime on a later sync.
                    if (firstSync || c.getModified() < lastSyncTime) {
                        c.setValue(contextInfo.getName());
                        c.setModified(start - 1);
                        db.mTblLookup.commit(c);
                    }
                    else {
                        contextInfo.setName(c.getValue());
                        editContext(authToken, account, contextInfo, error);
                    }
                }

                if (c == null) {
                    c = new ModelLookup(ModelLookup.TYPE_CONTEXT);
                    c.setValue(contextInfo.getName());
                    c.setModified(start - 1);
                    c.setExternalUID(sSyncId, "" + contextInfo.getId());
                    db.mTblLookup.commit(c);
                }
            }
        }

        return vList;
    }

    /**
     * Renames a folder on the server. Returns the id from the reply, or 0 if the request fails; a
     * reply id of 0 is also reported as a fatal ERROR_TASK_SYNC.
     */
    public static long editFolder(String authToken, ToodledoAccountInfo account,
                                  ToodledoFolderInfo folder, ErrorContext error) {
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod("editFolder");
        url.addParam("id", "" + folder.getId());
        url.addParam("name", folder.getName());
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

		ParserSingleValue parser = new ParserSingleValue("id");
		long id;
		if (!parseXML(url.toString(), parser, error))
		    id = 0;
		else {
            id = Utils.strToLong(parser.getValue());
            if (id == 0) {
                error.reportError(Toodledo.ERROR_TASK_SYNC, true);
            }
        }

		return id;
    }

    /**
     * Renames a context on the server, with the same result and error handling as editFolder.
     */
    public static long editContext(String authToken, ToodledoAccountInfo account,
                                   ToodledoContextInfo context, ErrorContext error) {
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod("editContext");
        url.addParam("id", "" + context.getId());
        url.addParam("name", context.getName());
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

		ParserSingleValue parser = new ParserSingleValue("id");
		long id;
		if (!parseXML(url.toString(), parser, error))
		    id = 0;
		else {
            id = Utils.strToLong(parser.getValue());
            if (id == 0) {
                error.reportError(Toodledo.ERROR_TASK_SYNC, true);
            }
        }

		return id;
    }

    public static long addFolder(String authToken, ToodledoAccountInfo account,
                                 String strName, ErrorContext error) {
        return addFolderContext(authToken, account, strName, error, "addFolder");
    }

    public static long addContext(String authToken, ToodledoAccountInfo account,
                                  String strName, ErrorContext error) {
        return addFolderContext(authToken, account, strName, error, "addContext");
    }

    /**
     * Shared body of addFolder and addContext, where strMethod selects the server method. Returns
     * the new id, or 0 on failure. Unlike editFolder, a parsed id of 0 is not reported.
     */
    public static long addFolderContext(String authToken, ToodledoAccountInfo account,
                                        String strName, ErrorContext error, String strMethod) {
        ToodledoURL url = new ToodledoURL(account);
        url.setMethod(strMethod);
        url.addParam("name", strName);
        Toodledo.log(url.toString());
        url.addParam("key", authToken);

        ParserSingleValue parser = new ParserSingleValue("id");

        long id;
        if (!parseXML(url.toString(), parser, error))
            id = 0;
        else
            id = Utils.strToLong(parser.getValue());

        return id;
    }

    /**
     * Performs the GET, buffers the body, and parses that buffer twice. The first pass looks for
     * an error element and its id attribute. If the error text is non-empty, it reports
     * ERROR_CUSTOM with that text and returns false. Otherwise it rewinds and runs xmlHandler. A
     * non-200 status or any exception sets ERROR_CONNECTION and returns false.
     */
    public static boolean parseXML(String strURL, DefaultHandler xmlHandler, ErrorContext error) {
		boolean retVal = true;
		try {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpget = new HttpGet(strURL);

		    // Execute HTTP Get Request
		    HttpResponse response = httpclient.execute(httpget);
		    
		    if (response.getStatusLine().getStatusCode() == 200) {
		    	// Lines are rejoined with "\n", so any other line endings in the reply become "\n"
		    	// before parsing.
		    	BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		    	String line;
		    	StringBuilder strBuf = new StringBuilder();
		    	while ((line = in.readLine()) != null) {
		    		strBuf.append(line).append("\n");
		    	}

                byte[] byteData = strBuf.toString().getBytes();
                ByteArrayInputStream bais = new ByteArrayInputStream(byteData, 0, byteData.length);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader parser = sp.getXMLReader();

				ParserSingleValue xmlErrorHandler = new ParserSingleValue("error");
				xmlErrorHandler.setAttributeName("id");
				parser.setContentHandler(xmlErrorHandler);
				parser.parse(new InputSource(bais));
				// Any non-empty error text counts as a server error, even when HTTP status was
				// 200.
				if (xmlErrorHandler.getValue().length() > 0) {
					// This is an error message
					String strMessage = xmlErrorHandler.getValue();
					if (xmlErrorHandler.getAttribute() != null) {
						// mErrorId is set before reportError runs, and reportError leaves it
						// alone, so callers can read both the id and the message.
						error.mErrorId = Utils.strToInt(xmlErrorHandler.getAttribute());
					}
					Toodledo.log("Network: Error detected: " + strMessage);
					retVal = false;
                    error.reportError(Toodledo.ERROR_CUSTOM, true, strMessage);
				}
				else {
                    // reset returns the stream to its start, because the first parse consumed it;
                    // without this, xmlHandler would see no input.
                    bais.reset();
					parser.setContentHandler(xmlHandler);
					parser.parse(new InputSource(bais));
				}
		    } else {
		    	error.reportError(Toodledo.ERROR_CONNECTION, true);
		    	retVal = false;
		    }
		} catch (Exception e) {
            error.reportError(Toodledo.ERROR_CONNECTION, true);
            retVal = false;
        }
		
		return retVal;
	}
}
