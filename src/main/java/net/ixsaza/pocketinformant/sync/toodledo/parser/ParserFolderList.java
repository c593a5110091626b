/*
 * SAX handler that collects every folder element of a response into a vector of
 * ToodledoFolderInfo. A folder object exists only between a folder's start and end tags; inside
 * it, id, private, archived, order and name tags start text capture. At each field's end tag the
 * text is converted (long, boolean via Utils.strToBoolean, int or plain string) and stored. The
 * closing folder tag appends the object and clears it, so field tags outside any folder are
 * ignored.
 */
package net.ixsaza.pocketinformant.sync.toodledo.parser;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoFolderInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParserFolderList extends DefaultHandler {
	private static final int ELEMENT_ID = 1;
	private static final int ELEMENT_PRIVATE = 2;
	private static final int ELEMENT_ARCHIVED = 3;
	private static final int ELEMENT_ORDER = 4;
	private static final int ELEMENT_NAME = 5;
	Vector<ToodledoFolderInfo> m_vFolderList;
	ToodledoFolderInfo m_curFolder;
	int m_iCurElement;
	String m_strCurValue;

	@Override
	public void startDocument() {
		m_vFolderList = new Vector<ToodledoFolderInfo>();
		m_curFolder = null;
		m_iCurElement = -1;

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		m_iCurElement = -1;

		// Fields are recognised only while a folder is open, and a nested folder tag does not
		// start a new object.
		if (m_curFolder == null && localName.compareTo("folder") == 0) {
			m_curFolder = new ToodledoFolderInfo();
		} else if (m_curFolder != null) {
			if (localName.compareTo("id") == 0)
				m_iCurElement = ELEMENT_ID;
			else if (localName.compareTo("private") == 0)
				m_iCurElement = ELEMENT_PRIVATE;
			else if (localName.compareTo("archived") == 0)
				m_iCurElement = ELEMENT_ARCHIVED;
			else if (localName.compareTo("order") == 0)
				m_iCurElement = ELEMENT_ORDER;
			else if (localName.compareTo("name") == 0)
				m_iCurElement = ELEMENT_NAME;

			if (m_iCurElement >= 0) {
				m_strCurValue = "";
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (m_curFolder != null && localName.compareTo("folder") == 0) {
			m_vFolderList.addElement(m_curFolder);
			m_curFolder = null;
		} else if (m_curFolder != null && m_strCurValue.length() > 0) {
			switch (m_iCurElement) {
			case ELEMENT_ID:
				m_curFolder.setId(Utils.strToLong(m_strCurValue));
				break;
			case ELEMENT_PRIVATE:
				m_curFolder.setPrivate(Utils.strToBoolean(m_strCurValue));
				break;
			case ELEMENT_ARCHIVED:
				m_curFolder.setArchived(Utils.strToBoolean(m_strCurValue));
				break;
			case ELEMENT_ORDER:
				m_curFolder.setOrder(Utils.strToInt(m_strCurValue));
				break;
			case ELEMENT_NAME:
				m_curFolder.setName(m_strCurValue);
				break;
			}
		}

		m_iCurElement = -1;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (m_iCurElement >= 0) {
			m_strCurValue += new String(ch, start, length);
		}
	}

	/**
	 * An empty vector when the response has no folders; null before any parse.
	 */
	public Vector<ToodledoFolderInfo> getList() {
		return m_vFolderList;
	}
}
