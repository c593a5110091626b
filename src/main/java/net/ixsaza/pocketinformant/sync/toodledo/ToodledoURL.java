/*
 * Builds request URLs for the remote task service's HTTP API, one instance per call. A caller
 * creates it with the account info, picks an operation with setMethod, adds name/value pairs with
 * addParam, and then calls toString, or getUrl and getParams separately, to get the endpoint and
 * the encoded query. getUrl maps the operation name to a path and chooses the base: msBaseUrl when
 * set, otherwise the https host for user-id and token lookups or pro accounts, and the plain http
 * host for the rest. getParams always puts f=xml first, so every response is requested as XML.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import java.util.ArrayList;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoAccountInfo;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ToodledoURL { 
	
	public static final String BASE_SECURE_URL = "https://api.toodledo.com/2/";
	public static final String BASE_URL = "http://api.toodledo.com/2/";
	/** Base of every call when set (e.g. a local stand-in server); null means the public host. */
	public static String msBaseUrl = null;
	
	/**
	 * These names are only compared with equals in getUrl; the string itself is never sent, only
	 * the path it maps to.
	 */
	public static final String METHOD_GET_USERID =			"getUserid";
	public static final String METHOD_GET_TOKEN =			"getToken";	
	public static final String METHOD_GET_ACCOUNT_INFO =	"getAccountInfo";
	public static final String METHOD_GET_SERVER_INFO =		"getServerInfo";
	public static final String METHOD_GET_FOLDERS =			"getFolders";
	public static final String METHOD_GET_CONTEXTS =		"getContexts";
	public static final String METHOD_ADD_FOLDER =			"addFolder";
	public static final String METHOD_ADD_CONTEXT =			"addContext";
	public static final String METHOD_EDIT_FOLDER =			"editFolder";
	public static final String METHOD_EDIT_CONTEXT =		"editContext";
	public static final String METHOD_GET_TASKS =			"getTasks";
	public static final String METHOD_GET_DELETED =			"getDeleted";	
	public static final String METHOD_ADD_TASK =			"addTask";
	public static final String METHOD_EDIT_TASK =			"editTask";
	public static final String METHOD_DELETE_TASK =			"deleteTask";
	
	/**
	 * Starts empty so that getUrl's equals checks work even before setMethod is called; passing
	 * null to setMethod would make them throw.
	 */
	String m_strMethod = "";
	/**
	 * Parallel to m_vParamValue: index i of one pairs with index i of the other, and addParam
	 * appends to both so their lengths stay equal; a repeated name is kept and sent twice.
	 */
	Vector<String> m_vParamName = new Vector<String>();
	Vector<String> m_vParamValue = new Vector<String>();
	
	/**
	 * May be null, in which case getUrl treats the account as not pro.
	 */
	ToodledoAccountInfo mAccountInfo;
	
	public ToodledoURL(ToodledoAccountInfo accountInfo)
	{
		mAccountInfo = accountInfo;
	}

	public void setMethod(String strMethod)
	{
		m_strMethod = strMethod;
	}
	
	public void addParam(String strName, String strValue)
	{
		m_vParamName.addElement(strName);
		m_vParamValue.addElement(strValue);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb =  new StringBuilder();
		
		// The '?' is always added, and the query is never empty because getParams always includes
		// f=xml.
		sb.append(getUrl()).append("?").append(getParams());
		
		return sb.toString();
	}
	
	public String getUrl()
	{
		String strCall = "";
		// A method with no matching branch, or an unset one, leaves the path empty, so the base
		// alone is returned.
		if (m_strMethod.equals(METHOD_GET_USERID)) 
			strCall = "account/lookup.php";
		else if (m_strMethod.equals(METHOD_GET_TOKEN)) 
			strCall = "account/token.php";
		else if (m_strMethod.equals(METHOD_GET_ACCOUNT_INFO)) 
			strCall = "account/get.php";
		else if (m_strMethod.equals(METHOD_GET_FOLDERS)) 
			strCall = "folders/get.php";
		else if (m_strMethod.equals(METHOD_GET_CONTEXTS)) 
			strCall = "contexts/get.php";
		else if (m_strMethod.equals(METHOD_ADD_FOLDER)) 
			strCall = "folders/add.php";
		else if (m_strMethod.equals(METHOD_ADD_CONTEXT)) 
			strCall = "contexts/add.php";
		else if (m_strMethod.equals(METHOD_EDIT_FOLDER)) 
			strCall = "folders/edit.php";
		else if (m_strMethod.equals(METHOD_EDIT_CONTEXT)) 
			strCall = "contexts/edit.php";
		else if (m_strMethod.equals(METHOD_GET_TASKS)) 
			strCall = "tasks/get.php";
		else if (m_strMethod.equals(METHOD_GET_DELETED)) 
			strCall = "tasks/deleted.php";
		else if (m_strMethod.equals(METHOD_ADD_TASK)) 
			strCall = "tasks/add.php";
		else if (m_strMethod.equals(METHOD_DELETE_TASK)) 
			strCall = "tasks/delete.php";
		else if (m_strMethod.equals(METHOD_EDIT_TASK)) 
			strCall = "tasks/edit.php";

		// The override is checked first, so even token and pro calls go to msBaseUrl with no
		// choice of scheme.
		if (msBaseUrl != null)
			return msBaseUrl + strCall;
		// User-id and token lookups use https whatever the account; every other call uses https
		// only when account info exists and getPro is true, so getTasks on a non-pro account gives
		// the plain http base plus tasks/get.php.
		if (m_strMethod.equals(METHOD_GET_USERID) || m_strMethod.equals(METHOD_GET_TOKEN)
			|| (mAccountInfo != null && mAccountInfo.getPro()))
		{
			return BASE_SECURE_URL + strCall;
		}
		else
		{
			return BASE_URL + strCall;
		}
	}
	
	public String getParams()
	{
		ArrayList<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
	    paramsList.add(new BasicNameValuePair("f", "xml"));
		int nParams = m_vParamName.size();
		for (int iCurParam = 0; iCurParam < nParams; iCurParam++)
		{
			paramsList.add(new BasicNameValuePair(m_vParamName.elementAt(iCurParam), 
					m_vParamValue.elementAt(iCurParam)));
		}
    	    
		// Form-encodes each name and value as UTF-8 and joins the pairs with '&', so a param title
		// with value "a b" gives f=xml&title=a+b.
		String strParams = URLEncodedUtils.format(paramsList, "UTF-8");
		// Any ';' still present after encoding becomes its percent-escape, so a value a;b ends up
		// as a%3Bb in the query.
		strParams = Utils.strManualReplace(strParams, ";", "%3B");
		return strParams;
	}
}
