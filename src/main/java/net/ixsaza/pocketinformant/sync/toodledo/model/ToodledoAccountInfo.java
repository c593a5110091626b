/*
 * Holds one account's settings and its last-change timestamps as plain fields with getters and
 * setters. ParserAccountInfo creates and fills it, and ToodledoURL reads getPro to choose between
 * https and http. The timestamp fields hold milliseconds as produced by ToodledoUtils.strToDate,
 * and every field keeps its Java default (0, false or null) until set.
 */
package net.ixsaza.pocketinformant.sync.toodledo.model;

public class ToodledoAccountInfo { 
	String m_strUserId;
	String m_strAlias;
	boolean m_bPro;
	int m_iDateFormat;
	/**
	 * Raw count as parsed from the timezone tag; getTimeZoneDiff is the only method that scales
	 * it.
	 */
	int m_iUserTimezoneShift;
	int m_iHideMonths;
	int m_iHotlistPriority;
	int m_iHotlistDueDate;
	long mServerTimezoneShift;
	long m_lLastAddEdit;
	long m_lLastDelete;
	long m_lLastFolderEdit;
	long m_lLastContextEdit;
	long m_lLastGoalEdit;
	public String getUserId()
	{
	    return m_strUserId;
	}
	public void setUserId(String strValue)
	{
	    m_strUserId = strValue;
	}
	public String getAlias()
	{
	    return m_strAlias;
	}
	public void setAlias(String strValue)
	{
	    m_strAlias = strValue;
	}
	public boolean getPro()
	{
	    return m_bPro;
	}
	public void setPro(boolean bValue)
	{
	    m_bPro = bValue;
	}
	public int getDateFormat()
	{
	    return m_iDateFormat;
	}
	public void setDateFormat(int iValue)
	{
	    m_iDateFormat = iValue;
	}
	public int getUserTimezoneShift()
	{
	    return m_iUserTimezoneShift;
	}
	public void setUserTimezoneShift(int iValue)
	{
	    m_iUserTimezoneShift = iValue;
	}
	public int getHideMonths()
	{
	    return m_iHideMonths;
	}
	public void setHideMonths(int iValue)
	{
	    m_iHideMonths = iValue;
	}
	public int getHotlistPriority()
	{
	    return m_iHotlistPriority;
	}
	public void setHotlistPriority(int iValue)
	{
	    m_iHotlistPriority = iValue;
	}
	public int getHotlistDueDate()
	{
	    return m_iHotlistDueDate;
	}
	public void setHotlistDueDate(int iValue)
	{
	    m_iHotlistDueDate = iValue;
	}
	
	/**
	 * A value of -10 gives -10 × 1,800,000 = -18,000,000 ms, five hours behind; the 30L literal
	 * makes the product a long rather than an int.
	 */
	public long getTimeZoneDiff() 
	{
		// half-hour units, converted to ms
		return m_iUserTimezoneShift * 30L * 60L * 1000L;
	}
	
	public long getLastAddEdit()
	{
		return m_lLastAddEdit;
	}
	public void setLastAddEdit(long lValue)
	{
		m_lLastAddEdit = lValue;
	}
	public long getLastDelete()
	{
		return m_lLastDelete;
	}
	public void setLastDelete(long lValue)
	{
		m_lLastDelete = lValue;
	}
	public long getLastFolderEdit()
	{
		return m_lLastFolderEdit;
	}
	public void setLastFolderEdit(long lValue)
	{
		m_lLastFolderEdit = lValue;
	}
	public long getLastContextEdit()
	{
		return m_lLastContextEdit;
	}
	public void setLastContextEdit(long lValue)
	{
		m_lLastContextEdit = lValue;
	}
	public long getLastGoalEdit()
	{
		return m_lLastGoalEdit;
	}
	public void setLastGoalEdit(long lValue)
	{
		m_lLastGoalEdit = lValue;
	}
	
	/**
	 * With add/edit at 5000 and delete at 8000 this gives 8000, and 0 if neither was set; folder,
	 * context and goal edits are not considered.
	 */
	public long getLastDate()
	{
		// Return most recent of last add/edit and delete
		return Math.max(getLastAddEdit(), getLastDelete());
	}
}
