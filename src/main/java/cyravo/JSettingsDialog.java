/*
 * A modal dialog for editing the program's settings, spread over six tabs: timers, table, image,
 * slide show, tooltip and other. doInit creates every control and fills it from the shared
 * Main.m_settings object. doGetData copies the control values back into that same object and
 * returns true. Durations stored in milliseconds are shown in seconds for the slide show and
 * tooltip delays. The tooltip tab keeps a check list bracketed by two legend separator rows, which
 * the up/down buttons preserve and doGetData skips. doGetData reads fields that only doInit
 * assigns, so doInit must run first.
 */
package cyravo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import shared.checklist.JCheckList;
import shared.checklist.JCheckListData;
import shared.cvshelper.Cvs;
import shared.dialog.JModalDialog;
import shared.layout.JGridBagPanel;
import shared.numberspinner.JNumberSpinner;

/**
 * The dialog keeps no settings of its own: every value it shows or saves is read from, or written
 * to, the static Main.m_settings.
 */
@Cvs(header = "$Header: /home/jdoe/cvs/Java/CyraVo/src/cyravo/JSettingsDialog.java,v 1.10 2010/04/02 12:12:13 jdoe Exp $")
public final class JSettingsDialog extends JModalDialog
{
	/**
	 * Spinner values are raw integers: fill and image display timers are in milliseconds, while
	 * the tooltip and slide show spinners hold seconds that doGetData multiplies by 1000.
	 */
	JNumberSpinner m_spinner_FillTimer, m_spinner_ImgDisplayTimer, m_spinner_SortDeep;
	JNumberSpinner m_spinner_imgCacheSize, m_spinner_ToolTips, m_spinner_SlideShowTimer;
	JComboBox<String> m_comboBox_saveImage, m_comboBox_interpolation, m_comboBox_language;
	JTextField m_textField_extField;
	JCheckBox m_checkBox_displayAllImages, m_checkBox_confirmDelete;
	JCheckBox m_checkBox_confirmOverwrite, m_checkBox_usePreload, m_checkBox_checkUpdate;
	JCheckBox m_checkBox_tooltipTable, m_checkBox_tooltipBold, m_checkBox_useFullScreenMode;
	JLabel m_imgBackColorDisplay;
	/**
	 * Model of the tooltip check list, holding JCheckListData rows whose data is an Integer tag;
	 * index 0 and the last index are always the two legend separator rows.
	 */
	DefaultListModel m_listModel;

	public JSettingsDialog(JMainFrame parent)
	{
		// Passes the localized caption and OK/Cancel texts to the shared modal dialog base.
		super(parent, Main.getString("settings_caption"), Main.getString("ok"),
			Main.getString("cancel"), 0);
	}

	/**
	 * Each tab is a JGridBagPanel filled row by row; the per-tab row counters are pre-incremented
	 * so each control lands one row below the previous one.
	 */
	protected void doInit()
	{
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout (new BorderLayout());
		JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		JGridBagPanel timerPanel = new JGridBagPanel();
		JGridBagPanel tablePanel = new JGridBagPanel();
		JGridBagPanel imagePanel = new JGridBagPanel();
		JGridBagPanel otherPanel = new JGridBagPanel();
		JGridBagPanel slideshowPanel = new JGridBagPanel();
		JGridBagPanel tooltipsPanel = new JGridBagPanel();

		// add tabs to dialog -----------------------------------
		// timerPanel
		timerPanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		int timerRow = 0;
		timerPanel.addComponent(new JLabel(Main.getString("settings_label_filltimer")), 0, timerRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		// Allows 0 to 10000 ms in steps of 50; the value is stored unchanged by doGetData.
		m_spinner_FillTimer = new JNumberSpinner(new SpinnerNumberModel(0, 0, 10000, 50));
		m_spinner_FillTimer.setValue(Main.m_settings.getFillListTimer());
		timerPanel.addComponent(m_spinner_FillTimer, -1, ++timerRow, GridBagConstraints.WEST, new Insets(2, 0, 0, 0));
		timerPanel.addComponent(new JLabel(Main.getString("settings_label_filltimer_msec")),
			-1, timerRow, GridBagConstraints.NORTHWEST, new Insets(2, 5, 0, 0));

		// tablePanel
		tablePanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		int tableRow = 0;
		m_checkBox_displayAllImages = new JCheckBox(Main.getString("settings_checkbox_displayallimages"),
			Main.m_settings.isDisplayAllImages());
		tablePanel.addComponent(m_checkBox_displayAllImages, 0, tableRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		tablePanel.addComponent(new JLabel(Main.getString("settings_label_imgtimer")), 0, ++tableRow,
			GridBagConstraints.WEST, new Insets(10, 0, 0, 0), GridBagConstraints.NONE, 1);
		m_spinner_ImgDisplayTimer = new JNumberSpinner(new SpinnerNumberModel(0, 0, 10000, 50));
		m_spinner_ImgDisplayTimer.setValue(Main.m_settings.getImgDisplayTimer());
		tablePanel.addComponent(m_spinner_ImgDisplayTimer, -1, ++tableRow,
			GridBagConstraints.WEST, new Insets(2, 0, 5, 0));
		tablePanel.addComponent(new JLabel(Main.getString("settings_label_imgtimer_msec")), 1, tableRow,
			GridBagConstraints.NORTHWEST, new Insets(2, 5, 0, 0), GridBagConstraints.NONE, 1);
		tablePanel.addComponent(new JLabel(Main.getString("settings_label_sortdeep")), 0, ++tableRow,
			GridBagConstraints.WEST, new Insets(10, 0, 0, 0), GridBagConstraints.NONE, 1);
		// Sort depth is limited to 1..30; the model's initial 1 is replaced at once by the stored
		// value.
		m_spinner_SortDeep = new JNumberSpinner(new SpinnerNumberModel(1, 1, 30, 1));
		m_spinner_SortDeep.setValue(Main.m_settings.getSortDeep());
		tablePanel.addComponent(m_spinner_SortDeep, -1, ++tableRow,
			GridBagConstraints.WEST, new Insets(2, 0, 5, 0));
		tablePanel.addComponent(new JLabel(Main.getString("settings_label_imgext")), 0, ++tableRow,
			GridBagConstraints.WEST, new Insets(10, 0, 0, 0), GridBagConstraints.NONE, 1);
		// Joins the stored extensions with commas only between entries, e.g. {"jpg","jpeg"}
		// becomes "jpg,jpeg"; doGetData splits this text on commas or semicolons.
		final StringBuilder sb = new StringBuilder();
		for (String ext : Main.m_settings.m_jpgExtensions)
		{
			if (0 != sb.length())
				sb.append(",");

			sb.append(ext);
		}
		m_textField_extField = new JTextField(sb.toString(), 16);
		// GridBagLayout falls back to minimum sizes when space is short, so pinning the minimum to
		// the preferred size keeps the 16-column field from collapsing.
		m_textField_extField.setMinimumSize(m_textField_extField.getPreferredSize());
		tablePanel.addComponent(m_textField_extField, -1, ++tableRow, GridBagConstraints.WEST, new Insets(2, 0, 10, 0),
			GridBagConstraints.NONE, 1);

		// imagePanel
		imagePanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		int imageRow = 0;
		m_comboBox_saveImage = new JComboBox<String>();
		m_comboBox_saveImage.addItem(Main.getString("settings_combobox_saveimg_no"));
		m_comboBox_saveImage.addItem(Main.getString("settings_combobox_saveimg_yes"));
		m_comboBox_saveImage.addItem(Main.getString("settings_combobox_saveimg_ask"));
		// The stored save-image value is used directly as the combo index, so the item order no=0,
		// yes=1, ask=2 must match what doGetData writes back.
		m_comboBox_saveImage.setSelectedIndex(Main.m_settings.getSaveImage());
		imagePanel.addComponent(new JLabel(Main.getString("settings_label_imgsave")), -1, ++imageRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		imagePanel.addComponent(m_comboBox_saveImage, -1, ++imageRow, GridBagConstraints.WEST, new Insets(5, 0, 0, 0),
			GridBagConstraints.NONE, 1);
		imagePanel.addComponent(new JLabel(Main.getString("settings_label_imgCacheSize")), 0, ++imageRow,
			GridBagConstraints.WEST, new Insets(10, 0, 0, 0), GridBagConstraints.NONE, 1);
		m_spinner_imgCacheSize = new JNumberSpinner(new SpinnerNumberModel(1, 1, 100, 1));
		m_spinner_imgCacheSize.setValue(Main.m_settings.getImgCacheSize());
		imagePanel.addComponent(m_spinner_imgCacheSize, -1, ++imageRow, GridBagConstraints.WEST, new Insets(2, 0, 5, 0),
			GridBagConstraints.NONE, 1);
		m_checkBox_usePreload = new JCheckBox(Main.getString("settings_checkbox_usepreload"),
			Main.m_settings.isImgUsePreload());
		imagePanel.addComponent(m_checkBox_usePreload, -1, ++imageRow,
			GridBagConstraints.NORTHWEST, new Insets(5, 0, 5, 0), GridBagConstraints.NONE, 1);
		m_comboBox_interpolation = new JComboBox<String>();
		m_comboBox_interpolation.addItem(Main.getString("settings_combobox_interpolation_neighbor"));
		m_comboBox_interpolation.addItem(Main.getString("settings_combobox_interpolation_bilinear"));
		m_comboBox_interpolation.addItem(Main.getString("settings_combobox_interpolation_bicubic"));
		// Maps the stored rendering hint to a combo index: bilinear is 1, bicubic is 2, and any
		// other value falls back to 0 (nearest neighbor), the inverse of the mapping in doGetData.
		Object obj = Main.m_settings.getInterpolation();
		int index;
		if (obj.equals(RenderingHints.VALUE_INTERPOLATION_BILINEAR))
			index = 1;
		else if (obj.equals(RenderingHints.VALUE_INTERPOLATION_BICUBIC))
			index = 2;
		else
			index = 0;

		m_comboBox_interpolation.setSelectedIndex(index);
		imagePanel.addComponent(new JLabel(Main.getString("settings_label_interpolation")), -1, ++imageRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		imagePanel.addComponent(m_comboBox_interpolation, -1, ++imageRow, GridBagConstraints.WEST, new Insets(5, 0, 5,
			0), GridBagConstraints.NONE, 1);
		// backgroundcolor
		imagePanel.addComponent(new JLabel(Main.getString("settings_label_backgroundcolor")), -1, ++imageRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		m_imgBackColorDisplay = new JLabel();
		// A JLabel is not opaque by default and would not paint its background, so this is needed
		// for the label to act as a color swatch.
		m_imgBackColorDisplay.setOpaque(true);
		m_imgBackColorDisplay.setBackground(Main.m_settings.getImgViewBackColor());
		m_imgBackColorDisplay.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
		imagePanel.addComponent(m_imgBackColorDisplay, -1, ++imageRow, GridBagConstraints.NORTHWEST,
			new Insets(5, 0, 0, 10), GridBagConstraints.BOTH, 1);
		final JButton imgBackColor = new JButton(Main.getString("settings_label_backgroundcolor_change"));
		imagePanel.addComponent(imgBackColor, 1, imageRow, GridBagConstraints.WEST, new Insets(5,
			0, 10, 0), GridBagConstraints.NONE, 1);
		// Makes the swatch a square as tall as the change button, e.g. a 26-pixel-high button
		// gives a 26×26 swatch.
		Dimension dim = imgBackColor.getPreferredSize();
		m_imgBackColorDisplay.setPreferredSize(new Dimension((int)dim.getHeight(),(int)dim.getHeight()));
		m_imgBackColorDisplay.setMinimumSize(new Dimension((int)dim.getHeight(),(int)dim.getHeight()));

		imgBackColor.addActionListener(new ActionListener()
		{
			// The chooser starts at the swatch's current color; it returns null on cancel, which
			// leaves the swatch unchanged. Only the swatch is updated here, and doGetData reads
			// its background as the new setting.
			public void actionPerformed(ActionEvent e)
			{
				Color col = JColorChooser.showDialog(imgBackColor.getParent(),
												Main.getString("settings_label_backgroundcolor_title"),
												m_imgBackColorDisplay.getBackground());
				if (null != col)
					m_imgBackColorDisplay.setBackground(col);
			}});

		// otherPanel
		otherPanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		int otherRow = 0;
		m_checkBox_confirmDelete = new JCheckBox(Main.getString("settings_checkbox_confirmdelete"),
			Main.m_settings.isDelConfirm());
		otherPanel.addComponent(m_checkBox_confirmDelete, 0, otherRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		m_checkBox_confirmOverwrite = new JCheckBox(Main.getString("settings_checkbox_confirmoverwrite"),
			Main.m_settings.isOverwriteConfirm());
		otherPanel.addComponent(m_checkBox_confirmOverwrite, 0, ++otherRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		m_checkBox_useFullScreenMode = new JCheckBox(Main.getString("settings_checkbox_usefullscreenmode"),
			Main.m_settings.getUseFullScreenMode());
		otherPanel.addComponent(m_checkBox_useFullScreenMode, 0, ++otherRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0), GridBagConstraints.NONE, 1);
		// On a screen device without full-screen support the option is forced off and locked;
		// doGetData saves true only if the box is both enabled and selected.
		if (!GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isFullScreenSupported())
		{
			m_checkBox_useFullScreenMode.setSelected(false);
			m_checkBox_useFullScreenMode.setEnabled(false);
		}

		// language
		m_comboBox_language = new JComboBox<String>();
		// A language is offered only if a "CyraVoLang_" bundle lookup for that ISO code
		// succeeds. Codes with no bundle are silently skipped.
		final String languages[] = Locale.getISOLanguages();
		// Entry 0 is the "system default" choice, formatted with the system language code;
		// selecting it makes doGetData store an empty locale.
		m_comboBox_language.addItem(String.format(Main.getString("settings_language_default"),Main.m_sysLocale.getLanguage()));
		for (String language : languages)
		{
			try
			{
				// just to check for the bundle existence
				ResourceBundle.getBundle("CyraVoLang_" + language);
				// Items after entry 0 are bare ISO language codes, which doGetData stores as the
				// locale string exactly as shown.
				m_comboBox_language.addItem(language);
			}
			catch (MissingResourceException e)
			{
			}
		}

		// A non-editable JComboBox ignores setSelectedItem for an item not in its list, so a
		// stored code whose bundle is gone leaves the first added item, the default entry,
		// selected.
		String locale = Main.m_settings.getLocale();
		if (!locale.isEmpty())
			m_comboBox_language.setSelectedItem(locale);
		else
			m_comboBox_language.setSelectedIndex(0);

		otherPanel.addComponent(new JLabel(Main.getString("settings_label_language")), -1, ++otherRow, GridBagConstraints.WEST,
			new Insets(15, 0, 0, 0), GridBagConstraints.NONE, 1);
		otherPanel.addComponent(m_comboBox_language, 0, ++otherRow, GridBagConstraints.WEST, new Insets(5, 0, 0, 0),
			GridBagConstraints.NONE, 1);

		m_checkBox_checkUpdate = new JCheckBox(Main.getString("settings_checkbox_checkupdate"), Main.m_settings.isCheckUpdate());
		otherPanel.addComponent(m_checkBox_checkUpdate, 0, ++otherRow, GridBagConstraints.WEST, new Insets(20, 0, 0, 0),
			GridBagConstraints.NONE, 1);

		//
		// tooltips panel
		//
		tooltipsPanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		int xPos = 0;
		int tooltipRow = 0;
		final JCheckList ttList = new JCheckList();
		m_listModel = ttList.getModel();

		// Candidate tooltip fields, in column order; entries are removed below as they are matched
		// to configured tags, leaving only the unconfigured ones.
		final ArrayList<Integer> tags = new ArrayList<Integer>();
		for (int tag : JExifDataModel.m_colTag)
		{
			// tag 0x11000 is not offered as tooltip field
			if (JIfdData.MAP_LINK != tag)
				tags.add(tag);
		}

		final String separatorString = Main.getString("list_separator");

		// fill the list
		for (int tag : Main.m_settings.m_toolTipTags)
		{
			final JCheckListData data = new JCheckListData();

			// Negative configured tags stand for separators; other tags get a label key built from
			// four or more uppercase hex digits, e.g. tag 255 gives "colheader_tag_0x00FF".
			final String label = tag < 0 ? separatorString :
				Main.getString(String.format("colheader_tag_0x%1$04X", tag));

			data.setLabel(label);
			data.setChecked(true);
			data.setIsSeparator(tag < 0);
			data.setData(new Integer(tag));

			m_listModel.addElement(data);
			// Removes only the first match, so a configured tag is not listed again among the
			// unchecked fields; separators have nothing to remove.
			if (0 <= tag)
				for (int i = 0 ; i < tags.size() ; i++)
					if (tags.get(i).intValue() == tag)
					{
						tags.remove(i);
						break;
					}
		}

		// Fields that are not configured follow the configured ones, unchecked, in column order.
		for (int tag : tags)
		{
			final JCheckListData data = new JCheckListData();
			data.setLabel(Main.getString(String.format("colheader_tag_0x%1$04X", tag)));
			data.setData(new Integer(tag));
			m_listModel.addElement(data);
		}

		// legend1 is appended at the end and legend2 is inserted at index 0, shifting every row
		// down by one; these two rows mark the fixed ends that the move buttons and doGetData rely
		// on.
		final JCheckListData legend1 = new JCheckListData();
		legend1.setLabel("<" + separatorString + ">");
		legend1.setIsSeparator(true);
		m_listModel.addElement(legend1);

		final JCheckListData legend2 = new JCheckListData();
		legend2.setLabel("<" + separatorString + ">");
		legend2.setIsSeparator(true);
		m_listModel.add(0, legend2);

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(ttList);
		tooltipsPanel.addComponent(new JLabel(Main.getString("settings_label_tooltipfield")), xPos, tooltipRow,
			GridBagConstraints.WEST, new Insets(0, 0, 0, 0), GridBagConstraints.NONE, 1);
		tooltipsPanel.addComponent(scrollPane, xPos, ++tooltipRow,
			GridBagConstraints.WEST, new Insets(0, 0, 0, 0), GridBagConstraints.BOTH, 2);

		xPos = 1;
		// The up and down buttons share one bold 24-point font derived from the up button's
		// default font.
		final JButton upButton = new JButton("\u2191");
		final Font font = upButton.getFont().deriveFont(Font.BOLD, 24.0f);
		upButton.setFont(font);
		upButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Up has three cases. A separator at index 1 or 2 is deleted rather than moved, so
				// it merges into the top legend. Pressing up on the bottom legend inserts a new
				// separator above it. Any other row below index 1 swaps with the row above it. A
				// non-separator at index 1 stays where it is.
				int index = ttList.getSelectedIndex();
				if (index > 0)
				{
					JCheckListData data = (JCheckListData)m_listModel.get(index);
					if ((index == 2 || index == 1) && data.isSeparator())
					{
						// Example: a separator at index 2 is removed and index 1 is selected; a
						// separator at index 1 is removed and the top legend at 0 is selected.
						m_listModel.remove(index);
						ttList.setSelectedIndex(index-1);
						ttList.ensureIndexIsVisible(0);
					}
					else if (index == m_listModel.getSize()-1)
					{
						// The new separator takes the bottom legend's index and pushes the legend
						// to index+1, so the legend stays last.
						data = new JCheckListData();
						data.setLabel(separatorString);
						data.setIsSeparator(true);
						m_listModel.add(index, data);
						ttList.setSelectedIndex(index);
						ttList.ensureIndexIsVisible(index+1);
					}
					else if (index > 1)
					{
						// remove returns the moved row, which is reinserted one place up; the
						// selection follows it.
						m_listModel.add(index-1, m_listModel.remove(index));
						ttList.setSelectedIndex(--index);
						ttList.ensureIndexIsVisible(index);
					}
				}

				// The button state is recomputed from the selection left after the move.
				index = ttList.getSelectedIndex();
				if (index >= 0)
				{
					final JCheckListData data = (JCheckListData)m_listModel.get(index);
					upButton.setEnabled(index > 1 || data.isSeparator());
				}
			}
		});
		tooltipsPanel.addComponent(upButton, xPos, tooltipRow, GridBagConstraints.SOUTHWEST, new Insets(0, 10, 0,
			0), GridBagConstraints.BOTH, 1, 0.0, 0.5);

		final JButton downButton = new JButton("\u2193");
		downButton.setFont(font);
		downButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Down mirrors up: a separator in one of the last two rows before the bottom
				// legend is deleted, the top legend spawns a new separator at index 1, and other
				// rows above size-2 swap downward.
				int index = ttList.getSelectedIndex();
				if (index >= 0 && index < m_listModel.getSize()-1)
				{
					JCheckListData data = (JCheckListData)m_listModel.get(index);
					if ((index == m_listModel.getSize()-3 || index == m_listModel.getSize()-2) &&
						data.isSeparator())
					{
						// After removal the list is one shorter; selecting the new size-2 picks
						// the row just above the bottom legend, e.g. size 10 with a separator at 8
						// becomes size 9 with index 7 selected.
						m_listModel.remove(index);
						ttList.setSelectedIndex(m_listModel.getSize()-2);
						ttList.ensureIndexIsVisible(m_listModel.getSize()-1);
					}
					else if (0 == index)
					{
						data = new JCheckListData();
						data.setLabel(separatorString);
						data.setIsSeparator(true);
						// Inserting at 1 keeps the top legend at index 0 and puts the new
						// separator directly below it.
						m_listModel.add(1, data);
						ttList.setSelectedIndex(1);
						ttList.ensureIndexIsVisible(index);
					}
					else if (index < m_listModel.getSize()-2)
					{
						// Swaps the selected row with the next one; the guard above keeps every
						// row from passing the bottom legend.
						m_listModel.add(index+1, m_listModel.remove(index));
						ttList.setSelectedIndex(++index);
						ttList.ensureIndexIsVisible(index);
					}
				}

				index = ttList.getSelectedIndex();
				if (index >= 0)
				{
					final JCheckListData data = (JCheckListData)m_listModel.get(index);
					// A non-separator in the row just above the bottom legend cannot move further
					// down, so down is disabled there.
					downButton.setEnabled(index < m_listModel.getSize()-2 || data.isSeparator());
				}
			}
		});
		ttList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Up is disabled on the top legend and on a non-separator at index 1; down is
				// disabled on the bottom legend and on a non-separator just above it. These match
				// the cases the two buttons act on.
				final int index = ttList.getSelectedIndex();
				if (index >= 0)
				{
					final JCheckListData data = (JCheckListData)m_listModel.get(index);
					upButton.setEnabled(index != 0 && (index != 1 || data.isSeparator()));
					downButton.setEnabled(index != m_listModel.getSize() - 1 && (
						index != m_listModel.getSize() - 2 || data.isSeparator()));
				}
			}});

		xPos = 1;
		tooltipsPanel.addComponent(downButton, xPos, ++tooltipRow, GridBagConstraints.NORTHWEST, new Insets(3, 10, 0,
			0), GridBagConstraints.BOTH, 1, 0.0, 0.5);

		tooltipRow++;
		tooltipsPanel.addComponent(new JLabel(Main.getString("settings_label_tooltipdismissdelay")), 0, tooltipRow,
			GridBagConstraints.WEST, new Insets(10, 0, 5, 0), GridBagConstraints.NONE, 1);
		// Range 0..60 seconds; the stored milliseconds are divided by 1000 with integer
		// truncation, e.g. 4500 shows as 4.
		m_spinner_ToolTips = new JNumberSpinner(new SpinnerNumberModel(20, 0, 60, 1));
		m_spinner_ToolTips.setValue(Main.m_settings.getToolTipDismissDelay() / 1000);

		// put spinner and "sec." label in a horizontal box layout 
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(m_spinner_ToolTips);
		final JLabel secondsLabel = new JLabel(Main.getString("settings_label_tooltipdismissdelay_sec"));
		secondsLabel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
		panel.add(Box.createRigidArea(new Dimension(5,0)));
		panel.add(secondsLabel);
		
		tooltipsPanel.addComponent(panel, 0, ++tooltipRow, GridBagConstraints.WEST, new Insets(0, 0, 0, 0));

		// tooltip checkboxes
		xPos = 0;
		++tooltipRow;

		// Both tooltip checkboxes sit side by side in a horizontal box, 15 pixels apart, which
		// takes one grid row of the tab.
		final JPanel cbPanel = new JPanel();
		cbPanel.setLayout(new BoxLayout(cbPanel, BoxLayout.X_AXIS));
		m_checkBox_tooltipTable = new JCheckBox(Main.getString("settings_checkbox_tooltiptable"),
				Main.m_settings.isToolTipTable());
		cbPanel.add(m_checkBox_tooltipTable);
		++tooltipRow;
		m_checkBox_tooltipBold = new JCheckBox(Main.getString("settings_checkbox_tooltipbold"),
				Main.m_settings.isToolTipBold());
		tooltipsPanel.addComponent(m_checkBox_tooltipBold, ++xPos, tooltipRow,
			GridBagConstraints.WEST, new Insets(0, 0, 0, 0), GridBagConstraints.NONE, 1);
		cbPanel.add(Box.createRigidArea(new Dimension(15,0)));
		cbPanel.add(m_checkBox_tooltipBold);
		tooltipsPanel.addComponent(cbPanel, 0, tooltipRow,
			GridBagConstraints.WEST, new Insets(10, 0, 0, 0), GridBagConstraints.NONE, 1);

		//
		// slide show panel
		//
		slideshowPanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		int slideShowRow = 0;
		slideshowPanel.addComponent(new JLabel(Main.getString("settings_label_slideshowtimer")), 0, slideShowRow,
			GridBagConstraints.WEST, new Insets(10, 0, 0, 0), GridBagConstraints.NONE, 1);
		// Range 0..1000 seconds in steps of 5; the stored milliseconds are truncated to whole
		// seconds when shown.
		m_spinner_SlideShowTimer = new JNumberSpinner(new SpinnerNumberModel(0, 0, 1000, 5));
		m_spinner_SlideShowTimer.setValue(Main.m_settings.getSlideShowTimer() / 1000);
		slideshowPanel.addComponent(m_spinner_SlideShowTimer, 0, ++slideShowRow,
			GridBagConstraints.WEST, new Insets(5, 0, 0, 0));
		slideshowPanel.addComponent(new JLabel(Main.getString("settings_label_slideshowtimer_sec")),
			-1, slideShowRow, GridBagConstraints.WEST, new Insets(2, 5, 0, 0));

		// add the tabs to the tabbed pane
		tabbedPane.addTab(Main.getString("settings_tab_tree"), timerPanel);
		// The order of the addTab calls sets the tab order the user sees.
		tabbedPane.addTab(Main.getString("settings_tab_table"), tablePanel);
		tabbedPane.addTab(Main.getString("settings_tab_image"), imagePanel);
		tabbedPane.addTab(Main.getString("settings_tab_slideshow"), slideshowPanel);
		tabbedPane.addTab(Main.getString("settings_tab_tooltip"), tooltipsPanel);
		tabbedPane.addTab(Main.getString("settings_tab_other"), otherPanel);
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Keeps the tab strip out of keyboard focus traversal.
		tabbedPane.setFocusable(false);

		// adjust size of component
		setPreferredSize(new Dimension(500,400));

		// build dialog -------------------------------------
		mainPanel.add(tabbedPane, BorderLayout.NORTH);
		// The dialog keeps a fixed 500×400 preferred size and cannot be resized by the user.
		setResizable(false);
		addCtrlPanel(mainPanel);
	}

	/**
	 * Writes every control back into Main.m_settings in one pass; it does no validation of its own
	 * beyond the spinner model ranges and always reports success.
	 */
	protected boolean doGetData()
	{
		// commitEdit is tried so text typed into these two spinners without pressing Enter is
		// used; a ParseException is ignored, and the spinner's last committed value is read
		// instead.
		try { m_spinner_FillTimer.commitEdit(); } catch (ParseException e) { }
		try { m_spinner_ImgDisplayTimer.commitEdit(); } catch (ParseException e) { }

		Main.m_settings.setFillListTimer(((Integer)m_spinner_FillTimer.getValue()).intValue());
		Main.m_settings.setImgDisplayTimer(((Integer)m_spinner_ImgDisplayTimer.getValue()).intValue());
		Main.m_settings.setDisplayAllImages(m_checkBox_displayAllImages.isSelected());
		// Splits on commas or semicolons and normalizes each part, e.g. "JPG; Jpeg ,jpe" becomes
		// {"jpg","jpeg","jpe"}.
		String extText[] = m_textField_extField.getText().split("[,;]");
		Main.m_settings.m_jpgExtensions = new String[extText.length];
		int i = 0;
		for (String str : extText)
			Main.m_settings.m_jpgExtensions[i++] = str.toLowerCase().trim();

		Main.m_settings.setSortDeep(((Integer)m_spinner_SortDeep.getValue()).intValue());
		Main.m_settings.setSaveImage(m_comboBox_saveImage.getSelectedIndex());
		Main.m_settings.setImgCacheSize(((Integer)m_spinner_imgCacheSize.getValue()).intValue());
		Main.m_settings.setImgUsePreload(m_checkBox_usePreload.isSelected());
		// Inverse of the mapping in doInit: index 1 is bilinear, index 2 is bicubic, and anything
		// else is nearest neighbor.
		final int index = m_comboBox_interpolation.getSelectedIndex();
		final Object ip;

		if (1 == index)
			ip = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
		else if (2 == index)
			ip = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
		else
			ip = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;

		Main.m_settings.setInterpolation(ip);
		Main.m_settings.setImgViewBackColor(m_imgBackColorDisplay.getBackground());
		Main.m_settings.setDelConfirm(m_checkBox_confirmDelete.isSelected());
		Main.m_settings.setOverwriteConfirm(m_checkBox_confirmOverwrite.isSelected());
		// A disabled box (full screen unsupported) always saves false, whatever its selected
		// state.
		Main.m_settings.setUseFullScreenMode(m_checkBox_useFullScreenMode.isEnabled() &&
											 m_checkBox_useFullScreenMode.isSelected());

		// Index 0 is the system-default entry and is stored as an empty string; any other item is
		// stored as its ISO code.
		if (0 != m_comboBox_language.getSelectedIndex()) // translated
			Main.m_settings.setLocale((String)m_comboBox_language.getSelectedItem());
		else
			Main.m_settings.setLocale("");

		Main.m_settings.setCheckUpdate(m_checkBox_checkUpdate.isSelected());

		// Seconds back to milliseconds, e.g. 15 becomes 15000.
		Main.m_settings.setSlideShowTimer(((Integer)m_spinner_SlideShowTimer.getValue()).intValue() * 1000);
		// Two passes over the rows between the legends: the first counts the checked fields and
		// separators to size the array, the second fills it.
		int keptTags = 0;
		// first and last elements are unavoidable separators, ignore them
		for (int listIndex = 1 ; listIndex < m_listModel.size()-1 ; listIndex++)
		{
			final JCheckListData data = (JCheckListData)m_listModel.get(listIndex);
			if (data.isChecked() || data.isSeparator())
				keptTags++;
		}
		// Example: rows [legend, 5 checked, separator, 7 unchecked, legend] give keptTags 2 and
		// the array {5, -1}, with -1 marking a separator.
		Main.m_settings.m_toolTipTags = new int[keptTags];
		int ttindex = 0;
		for (int listIndex = 1 ; listIndex < m_listModel.size()-1 ; listIndex++)
		{
			final JCheckListData data = (JCheckListData)m_listModel.get(listIndex);
			if (data.isChecked() || data.isSeparator())
				Main.m_settings.m_toolTipTags[ttindex++] = data.isSeparator() ? -1 : ((Integer)data.getData()).intValue();
		}
		// Besides being stored, the new delay is applied at once to the shared ToolTipManager, so
		// every tooltip in the program uses it.
		Main.m_settings.setToolTipDismissDelay(((Integer)m_spinner_ToolTips.getValue()).intValue() * 1000);
		ToolTipManager.sharedInstance().setDismissDelay(Main.m_settings.getToolTipDismissDelay());
		Main.m_settings.setToolTipTable(m_checkBox_tooltipTable.isSelected());
		Main.m_settings.setToolTipBold(m_checkBox_tooltipBold.isSelected());

		return true;
	}
}
