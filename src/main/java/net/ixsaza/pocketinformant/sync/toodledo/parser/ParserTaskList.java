/*
 * SAX handler that turns one page of a task-list XML response into ToodledoTaskInfo objects.
 * startElement reads the page counts from the tasks element and opens a new task on each task
 * element. Inside a task, it records which known field is open. characters appends that field's
 * text, and endElement converts the text and stores it on the current task, or adds the finished
 * task to the list when the task element closes. Parsing must finish before getList and
 * hasMoreTasks are read, and the page start passed to the constructor feeds the paging check.
 */
package net.ixsaza.pocketinformant.sync.toodledo.parser;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.sync.toodledo.ToodledoUtils;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoTaskInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParserTaskList extends DefaultHandler {
    
    //constants
    private static final int ELEMENT_ID = 1;
    /**
     * Field codes only need to be distinct and non-negative; -1 in m_iCurElement means no field is
     * open and text is ignored.
     */
    private static final int ELEMENT_PARENT = 2;
    private static final int ELEMENT_CHILDREN = 3;
    private static final int ELEMENT_TITLE = 4;
    private static final int ELEMENT_TAG = 5;
    private static final int ELEMENT_FOLDER = 6;
    private static final int ELEMENT_ADDED = 7;
    private static final int ELEMENT_MODIFIED = 8;
    private static final int ELEMENT_DATE_START = 9;
    private static final int ELEMENT_TIME_START = 10;
    private static final int ELEMENT_DATE_DUE = 11;
    private static final int ELEMENT_TIME_DUE = 12;
    private static final int ELEMENT_COMPLETED = 13;
    private static final int ELEMENT_REMINDER = 14;
    private static final int ELEMENT_REPEAT_FROM = 15;
    private static final int ELEMENT_REPEAT_ADVANCED = 16;
    private static final int ELEMENT_STATUS = 17;
    private static final int ELEMENT_STAR = 18;
    private static final int ELEMENT_PRIORITY = 19;
    private static final int ELEMENT_LENGTH = 20;
    private static final int ELEMENT_TIMER = 21;
    private static final int ELEMENT_NOTE = 22;
    private static final int ELEMENT_CONTEXT = 23;
    private static final int ELEMENT_GOAL = 24;
    
    //member fields
    Vector<ToodledoTaskInfo> m_vTaskList;
    /**
     * Count of tasks in this page, from the num attribute of the tasks element.
     */
    int m_iNum;
    /**
     * Count of tasks in the whole list, from the total attribute of the tasks element.
     */
    int m_iTotal;
    /**
     * Task being filled; null outside a task element, which makes field elements outside any task
     * be ignored.
     */
    ToodledoTaskInfo m_curTask;
    int m_iCurElement;
    /**
     * Text gathered so far for the open field; characters may deliver it in several chunks.
     */
    String m_strCurValue;
    /**
     * Offset of this page within the whole list, given by the caller and used only by
     * hasMoreTasks.
     */
    int m_iPageStart;
    
    
    //ctor
    public ParserTaskList(int iPageStart) {
        super();
        
        m_iPageStart = iPageStart;
    }
    
    
    //methods
    public void startDocument() {
        // A fresh list for each parse, so reusing the handler for another page drops the earlier
        // tasks; m_iNum and m_iTotal are not cleared here and keep their old values until a tasks
        // element sets them.
        m_vTaskList = new Vector<ToodledoTaskInfo>();
        m_curTask = null;
        m_iCurElement = -1;
    }
    
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {
        
        // Cleared first so any element not matched below, including a child nested inside a field,
        // stops text capture.
        m_iCurElement = -1;
        // Checked before the task branches, so a tasks element is read wherever it appears.
        if (localName.compareTo("tasks") == 0) {
            m_iNum = Utils.strToInt(atts.getValue("num"));
            m_iTotal = Utils.strToInt(atts.getValue("total"));
        } else if ((m_curTask == null) && (localName.compareTo("task") == 0)) {
            // A task starts only when none is open; a task element nested in an open task falls
            // into the next branch, matches no field and is ignored.
            m_curTask = new ToodledoTaskInfo();
        } else if (m_curTask != null) {
            //process element
            if (localName.compareTo("id") == 0)
                m_iCurElement = ELEMENT_ID;
            else if (localName.compareTo("parent") == 0)
                m_iCurElement = ELEMENT_PARENT;
            else if (localName.compareTo("children") == 0)
                m_iCurElement = ELEMENT_CHILDREN;
            else if (localName.compareTo("title") == 0)
                m_iCurElement = ELEMENT_TITLE;
            else if (localName.compareTo("tag") == 0)
                m_iCurElement = ELEMENT_TAG;
            else if (localName.compareTo("folder") == 0)
                m_iCurElement = ELEMENT_FOLDER;
            else if (localName.compareTo("context") == 0)
                m_iCurElement = ELEMENT_CONTEXT;
            else if (localName.compareTo("goal") == 0)
                m_iCurElement = ELEMENT_GOAL;
            else if (localName.compareTo("added") == 0)
                m_iCurElement = ELEMENT_ADDED;
            else if (localName.compareTo("modified") == 0)
                m_iCurElement = ELEMENT_MODIFIED;
            else if (localName.compareTo("startdate") == 0)
                m_iCurElement = ELEMENT_DATE_START;
            else if (localName.compareTo("starttime") == 0)
                m_iCurElement = ELEMENT_TIME_START;
            else if (localName.compareTo("duedate") == 0)
                m_iCurElement = ELEMENT_DATE_DUE;
            else if (localName.compareTo("duetime") == 0)
                m_iCurElement = ELEMENT_TIME_DUE;
            else if (localName.compareTo("completed") == 0)
                m_iCurElement = ELEMENT_COMPLETED;
            else if (localName.compareTo("remind") == 0)
                m_iCurElement = ELEMENT_REMINDER;
            else if (localName.compareTo("repeat") == 0)
                m_iCurElement = ELEMENT_REPEAT_ADVANCED;
            else if (localName.compareTo("repeatfrom") == 0)
                m_iCurElement = ELEMENT_REPEAT_FROM;
            else if (localName.compareTo("status") == 0)
                m_iCurElement = ELEMENT_STATUS;
            else if (localName.compareTo("star") == 0)
                m_iCurElement = ELEMENT_STAR;
            else if (localName.compareTo("priority") == 0)
                m_iCurElement = ELEMENT_PRIORITY;
            else if (localName.compareTo("length") == 0)
                m_iCurElement = ELEMENT_LENGTH;
            else if (localName.compareTo("note") == 0)
                m_iCurElement = ELEMENT_NOTE;

            // Text is reset only for a known field. The tag repeat maps to ELEMENT_REPEAT_ADVANCED
            // and repeatfrom maps to ELEMENT_REPEAT_FROM.
            if (m_iCurElement >= 0) m_strCurValue = "";
        }
    }
    
    public void endElement(String namespaceURI, String localName, String qName) {
        
        // The closing task tag hands the finished task to the list and clears m_curTask, so
        // elements up to the next task are ignored.
        if ((m_curTask != null) && (localName.compareTo("task") == 0)) {
            m_vTaskList.addElement(m_curTask);
            m_curTask = null;
        } else if (m_curTask != null) {
            // Applies the text of the field still open; for unknown elements, or a field whose
            // child element reset m_iCurElement, no case matches. Example: <priority>2</priority>
            // sets ELEMENT_PRIORITY, collects "2", and here passes it through Utils.strToInt to
            // setPriority.
            switch (m_iCurElement) {
                case ELEMENT_ADDED:
                    // All date and time fields, including starttime and duetime, go through
                    // ToodledoUtils.strToDate.
                    m_curTask.setAdded(ToodledoUtils.strToDate(m_strCurValue));
                    break;
                case ELEMENT_CHILDREN:
                    m_curTask.setChildren(Utils.strToInt(m_strCurValue));
                    break;
                case ELEMENT_COMPLETED:
                    m_curTask.setDateCompleted(ToodledoUtils.strToDate(m_strCurValue));
                    break;
                case ELEMENT_CONTEXT:
                    m_curTask.setContextId(Utils.strToLong(m_strCurValue));
                    break;
                case ELEMENT_DATE_DUE:
                    m_curTask.setDateDue(ToodledoUtils.strToDate(m_strCurValue));
                    break;
                case ELEMENT_DATE_START:
                    m_curTask.setDateStart(ToodledoUtils.strToDate(m_strCurValue));
                    break;
                case ELEMENT_FOLDER:
                    m_curTask.setFolderId(Utils.strToLong(m_strCurValue));
                    break;
                case ELEMENT_GOAL:
                    m_curTask.setGoalId(Utils.strToLong(m_strCurValue));
                    break;                    
                case ELEMENT_ID:
                    m_curTask.setId(Utils.strToLong(m_strCurValue));
                    break;
                case ELEMENT_LENGTH:
                    m_curTask.setLength(Utils.strToInt(m_strCurValue));
                    break;
                case ELEMENT_MODIFIED:
                    m_curTask.setModified(ToodledoUtils.strToDate(m_strCurValue));
                    break;
                case ELEMENT_NOTE:
                    // Note, tag, title and repeat keep the raw text; the other fields are
                    // converted to numbers or dates.
                    m_curTask.setNote(m_strCurValue);
                    break;
                case ELEMENT_PARENT:
                    m_curTask.setParentId(Utils.strToLong(m_strCurValue));
                    break;
                case ELEMENT_PRIORITY:
                    m_curTask.setPriority(Utils.strToInt(m_strCurValue));
                    break;
                case ELEMENT_REMINDER:
                    m_curTask.setReminder(Utils.strToInt(m_strCurValue));
                    break;
                case ELEMENT_REPEAT_ADVANCED:
                    m_curTask.setRepeatAdvanced(m_strCurValue);
                    break;
                case ELEMENT_REPEAT_FROM:
                    m_curTask.setRepeatFrom(Utils.strToInt(m_strCurValue));
                    break;                    
                case ELEMENT_STAR:
                    m_curTask.setStarred(Utils.strToInt(m_strCurValue));
                    break;
                case ELEMENT_STATUS:
                    m_curTask.setStatus(Utils.strToInt(m_strCurValue));
                    break;
                case ELEMENT_TAG:
                    m_curTask.setTag(m_strCurValue);
                    break;
                case ELEMENT_TIME_DUE:
                    m_curTask.setTimeDue(ToodledoUtils.strToDate(m_strCurValue));
                    break;
                case ELEMENT_TIME_START:
                    m_curTask.setTimeStart(ToodledoUtils.strToDate(m_strCurValue));
                    break;
                case ELEMENT_TITLE:
                    m_curTask.setTitle(m_strCurValue);
                    break;
            }
        }
        
        // Reset after every end tag so text between elements is not collected; without it, the
        // next closing tag of an unknown element would apply the last field again.
        m_iCurElement = -1;
    }
    
    public void characters(char[] ch, int start, int length) {
        // Collects text only while a known field inside a task is open; chunks are concatenated.
        if (m_iCurElement >= 0) m_strCurValue += new String(ch, start, length);
    }
    
    /**
     * Null until a parse has started.
     */
    public Vector<ToodledoTaskInfo> getList() {
        return m_vTaskList;
    }
    
    public boolean hasMoreTasks() {
        // True while the tasks before and in this page fall short of the total. Example: page
        // start 0, num 50, total 120 gives 50 < 120, so more remain; page start 100, num 20 gives
        // 120 < 120, false.
        return (m_iNum + m_iPageStart) < m_iTotal;
    }
}
