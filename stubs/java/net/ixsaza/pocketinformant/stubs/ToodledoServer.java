/*
 * Runs an in-memory HTTP imitation of the Toodledo v2 API, and start() must run before getPort()
 * or getBaseUrl(). Each request under /2/ has its query decoded and passed to answer(). answer()
 * handles the two account calls itself; for any other call it finds an unexpired token whose
 * derived key matches and hands the call to run(). run() dispatches by path to getTasks, putTasks,
 * lookups or the inline delete handlers, which share mNextId for new ids and mNow for stamps.
 * call() reaches run() directly without a key, and every caller of run() is synchronized on the
 * server.
 */
package net.ixsaza.pocketinformant.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the Toodledo API v2 server (not the real service). Serves, on 127.0.0.1 at a free
 * port, the GET calls that sync/toodledo/ToodledoNetUtils makes under /2/ and answers in XML, with
 * &lt;error id="N"&gt;text&lt;/error&gt; for a failure. It keeps its own users, folders, contexts,
 * tasks and deletion stamps, and its own clock (Unix seconds) that moves only through advance().
 * Signatures and keys are derived as the client derives them: sig = md5(email or userid + API key),
 * key = md5(md5(password) + API key + token); a key lives 4 hours on the server clock. Every user
 * is a Pro account. Point the app at it with ToodledoURL.msBaseUrl = getBaseUrl().
 */
public class ToodledoServer {
	/** The application the client identifies itself as (its placeholder id and key). */
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String API_KEY = "YOUR_API_KEY";

	static final String[] TASK_FIELDS = { "parent", "title", "tag", "folder", "context", "goal", "added", "modified",
		"startdate", "starttime", "duedate", "duetime", "completed", "remind", "repeat", "repeatfrom", "status", "star",
		"priority", "length", "note" };

	/** One account with its lists; each item is a table of element name to text. */
	static class User {
		String mEmail, mPassword, mUserId;
		Vector<Hashtable<String, String>> mTasks = new Vector<Hashtable<String, String>>();
		Vector<Hashtable<String, String>> mDeleted = new Vector<Hashtable<String, String>>();
		Vector<Hashtable<String, String>> mFolders = new Vector<Hashtable<String, String>>();
		Vector<Hashtable<String, String>> mContexts = new Vector<Hashtable<String, String>>();
		Hashtable<String, Long> mLastEdit = new Hashtable<String, Long>();
	}

	HttpServer mServer;
	Vector<User> mUsers = new Vector<User>();
	/** Issued tokens: token to { user, expiry }. */
	Hashtable<String, Object[]> mTokens = new Hashtable<String, Object[]>();
	long mNow = System.currentTimeMillis() / 1000;
	long mNextId = 1000;

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/2/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Hashtable<String, String> params = new Hashtable<String, String>();
				String strQuery = exchange.getRequestURI().getRawQuery();
				for (String pair : (strQuery == null ? "" : strQuery).split("&")) {
					int i = pair.indexOf('=');
					if (i > 0)
						params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
				String strReply = answer(exchange.getRequestURI().getPath().substring(3), params);
				byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + strReply).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				exchange.sendResponseHeaders(strReply == null ? 404 : 200, strReply == null ? -1 : body.length);
				if (strReply != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/2/";
	}

	/** Registers an account, or gives an existing one a new password; returns its user id. */
	public synchronized String addUser(String strEmail, String strPassword) {
		User user = findUser(strEmail, null);
		if (user == null) {
			user = new User();
			user.mEmail = strEmail;
			user.mUserId = "td" + md5(strEmail + mNextId++).substring(0, 13);
			mUsers.add(user);
		}
		user.mPassword = strPassword;
		return user.mUserId;
	}

	/** Moves the server clock on. */
	public synchronized void advance(long lSeconds) {
		mNow += lSeconds;
	}

	/**
	 * Runs a call as the account itself would on the website, without a key, e.g.
	 * call(userId, "tasks/add.php", "tasks", "{\"title\":\"A\"}"); returns the XML reply.
	 */
	public synchronized String call(String strUserId, String strPath, String... params) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (int i = 0; i + 1 < params.length; i += 2)
			table.put(params[i], params[i + 1]);
		return run(findUser(null, strUserId), strPath, table);
	}

	synchronized String answer(String strPath, Hashtable<String, String> params) {
		if (strPath.equals("account/lookup.php") || strPath.equals("account/token.php")) {
			User user = strPath.equals("account/token.php") ? findUser(null, get(params, "userid")) : findUser(get(params, "email"), null);
			if (!APP_ID.equals(params.get("appid")))
				return error(3, "Invalid application ID");
			if (!md5(get(params, strPath.equals("account/token.php") ? "userid" : "email") + API_KEY).equalsIgnoreCase(get(params, "sig")))
				return error(4, "Invalid signature");
			if (user == null || (strPath.equals("account/lookup.php") && !user.mPassword.equals(get(params, "pass"))))
				return error(5, "Incorrect email or password");
			if (strPath.equals("account/lookup.php"))
				return "<userid>" + user.mUserId + "</userid>";
			String strToken = md5(user.mUserId + mNow + mNextId++).substring(0, 12);
			mTokens.put(strToken, new Object[] { user, mNow + 4 * 60 * 60 });
			return "<token>" + strToken + "</token>";
		}
		for (Enumeration<String> e = mTokens.keys(); e.hasMoreElements();) {
			String strToken = e.nextElement();
			User user = (User) mTokens.get(strToken)[0];
			if (mNow < (Long) mTokens.get(strToken)[1] && md5(md5(user.mPassword) + API_KEY + strToken).equalsIgnoreCase(get(params, "key")))
				return run(user, strPath, params);
		}
		return error(2, "Invalid key");
	}

	String run(User user, String strPath, Hashtable<String, String> params) {
		try {
			// The date format, time zone and hotlist settings are fixed values here, and
			// lastedit_goal is always 0 because no goals are kept, whereas the real service
			// reports each account's own settings.
			if (strPath.equals("account/get.php"))
				return "<account><userid>" + user.mUserId + "</userid><alias>" + xml(user.mEmail) + "</alias><pro>1</pro>"
					+ "<dateformat>0</dateformat><timezone>0</timezone><hidemonths>0</hidemonths><hotlistpriority>3</hotlistpriority>"
					+ "<hotlistduedate>2</hotlistduedate>" + stamp(user, "lastedit_folder") + stamp(user, "lastedit_context")
					+ stamp(user, "lastedit_goal") + stamp(user, "lastedit_task") + stamp(user, "lastdelete_task") + "</account>";
			if (strPath.equals("tasks/get.php"))
				return getTasks(user, params);
			if (strPath.equals("tasks/add.php") || strPath.equals("tasks/edit.php"))
				return putTasks(user, params, strPath.equals("tasks/add.php"));
			if (strPath.equals("tasks/delete.php")) {
				Object ids = new JSONTokener(get(params, "tasks")).nextValue();
				JSONArray array = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(ids);
				StringBuilder sb = new StringBuilder("<deleted>");
				for (int i = 0; i < array.length(); i++) {
					Hashtable<String, String> task = find(user.mTasks, array.getString(i));
					if (task != null) {
						user.mTasks.remove(task);
						Hashtable<String, String> gone = new Hashtable<String, String>();
						gone.put("id", task.get("id"));
						gone.put("stamp", "" + mNow);
						user.mDeleted.add(gone);
						user.mLastEdit.put("lastdelete_task", mNow);
						sb.append("<id>").append(task.get("id")).append("</id>");
					}
				}
				return sb.append("</deleted>").toString();
			}
			if (strPath.equals("tasks/deleted.php")) {
				StringBuilder sb = new StringBuilder();
				int iNum = 0;
				for (Hashtable<String, String> gone : user.mDeleted) {
					if (Long.parseLong(gone.get("stamp")) > num(params.get("after"), 0)) {
						sb.append(item("task", gone, new String[] { "id", "stamp" }));
						iNum++;
					}
				}
				return "<deleted num=\"" + iNum + "\">" + sb + "</deleted>";
			}
			String strList = strPath.replaceAll("/.*", "");
			if (strList.equals("folders") || strList.equals("contexts"))
				return lookups(user, strList, strPath.substring(strList.length() + 1), params);
			return null;
		} catch (Exception e) {
			return error(6, "Invalid request: " + xml("" + e.getMessage()));
		}
	}

	/** get.php honours modafter (Unix seconds), comp (0 open, 1 completed), start, num and fields. */
	String getTasks(User user, Hashtable<String, String> params) {
		Vector<Hashtable<String, String>> vFound = new Vector<Hashtable<String, String>>();
		String strComp = params.get("comp");
		for (Hashtable<String, String> task : user.mTasks) {
			boolean bCompleted = !"0".equals(task.get("completed"));
			if (Long.parseLong(task.get("modified")) > num(params.get("modafter"), 0)
					&& (strComp == null || strComp.equals("-1") || bCompleted == strComp.equals("1")))
				vFound.add(task);
		}
		String strFields = "id,title,modified,completed," + (params.get("fields") == null ? "" : params.get("fields"));
		long lStart = num(params.get("start"), 0), lEnd = Math.min(vFound.size(), lStart + num(params.get("num"), 1000));
		StringBuilder sb = new StringBuilder();
		for (int i = (int) lStart; i < lEnd; i++)
			sb.append(item("task", vFound.get(i), strFields.split(",")));
		return "<tasks num=\"" + Math.max(0, lEnd - lStart) + "\" total=\"" + vFound.size() + "\">" + sb + "</tasks>";
	}

	/** add.php and edit.php take one task object or an array of them. */
	String putTasks(User user, Hashtable<String, String> params, boolean bAdd) throws Exception {
		Object json = new JSONTokener(get(params, "tasks")).nextValue();
		JSONArray array = json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json);
		StringBuilder sb = new StringBuilder("<tasks>");
		for (int i = 0; i < array.length(); i++) {
			JSONObject fields = array.getJSONObject(i);
			Hashtable<String, String> task = bAdd ? new Hashtable<String, String>() : find(user.mTasks, fields.optString("id"));
			if (task == null)
				return error(605, "Invalid task ID");
			if (bAdd) {
				if (fields.optString("title").trim().length() == 0)
					return error(601, "Your task must have a title.");
				for (String strField : TASK_FIELDS)
					task.put(strField, strField.equals("title") || strField.equals("tag") || strField.equals("repeat") || strField.equals("note") ? "" : "0");
				task.put("id", "" + mNextId++);
				task.put("added", "" + mNow);
				user.mTasks.add(task);
			}
			for (Iterator<?> keys = fields.keys(); keys.hasNext();) {
				String strKey = (String) keys.next();
				if (!strKey.equals("id") && !strKey.equals("added") && !strKey.equals("modified"))
					task.put(strKey, fields.getString(strKey).trim().length() == 0 && !strKey.equals("title") && !strKey.equals("tag")
						&& !strKey.equals("note") && !strKey.equals("repeat") ? "0" : fields.getString(strKey));
			}
			task.put("modified", "" + mNow);
			user.mLastEdit.put("lastedit_task", mNow);
			sb.append(item("task", task, new String[] { "id", "title", "modified", "completed" }));
		}
		return sb.append("</tasks>").toString();
	}

	/** folders/ and contexts/: get, add (a new unique name) and edit (id, name). */
	String lookups(User user, String strList, String strCall, Hashtable<String, String> params) {
		Vector<Hashtable<String, String>> vList = strList.equals("folders") ? user.mFolders : user.mContexts;
		String strTag = strList.substring(0, strList.length() - 1);
		String[] fields = strTag.equals("folder") ? new String[] { "id", "name", "private", "archived", "order" } : new String[] { "id", "name" };
		Hashtable<String, String> entry = null;
		if (!strCall.equals("get.php")) {
			String strName = get(params, "name").trim();
			for (Hashtable<String, String> other : vList)
				if (other.get("name").equalsIgnoreCase(strName) && !other.get("id").equals(params.get("id")))
					return error(strTag.equals("folder") ? 5 : 7, "Duplicate " + strTag + " name");
			entry = strCall.equals("add.php") ? new Hashtable<String, String>() : find(vList, get(params, "id"));
			if (strName.length() == 0 || entry == null || !(strCall.equals("add.php") || strCall.equals("edit.php")))
				return error(strTag.equals("folder") ? 4 : 6, "Invalid " + strTag);
			if (strCall.equals("add.php")) {
				entry.put("id", "" + mNextId++);
				entry.put("private", "0");
				entry.put("archived", "0");
				entry.put("order", "" + (vList.size() + 1));
				vList.add(entry);
			}
			entry.put("name", strName);
			user.mLastEdit.put("lastedit_" + strTag, mNow);
		}
		StringBuilder sb = new StringBuilder("<" + strList + ">");
		for (Hashtable<String, String> one : vList)
			if (entry == null || entry == one)
				sb.append(item(strTag, one, fields));
		return sb.append("</" + strList + ">").toString();
	}

	User findUser(String strEmail, String strUserId) {
		for (User user : mUsers)
			if (user.mEmail.equalsIgnoreCase("" + strEmail) || user.mUserId.equals(strUserId))
				return user;
		return null;
	}

	static Hashtable<String, String> find(Vector<Hashtable<String, String>> vList, String strId) {
		for (Hashtable<String, String> one : vList)
			if (one.get("id").equals(strId))
				return one;
		return null;
	}

	String stamp(User user, String strName) {
		return "<" + strName + ">" + (user.mLastEdit.containsKey(strName) ? user.mLastEdit.get(strName) : 0) + "</" + strName + ">";
	}

	static String item(String strTag, Hashtable<String, String> values, String[] fields) {
		StringBuilder sb = new StringBuilder("<" + strTag + ">");
		for (String strField : fields)
			if (values.containsKey(strField))
				sb.append("<").append(strField).append(">").append(xml(values.get(strField))).append("</").append(strField).append(">");
		return sb.append("</" + strTag + ">").toString();
	}

	static String error(int iId, String strText) {
		return "<error id=\"" + iId + "\">" + strText + "</error>";
	}

	static String get(Hashtable<String, String> params, String strName) {
		return params.containsKey(strName) ? params.get(strName) : "";
	}

	static long num(String strValue, long lDefault) {
		try {
			return Long.parseLong(strValue.trim());
		} catch (Exception e) {
			return lDefault;
		}
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
