/*
 * SAX handler that collects every context element of a response into a vector of
 * ToodledoContextInfo. A context object exists only between a context's start and end tags; inside
 * it, id and name tags start text capture, and their end tags store the captured text. The closing
 * context tag appends the object and clears it, so id or name tags outside a context are ignored.
 */
package net.ixsaza.pocketinformant.sync.toodledo.parser;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoContextInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParserContextList extends DefaultHandler {
	private static final int ELEMENT_ID = 1;
	private static final int ELEMENT_NAME = 2;
	Vector<ToodledoContextInfo> m_vContextList;
	ToodledoContextInfo m_curContext;
	int m_iCurElement;
	String m_strCurValue;

	@Override
	public void startDocument() {
		m_vContextList = new Vector<ToodledoContextInfo>();
		m_curContext = null;
		m_iCurElement = -1;

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		m_iCurElement = -1;

		// A context tag seen while one is already open is not restarted; it is treated as a
		// possible field and matches nothing.
		if (m_curContext == null && localName.compareTo("context") == 0) {
			m_curContext = new ToodledoContextInfo();
		} else if (m_curContext != null) {
			if (localName.compareTo("id") == 0)
				m_iCurElement = ELEMENT_ID;
			else if (localName.compareTo("name") == 0)
				m_iCurElement = ELEMENT_NAME;

			if (m_iCurElement >= 0) {
				m_strCurValue = "";
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (m_curContext != null && localName.compareTo("context") == 0) {
			m_vContextList.addElement(m_curContext);
			m_curContext = null;
		} else if (m_curContext != null && m_strCurValue.length() > 0) {
			switch (m_iCurElement) {
			case ELEMENT_ID:
				m_curContext.setId(Utils.strToLong(m_strCurValue));
				break;
			case ELEMENT_NAME:
				m_curContext.setName(m_strCurValue);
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
	 * An empty vector when the response has no contexts; null before any parse.
	 */
	public Vector<ToodledoContextInfo> getList() {
		return m_vContextList;
	}
}
