package shared.table;

/**
 * One entry of a table's sort chain: the model column and its direction.
 */
public class JTableColSortData
{
	private int m_sortCol;
	private boolean m_bSortUp;

	public JTableColSortData(int col, boolean up)
	{
		m_sortCol = col;
		m_bSortUp = up;
	}

	public int getSortCol()
	{
		return m_sortCol;
	}

	public boolean getSortUp()
	{
		return m_bSortUp;
	}

	public void setSortCol(int col)
	{
		m_sortCol = col;
	}

	public void setSortUp(boolean up)
	{
		m_bSortUp = up;
	}

	public void setData(JTableColSortData data)
	{
		// Copies the values, so later changes to data do not reach this entry.
		m_sortCol = data.m_sortCol;
		m_bSortUp = data.m_bSortUp;
	}
}
