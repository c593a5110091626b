/*
 * SAX handler that collects every task element of a deleted-tasks response into a vector of
 * ToodledoDeletedTaskInfo. A task object exists only between a task's start and end tags; inside
 * it, id and stamp tags start text capture and their end tags store the number. The closing task
 * tag appends the object and clears it, so matching tags outside a task are ignored.
 */
package net.ixsaza.pocketinformant.sync.toodledo.parser;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoDeletedTaskInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParserDeletedTaskList extends DefaultHandler {
	private static final int ELEMENT_ID = 1;
	private static final int ELEMENT_DELETED = 2;
	Vector<ToodledoDeletedTaskInfo> m_vTaskList;
	ToodledoDeletedTaskInfo m_curTask;
	int m_iCurElement;
	String m_strCurValue;

	@Override
	public void startDocument() {
		m_vTaskList = new Vector<ToodledoDeletedTaskInfo>();
		m_curTask = null;
		m_iCurElement = -1;

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		m_iCurElement = -1;

		if (m_curTask == null && localName.compareTo("task") == 0) {
			m_curTask = new ToodledoDeletedTaskInfo();
		} else if (m_curTask != null) {
			if (localName.compareTo("id") == 0)
				m_iCurElement = ELEMENT_ID;
			else if (localName.compareTo("stamp") == 0)
				m_iCurElement = ELEMENT_DELETED;

			if (m_iCurElement >= 0) {
				m_strCurValue = "";
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (m_curTask != null && localName.compareTo("task") == 0) {
			m_vTaskList.addElement(m_curTask);
			m_curTask = null;
		} else if (m_curTask != null && m_strCurValue.length() > 0) {
			switch (m_iCurElement) {
			case ELEMENT_ID:
				m_curTask.setId(Utils.strToLong(m_strCurValue));
				break;
			case ELEMENT_DELETED:
				// Stored as parsed, without the seconds-to-milliseconds step that account
				// timestamps get.
				m_curTask.setDeleted(Utils.strToLong(m_strCurValue));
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

	public Vector<ToodledoDeletedTaskInfo> getList() {
		return m_vTaskList;
	}
}
