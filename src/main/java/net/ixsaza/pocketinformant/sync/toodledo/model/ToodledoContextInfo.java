/*
 * Holds one context's numeric id and name as filled by ParserContextList; they stay 0 and null
 * until set.
 */
package net.ixsaza.pocketinformant.sync.toodledo.model;

public class ToodledoContextInfo { 
	long m_lId;
	
	String m_strName;
	
	public long getId()
	{
	    return m_lId;
	}
	public void setId(long lValue)
	{
	    m_lId = lValue;
	}
	public String getName()
	{
	    return m_strName;
	}
	public void setName(String strValue)
	{
	    m_strName = strValue;
	}	
}
