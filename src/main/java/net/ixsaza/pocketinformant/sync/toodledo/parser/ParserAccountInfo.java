/*
 * SAX handler that turns an account-info XML response into one ToodledoAccountInfo. startDocument
 * creates a fresh object, startElement maps each recognised tag name to an element code and clears
 * the text buffer, characters appends text while a code is active, and endElement converts the
 * collected text and passes it to the matching setter. Tags it doesn't recognise get code -1, so
 * their text is never collected or stored. Timestamps go through ToodledoUtils.strToDate, so they
 * end up in milliseconds. getAccountInfo returns null until a parse has run startDocument.
 */
package net.ixsaza.pocketinformant.sync.toodledo.parser;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.sync.toodledo.ToodledoUtils;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoAccountInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParserAccountInfo extends DefaultHandler {
	/**
	 * Codes start at 1 so that -1 can mean no field; each must stay distinct and match a case in
	 * endElement.
	 */
	private static final int ELEMENT_USER_ID = 1;
	private static final int ELEMENT_ALIAS = 2;
	private static final int ELEMENT_PRO = 3;
	private static final int ELEMENT_DATE_FORMAT = 4;
	private static final int ELEMENT_TIME_ZONE = 5;
	private static final int ELEMENT_HIDE_MONTHS = 6;
	private static final int ELEMENT_HOTLIST_PRIORITY = 7;
	private static final int ELEMENT_HOTLIST_DUE_DATE = 8;
	private static final int ELEMENT_LAST_ADD_EDIT = 9;
	private static final int ELEMENT_LAST_DELETE = 10;
	private static final int ELEMENT_LAST_FOLDER_EDIT = 11;
	private static final int ELEMENT_LAST_CONTEXT_EDIT = 12;
	private static final int ELEMENT_LAST_GOAL_EDIT = 13;
	ToodledoAccountInfo m_accountInfo;
	/**
	 * -1 whenever the parser is not inside a recognised tag.
	 */
	int m_iCurElement;
	String m_strCurValue;

	@Override
	public void startDocument() {
		m_accountInfo = new ToodledoAccountInfo();
		m_iCurElement = -1;

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Reset first so that a container or unknown tag starts no capture.
		m_iCurElement = -1;

		if (localName.compareTo("userid") == 0)
			m_iCurElement = ELEMENT_USER_ID;
		else if (localName.compareTo("alias") == 0)
			m_iCurElement = ELEMENT_ALIAS;
		else if (localName.compareTo("pro") == 0)
			m_iCurElement = ELEMENT_PRO;
		else if (localName.compareTo("dateformat") == 0)
			m_iCurElement = ELEMENT_DATE_FORMAT;
		else if (localName.compareTo("timezone") == 0)
			m_iCurElement = ELEMENT_TIME_ZONE;
		else if (localName.compareTo("hidemonths") == 0)
			m_iCurElement = ELEMENT_HIDE_MONTHS;
		else if (localName.compareTo("hotlistpriority") == 0)
			m_iCurElement = ELEMENT_HOTLIST_PRIORITY;
		else if (localName.compareTo("hotlistduedate") == 0)
			m_iCurElement = ELEMENT_HOTLIST_DUE_DATE;
		else if (localName.compareTo("lastedit_task") == 0)
			m_iCurElement = ELEMENT_LAST_ADD_EDIT;
		else if (localName.compareTo("lastdelete_task") == 0)
			m_iCurElement = ELEMENT_LAST_DELETE;
		else if (localName.compareTo("lastedit_folder") == 0)
			m_iCurElement = ELEMENT_LAST_FOLDER_EDIT;
		else if (localName.compareTo("lastedit_context") == 0)
			m_iCurElement = ELEMENT_LAST_CONTEXT_EDIT;
		else if (localName.compareTo("lastedit_goal") == 0)
			m_iCurElement = ELEMENT_LAST_GOAL_EDIT;
		
		// The buffer restarts for each recognised tag because SAX may deliver one value over
		// several characters calls.
		if (m_iCurElement >= 0) {
			m_strCurValue = "";
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		// Runs for every end tag; with code -1 no case matches, so container tags store nothing.
		// For example, pro with text 1 becomes setPro(Utils.strToBoolean("1")).
		switch (m_iCurElement) {
		case ELEMENT_USER_ID :
			m_accountInfo.setUserId(m_strCurValue);
			break;
		case ELEMENT_ALIAS :
			m_accountInfo.setAlias(m_strCurValue);
			break;
		case ELEMENT_PRO :
			m_accountInfo.setPro(Utils.strToBoolean(m_strCurValue));
			break;
		case ELEMENT_DATE_FORMAT :
			m_accountInfo.setDateFormat(Utils.strToInt(m_strCurValue));
			break;
		case ELEMENT_TIME_ZONE :
			m_accountInfo.setUserTimezoneShift(
					Utils.strToInt(m_strCurValue));
			break;
		case ELEMENT_HIDE_MONTHS :
			m_accountInfo.setHideMonths(Utils.strToInt(m_strCurValue));
			break;
		case ELEMENT_HOTLIST_PRIORITY :
			m_accountInfo.setHotlistPriority(Utils.strToInt(m_strCurValue));
			break;
		case ELEMENT_HOTLIST_DUE_DATE :
			m_accountInfo.setHotlistDueDate(Utils.strToInt(m_strCurValue));
			break;
		case ELEMENT_LAST_ADD_EDIT :
			// Seconds from the response become milliseconds, so 1300000000 is stored as
			// 1,300,000,000,000.
			m_accountInfo.setLastAddEdit(ToodledoUtils.strToDate(m_strCurValue));
			break;
		case ELEMENT_LAST_DELETE :
			m_accountInfo.setLastDelete(ToodledoUtils.strToDate(m_strCurValue));
			break;
		case ELEMENT_LAST_FOLDER_EDIT :
			m_accountInfo.setLastFolderEdit(ToodledoUtils.strToDate(m_strCurValue));
			break;
		case ELEMENT_LAST_CONTEXT_EDIT :
			m_accountInfo.setLastContextEdit(ToodledoUtils.strToDate(m_strCurValue));
			break;
		case ELEMENT_LAST_GOAL_EDIT :
			m_accountInfo.setLastGoalEdit(ToodledoUtils.strToDate(m_strCurValue));
			break;
		}

		// Cleared so that whitespace after the closing tag is not appended to a finished value.
		m_iCurElement = -1;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (m_iCurElement >= 0) {
			// Concatenation rebuilds a value that SAX split across several calls.
			m_strCurValue += new String(ch, start, length);
		}
	}

	public ToodledoAccountInfo getAccountInfo() {
		return m_accountInfo;
	}
}
