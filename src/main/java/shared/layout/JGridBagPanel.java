/*
 * Adds components to a GridBagLayout panel through a chain of overloads. Each overload fills in
 * defaults and passes on to the last one, which builds the GridBagConstraints with zero internal
 * padding.
 */
package shared.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel with a GridBagLayout. An x of -1 (GridBagConstraints.RELATIVE) places the component
 * right of the one added before it.
 */
public class JGridBagPanel extends JPanel
{
	public JGridBagPanel()
	{
		super(new GridBagLayout());
	}

	public void addComponent(Component c, int x, int y, int anchor, Insets insets)
	{
		// A single cell with no fill and no weight, so the component keeps its preferred size.
		addComponent(c, x, y, anchor, insets, GridBagConstraints.NONE, 1);
	}

	public void addComponent(Component c, int x, int y, int anchor, Insets insets, int fill,
		int gridheight)
	{
		addComponent(c, x, y, anchor, insets, fill, gridheight, 0.0, 0.0);
	}

	public void addComponent(Component c, int x, int y, int anchor, Insets insets, int fill,
		int gridheight, double weightx, double weighty)
	{
		// The last overload takes fill after the weights, so this one passes a width of 1 and
		// moves fill to the end.
		addComponent(c, x, y, anchor, insets, 1, gridheight, weightx, weighty, fill);
	}

	public void addComponent(Component c, int x, int y, int anchor, Insets insets, int gridwidth,
		int gridheight, double weightx, double weighty, int fill)
	{
		add(c, new GridBagConstraints(x, y, gridwidth, gridheight, weightx, weighty, anchor, fill,
			insets, 0, 0));
	}
}
