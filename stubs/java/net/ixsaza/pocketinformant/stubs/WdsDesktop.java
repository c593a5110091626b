package net.ixsaza.pocketinformant.stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilderFactory;

import net.ixsaza.pocketinformant.sync.wds.Wds;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the desktop companion of the LAN sync (sync/wds), which can't be had. It speaks the
 * desktop side of WdsNetUtils on 127.0.0.1 at a free port, one connection per sync: the client's
 * auth (pass-phrase challenge or a validation key it issued earlier), the client's changes
 * (answered by an ack, new items getting desktop uids), then its own changes and the new ids in
 * batches of at most mBatchSize items, each batch but the last partial="YES" and acknowledged by
 * the client. Tasks and events are kept in memory, each as field name (child element, or
 * "recurrence/child") to text, keyed by desktop uid in the groups "tasks" and "events".
 * advertise() registers the service by mDNS (JmDNS); nothing multicasts unless it is called.
 */
public class WdsDesktop {
	static final String[][] GROUPS = { { "tasks", "task" }, { "events", "event" } };

	final String mName;
	final String mPassPhrase;
	ServerSocket mServer;
	JmDNS mJmDNS;
	int mNextId;
	/** Items per message sent back; more changes than this go in several parts. */
	public int mBatchSize = 50;
	/** group -> desktop uid -> fields */
	final Hashtable<String, Hashtable<String, Hashtable<String, String>>> mStore = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
	/** group -> uids changed or deleted here that the device has not been sent yet */
	final Hashtable<String, Vector<String>> mPending = new Hashtable<String, Vector<String>>();
	/** group -> uids the device holds (sent to it, or received from it) */
	final Hashtable<String, Vector<String>> mKnown = new Hashtable<String, Vector<String>>();
	/** group -> {desktop uid, device id} of items received as new, answered in the next batches */
	final Hashtable<String, Vector<String[]>> mNewIds = new Hashtable<String, Vector<String[]>>();
	final Vector<String> mKeys = new Vector<String>();

	public WdsDesktop(String name, String passPhrase) {
		mName = name;
		mPassPhrase = passPhrase;
		for (String[] g : GROUPS) {
			mStore.put(g[0], new Hashtable<String, Hashtable<String, String>>());
			mPending.put(g[0], new Vector<String>());
			mKnown.put(g[0], new Vector<String>());
			mNewIds.put(g[0], new Vector<String[]>());
		}
	}

	public void start() throws IOException {
		mServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread("WdsDesktop") {
			public void run() {
				while (!mServer.isClosed()) {
					try {
						Socket s = mServer.accept();
						try {
							session(s);
						} finally {
							s.close();
						}
					} catch (Exception e) {
						if (!mServer.isClosed()) e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/**
	 * Advertises this desktop as mName on the given interface. The port goes out byte-swapped:
	 * the client swaps the port it found back before connecting (WdsNetUtils.openSocket).
	 */
	public void advertise(InetAddress address) throws IOException {
		mJmDNS = JmDNS.create(address);
		mJmDNS.registerService(ServiceInfo.create(Wds.SERVICE_TYPE, mName,
				Short.reverseBytes((short) getPort()) & 0xFFFF, "desktop stand-in"));
	}

	public void stop() throws IOException {
		if (mJmDNS != null) {
			mJmDNS.unregisterAllServices();
			mJmDNS.close();
			mJmDNS = null;
		}
		mServer.close();
	}

	/** Adds (uid null) or replaces an item on the desktop; returns its uid. */
	public synchronized String put(String group, String uid, Hashtable<String, String> fields) {
		if (uid == null) uid = "wds" + (++mNextId);
		mStore.get(group).put(uid, fields);
		mark(group, uid);
		return uid;
	}

	public synchronized Hashtable<String, String> get(String group, String uid) {
		return uid == null ? null : mStore.get(group).get(uid);
	}

	public synchronized Vector<String> getUids(String group) {
		return new Vector<String>(mStore.get(group).keySet());
	}

	public synchronized void delete(String group, String uid) {
		mStore.get(group).remove(uid);
		mark(group, uid);
	}

	void mark(String group, String uid) {
		if (!mPending.get(group).contains(uid)) mPending.get(group).add(uid);
	}

	/** One sync: auth, the client's changes, ack, then our changes in parts. */
	synchronized void session(Socket socket) throws Exception {
		socket.setSoTimeout(30000);
		Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
		Element msg = read(in);
		if (msg == null) return;
		String session = "S" + (++mNextId);
		Element challenge = child(msg, "authChallenge");
		Element auth = child(msg, "auth");
		String key = null;
		if (challenge != null && mPassPhrase.equals(challenge.getAttribute("id"))) {
			key = UUID.randomUUID().toString();
			mKeys.add(key);
		} else if (auth != null && mKeys.contains(auth.getAttribute("validationKey"))) {
			key = auth.getAttribute("validationKey");
		}
		if (key == null) {
			write(socket, session, null, "<result status=\"STOP\"/>");
			return;
		}
		write(socket, session, null, "<result status=\"OK\"/><version>4</version><syncMode>desktop stand-in</syncMode><auth validationkey=\""
				+ esc(key) + "\"/>");

		Element type = child(msg, "synctype");
		String syncType = type == null ? "" : type.getTextContent();
		for (String[] g : GROUPS) {
			if (syncType.equals("server")) {
				// The device's items replace ours
				mStore.get(g[0]).clear();
				mPending.get(g[0]).clear();
			} else if (challenge != null || syncType.equals("reset")) {
				// A new pairing or a reset device gets everything we hold
				mKnown.get(g[0]).clear();
				mPending.get(g[0]).clear();
				mPending.get(g[0]).addAll(mStore.get(g[0]).keySet());
			}
		}
		if (syncType.equals("reset")) return; // the client sends and reads nothing more

		Element changes = read(in);
		if (changes == null) return;
		for (Element group : children(changes)) {
			String g = group.getTagName();
			if (!mStore.containsKey(g)) continue;
			String t = group.getAttribute("type");
			for (Element item : children(group)) {
				String uid = item.getAttribute("localid");
				if (t.equals("new")) {
					uid = "wds" + (++mNextId);
					mNewIds.get(g).add(new String[] { uid, item.getAttribute("id") });
				}
				if (t.equals("deleted")) {
					mStore.get(g).remove(uid);
					mKnown.get(g).remove(uid);
				} else {
					mStore.get(g).put(uid, fields(item));
					if (!mKnown.get(g).contains(uid)) mKnown.get(g).add(uid);
				}
				mPending.get(g).remove(uid);
			}
		}
		write(socket, session, null, "<result status=\"OK\"/>");

		// Our changes as {group, type, item xml}, new ids first
		Vector<String[]> out = new Vector<String[]>();
		for (String[] g : GROUPS) {
			for (String[] id : mNewIds.get(g[0])) {
				out.add(new String[] { g[0], "new-id", "<" + g[1] + " localid=\"" + esc(id[0]) + "\" id=\"" + esc(id[1]) + "\"/>" });
			}
			mNewIds.get(g[0]).clear();
			for (String uid : mPending.get(g[0])) {
				Hashtable<String, String> item = mStore.get(g[0]).get(uid);
				if (item != null) {
					out.add(new String[] { g[0], mKnown.get(g[0]).contains(uid) ? "changed" : "new", itemXml(g[1], uid, item) });
					if (!mKnown.get(g[0]).contains(uid)) mKnown.get(g[0]).add(uid);
				} else if (mKnown.get(g[0]).remove(uid)) {
					out.add(new String[] { g[0], "deleted", "<" + g[1] + " localid=\"" + esc(uid) + "\"/>" });
				}
			}
			mPending.get(g[0]).clear();
		}
		for (int i = 0; i == 0 || i < out.size(); i += mBatchSize) {
			boolean partial = i + mBatchSize < out.size();
			StringBuilder sb = new StringBuilder();
			String[] prev = null;
			for (int j = i; j < out.size() && j < i + mBatchSize; j++) {
				String[] o = out.get(j);
				if (prev == null || !prev[0].equals(o[0]) || !prev[1].equals(o[1])) {
					if (prev != null) sb.append("</").append(prev[0]).append('>');
					sb.append('<').append(o[0]).append(" type=\"").append(o[1]).append("\">");
				}
				sb.append(o[2]);
				prev = o;
			}
			if (prev != null) sb.append("</").append(prev[0]).append('>');
			write(socket, session, partial ? "YES" : "NO", sb.toString());
			if (partial) {
				Element ack = read(in);
				Element result = ack == null ? null : child(ack, "result");
				if (result == null || !result.getAttribute("status").equals("OK")) return;
			}
		}
	}

	/** Reads one message: up to and including the first "</webissync>", the client's framing too. */
	static Element read(Reader in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			sb.append((char) c);
			if (sb.indexOf("</webissync>", Math.max(0, sb.length() - 12)) != -1) {
				int start = sb.indexOf("<?xml");
				String xml = sb.substring(start == -1 ? sb.indexOf("<webissync") : start);
				return DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			}
		}
		return null;
	}

	static void write(Socket socket, String session, String partial, String body) throws IOException {
		String msg = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><webissync session=\"" + session + "\""
				+ (partial == null ? "" : " partial=\"" + partial + "\"") + ">" + body + "</webissync>";
		socket.getOutputStream().write(msg.getBytes("UTF-8"));
		socket.getOutputStream().flush();
	}

	static String itemXml(String tag, String uid, Hashtable<String, String> fields) {
		StringBuilder sb = new StringBuilder("<" + tag + " localid=\"" + esc(uid) + "\">");
		Hashtable<String, StringBuilder> parents = new Hashtable<String, StringBuilder>();
		for (Enumeration<String> e = fields.keys(); e.hasMoreElements();) {
			String name = e.nextElement();
			int slash = name.indexOf('/');
			StringBuilder to = sb;
			if (slash != -1) {
				to = parents.get(name.substring(0, slash));
				if (to == null) parents.put(name.substring(0, slash), to = new StringBuilder());
			}
			String leaf = name.substring(slash + 1);
			to.append('<').append(leaf).append('>').append(esc(fields.get(name))).append("</").append(leaf).append('>');
		}
		for (String p : parents.keySet()) {
			sb.append('<').append(p).append('>').append(parents.get(p)).append("</").append(p).append('>');
		}
		return sb.append("</").append(tag).append('>').toString();
	}

	static Hashtable<String, String> fields(Element item) {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		for (Element c : children(item)) {
			Vector<Element> sub = children(c);
			if (sub.isEmpty()) fields.put(c.getTagName(), c.getTextContent());
			for (Element s : sub) {
				fields.put(c.getTagName() + "/" + s.getTagName(), s.getTextContent());
			}
		}
		return fields;
	}

	static Vector<Element> children(Element e) {
		Vector<Element> v = new Vector<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) v.add((Element) n);
		}
		return v;
	}

	static Element child(Element e, String tag) {
		for (Element c : children(e)) {
			if (c.getTagName().equals(tag)) return c;
		}
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
