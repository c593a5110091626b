package net.ixsaza.pocketinformant.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Tasks service (REST API v1, JSON) that sync/gtask reaches through
 * google-api-services-tasks. Serves /tasks/v1/ on 127.0.0.1 at a free port from its own in-memory
 * store: task lists (users/@me/lists[/id]) and tasks (lists/{id}/tasks[/id]), each with list, get,
 * insert (POST), update (PUT) and delete; "@default" names the first list ("My Tasks", made at
 * start). A deleted task stays as a tombstone (deleted:true). Task listings filter by updatedMin
 * (inclusive), showCompleted (default true) and showDeleted (default false) and stop at maxResults
 * (default 20, at most 100), as Google's do. Every write stamps "updated" with the current time and
 * every answer carries the HTTP Date header (the JDK server adds it), which the client takes as
 * the server's clock. Requests without an "Authorization: Bearer" token get 401, unknown ids 404,
 * both with Google's JSON error body. The app finds it through the setting GTask.PREF_ROOT_URL,
 * "http://127.0.0.1:" + getPort() + "/".
 */
public class GoogleTasksServer {
	static final String PATH = "/tasks/v1/";
	/** Answer of a delete: 204 without a body. */
	static final JSONObject NO_CONTENT = new JSONObject();

	HttpServer mServer;
	final Vector<JSONObject> mLists = new Vector<JSONObject>();
	/** Tasks of each list by list id, tombstones included, in insertion order. */
	final Hashtable<String, Vector<JSONObject>> mTasks = new Hashtable<String, Vector<JSONObject>>();
	int mNextId;
	long mLastStamp;

	public void start() throws IOException {
		try {
			addList("My Tasks");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	synchronized void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
		Hashtable<String, String> query = new Hashtable<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JSONObject answer = null;
		int status = 404;
		try {
			JSONObject body = method.equals("POST") || method.equals("PUT")
					? new JSONObject(read(exchange)) : null;
			if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() == 6) {
				status = 401;
			} else if (path.length >= 3 && path[0].equals("users") && path[2].equals("lists")) {
				answer = lists(method, path.length > 3 ? path[3] : null, body);
			} else if (path.length >= 3 && path[0].equals("lists") && path[2].equals("tasks")) {
				answer = tasks(method, path[1], path.length > 3 ? path[3] : null, query, body);
			}
		} catch (JSONException e) {
			status = 400;
		} catch (RuntimeException e) {
			status = 400;
		}
		String text;
		if (answer == NO_CONTENT) {
			status = 204;
			text = "";
		} else if (answer != null) {
			status = 200;
			text = answer.toString();
		} else {
			String message = status == 401 ? "Invalid Credentials" : status == 400 ? "Bad Request" : "Not Found";
			text = "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\""
					+ (status == 401 ? "authError" : status == 400 ? "invalid" : "notFound")
					+ "\",\"message\":\"" + message + "\"}],\"code\":" + status + ",\"message\":\"" + message + "\"}}";
		}
		byte[] out = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
		if (status != 204) {
			exchange.getResponseBody().write(out);
		}
		exchange.close();
	}

	/** users/@me/lists[/id] */
	JSONObject lists(String method, String id, JSONObject body) throws JSONException {
		if (id == null) {
			if (method.equals("POST")) {
				return addList(body.optString("title"));
			}
			return method.equals("GET") ? items("tasks#taskLists", mLists) : null;
		}
		JSONObject list = findList(id);
		if (list == null) {
			return null;
		}
		if (method.equals("PUT")) {
			list.put("title", body.optString("title"));
			stamp(list);
		} else if (method.equals("DELETE")) {
			mLists.remove(list);
			mTasks.remove(list.getString("id"));
			return NO_CONTENT;
		}
		return list;
	}

	/** lists/{list}/tasks[/id] */
	JSONObject tasks(String method, String listId, String id, Hashtable<String, String> query,
			JSONObject body) throws JSONException {
		JSONObject list = findList(listId);
		if (list == null) {
			return null;
		}
		Vector<JSONObject> tasks = mTasks.get(list.getString("id"));
		if (id == null && method.equals("POST")) {
			JSONObject task = new JSONObject().put("kind", "tasks#task").put("id", "task" + (++mNextId));
			tasks.add(task);
			if (query.containsKey("parent")) {
				body.put("parent", query.get("parent"));
			}
			return write(task, body);
		} else if (id == null) {
			long updatedMin = query.containsKey("updatedMin") ? parseTime(query.get("updatedMin")) : 0;
			int max = query.containsKey("maxResults")
					? Math.min(100, Integer.parseInt(query.get("maxResults"))) : 20;
			Vector<JSONObject> items = new Vector<JSONObject>();
			for (JSONObject task : tasks) {
				if (items.size() < max && parseTime(task.getString("updated")) >= updatedMin
						&& !("false".equals(query.get("showCompleted")) && task.optString("status").equals("completed"))
						&& (!task.optBoolean("deleted") || "true".equals(query.get("showDeleted")))) {
					items.add(task);
				}
			}
			return method.equals("GET") ? items("tasks#tasks", items) : null;
		}
		for (JSONObject task : tasks) {
			if (!task.getString("id").equals(id)) {
				continue;
			} else if (method.equals("PUT")) {
				return write(task, body);
			} else if (method.equals("DELETE")) {
				task.put("deleted", true);
				stamp(task);
				return NO_CONTENT;
			}
			return task;
		}
		return null;
	}

	JSONObject addList(String title) throws JSONException {
		JSONObject list = new JSONObject().put("kind", "tasks#taskList").put("id", "list" + (++mNextId))
				.put("title", title);
		stamp(list);
		mLists.add(list);
		mTasks.put(list.getString("id"), new Vector<JSONObject>());
		return list;
	}

	JSONObject findList(String id) throws JSONException {
		for (JSONObject list : mLists) {
			if (list.getString("id").equals(id)) {
				return list;
			}
		}
		return id.equals("@default") && mLists.size() > 0 ? mLists.get(0) : null;
	}

	/**
	 * Takes the writable fields from the body, as Google's insert and update do: a field left out
	 * is cleared. Completing sets the completion time when the body gives none.
	 */
	JSONObject write(JSONObject task, JSONObject body) throws JSONException {
		for (String key : new String[] { "title", "notes", "status", "due", "completed", "parent", "deleted" }) {
			Object value = body.opt(key);
			if (value == null || value == JSONObject.NULL) {
				task.remove(key);
			} else {
				task.put(key, value);
			}
		}
		stamp(task);
		if (!task.optString("status").equals("completed")) {
			task.put("status", "needsAction");
			task.remove("completed");
		} else if (!task.has("completed")) {
			task.put("completed", task.getString("updated"));
		}
		return task;
	}

	/** Stamps are unique and rising, so updatedMin can tell any two writes apart. */
	void stamp(JSONObject item) throws JSONException {
		mLastStamp = Math.max(mLastStamp + 1, System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		item.put("updated", df.format(new Date(mLastStamp)));
	}

	static long parseTime(String rfc3339) {
		return OffsetDateTime.parse(rfc3339).toInstant().toEpochMilli();
	}

	static JSONObject items(String kind, Vector<JSONObject> items) throws JSONException {
		JSONObject page = new JSONObject().put("kind", kind);
		for (JSONObject item : items) {
			page.append("items", item);
		}
		return page;
	}

	static String read(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
