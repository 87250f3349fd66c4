/*
 * A JSpinner on the given SpinnerNumberModel that adds nothing else.
 */
package shared.numberspinner;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner for numbers.
 */
public class JNumberSpinner extends JSpinner
{
	public JNumberSpinner(SpinnerNumberModel model)
	{
		super(model);
	}
}
