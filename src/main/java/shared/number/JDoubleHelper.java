package shared.number;

public final class JDoubleHelper
{
	private JDoubleHelper()
	{
	}

	/**
	 * Parses a decimal number written with a dot or a comma, such as "0.85" or "0,85".
	 */
	public static double parseDouble(String text)
	{
		// Accepts "5", "5." and ",5"; rejects exponents, digit grouping, "NaN" and "Infinity",
		// which Double.parseDouble would take. null throws NumberFormatException as well.
		if(text == null || !text.trim().matches("[+-]?(\\d+([.,]\\d*)?|[.,]\\d+)"))
			throw new NumberFormatException("not a decimal number: " + text);

		return Double.parseDouble(text.trim().replace(',', '.'));
	}
}
