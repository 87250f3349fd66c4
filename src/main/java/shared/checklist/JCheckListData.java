package shared.checklist;

/**
 * One item of a JCheckList: a label with a check mark, or a separator.
 */
public class JCheckListData
{
	/**
	 * Starts as "" so the renderer never gets a null label.
	 */
	private String m_label = "";
	private boolean m_bChecked;
	private boolean m_bSeparator;
	/**
	 * Carried for the caller; JCheckList does not use it.
	 */
	private Object m_data;

	public void setLabel(String label)
	{
		m_label = label;
	}

	public String getLabel()
	{
		return m_label;
	}

	public boolean isChecked()
	{
		return m_bChecked;
	}

	public void setChecked(boolean bChecked)
	{
		m_bChecked = bChecked;
	}

	public boolean isSeparator()
	{
		return m_bSeparator;
	}

	public void setIsSeparator(boolean bSeparator)
	{
		m_bSeparator = bSeparator;
	}

	public Object getData()
	{
		return m_data;
	}

	public void setData(Object data)
	{
		m_data = data;
	}
}
