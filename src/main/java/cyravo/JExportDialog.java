/*
 * Builds a modal dialog that collects export settings for the image shown in a JImgView: output
 * type, JPEG quality and optimized Huffman option, target file and scale factor. The public fields
 * serve both as defaults read while doInit lays out the controls and as results written back by
 * doGetData, which also stores the chosen folder as the export directory in the settings.
 * updateTypeData, updateScaleData and updateSizeField copy the current combo box values into those
 * fields. Listeners call them so the JPEG-only controls hide for other types and the pixel size
 * display follows the scale factor.
 */
package cyravo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import shared.cvshelper.Cvs;
import shared.dialog.JModalDialog;
import shared.files.JMyFileFilter;
import shared.files.JPathHelper;
import shared.layout.JGridBagPanel;
import shared.number.JDoubleHelper;
import shared.valueholder.JValueHolder;

@Cvs(header = "$Header: /home/devuser/cvs/Java/CyraVo/src/cyravo/JExportDialog.java,v 1.6 2010/04/02 12:12:13 devuser Exp $")
public final class JExportDialog extends JModalDialog
{
	/**
	 * Quality from 0.0 to 1.0; its "%.2f" text preselects the matching entry in the quality list.
	 */
	public double m_quality = 0.85f;
	public double m_scaleFactor = 1.0f;
	public File m_file;
	public boolean m_bOptimizedHuf;
	/**
	 * Read once in doInit to pick the initial entry of the type box. After that, updateTypeData
	 * overwrites it with the value held by the selected entry.
	 */
	public String m_mimeType = "image/jpeg";
	
	private JComboBox m_qualityBox;
	private JLabel m_qualityLabel;
	private JComboBox m_scaleFactorBox;
	private JTextField m_sizeField;
	private JImgView m_imgView;
	private JTextField m_fileField;
	private JButton m_fileBrowseButton;
	private JCheckBox m_optimizedHufButton;
	private JComboBox m_typeBox;

	public JExportDialog(JMainFrame owner, JImgView imgView)
	{
		super(owner, Main.getString("export_caption"),
				Main.getString("ok"), Main.getString("cancel"));

		m_imgView = imgView;
	}

	protected void doInit()
	{
		JGridBagPanel pnl = new JGridBagPanel();
		pnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		int y = 0;

		pnl.addComponent(new JLabel(Main.getString("export_label_type")), 0, y, GridBagConstraints.WEST, new Insets(5, 0, 0, 0));
		y++;
		pnl.addComponent(m_typeBox = new JComboBox(), -1, y, GridBagConstraints.WEST, new Insets(2, 0, 10, 0));
		m_typeBox.addItem(new JValueHolder(Main.getString("export_type_jpg"), "image/jpeg"));
		m_typeBox.addItem(new JValueHolder(Main.getString("export_type_png"), "image/png"));
		m_typeBox.addItem(new JValueHolder(Main.getString("export_type_bmp"), "image/bmp"));
		// Attached only after the three items are added, so filling the box does not run it. The
		// quality label, quality box and Huffman check box are visible only while JPEG is the
		// selected type.
		m_typeBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateTypeData();
				if(!m_mimeType.equals("image/jpeg"))
				{
					m_optimizedHufButton.setVisible(false);
					m_qualityLabel.setVisible(false);
					m_qualityBox.setVisible(false);
				}
				else
				{
					m_optimizedHufButton.setVisible(true);
					m_qualityLabel.setVisible(true);
					m_qualityBox.setVisible(true);
				}
			}
		});
		y++;
		pnl.addComponent(m_qualityLabel = new JLabel(Main.getString("export_label_quality")), 0, y, GridBagConstraints.WEST, new Insets(5, 0, 0, 0));
		y++;
		pnl.addComponent(m_qualityBox = new JComboBox(), 0, y, GridBagConstraints.WEST, new Insets(2, 0, 0, 0));
		m_qualityBox.setEditable(true);
		// The bound 1.01 rather than 1.0 keeps the last step, since the running sum of 0.05 steps
		// can end slightly above 1.0; the list holds 0.00 through 1.00.
		for(double d=0.0; d<=1.01; d+=0.05)
			m_qualityBox.addItem(String.format("%.2f", d));
		// Matches a list entry only when both strings come out the same, e.g. 0.85 gives "0.85";
		// any other value just appears as the editable text.
		m_qualityBox.setSelectedItem(String.format("%.2f", m_quality));
		
		pnl.addComponent(m_optimizedHufButton = new JCheckBox(Main.getString("export_label_optimizedhuf")),
				1, y, GridBagConstraints.WEST, new Insets(2, 10, 0, 0),
				1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		m_optimizedHufButton.setSelected(m_bOptimizedHuf);
		
		
		y++;
		pnl.addComponent(new JLabel(Main.getString("export_label_file")), 0, y, GridBagConstraints.WEST, new Insets(5, 0, 0, 0));
		y++;
		pnl.addComponent(m_fileField = new JTextField(24), 0, y, GridBagConstraints.WEST, new Insets(2, 0, 0, 0),
				2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		pnl.addComponent(m_fileBrowseButton = new JButton(Main.getString("export_label_file_browse")),
				2, y, GridBagConstraints.WEST, new Insets(2, 5, 0, 0));
		m_fileBrowseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser(Main.m_settings.getExportDirectory());
				chooser.setDialogTitle(Main.getString("caption_export"));
				// The accept-all filter is fetched before it is disabled and then re-added after
				// the type filter, so the type filter comes first and is selected.
				FileFilter backupFilter = chooser.getAcceptAllFileFilter();
				chooser.setAcceptAllFileFilterUsed(false);
				JMyFileFilter filter = new JMyFileFilter();
				updateTypeData();
				if(m_mimeType.equals("image/jpeg"))
				{
					filter.setDescription(Main.getString("filefilter_jpg"));
					for(String ext : Main.m_settings.m_jpgExtensions)
						filter.addExtension(ext);
					
				}
				else if(m_mimeType.equals("image/png"))
				{
					filter.setDescription(Main.getString("filefilter_png"));
					filter.addExtension("png");
				}
				else if(m_mimeType.equals("image/bmp"))
				{
					filter.setDescription(Main.getString("filefilter_bmp"));
					filter.addExtension("bmp");
				}
				chooser.addChoosableFileFilter(filter);
				chooser.addChoosableFileFilter(backupFilter);
				chooser.setFileFilter(filter);
				// Text typed in the field wins. Otherwise an earlier m_file keeps its base name
				// but is moved into the saved export directory.
				if(!m_fileField.getText().isEmpty())
				{
					m_file = new File(m_fileField.getText());
				}
				else
				{
					if(m_file != null)
					{
						StringBuilder sb=new StringBuilder();
						sb.append(Main.m_settings.getExportDirectory());
						JPathHelper.addSeparator(sb);
						sb.append(JPathHelper.getBaseFileName(m_file));
						
						m_file = new File(sb.toString());
					}
				}
				chooser.setSelectedFile(m_file);
				int selection = chooser.showSaveDialog(JExportDialog.this);
				if(selection == JFileChooser.APPROVE_OPTION)
				{
					String filename = chooser.getSelectedFile().getAbsolutePath();
					
					// A name without extension gets the one for the current type, e.g. "out/pic"
					// with PNG selected becomes "out/pic.png".
					if(JPathHelper.getFileExtension(filename).equals(""))
					{
						if(m_mimeType.equals("image/jpeg"))
							filename += ".jpg";
						else if(m_mimeType.equals("image/png"))
							filename += ".png";
						else if(m_mimeType.equals("image/bmp"))
							filename += ".bmp";
					}
					m_fileField.setText(filename);
				}
			}
		});
		y++;
		pnl.addComponent(new JLabel(Main.getString("export_label_scalefactor")), 0, y, GridBagConstraints.WEST, new Insets(5, 0, 0, 0));
		y++;
		pnl.addComponent(m_scaleFactorBox = new JComboBox(), -1, y, GridBagConstraints.WEST, new Insets(2, 0, 10, 0));
		m_scaleFactorBox.setEditable(true);
		// Shown with three decimals, so 1/3 appears as "0.333" and parses back as 0.333, not an
		// exact third.
		for(double d : new double[] {0.125, 0.25, 1.0/3.0, 0.5, 2.0/3.0, 0.75, 0.875,
				1.0, 
				1.25, 4.0/3.0, 1.5, 5.0/3.0, 1.75,
				2.0})
			m_scaleFactorBox.addItem(String.format("%.3f", d));
		m_scaleFactorBox.setSelectedItem(String.format("%.3f", m_scaleFactor));
		m_scaleFactorBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateSizeField();
			}
		});
		
		// size label goes next to the scale factor label, one row up
		y--;
		pnl.addComponent(new JLabel(Main.getString("export_label_size")), 1, y, GridBagConstraints.WEST, new Insets(5, 10, 0, 0));
		y++;
		pnl.addComponent(m_sizeField = new JTextField(13), -1, y, GridBagConstraints.WEST, new Insets(2, 10, 10, 0));
		m_sizeField.setEditable(false);
		// Called once here so the size shows before the scale box is ever changed.
		updateSizeField();

		// Done last because the type listener touches the quality and Huffman controls, which must
		// already exist.
		if(m_mimeType.equals("image/jpeg"))
			m_typeBox.setSelectedIndex(0);
		else if(m_mimeType.equals("image/png"))
			m_typeBox.setSelectedIndex(1);
		else if(m_mimeType.equals("image/bmp"))
			m_typeBox.setSelectedIndex(2);
		
		setPreferredSize(new Dimension(550, 320));
		setResizable(false);

		addCtrlPanel(pnl);
	}

	@Override
	protected boolean doGetData()
	{
		boolean bOK = false;
		try
		{
			// The editable box returns typed text, so non-numeric input keeps the earlier value.
			m_quality = JDoubleHelper.parseDouble((String) m_qualityBox.getSelectedItem());
		}
		catch(NumberFormatException ex)
		{
			// keep the previous quality
		}
		// Out-of-range input is clamped, e.g. "1.5" becomes 1.0 and "-0.2" becomes 0.0.
		if(m_quality < 0.0)
			m_quality = 0.0;
		if(m_quality > 1.0)
			m_quality = 1.0;

		updateScaleData();
		
		// An empty field yields false after the error message, and focus moves to the file field
		// so it can be filled in.
		String strFile = m_fileField.getText();
		if(strFile.length() > 0)
		{
			m_file = new File(strFile);
			Main.m_settings.setExportDirectory(JPathHelper.getFolder(m_file));
			bOK = true;
		}
		else
		{
			JOptionPane.showMessageDialog(JExportDialog.this,
					Main.getString("msg_export_nofile"),
					Main.getMessageBoxCaption(),
					JOptionPane.ERROR_MESSAGE);
			m_fileField.requestFocusInWindow();
		}
		
		// The Huffman flag and type are read even when no file was given, so the fields reflect
		// the dialog whatever is returned.
		m_bOptimizedHuf = m_optimizedHufButton.isSelected();
		updateTypeData();
		
		return bOK;
	}
	
	protected void updateScaleData()
	{
		try
		{
			// Unlike quality, the scale factor is not range-checked; any parseable number is kept.
			m_scaleFactor = JDoubleHelper.parseDouble((String) m_scaleFactorBox.getSelectedItem());
		}
		catch(NumberFormatException ex)
		{
			// keep the previous scale factor
		}
		
	}
	
	protected void updateTypeData()
	{
		m_mimeType = (String)((JValueHolder) m_typeBox.getSelectedItem()).getValue();
	}
	
	protected void updateSizeField()
	{
		updateScaleData();
		// The scale factor is refreshed first, so the size reflects the text currently in the
		// scale box.
		Dimension dim = m_imgView.getImageSize(m_imgView.m_img, null, m_scaleFactor);
		
		m_sizeField.setText(String.format("%d x %d", dim.width, dim.height));
	}

}
