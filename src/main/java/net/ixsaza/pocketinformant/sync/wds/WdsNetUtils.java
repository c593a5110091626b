/*
 * Runs the device side of an XML-over-TCP sync conversation with a desktop service found by
 * address prefs or by mDNS. A SyncSessionInfo holds the socket, account, XML serializer and
 * parser, the text read from the desktop, the protocol session values and the add/change/delete
 * counters that every protocol step updates. The static steps work in order: authenticate
 * (sendAuth then receiveAuth), sendChanges, receiveChanges, receiveAck, sendAck and sendBye. Each
 * outgoing message is a full document written and flushed through the shared serializer. Each
 * incoming message is cut from the shared text buffer and parsed on its own, and any step can mark
 * the session fatal so that later steps can stop.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.sync.wds.model.WdsBaseModel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 *
 * Network protocol utilities for the WDS sync adapter
 *
 */
public class WdsNetUtils {
    /**
     * Called by receiveChanges for each item element inside a group marked new or changed; the
     * parser is on that item's start tag. Returning null leaves the counters unchanged, and the
     * returned model's isNew picks whether mAddedPI or mModifiedPI grows.
     */
    public interface NewAndChangedHandler {
        BaseModel handle(String itemTag, String uid, XmlPullParser parser) throws Exception;
    }

    /**
     * Called for each item element inside a group marked deleted, with the item's localid
     * attribute; only a true return increments mDeletedPI.
     */
    public interface DeletedHandler {
        boolean handle(String itemTag, String uid) throws Exception;
    }

    /**
     * Called for each item in a new-id group with the item's localid attribute and its id
     * attribute, and nothing is counted for these.
     */
    public interface NewIdHandler {
        void handle(String itemTag, String uid, String piId) throws Exception;
    }

    /**
     * Simple struct to hold 2 vectors of changes. Used as data for the HashMap keyed by the group tag.
     *
     */
    public static class Changes {
        // Deleted items are ModelDeleted objects, only their UID is sent to the desktop
        Vector<BaseModel> mNewAndChanged;
        /**
         * Only the UID of each entry is written, and sendChanges skips entries that have no
         * external UID for the current sync id.
         */
        Vector<ModelDeleted> mDeleted;

        public Changes(Vector<BaseModel> newAndChanged, Vector<ModelDeleted> deleted) {
            mNewAndChanged = newAndChanged;
            mDeleted = deleted;
        }
    }

    /**
     * Passes every write to the wrapped stream and, for the array forms, also hands the bytes,
     * decoded with the platform default charset, to Wds.log. The single-byte write goes straight
     * through without logging.
     */
    public static class LogOutputStream extends OutputStream {
        OutputStream mStream;

        public LogOutputStream(OutputStream stream) {
            mStream = stream;
        }

        @Override
        public void close() throws IOException {
            mStream.close();
        }

        @Override
        public void flush() throws IOException {
            mStream.flush();
        }

        @Override
        public void write(byte[] buffer, int offset, int count)
                throws IOException, IndexOutOfBoundsException {
            // The text is built before the write, so the bytes show in the log even if the write
            // that follows throws.
            Wds.log(new String(buffer, offset, count));
            mStream.write(buffer, offset, count);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            Wds.log(new String(buffer));
            mStream.write(buffer);
        }

        @Override
        public void write(int oneByte) throws IOException {
            mStream.write(oneByte);
        }
    }

    /**
     * Object that contains all info that is about the sync session, such as socket, account info, counters etc.
     * Passed to the routines that handle the parts of the WDS protocol
     *
     */
    public static class SyncSessionInfo {

        // List of error constants
        public static final int ERROR_NONE = 0;
        /**
         * These codes go into mError through reportError, and ERROR_NONE is set by the
         * constructor.
         */
        public static final int ERROR_VERSION = 1;
        public static final int ERROR_AUTH = 2;
        public static final int ERROR_NET = 3;

        // Connection and account
        Socket mSocket;
        Context mCtx;
        BaseSyncAdapter mParent;
        AccountManager mAm;
        Account mAccount;

        // synch status summary info
        int mDeletedPI;
        int mModifiedPI;
        int mAddedPI;
        int mDeletedServer;
        int mModifiedServer;
        int mAddedServer;

        // All the WDS specific protocol classes
        XmlSerializer mXml;
        XmlPullParser mParser;
        InputStreamReader mInput;
        /**
         * Holds text read from the socket that has not yet been cut into a message by
         * getNextChunk, so any bytes after one message's end marker wait here for the next receive
         * step.
         */
        StringBuffer mDataFromDesktop;

        // Info received from the desktop
        String mDesktopApp;
        String mSession;
        /**
         * Stored per account, and an empty or null value makes sendAuth use the password challenge
         * instead of the key.
         */
        String mValidationKey;

        // Functional info
        public String mSyncId;
        MainDbInterface mDb;
        int mError;
        boolean mErrorFatal;
        String mErrorMessage;

        /**
         * Reads the stored validation key, then tries the stored host address and port. If no
         * socket results, it runs the mDNS lookup and, when that finds the service, tries again
         * with the newly stored values. Callers must check isSocketOpened, because after both
         * attempts fail mSocket stays null.
         */
        public SyncSessionInfo(BaseSyncAdapter parent, Account account) {
            mParent = parent;
            mCtx = mParent.getContext();
            mAm = mParent.mAccountManager;
            mDb = mParent.mDb;
            mAccount = account;

            // Loaded before openSocket, since sendAuth later picks the auth mode from this value.
            mValidationKey = BaseSyncAdapter.getPrefString(mAm, mAccount, "net.ixsaza.pocketinformant.wds.validation_key");

            openSocket();
            mError = ERROR_NONE;
            mErrorFatal = false;
            mDeletedPI = 0;
            mModifiedPI = 0;
            mAddedPI = 0;
            mDeletedServer = 0;
            mModifiedServer = 0;
            mAddedServer = 0;

            mDataFromDesktop = new StringBuffer();

            // mSocket is only set when the Socket constructor returns, so an exception in
            // openSocket leaves it null and sends control into the lookup path.
            if (mSocket == null) {
                if (lookupHost()) {
                    openSocket();
                }
            }
        }

        /**
         * An empty key is never written, so clearing mValidationKey to null or "" does not
         * overwrite a stored key through this method.
         */
        public void saveAuthInfo() {
            if (!TextUtils.isEmpty(mValidationKey)) {
                BaseSyncAdapter.setPref(mAm, mAccount, "net.ixsaza.pocketinformant.wds.validation_key",
                        mValidationKey);
            }
        }

        /**
         * @return true, if socket is prepared to talk with the desktop part
         */
        public boolean isSocketOpened() {
            // isConnected stays true after a socket is closed, so this checks that a connection
            // was made, not that it is still open.
            return mSocket != null && mSocket.isConnected();
        }

        public boolean isFatal() {
            return mErrorFatal;
        }

        /**
         * Every later isFatal check reads the flag set here, and the fatal receive loops end on
         * the first event after a fatal report.
         */
        public void reportError(int error, boolean fatal, String message) {
            mError = error;
            mErrorFatal = fatal;
            mErrorMessage = message;
            Wds.log("Error " + mError
                    + " " + (mErrorFatal ? "FATAL" : "NON FATAL") + ", custom: " + mErrorMessage);
        }

        public void reportError(int error, boolean fatal) {
            reportError(error, fatal, null);
        }

        /**
         * Opens the socket to the host address and port remembered from the last sync
         */
        public void openSocket() {
            // The address pref is turned back into raw bytes for InetAddress.getByAddress.
            // lookupHost stores it from the same kind of byte array, so a missing or malformed
            // value makes getByAddress throw, and the catch below leaves mSocket null.
            byte[] lastHostAddress = Utils.stringToByteArray(BaseSyncAdapter.getPrefString(mAm, mAccount, "net.ixsaza.pocketinformant.wds.last_host_address"));
            // The stored int is cut to a short and passed through Utils.ByteSwapper.swap before
            // use.
            int lastHostPort = Utils.ByteSwapper.swap(
                    (short) BaseSyncAdapter.getPrefInt(mAm, mAccount, "net.ixsaza.pocketinformant.wds.last_host_port"));
            try {
                // Masking with 0xFFFF turns a negative short into its unsigned port, for example
                // -1 becomes 65535, so the Socket constructor gets a value in 0..65535.
                mSocket = new Socket(InetAddress.getByAddress(lastHostAddress),
                        lastHostPort & 0xFFFF);
                // Any blocking read then fails with SocketTimeoutException after 100 seconds with
                // no data, and readFromDesktop treats that as the end of the input.
                mSocket.setSoTimeout(100000);
                Wds.log("Socket opened");
            } catch (Exception e) {
                if (Utils.log())
                    Log.e("WdsSyncEngine", "Exception at openSocket", e);
            }
        }

        /**
         * Returns at once, and the close runs on a separate thread about one second later. Any
         * exception from the sleep or the close is only printed.
         */
        public void close() {
            try {
                if (isSocketOpened()) {
                    Thread closingThread = new Thread() {
                        public void run() {
                            try {
                                sleep(1000);
                                mSocket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    closingThread.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the desktop service via mDNS and remembers its address and port
         */
        public boolean lookupHost() {
            boolean retVal = false;
            Wds.log("Host address not found, looking up service in current network");

            // Android drops multicast packets unless a MulticastLock is held, and mDNS needs them,
            // so the lock is held for the whole lookup and released in finally.
            WifiManager wm = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock multicastLock = wm
                    .createMulticastLock("PiWdsTag");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
            JmDNS mDns = null;

            try {
                // The thread waits 3 seconds before creating JmDNS, which adds that time to every
                // lookup.
                Thread.sleep(3000);
                mDns = JmDNS.create();
                // list blocks while it collects answers for the service type and returns the
                // services found, possibly none, which leaves retVal false.
                ServiceInfo[] serviceInfos = mDns.list("_webissync._tcp.local.");

                for (ServiceInfo service : serviceInfos) {
                    // A service is matched by its mDNS name equal to the account name. If several
                    // match, each one overwrites the prefs, so the last match is the one
                    // openSocket uses.
                    if (service.getName().equals(mAccount.name)) {
                        String hostAddress = Utils.arrayToString(service.getAddress()
                                .getAddress());
                        int hostPort = service.getPort();
                        Wds.log("Service found, address "
                                + hostAddress + ", port " + hostPort);
                        BaseSyncAdapter.setPref(mAm, mAccount, "net.ixsaza.pocketinformant.wds.last_host_address",
                                hostAddress);
                        BaseSyncAdapter.setPref(mAm, mAccount, "net.ixsaza.pocketinformant.wds.last_host_port",
                                hostPort);
                        retVal = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mDns != null) {
                    try {
                        mDns.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                multicastLock.release();
            }
            return retVal;
        }
    }

    /**
     * getNextChunk cuts messages from the first START_OF_DATA_1 (or START_OF_DATA_2 if there is
     * none) up to and including this marker.
     */
    public static final String END_OF_DATA = "</webissync>";
    public static final String START_OF_DATA_1 = "<?xml";
    public static final String START_OF_DATA_2 = "<webissync";
    public static final String TAG_ROOT = "webissync";
    public static final String TAG_AUTH = "auth";
    public static final String TAG_CHALLENGE = "authChallenge";
    public static final String TAG_CHALLENGE_PASSWORD = "id";
    public static final String TAG_CLIENT = "client";
    public static final String TAG_RESULT = "result";
    public static final String TAG_CLIENT_TYPE = "type";
    public static final String TAG_CLIENT_DESC = "description";
    public static final String TAG_CLIENT_ID = "id";
    public static final String TAG_CLIENT_VERSION = "PI_Version";
    public static final String TAG_VALIDATION_KEY = "validationKey";
    /**
     * Incoming auth elements carry the key under this lower-case attribute name, while sendAuth
     * writes it under TAG_VALIDATION_KEY.
     */
    public static final String TAG_VALIDATION_KEY_IN = "validationkey";
    public static final String TAG_SESSION = "session";
    public static final String TAG_SYNC_TYPE = "synctype";
    public static final String TAG_SYNC_TYPE_SERVER = "server";
    public static final String TAG_SYNC_TYPE_STANDARD = "standard";
    public static final String TAG_SYNC_TYPE_RESET = "reset";
    public static final String TAG_TIME = "time";
    public static final String TAG_TIMEZONE = "timezone";
    public static final String TAG_TYPE = "type";
    public static final String TAG_TYPE_NEW = "new";
    public static final String TAG_TYPE_CHANGED = "changed";
    public static final String TAG_TYPE_DELETED = "deleted";
    public static final String TAG_TYPE_NEW_ID = "new-id";
    public static final String TAG_SUCCESS = "success";
    public static final String TAG_VERSION = "version";
    public static final String TAG_ERROR_CODE = "errorCode";
    public static final String TAG_ERROR_CODE_AUTH = "80070005";
    public static final String TAG_SYNC_MODE = "syncMode";
    public static final String TAG_PARTIAL = "partial";
    public static final String TAG_STATUS = "status";
    public static final String TAG_STATUS_OK = "OK";
    public static final String TAG_STATUS_STOP = "STOP";

    /**
     * receiveChanges sets these from a group element's type attribute, and 0 there means no known
     * group type yet, so items met before one are passed to no handler.
     */
    public static final int ITEM_TYPE_NEW = 1;
    public static final int ITEM_TYPE_CHANGED = 2;
    public static final int ITEM_TYPE_DELETED = 3;
    public static final int ITEM_TYPE_NEW_ID = 4;

    /**
     * Helper function that return true if we clear the PI, and false otherwise
     *
     */
    public static boolean getClearPI(SyncSessionInfo session) {
        // True only for a first sync (no stored start time) whose merge pref is
        // MERGE_SERVER_TO_PI.
        return getClearFlag(session, BaseSync.MERGE_SERVER_TO_PI);
    }

    /**
     * Helper function that return true if we clear the server, and false otherwise
     *
     */
    public static boolean getClearServer(SyncSessionInfo session) {
        return getClearFlag(session, BaseSync.MERGE_PI_TO_SERVER);
    }

    /**
     * Helper function for getClearPI and getClearServer
     *
     */
    public static boolean getClearFlag(SyncSessionInfo session, int flag) {
        // A stored last_sync_start of 0 counts as no sync done yet, and only then can the merge
        // pref choose a clearing mode.
        boolean result = BaseSyncAdapter.getPrefLong(session.mAm, session.mAccount,
                "net.ixsaza.pocketinformant.wds.last_sync_start") == 0;

        result = result && BaseSyncAdapter.getPrefInt(session.mAm, session.mAccount,
                "net.ixsaza.pocketinformant.wds.merge") == flag;

        return result;
    }

    /**
     * Connects to the desktop, authenticates and synchronizes the time
     */
    public static boolean authenticate(SyncSessionInfo session) {
        // Returns true only when receiveAuth read a session attribute from the desktop's root
        // element. A fatal error reported after that, such as a bad version, can still leave the
        // result true, so callers should also check isFatal.
        boolean result = false;

        if (!session.isSocketOpened()) return false;

        try {
            session.mXml = Xml.newSerializer();
            // Every later send goes through this serializer, so all outgoing XML is also written
            // to the log by LogOutputStream.
            session.mXml.setOutput(new LogOutputStream(session.mSocket.getOutputStream()), "UTF-8");
            sendAuth(session);

            session.mParser = Xml.newPullParser();
            // The reader uses the platform default charset, while each cut message is re-encoded
            // with getBytes and parsed as UTF-8.
            session.mInput = new InputStreamReader(session.mSocket.getInputStream());
            receiveAuth(session);
            // Exceptions here are swallowed and leave the result false.
            result = session.mSession != null;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Send the authentication stuff to the desktop,
     * assumes that the socket is opened and that the session.mXml has output stream set,
     *
     */
    public static void sendAuth(SyncSessionInfo session) {

        try {
            XmlSerializer xml = session.mXml;
            // The serializer is reused for every message, so each send starts and ends its own
            // document before the flush.
            xml.startDocument(null, true);
            xml.startTag(null, TAG_ROOT);

            xml.startTag(null, TAG_CLIENT);
            xml.attribute(null, TAG_CLIENT_TYPE, "Android");
            xml.attribute(null, TAG_CLIENT_DESC, Build.MODEL);
            // The device sends its Settings.Secure ANDROID_ID as the client id attribute.
            xml.attribute(null, TAG_CLIENT_ID, android.provider.Settings.Secure.getString(session.mCtx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID));
            xml.attribute(null, TAG_CLIENT_VERSION, "2.20");
            xml.endTag(null, TAG_CLIENT);

            // Mode: either challenge or validation key
            if (session.mValidationKey == null || session.mValidationKey.length() == 0) {
                xml.startTag(null, TAG_CHALLENGE);
                xml.attribute(null, TAG_CHALLENGE_PASSWORD, session.mAm.getPassword(session.mAccount));
                xml.endTag(null, TAG_CHALLENGE);
            } else {
                xml.startTag(null, TAG_AUTH);
                xml.attribute(null, TAG_VALIDATION_KEY, session.mValidationKey);
                xml.endTag(null, TAG_AUTH);
            }

            // Send info about our type of sync (standard, resetting, resetting server)
            xml.startTag(null, TAG_SYNC_TYPE);
            // Clearing the server is tested first, so it wins if both tests would pass. When
            // neither passes the sync is standard.
            if (getClearServer(session)) {
                xml.text(TAG_SYNC_TYPE_SERVER);
            } else if (getClearPI(session)) {
                xml.text(TAG_SYNC_TYPE_RESET);
            } else {
                xml.text(TAG_SYNC_TYPE_STANDARD);
            }
            xml.endTag(null, TAG_SYNC_TYPE);

            xml.startTag(null, TAG_TIME);
            // Device time and time zone ID are sent here, but receiveAuth skips the time and
            // timezone elements the desktop sends back.
            xml.text(WdsUtils.timeToString(System.currentTimeMillis(), true));
            xml.endTag(null, TAG_TIME);

            xml.startTag(null, TAG_TIMEZONE);
            xml.text(TimeZone.getDefault().getID());
            xml.endTag(null, TAG_TIMEZONE);
            xml.endTag(null, TAG_ROOT);
            xml.endDocument();
            xml.flush();

            Wds.log("Xml sent");
        } catch (Exception e) {
            e.printStackTrace();
            // Any serializer or socket failure makes the session fatal with ERROR_NET, and
            // receiveAuth still runs afterwards in authenticate.
            session.reportError(SyncSessionInfo.ERROR_NET, true);
        }
    }

    /**
     * Receives the session id and validation key from the desktop
     */
    public static void receiveAuth(SyncSessionInfo session) {

        try {
            // One message is read and cut, and any extra bytes already buffered stay for the next
            // receive step.
            readFromDesktop(session);
            String xmlSourceString = getNextChunk(session);

            XmlPullParser parser = session.mParser;
            // The chunk is re-encoded with the default charset and parsed as UTF-8, and an empty
            // chunk is also passed in when no full message was found.
            parser.setInput(new ByteArrayInputStream(xmlSourceString.getBytes()), "UTF-8");
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {
                Wds.log("Received " + parser.getName());
                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        if (parser.getName().equals(TAG_RESULT)) {
                            // Check if auth failed
                            String status = parser.getAttributeValue(null, TAG_STATUS);
                            // A result element without a status attribute gives null here, the
                            // call throws, and the catch reports a fatal ERROR_AUTH.
                            if (status.equalsIgnoreCase(TAG_STATUS_STOP)) {
                                // A STOP result clears the stored and in-memory key, so the next
                                // sync falls back to the password challenge.
                                BaseSyncAdapter.setPref(session.mAm, session.mAccount, "net.ixsaza.pocketinformant.wds.validation_key", null);
                                session.mValidationKey = null;
                                session.reportError(SyncSessionInfo.ERROR_AUTH, true);
                            }
                        } else if (parser.getName().equals(TAG_ROOT)) {
                            session.mSession = parser.getAttributeValue(null, TAG_SESSION);
                        } else if (parser.getName().equals(TAG_VERSION)) {
                            String version = parser.nextText();
                            // The version text must parse into the range
                            // MINIMUM_SYNC_VERSION_PROTOCOL..CURRENT_SYNC_VERSION_PROTOCOL,
                            // inclusive at both ends, and an empty or missing value is also fatal.
                            if (version == null || version.length() == 0 || (Utils.strToInt(version) < Wds.MINIMUM_SYNC_VERSION_PROTOCOL || Utils.strToInt(version) > Wds.CURRENT_SYNC_VERSION_PROTOCOL)) {
                                session.reportError(SyncSessionInfo.ERROR_VERSION, true);
                            }
                        } else if (parser.getName().equals(TAG_SYNC_MODE)) {
                            session.mDesktopApp = parser.nextText();
                        } else if (parser.getName().equals(TAG_TIMEZONE)) {
                            // Skipped
                            parser.nextText();
                        } else if (parser.getName().equals(TAG_TIME)) {
                            // Skipped
                            parser.nextText();
                        } else if (parser.getName().equals(TAG_AUTH)) {
                            // A new key from the desktop replaces the current one and is stored by
                            // saveAuthInfo below only if the exchange was not fatal.
                            session.mValidationKey = parser.getAttributeValue(null, TAG_VALIDATION_KEY_IN);
                        }

                        break;
                }
                if (session.isFatal())
                    break;

                // The loop stops at the root end tag without reading to the end of the document.
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_ROOT)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            session.reportError(SyncSessionInfo.ERROR_AUTH, true);
        }

        if (!session.isFatal()) {
            session.saveAuthInfo();
        }

    }

    /**
     * read data from desktop, appends it to session.mDataFromDesktop
     */
    public static void readFromDesktop(SyncSessionInfo session) throws IOException {
        // New input is read only when the buffer is empty, so leftover text from an earlier read
        // is used first. The buffer is filled one char at a time until it ends with the end
        // marker, the stream ends, read returns 0, or the socket times out, and a timeout leaves
        // whatever was read in the buffer.
        if (session.mDataFromDesktop.length() == 0) {
            int count;
            char buffer[] = new char[1];
            try {
                while ((count = session.mInput.read(buffer)) != 0 &&
                        count != -1) {
                    session.mDataFromDesktop.append(new String(buffer, 0, count));
                    String currentData = session.mDataFromDesktop.toString();
                    if (currentData.endsWith(END_OF_DATA)) {
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
            }
        }
    }

    /**
     * Returns the first full message in the buffer and removes everything up to its end marker,
     * including any text before the start. For example, a buffer holding "x<webissync
     * a/></webissync>tail" gives "<webissync a/></webissync>" and leaves "tail". An empty result
     * means there was no start or no end marker, and the buffer is left unchanged.
     */
    public static String getNextChunk(SyncSessionInfo session) {
        String retVal = "";
        if (session.mDataFromDesktop.length() == 0) {
            return retVal;
        }

        // The XML declaration is searched first, so a message that begins with it is cut from the
        // declaration and not from the root tag.
        int posStart = session.mDataFromDesktop.indexOf(START_OF_DATA_1);
        if (posStart == -1) {
            posStart = session.mDataFromDesktop.indexOf(START_OF_DATA_2);
        }
        int posEnd = session.mDataFromDesktop.indexOf(END_OF_DATA);
        if (posStart == -1 || posEnd == -1) {
            return retVal;
        }

        retVal = session.mDataFromDesktop.substring(posStart, posEnd + END_OF_DATA.length());
        session.mDataFromDesktop.delete(0, posEnd + END_OF_DATA.length());
        Wds.log(retVal);
        return retVal;
    }

    /**
     * For each group tag in the map, three sibling elements of that tag are written: new, changed
     * and deleted. A model goes into new or changed depending on whether it already has an
     * external UID for mSyncId. Groups come out in HashMap order, which has no set order.
     */
    public static void sendChanges(SyncSessionInfo session, HashMap<String, Changes> changedItems) {
        try {
            XmlSerializer xml = session.mXml;

            xml.startDocument(null, true);
            xml.startTag(null, TAG_ROOT);
            // The root carries the session id received in receiveAuth, so this must follow a
            // successful authenticate.
            xml.attribute(null, TAG_SESSION, session.mSession);

            // Every change is sent in this one message, so partial is always false on this side.
            xml.attribute(null, TAG_PARTIAL, WdsUtils.booleanToString(false));

            Set<String> types = changedItems.keySet();
            for (String type : types) {
                xml.startTag(null, type);
                xml.attribute(null, TAG_TYPE, TAG_TYPE_NEW);
                Vector<BaseModel> newAndChanged = changedItems.get(type).mNewAndChanged;

                for (BaseModel model : newAndChanged) {
                    // The new/changed vector is walked twice, once per element, and each model
                    // lands in exactly one of the two, adding to mAddedServer or mModifiedServer.
                    if (!WdsBaseModel.existsOnServer(session.mSyncId, model)) {
                        WdsBaseModel.modelToXml(session.mSyncId, session.mDb, xml, model);
                        session.mAddedServer++;
                    }
                }

                xml.endTag(null, type);

                xml.startTag(null, type);
                xml.attribute(null, TAG_TYPE, TAG_TYPE_CHANGED);
                for (BaseModel model : newAndChanged) {
                    if (WdsBaseModel.existsOnServer(session.mSyncId, model)) {
                        WdsBaseModel.modelToXml(session.mSyncId, session.mDb, xml, model);
                        session.mModifiedServer++;
                    }
                }
                xml.endTag(null, type);

                xml.startTag(null, type);
                xml.attribute(null, TAG_TYPE, TAG_TYPE_DELETED);
                Vector<ModelDeleted> deleted = changedItems.get(type).mDeleted;
                for (ModelDeleted model : deleted) {
                    // Deleted items the server never had are skipped, and the rest are sent as
                    // bare item tags with only their localid.
                    if (WdsBaseModel.existsOnServer(session.mSyncId, model)) {
                        xml.startTag(null, WdsBaseModel.getModelTag(model));
                        // The localid sent is the item's external UID for this sync, the same
                        // attribute receiveChanges reads from the desktop's items.
                        xml.attribute(null, "localid", model.getExternalUID(session.mSyncId));
                        xml.endTag(null, WdsBaseModel.getModelTag(model));
                        session.mDeletedServer++;
                    }
                }
                xml.endTag(null, type);
            }


            xml.endTag(null, TAG_ROOT);
            xml.endDocument();
            xml.flush();

            Wds.log("Changes sent");
        } catch (Exception e) {
            if (Utils.log())
                Log.e("WdsSyncEngine", "Send Changes Exception", e);
            // Any failure, including one in model serialization, is reported as a fatal network
            // error.
            session.reportError(SyncSessionInfo.ERROR_NET, true);
        }

    }

    /**
     * Reads the changes sent by the desktop and passes each item to the matching handler.
     *
     */
    public static boolean receiveChanges(SyncSessionInfo session,
            Vector<String> groups, Vector<String> items,
            NewAndChangedHandler newAndChangedHandler,
            DeletedHandler deletedHandler,
            NewIdHandler newIdHandler) {

        // Returns the root's partial flag, which a caller can use to ask for another round; it
        // stays false on an exception.
        boolean isPartial = false;
        try {
            XmlPullParser parser = session.mParser;
            readFromDesktop(session);
            String xmlSourceString = getNextChunk(session);
            parser.setInput(new ByteArrayInputStream(xmlSourceString.getBytes()), "UTF-8");
            int itemType = 0;
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {
                Wds.log("Received " + parser.getName());
                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        // Root, group and item tags are checked in that order, so a name listed
                        // both as a group and an item is always treated as a group.
                        if (parser.getName().equals(TAG_ROOT)) {
                            if (WdsUtils.stringToBoolean(parser.getAttributeValue(null, TAG_PARTIAL))) {
                                isPartial = true;
                            }
                        } else if (groups.contains(parser.getName())) {
                            String type = parser.getAttributeValue(null, TAG_TYPE);
                            if (TAG_TYPE_NEW.equals(type)) {
                                itemType = ITEM_TYPE_NEW;
                            } else if (TAG_TYPE_CHANGED.equals(type)) {
                                itemType = ITEM_TYPE_CHANGED;
                            } else if (TAG_TYPE_DELETED.equals(type)) {
                                itemType = ITEM_TYPE_DELETED;
                            } else if (TAG_TYPE_NEW_ID.equals(type)) {
                                itemType = ITEM_TYPE_NEW_ID;
                            }
                        } else if (items.contains(parser.getName())) {
                            // Each item is passed to the handler for the current group type. The
                            // handlers read the parser directly, so they may move it forward
                            // inside the item before the loop resumes.
                            switch (itemType) {
                                case ITEM_TYPE_NEW:
                                case ITEM_TYPE_CHANGED: {
                                    String localid = parser.getAttributeValue(null, "localid");
                                    BaseModel setModel = newAndChangedHandler.handle(parser.getName(), localid, parser);
                                    if (setModel != null) {
                                        if (setModel.isNew()) {
                                            session.mAddedPI++;
                                        } else {
                                            session.mModifiedPI++;
                                        }
                                    }
                                    break;
                                }

                                case ITEM_TYPE_DELETED:
                                    // localid declared in this case is in scope for the rest of
                                    // the switch block, so the new-id case below assigns it
                                    // without declaring it again.
                                    String localid = parser.getAttributeValue(null, "localid");
                                    if (deletedHandler.handle(parser.getName(), localid)) {
                                        session.mDeletedPI++;
                                    }
                                    break;
                                case ITEM_TYPE_NEW_ID:
                                    localid = parser.getAttributeValue(null, "localid");
                                    String piId = parser.getAttributeValue(null, "id");
                                    newIdHandler.handle(parser.getName(), localid, piId);
                                    break;
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // itemType is reset only when a tasks end tag closes.
                        if (parser.getName().equals("tasks")) {
                            itemType = 0;
                        }
                        break;
                }
                if (session.isFatal()) {
                    break;
                }

                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_ROOT)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Errors from handlers are also caught here and end the receive as a fatal ERROR_NET.
            Log.e("WdsSyncEngine", "Receive Changes Exception", e);
            session.reportError(SyncSessionInfo.ERROR_NET, true);
        }
        return isPartial;
    }

    /**
     * Obtains the merge result from the desktop
     *
     */
    public static void receiveAck(SyncSessionInfo session) {
        try {
            XmlPullParser parser = session.mParser;
            readFromDesktop(session);
            String xmlSourceString = getNextChunk(session);
            parser.setInput(new ByteArrayInputStream(xmlSourceString.getBytes()), "UTF-8");
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {
                Wds.log("Received " + parser.getName());
                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        if (parser.getName().equals(TAG_RESULT)) {
                            // Check if the desktop stopped the sync
                            String status = parser.getAttributeValue(null, TAG_STATUS);
                            // A STOP status from the desktop ends the session as a fatal
                            // ERROR_AUTH, and a missing status throws and becomes a fatal
                            // ERROR_NET.
                            if (status.equalsIgnoreCase(TAG_STATUS_STOP)) {
                                session.reportError(SyncSessionInfo.ERROR_AUTH, true);
                            }
                        } else if (parser.getName().equals(TAG_ERROR_CODE)) {
                            String errorCode = parser.nextText();
                            Wds.log("Error code from the desktop " + errorCode);
                            // With a stored key and the auth error code, the in-memory key is
                            // cleared, and the break leaves the switch, skipping the report below
                            // that carries the code. Any other error code, or any code when no key
                            // is held, is reported fatal with the code as its message.
                            if (!TextUtils.isEmpty(session.mValidationKey)) {
                                if (TAG_ERROR_CODE_AUTH.equals(errorCode)) {
                                    session.mValidationKey = "";
                                    session.reportError(SyncSessionInfo.ERROR_AUTH, true);
                                    session.saveAuthInfo();
                                    break;
                                }
                            }
                            session.reportError(SyncSessionInfo.ERROR_AUTH, true, errorCode);
                        }
                        break;
                }
                if (session.isFatal()) {
                    break;
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_ROOT)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("WdsSyncEngine", "Receive Ack Exception", e);
            session.reportError(SyncSessionInfo.ERROR_NET, true);
        }
    }

    /**
     * Sends OK, or STOP when isFatal is true. Unlike the other steps, it lets I/O errors reach the
     * caller.
     */
    public static void sendAck(SyncSessionInfo session, boolean isFatal) throws IOException {
        XmlSerializer xml = session.mXml;

        xml.startDocument(null, true);
        xml.startTag(null, TAG_ROOT);
        xml.attribute(null, TAG_SESSION, session.mSession);

        xml.startTag(null, TAG_RESULT);
        xml.attribute(null, TAG_STATUS, isFatal ? TAG_STATUS_STOP : TAG_STATUS_OK);
        xml.endTag(null, TAG_RESULT);

        xml.endTag(null, TAG_ROOT);

        xml.endDocument();
        xml.flush();
    }

    /**
     * Sends an empty success element under the session root to end the exchange, passing any I/O
     * error to the caller.
     */
    public static void sendBye(SyncSessionInfo session) throws IOException {
        XmlSerializer xml = session.mXml;

        xml.startDocument(null, true);
        xml.startTag(null, TAG_ROOT);
        xml.attribute(null, TAG_SESSION, session.mSession);

        xml.startTag(null, TAG_SUCCESS);
        xml.endTag(null, TAG_SUCCESS);


        xml.endTag(null, TAG_ROOT);

        xml.endDocument();
        xml.flush();
    }

}
