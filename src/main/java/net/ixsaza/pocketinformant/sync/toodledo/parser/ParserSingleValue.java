/*
 * SAX handler that keeps the text of one named element, and optionally one of its attributes, from
 * a parsed document. Each start of a matching element clears the text gathered so far, so with
 * repeated matches getValue returns the last one. setAttributeName must be called before parsing
 * for getAttribute to return anything.
 */
package net.ixsaza.pocketinformant.sync.toodledo.parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ParserSingleValue extends DefaultHandler {
    
    //member fields
    String m_strElementName;
    String m_strValue;
    boolean m_bCurElement;
    String mAttributeName;
    String mAttribute;
    
    //ctor
    public ParserSingleValue(String strElementName) {
        super();
        
        m_strElementName = strElementName;
    }
    
    //methods
    public void startDocument() {
        m_strValue = "";
        mAttribute = null;
        m_bCurElement = false;
    }
    
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {

        m_bCurElement = false;
        if (localName.compareTo(m_strElementName) == 0) {
            // The attribute is left as it was when the element lacks it; it is only reset to null
            // in startDocument.
            if(mAttributeName != null && atts != null && atts.getIndex(mAttributeName) != -1) mAttribute = atts.getValue(mAttributeName);
            m_bCurElement = true;
            m_strValue = "";
        }
    }
    
    public void endElement(String namespaceURI, String localName, String qName) {
        // Any end tag stops capture, so text that follows a child nested inside the target element
        // is dropped.
        m_bCurElement = false;
    }
    
    public void characters(char[] ch, int start, int length) {
        if (m_bCurElement)
            m_strValue += new String(ch, start, length);
    }
    
    public String getValue() {
        return m_strValue;
    }

    public void setAttributeName(String strAttributeName){
    	mAttributeName = strAttributeName;
    }
    
    public String getAttribute(){
    	return mAttribute;
    }
}
