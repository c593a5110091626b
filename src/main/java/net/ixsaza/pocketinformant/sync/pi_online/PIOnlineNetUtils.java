/*
 * Client of the online service's HTTP API in which every call goes through request. request joins
 * the static msServerUrl with a path and query, sends an optional UTF-8 JSON body, and returns the
 * reply text only for status 200; otherwise it records the error in the caller's ErrorContext and
 * returns null. authenticate and startSession reload msServerUrl from the settings, and all later
 * calls reuse that value, so one of them must run first for the configured server to be used. The
 * typed getters, deleted-getters, putters and deleters only choose the kind path for getItems,
 * getDeleted, put and delete, which turn the reply into models, uids or nothing. Callers can pass
 * one ErrorContext through a series of calls because its fatal flag only accumulates.
 */
package net.ixsaza.pocketinformant.sync.pi_online;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONArray;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;
import net.ixsaza.pocketinformant.sync.pi_online.model.BasePIOModel;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelItemInfo;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOAlarm;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOAttendee;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOCalendar;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOContext;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOEvent;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOFolder;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOLocation;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOTag;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOTask;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelSession;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelUser;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP client of the online service, JSON in both directions, at the address of the
 * PIOnline.PREF_SERVER_URL setting (read by authenticate and startSession):
 * <pre>
 * POST login {user, password}        -> {id}                 (the user id is the auth token)
 * POST session {userId}               -> session (sessionID, last...Edit/Delete times)
 * POST session/end?session=           -> session with the current last... times
 * POST deleteEverything?session=      -> {}
 * GET  KIND?session=&since=[&extra]   -> [item...] changed at or after since
 * GET  KIND/deleted?session=&since=   -> [{id, kind, lastSeen, status}...]
 * PUT  KIND?session= item             -> the stored item, with its uid
 * DELETE KIND/UID?session=            -> {}
 * </pre>
 * KIND is calendars, tags, contexts, folders, tasks, events, alarms, attendees or locations. A
 * failed call answers a non-200 status with {error}. Every error is reported once through the
 * ErrorContext; the calls then return null (sessions), "" (puts) or empty vectors.
 */
public class PIOnlineNetUtils {

	/**
	 * mErrorCode and mError are overwritten by every report, so they hold only the latest error,
	 * while mFatalError records whether any report so far was fatal.
	 */
	public static class ErrorContext {
		/**
		 * Holds the HTTP status for a rejected request, or 1 for an exception raised on this side
		 * (I/O, JSON parsing, encoding).
		 */
		public int       mErrorCode   = 0;
		public boolean   mFatalError  = false;
		public String    mError       = null;

		public void reportError() {
			Log.w(PIOnline.TAG, "Error occured: code=" + mErrorCode + ", fatal = " + mFatalError + ", message: " + mError);
		}

		/**
		 * A fatal error stays fatal for the rest of the sync.
		 */
		public void reportError(int code, boolean fatal, String message) {
			mErrorCode = code;
			// ORing keeps the flag set: a later non-fatal report, such as a 404 for a single item,
			// cannot clear an earlier fatal one.
			mFatalError = mFatalError || fatal;
			mError = message;
			reportError();
		}

		public boolean isFatal() {
			return mFatalError;
		}
	}

	/**
	 * Shared by every call on every thread and changed only by authenticate and startSession.
	 * request appends the path without a separator, so the stored URL has to end with its own
	 * slash.
	 */
	static String msServerUrl = PIOnline.DEFAULT_SERVER_URL;

	/**
	 * Logs in and returns the user id, or "" when the login failed.
	 */
	public static String authenticate(Context ctx, String user, String password, ErrorContext error) {
		// Reads the setting again so that a server changed in the preferences is used from this
		// login on.
		msServerUrl = PIOnline.getServerUrl(ctx);
		try {
			PIJSONObject json = new PIJSONObject();
			json.put("user", user);
			json.put("password", password);
			// A null reply means request has already reported the error; the method then falls
			// through and returns "".
			String reply = request("POST", "login", null, json.toString(), error);
			if (reply != null) {
				String userId = new ModelUser(new PIJSONObject(reply)).getUID();
				// Turns a missing uid into "" so callers test only for the empty string.
				return userId == null ? "" : userId;
			}
		} catch (Exception e) {
			// Failures while building the request JSON or parsing the reply are reported as fatal
			// with code 1.
			error.reportError(1, true, e.toString());
		}
		return "";
	}

	public static ModelSession startSession(Context ctx, String userId, ErrorContext error) {
		// Reloads the server URL, as authenticate does; endSession and all item calls after this
		// use the value set here.
		msServerUrl = PIOnline.getServerUrl(ctx);
		try {
			PIJSONObject json = new PIJSONObject();
			json.put("userId", userId);
			// When request fails it returns null, and toSession then returns null without a second
			// report, so the failure is reported only once.
			return toSession(request("POST", "session", null, json.toString(), error), error);
		} catch (Exception e) {
			error.reportError(1, true, e.toString());
			return null;
		}
	}

	public static ModelSession endSession(String sessionId, ErrorContext error) {
		// "{}" is sent as the body, which makes request enable output and set the JSON content
		// type.
		return toSession(request("POST", "session/end", session(sessionId), "{}", error), error);
	}

	public static void deleteEverything(String sessionId, ErrorContext error) {
		// The reply is discarded; a failure shows only in error.
		request("POST", "deleteEverything", session(sessionId), "{}", error);
	}

	public static Vector<ModelPIOCalendar> getCalendars(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOCalendar> ret = new Vector<ModelPIOCalendar>();
		// getItems returns an empty vector on any failure, so every typed getter returns an empty
		// vector, never null.
		for (PIJSONObject json : getItems("calendars", session, since, null, error))
			ret.add(new ModelPIOCalendar(json));
		return ret;
	}

	public static Vector<ModelPIOTag> getTags(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOTag> ret = new Vector<ModelPIOTag>();
		for (PIJSONObject json : getItems("tags", session, since, null, error))
			ret.add(new ModelPIOTag(json));
		return ret;
	}

	public static Vector<ModelPIOContext> getContexts(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOContext> ret = new Vector<ModelPIOContext>();
		for (PIJSONObject json : getItems("contexts", session, since, null, error))
			ret.add(new ModelPIOContext(json));
		return ret;
	}

	public static Vector<ModelPIOFolder> getFolders(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOFolder> ret = new Vector<ModelPIOFolder>();
		for (PIJSONObject json : getItems("folders", session, since, null, error))
			ret.add(new ModelPIOFolder(json));
		return ret;
	}

	/**
	 * The extra parameters go into the query, e.g. completed=0 to leave completed tasks out.
	 */
	public static Vector<ModelPIOTask> getTasks(ModelSession session, long since, ArrayList<BasicNameValuePair> extraParams, ErrorContext error) {
		Vector<ModelPIOTask> ret = new Vector<ModelPIOTask>();
		// extraParams are appended to the query after session and since.
		for (PIJSONObject json : getItems("tasks", session, since, extraParams, error))
			ret.add(new ModelPIOTask(json));
		return ret;
	}

	public static Vector<ModelPIOEvent> getEvents(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOEvent> ret = new Vector<ModelPIOEvent>();
		for (PIJSONObject json : getItems("events", session, since, null, error))
			ret.add(new ModelPIOEvent(json));
		return ret;
	}

	public static Vector<ModelPIOAlarm> getAlarms(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOAlarm> ret = new Vector<ModelPIOAlarm>();
		for (PIJSONObject json : getItems("alarms", session, since, null, error))
			ret.add(new ModelPIOAlarm(json));
		return ret;
	}

	public static Vector<ModelPIOAttendee> getAttendees(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOAttendee> ret = new Vector<ModelPIOAttendee>();
		for (PIJSONObject json : getItems("attendees", session, since, null, error))
			ret.add(new ModelPIOAttendee(json));
		return ret;
	}

	public static Vector<ModelPIOLocation> getLocations(ModelSession session, long since, ErrorContext error) {
		Vector<ModelPIOLocation> ret = new Vector<ModelPIOLocation>();
		for (PIJSONObject json : getItems("locations", session, since, null, error))
			ret.add(new ModelPIOLocation(json));
		return ret;
	}

	public static Vector<String> getDeletedCalendars(ModelSession session, long since, ErrorContext error) {
		// Each deleted-getter queries the "<kind>/deleted" path and returns uids, not models.
		return getDeleted("calendars", session, since, error);
	}

	public static Vector<String> getDeletedTags(ModelSession session, long since, ErrorContext error) {
		return getDeleted("tags", session, since, error);
	}

	public static Vector<String> getDeletedContexts(ModelSession session, long since, ErrorContext error) {
		return getDeleted("contexts", session, since, error);
	}

	public static Vector<String> getDeletedFolders(ModelSession session, long since, ErrorContext error) {
		return getDeleted("folders", session, since, error);
	}

	public static Vector<String> getDeletedTasks(ModelSession session, long since, ErrorContext error) {
		return getDeleted("tasks", session, since, error);
	}

	public static Vector<String> getDeletedEvents(ModelSession session, long since, ErrorContext error) {
		return getDeleted("events", session, since, error);
	}

	public static Vector<String> getDeletedAlarms(ModelSession session, long since, ErrorContext error) {
		return getDeleted("alarms", session, since, error);
	}

	public static Vector<String> getDeletedAttendees(ModelSession session, long since, ErrorContext error) {
		return getDeleted("attendees", session, since, error);
	}

	public static Vector<String> getDeletedLocations(ModelSession session, long since, ErrorContext error) {
		return getDeleted("locations", session, since, error);
	}

	public static String putCalendar(String sessionId, ModelPIOCalendar model, ErrorContext error) {
		// Each putter returns the uid the server stored the item under, or "" when the request or
		// the parsing failed.
		return put("calendars", sessionId, model, error);
	}

	public static String putTag(String sessionId, ModelPIOTag model, ErrorContext error) {
		return put("tags", sessionId, model, error);
	}

	public static String putContext(String sessionId, ModelPIOContext model, ErrorContext error) {
		return put("contexts", sessionId, model, error);
	}

	public static String putFolder(String sessionId, ModelPIOFolder model, ErrorContext error) {
		return put("folders", sessionId, model, error);
	}

	public static String putTask(String sessionId, ModelPIOTask model, ErrorContext error) {
		return put("tasks", sessionId, model, error);
	}

	public static String putEvent(String sessionId, ModelPIOEvent model, ErrorContext error) {
		return put("events", sessionId, model, error);
	}

	public static String putAlarm(String sessionId, ModelPIOAlarm model, ErrorContext error) {
		return put("alarms", sessionId, model, error);
	}

	public static String putAttendee(String sessionId, ModelPIOAttendee model, ErrorContext error) {
		return put("attendees", sessionId, model, error);
	}

	public static String putLocation(String sessionId, ModelPIOLocation model, ErrorContext error) {
		return put("locations", sessionId, model, error);
	}

	public static void deleteCalendar(String sessionId, String uid, ErrorContext error) {
		// Each deleter puts the URL-encoded uid into the path; the reply body is ignored.
		delete("calendars", sessionId, uid, error);
	}

	public static void deleteTag(String sessionId, String uid, ErrorContext error) {
		delete("tags", sessionId, uid, error);
	}

	public static void deleteContext(String sessionId, String uid, ErrorContext error) {
		delete("contexts", sessionId, uid, error);
	}

	public static void deleteFolder(String sessionId, String uid, ErrorContext error) {
		delete("folders", sessionId, uid, error);
	}

	public static void deleteTask(String sessionId, String uid, ErrorContext error) {
		delete("tasks", sessionId, uid, error);
	}

	public static void deleteEvent(String sessionId, String uid, ErrorContext error) {
		delete("events", sessionId, uid, error);
	}

	public static void deleteAlarm(String sessionId, String uid, ErrorContext error) {
		delete("alarms", sessionId, uid, error);
	}

	public static void deleteAttendees(String sessionId, String uid, ErrorContext error) {
		delete("attendees", sessionId, uid, error);
	}

	public static void deleteLocations(String sessionId, String uid, ErrorContext error) {
		delete("locations", sessionId, uid, error);
	}

	/**
	 * Builds the query shared by session-only calls in form encoding; a session id "a b" gives
	 * "session=a+b".
	 */
	static String session(String sessionId) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", sessionId));
		return URLEncodedUtils.format(params, "UTF-8");
	}

	/**
	 * A null reply has already been reported by request, so only a reply that cannot be parsed
	 * into a session is reported here.
	 */
	static ModelSession toSession(String reply, ErrorContext error) {
		if (reply == null)
			return null;
		try {
			return new ModelSession(new PIJSONObject(reply));
		} catch (Exception e) {
			error.reportError(1, true, e.toString());
			return null;
		}
	}

	/**
	 * Items of one kind changed at or after since (all when since is 0).
	 */
	static Vector<PIJSONObject> getItems(String kind, ModelSession session, long since, ArrayList<BasicNameValuePair> extraParams, ErrorContext error) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// session must not be null; the query always starts with the session id.
		params.add(new BasicNameValuePair("session", session.getSessionId()));
		// Since 0 leaves the parameter out so the server returns every item; any other value is
		// sent as UTC text from dateToString.
		if (since != 0)
			params.add(new BasicNameValuePair("since", PIOnlineUtils.dateToString(since)));
		if (extraParams != null)
			params.addAll(extraParams);
		Vector<PIJSONObject> ret = new Vector<PIJSONObject>();
		// The whole query is form-encoded at once, e.g. "session=S&since=...&completed=0" for a
		// task request with extra parameters.
		String reply = request("GET", kind, URLEncodedUtils.format(params, "UTF-8"), null, error);
		if (reply != null) {
			try {
				PIJSONArray array = new PIJSONArray(reply);
				for (int i = 0; i < array.length(); i++)
					ret.add(array.getJSONObject(i));
			} catch (Exception e) {
				// A single bad element discards the whole reply: the vector is cleared so the
				// caller never receives a partly parsed list.
				error.reportError(1, true, e.toString());
				ret.clear();
			}
		}
		return ret;
	}

	/**
	 * Uids of the items of one kind deleted at or after since.
	 */
	static Vector<String> getDeleted(String kind, ModelSession session, long since, ErrorContext error) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("session", session.getSessionId()));
		if (since != 0)
			params.add(new BasicNameValuePair("since", PIOnlineUtils.dateToString(since)));
		Vector<String> ret = new Vector<String>();
		// Same query as getItems without extra parameters, on the "<kind>/deleted" path.
		String reply = request("GET", kind + "/deleted", URLEncodedUtils.format(params, "UTF-8"), null, error);
		if (reply != null) {
			try {
				PIJSONArray array = new PIJSONArray(reply);
				for (int i = 0; i < array.length(); i++) {
					String uid = new ModelItemInfo(array.getJSONObject(i)).getUid();
					// Entries that carry no uid are skipped rather than added as null.
					if (uid != null)
						ret.add(uid);
				}
			} catch (Exception e) {
				error.reportError(1, true, e.toString());
				// As in getItems, a parse failure anywhere in the array empties the result.
				ret.clear();
			}
		}
		return ret;
	}

	/**
	 * Creates or updates an item and returns the uid the server stored it under, or "".
	 */
	static String put(String kind, String sessionId, BasePIOModel model, ErrorContext error) {
		// The body is the model's own JSON; the server answers with the stored item.
		String reply = request("PUT", kind, session(sessionId), model.toJson().toString(), error);
		if (reply != null) {
			try {
				// getString throws when the reply has no uid key, which is reported as fatal and
				// gives "".
				return new PIJSONObject(reply).getString(BasePIOModel.JSON_UID);
			} catch (Exception e) {
				error.reportError(1, true, e.toString());
			}
		}
		return "";
	}

	static void delete(String kind, String sessionId, String uid, ErrorContext error) {
		try {
			// URLEncoder uses form encoding, so a uid "a/b" becomes "a%2Fb" and stays a single
			// path segment, and a space becomes "+".
			request("DELETE", kind + "/" + URLEncoder.encode(uid, "UTF-8"), session(sessionId), null, error);
		} catch (Exception e) {
			// Catches the checked encoding exception of URLEncoder as well as runtime failures,
			// reporting them as fatal with code 1.
			error.reportError(1, true, e.toString());
		}
	}

	/**
	 * Sends one request and returns the response text, or null after reporting the error. Network
	 * failures and refused logins or sessions (401, 403) are fatal; a rejected item is not.
	 */
	static String request(String method, String path, String query, String body, ErrorContext error) {
		HttpURLConnection conn = null;
		try {
			PIOnline.log("Network: " + method + " " + path);
			// The query is appended after "?" only when one is given; e.g. path "tasks/deleted"
			// with query "session=S" gives msServerUrl + "tasks/deleted?session=S".
			conn = (HttpURLConnection) new URL(msServerUrl + path + (query == null ? "" : "?" + query)).openConnection();
			conn.setRequestMethod(method);
			// Only calls with a body write output; GET and DELETE send none. Output must be
			// enabled before getOutputStream is called.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode completes the request and waits for the status line.
			int code = conn.getResponseCode();
			// For status 400 and up, getInputStream throws, so the error stream is read instead;
			// getErrorStream can return null when there is no body, hence the null test below.
			InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 at the end of the stream; a null stream leaves the text
			// empty.
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				text.write(buffer, 0, n);
			// Only 200 counts as success; any other status, including other 2xx and 3xx codes,
			// takes the error path with that code.
			if (code == 200)
				return text.toString("UTF-8");
			String message = "HTTP " + code;
			try {
				// Uses the server's error text when the body is JSON with an error key; otherwise
				// the message stays "HTTP <code>", e.g. "HTTP 500".
				message = new PIJSONObject(text.toString("UTF-8")).getString("error");
			} catch (Exception e) {
				// no error text in the answer
			}
			// Only 401 and 403 are reported as fatal; any other status is recorded as non-fatal,
			// but an earlier fatal report stays in force.
			error.reportError(code, code == 401 || code == 403, message);
		} catch (Exception e) {
			// Connection, I/O and URL failures get code 1 and are always fatal.
			error.reportError(1, true, e.toString());
		} finally {
			// Runs on every path, including after the 200 reply has been read into a String, so
			// the connection is released before the method returns.
			if (conn != null)
				conn.disconnect();
		}
		// Reached after any reported error, which is why callers treat null as "already reported".
		return null;
	}
}
