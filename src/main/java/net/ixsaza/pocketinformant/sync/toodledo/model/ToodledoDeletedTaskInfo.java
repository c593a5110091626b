/*
 * Holds one deleted task's id and deletion stamp as filled by ParserDeletedTaskList.
 */
package net.ixsaza.pocketinformant.sync.toodledo.model;

public class ToodledoDeletedTaskInfo { 
		long m_lId;
		
		long m_lDeleted;

		public ToodledoDeletedTaskInfo()
		{
			// -1 marks a field the response never supplied, since the parser skips empty values.
			m_lId = -1;
			m_lDeleted = -1;
		}
		
		public long getId()
		{
		    return m_lId;
		}
		public void setId(long lValue)
		{
		    m_lId = lValue;
		}
		public long getDeleted()
		{
		    return m_lDeleted;
		}
		public void setDeleted(long lValue)
		{
		    m_lDeleted = lValue;
		}	
}
