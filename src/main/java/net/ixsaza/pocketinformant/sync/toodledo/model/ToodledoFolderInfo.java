/*
 * Holds one folder's id, private and archived flags, sort order and name, each set by
 * ParserFolderList from the matching child element; any field left unset keeps its Java default
 * (0, false or null).
 */
package net.ixsaza.pocketinformant.sync.toodledo.model;

public class ToodledoFolderInfo { 
	long m_lId;
	
	boolean m_bPrivate;
	
	boolean m_bArchived;
	
	int m_iOrder;
	
	String m_strName;
	
	public long getId()
	{
	    return m_lId;
	}
	public void setId(long lValue)
	{
	    m_lId = lValue;
	}
	public boolean getPrivate()
	{
	    return m_bPrivate;
	}
	public void setPrivate(boolean bValue)
	{
	    m_bPrivate = bValue;
	}
	public boolean getArchived()
	{
	    return m_bArchived;
	}
	public void setArchived(boolean bValue)
	{
	    m_bArchived = bValue;
	}
	public int getOrder()
	{
	    return m_iOrder;
	}
	public void setOrder(int iValue)
	{
	    m_iOrder = iValue;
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
