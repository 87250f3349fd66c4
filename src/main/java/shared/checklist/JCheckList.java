/*
 * Shows JCheckListData items as check boxes, with a separator drawn as a grey centred label
 * between two lines. One check box and one label serve as stamps that the renderer refills for
 * every cell it paints. A mouse click inside the square at a cell's left edge and the space key
 * both go through toggle, which flips the item's check mark, skips separators and repaints only
 * that cell. getModel casts the model, so the list must keep the DefaultListModel its constructor
 * sets.
 */
package shared.checklist;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

/**
 * A list of JCheckListData items, each drawn as a check box with its label, a separator as a
 * centred label between two lines. A click on an item's box, or the space key, toggles the item.
 */
public class JCheckList extends JList<JCheckListData>
{
	/**
	 * Painted for every item cell and refilled each time, so it keeps no item's state between
	 * paints.
	 */
	private final JCheckBox m_checkBox = new JCheckBox();
	/**
	 * The stamp for every separator cell, refilled from the item's label each time.
	 */
	private final JLabel m_separator = new JLabel("", SwingConstants.CENTER);

	public JCheckList()
	{
		super(new DefaultListModel<JCheckListData>());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A JLabel is not opaque by default; without this the background set in the renderer would
		// not be painted.
		m_separator.setOpaque(true);
		m_separator.setForeground(Color.GRAY);
		m_separator.setBorder(new MatteBorder(1, 0, 1, 0, Color.GRAY));

		setCellRenderer(new ListCellRenderer<JCheckListData>()
		{
			public Component getListCellRendererComponent(JList<? extends JCheckListData> list,
				JCheckListData value, int index, boolean bSelected, boolean bFocus)
			{
				Component c;
				if(value.isSeparator())
				{
					m_separator.setText(value.getLabel());
					c = m_separator;
				}
				else
				{
					m_checkBox.setText(value.getLabel());
					m_checkBox.setSelected(value.isChecked());
					c = m_checkBox;
				}
				// Both stamps take the list's colours, so a selected separator is highlighted like
				// any item.
				c.setBackground(bSelected ? getSelectionBackground() : getBackground());
				return c;
			}
		});

		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// locationToIndex returns the nearest cell even for a point below the last item,
				// hence the bounds check. For a cell at x 0 with height 20, a click at x 15
				// toggles and one at x 25 only selects.
				int index = locationToIndex(e.getPoint());
				Rectangle cell = index >= 0 ? getCellBounds(index, index) : null;
				// the box is the square at the left of the cell
				if(cell != null && cell.contains(e.getPoint()) && e.getX() - cell.x < cell.height)
					toggle(index);
			}
		});

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		getActionMap().put("toggle", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// getSelectedIndex gives -1 when nothing is selected, which toggle ignores.
				toggle(getSelectedIndex());
			}
		});
	}

	@Override
	public DefaultListModel<JCheckListData> getModel()
	{
		return (DefaultListModel<JCheckListData>) super.getModel();
	}

	private void toggle(int index)
	{
		// Separators have no check mark to flip.
		if(index >= 0 && !getModel().get(index).isSeparator())
		{
			JCheckListData data = getModel().get(index);
			data.setChecked(!data.isChecked());
			// Only the changed cell is repainted; the renderer reads the new state from the item.
			repaint(getCellBounds(index, index));
		}
	}
}
