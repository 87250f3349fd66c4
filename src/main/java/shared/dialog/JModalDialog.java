package shared.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A modal dialog with an OK and a Cancel button below the content that doInit builds. OK asks
 * doGetData and closes the dialog when it returns true; Cancel, Escape and the window's close
 * button close it without.
 */
public abstract class JModalDialog extends JDialog
{
	private final JButton m_okButton;
	private final JButton m_cancelButton;
	private final int m_defaultButton;
	private boolean m_bInit;
	private boolean m_bOK;

	public JModalDialog(Frame owner, String title, String okText, String cancelText)
	{
		// OK is the default button.
		this(owner, title, okText, cancelText, 0);
	}

	/**
	 * @param defaultButton 0 makes OK the default button, 1 Cancel
	 */
	public JModalDialog(Frame owner, String title, String okText, String cancelText,
		int defaultButton)
	{
		super(owner, title, true);
		m_defaultButton = defaultButton;
		// The window's close button only disposes, so m_bOK stays false as for Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		m_okButton = new JButton(okText);
		m_okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// When doGetData returns false the dialog stays open, so the input can be
				// corrected.
				if(doGetData())
				{
					m_bOK = true;
					dispose();
				}
			}
		});

		ActionListener cancel = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};
		m_cancelButton = new JButton(cancelText);
		m_cancelButton.addActionListener(cancel);
		// Escape works wherever the focus is in the window.
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	protected abstract void doInit();

	protected abstract boolean doGetData();

	protected void addCtrlPanel(JComponent ctrlPanel)
	{
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(m_okButton);
		buttonPanel.add(m_cancelButton);

		getContentPane().add(ctrlPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Enter triggers OK for 0 and Cancel for any other value.
		getRootPane().setDefaultButton(m_defaultButton == 0 ? m_okButton : m_cancelButton);
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 *
	 * @return true when it was closed by OK
	 */
	public boolean doModal()
	{
		// doInit runs only at the first showing; later showings reuse the controls it built.
		if(!m_bInit)
		{
			m_bInit = true;
			doInit();
		}
		// Reset so that an OK from an earlier showing does not carry over.
		m_bOK = false;
		pack();
		setLocationRelativeTo(getOwner());
		// Modal: returns only after dispose.
		setVisible(true);

		return m_bOK;
	}
}
