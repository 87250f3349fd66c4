package shared.valueholder;

/**
 * A combo box item that shows a label and carries a value.
 */
public class JValueHolder
{
	private final String m_label;
	private final Object m_value;

	public JValueHolder(String label, Object value)
	{
		m_label = label;
		m_value = value;
	}

	public Object getValue()
	{
		return m_value;
	}

	@Override
	public String toString()
	{
		// A combo box shows this text; getValue returns what the item stands for.
		return m_label;
	}
}
