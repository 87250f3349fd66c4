/*
 * Builds the program's main window and wires its parts together. Choosing a folder in the tree,
 * whose folders are read only on first opening, restarts a one-shot timer; when it fires, every
 * file of the folder is read into a JIfdData and listed in the table. Choosing a row restarts a
 * second timer that hands the row's data to the image view. Menu items are routed through
 * actionPerformed by their text key. Main.m_settings is read throughout and, on exit, takes the
 * window's layout, columns and folder before the settings file is saved.
 */
package cyravo;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import shared.cvshelper.Cvs;
import shared.files.JPathHelper;

/**
 * The program's window: the folder tree above the file table on the left, the image on the right,
 * or the image alone in the full view.
 */
@Cvs(header = "$Header$")
public final class JMainFrame extends JFrame implements ActionListener
{
	// appended to Main.m_url_map: the marker at latitude and longitude, and the map centred there
	private static final String MAP_QUERY = "?mlat=%1$.6f&mlon=%2$.6f#map=16/%1$.6f/%2$.6f";
	/**
	 * Width of a column added from the column menu, or of a stored column that has no stored
	 * width.
	 */
	private static final int NEW_COLWIDTH = 75;

	private final JTree m_tree;
	private final DefaultTreeModel m_treeModel;
	private final JExifDataModel m_dataModel;
	private final JTable m_table;
	private final JImgView m_imgView;
	private final JScrollPane m_imgScrollPane;
	// the folder tree above the table
	private final JSplitPane m_leftSplitPane;
	// the tree and table left of the image
	private final JSplitPane m_mainSplitPane;
	/**
	 * One-shot timer restarted on each change of the tree selection, so a quick run of changes
	 * lists only the last folder once the delay has passed.
	 */
	private final Timer m_fillTimer;
	/**
	 * One-shot timer restarted on each change of the table selection, so stepping quickly through
	 * rows reads only the image where the selection rests.
	 */
	private final Timer m_displayTimer;
	// the size the image cache was built with
	private final int m_cacheSize;
	/**
	 * Items that need a shown image; the menu listener enables or disables them each time a menu
	 * opens.
	 */
	private final ArrayList<JMenuItem> m_imageItems = new ArrayList<JMenuItem>();
	private JMenuItem m_saveOrientationItem;
	private boolean m_bFullView;
	/**
	 * Main divider position taken when the full view is entered and put back when it is left.
	 */
	private int m_mainDividerLocation;
	// the image view's window in the full screen
	private JFrame m_fullScreenFrame;

	/**
	 * A folder of the tree; its subfolders are read when it is opened the first time.
	 */
	private static final class JFolderNode extends DefaultMutableTreeNode
	{
		/**
		 * Set before the folder is listed, so a folder is listed at most once, even when listing
		 * gives nothing.
		 */
		private boolean m_bLoaded;

		JFolderNode(File folder)
		{
			// Children are allowed at first, so every folder shows an expand handle until load
			// finds it has no subfolders.
			super(folder, true);
		}

		File getFolder()
		{
			return (File) getUserObject();
		}

		@Override
		public String toString()
		{
			// a file system root has no name
			return getFolder().getName().isEmpty() ? getFolder().getPath() : getFolder().getName();
		}

		/**
		 * @return true when the subfolders were read now
		 */
		boolean load()
		{
			if(m_bLoaded)
				return false;

			m_bLoaded = true;
			// listFiles returns null when the folder cannot be read; that case leaves the node
			// without children.
			File[] folders = getFolder().listFiles(new FileFilter()
			{
				public boolean accept(File file)
				{
					return file.isDirectory() && !file.isHidden();
				}
			});
			if(folders != null)
			{
				// Sorted in File's own order of path names.
				Arrays.sort(folders);
				for(File folder : folders)
					add(new JFolderNode(folder));
			}
			// a folder without subfolders loses its handle
			setAllowsChildren(getChildCount() > 0);
			// Callers use true to tell the tree model that children were added.
			return true;
		}
	}

	public JMainFrame()
	{
		super(Main.getMessageBoxCaption());
		JSettings settings = Main.m_settings;

		// folder tree
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		// The invisible root is a plain node with one folder node per file system root;
		// selectFolder and getSelectedFolder rely on it not being a JFolderNode.
		for(File drive : File.listRoots())
			root.add(new JFolderNode(drive));
		// With asksAllowsChildren on, a node counts as a leaf only when it allows no children, so
		// folders not yet read still show a handle.
		m_treeModel = new DefaultTreeModel(root, true);
		m_tree = new JTree(m_treeModel);
		m_tree.setRootVisible(false);
		m_tree.setShowsRootHandles(true);
		m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Subfolders are read just before a node opens; nodeStructureChanged tells the tree of the
		// new children so that they appear.
		m_tree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			public void treeWillExpand(TreeExpansionEvent e)
			{
				Object node = e.getPath().getLastPathComponent();
				if(node instanceof JFolderNode && ((JFolderNode) node).load())
					m_treeModel.nodeStructureChanged((JFolderNode) node);
			}

			public void treeWillCollapse(TreeExpansionEvent e)
			{
			}
		});
		m_fillTimer = new Timer(0, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fillTable();
			}
		});
		m_fillTimer.setRepeats(false);
		m_tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// The delay is read from the settings each time, so a change made in the settings
				// dialog applies from the next selection.
				m_fillTimer.setInitialDelay(Main.m_settings.getFillListTimer());
				m_fillTimer.restart();
			}
		});

		// file table
		m_dataModel = new JExifDataModel(Main.m_resBundle, settings.m_sortData);
		// The tooltip belongs to the row under the mouse rather than to one cell.
		m_table = new JTable(m_dataModel, new DefaultTableColumnModel())
		{
			@Override
			public String getToolTipText(MouseEvent e)
			{
				// rowAtPoint gives -1 below the last row, and then there is no tooltip.
				int row = rowAtPoint(e.getPoint());
				return row < 0 ? null : getToolTip(m_dataModel.getRowData(row));
			}
		};
		// Without automatic resizing, the stored column widths are kept and the table scrolls
		// sideways instead.
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns are rebuilt in their stored order; a width list shorter than the column list
		// gives the rest NEW_COLWIDTH, e.g. 5 columns and 3 widths give the last two 75 pixels.
		for(int i = 0; i < settings.m_cols.length; i++)
			addColumn(settings.m_cols[i], i < settings.m_colWidth.length ? settings.m_colWidth[i] : NEW_COLWIDTH);
		ToolTipManager.sharedInstance().setDismissDelay(settings.getToolTipDismissDelay());

		final JTableHeader header = m_table.getTableHeader();
		// The look-and-feel renderer is wrapped so that only the sort icon and its position are
		// added.
		final TableCellRenderer headerRenderer = header.getDefaultRenderer();
		header.setDefaultRenderer(new TableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean bSelected,
				boolean bFocus, int row, int col)
			{
				Component c = headerRenderer.getTableCellRendererComponent(table, value, bSelected, bFocus, row, col);
				// the primary sort column shows its direction
				if(c instanceof JLabel)
				{
					((JLabel) c).setIcon(col < 0 ? null : m_dataModel.getColIcon(table.convertColumnIndexToModel(col)));
					((JLabel) c).setHorizontalTextPosition(SwingConstants.LEADING);
				}
				return c;
			}
		});
		// A left click sorts; the popup trigger is checked on both press and release because
		// platforms differ in which event carries it.
		header.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int col = header.columnAtPoint(e.getPoint());
				// The view index is converted because columns can be moved or hidden, so view and
				// model positions differ.
				if(SwingUtilities.isLeftMouseButton(e) && col >= 0)
					sortBy(m_table.convertColumnIndexToModel(col));
			}

			public void mousePressed(MouseEvent e)
			{
				if(e.isPopupTrigger())
					showColumnMenu(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				if(e.isPopupTrigger())
					showColumnMenu(e);
			}
		});
		m_table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int row = m_table.rowAtPoint(e.getPoint());
				int col = m_table.columnAtPoint(e.getPoint());
				// A click in the column whose model tag is MAP_LINK opens the map for that row.
				if(row >= 0 && col >= 0 && JExifDataModel.m_colTag[m_table.convertColumnIndexToModel(col)] == JIfdData.MAP_LINK)
					openMap(m_dataModel.getRowData(row));
			}
		});
		m_displayTimer = new Timer(0, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// getSelectedIfd is null with no row selected, which the view and the title take
				// as no image.
				m_imgView.setJpg(getSelectedIfd());
				updateTitle(m_imgView.getIfdData());
			}
		});
		m_displayTimer.setRepeats(false);
		m_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Intermediate events during a mouse drag are skipped; only the final selection
				// restarts the timer.
				if(!e.getValueIsAdjusting())
				{
					m_displayTimer.setInitialDelay(Main.m_settings.getImgDisplayTimer());
					m_displayTimer.restart();
				}
			}
		});

		// image view
		m_cacheSize = settings.getImgCacheSize();
		m_imgView = new JImgView(m_cacheSize);
		m_imgScrollPane = new JScrollPane(m_imgView);
		m_imgScrollPane.getViewport().setBackground(settings.getImgViewBackColor());
		// in the full view the arrow keys step through the table's rows, the page keys a page of them
		for(final String key : new String[] {"UP", "LEFT", "DOWN", "RIGHT", "PAGE_UP", "PAGE_DOWN"})
		{
			// The bindings apply while the image view inside the scroll pane has focus, which
			// toggleView gives it in the full view; e.g. PAGE_DOWN with a page size of 10 calls
			// stepRow(10).
			m_imgScrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), key);
			m_imgScrollPane.getActionMap().put(key, new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					int rows = key.startsWith("PAGE") ? Main.m_settings.getFullScreenPageSize() : 1;
					stepRow(key.equals("DOWN") || key.equals("RIGHT") || key.equals("PAGE_DOWN") ? rows : -rows);
				}
			});
		}

		m_leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(m_tree), new JScrollPane(m_table));
		// Resize weight and divider position come from the settings and are written back by exit.
		m_leftSplitPane.setResizeWeight(settings.getHorResizeWeight());
		m_leftSplitPane.setDividerLocation((int) settings.getHorDividerLocation());
		m_mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_leftSplitPane, m_imgScrollPane);
		m_mainSplitPane.setResizeWeight(settings.getVertResizeWeight());
		m_mainSplitPane.setDividerLocation((int) settings.getVertDividerLocation());
		getContentPane().add(m_mainSplitPane);
		createMenu();

		// Closing goes through exit, so the settings are saved before the window is disposed.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		});
		// Size and location are set before the extended state, so they are the normal bounds
		// behind a maximized window.
		setSize(settings.getSize());
		setLocation(settings.getLocation());
		setExtendedState(settings.getExtendedState());

		// Only the first stored folder is used, and only when it still is a directory.
		if(settings.m_homeDir != null && new File(settings.m_homeDir[0]).isDirectory())
			selectFolder(new File(settings.m_homeDir[0]));
	}

	private void createMenu()
	{
		JMenuBar menuBar = new JMenuBar();
		// Runs each time a menu opens, so the items reflect the image shown at that moment.
		MenuListener enabler = new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				for(JMenuItem item : m_imageItems)
					item.setEnabled(m_imgView.isImage());
				// Saving the orientation needs both an image and a custom orientation other than
				// 0.
				m_saveOrientationItem.setEnabled(m_imgView.isImage() && m_imgView.getCustomOrientation() != 0);
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuCanceled(MenuEvent e)
			{
			}
		};

		JMenu menu = new JMenu(Main.getString("menu_file"));
		menu.addMenuListener(enabler);
		m_imageItems.add(addMenuItem(menu, "menu_file_export"));
		m_imageItems.add(addMenuItem(menu, "menu_file_print"));
		menu.addSeparator();
		addMenuItem(menu, "menu_file_settings");
		menu.addSeparator();
		addMenuItem(menu, "menu_file_exit");
		menuBar.add(menu);

		menu = new JMenu(Main.getString("menu_image"));
		menu.addMenuListener(enabler);
		for(String key : new String[] {"menu_image_rotateleft", "menu_image_rotateright", "menu_image_flip"})
			m_imageItems.add(addMenuItem(menu, key));
		// Kept out of m_imageItems because it is enabled by its own rule.
		m_saveOrientationItem = addMenuItem(menu, "menu_image_saveorientation");
		menu.addSeparator();
		for(String key : new String[] {"menu_image_zoomin", "menu_image_zoomout", "menu_image_zoomfit",
			"menu_image_zoom100", "menu_image_zoom50"})
			m_imageItems.add(addMenuItem(menu, key));
		menu.addSeparator();
		addMenuItem(menu, "menu_image_fullview");
		menuBar.add(menu);

		setJMenuBar(menuBar);
	}

	/**
	 * The text key doubles as the action command, which actionPerformed switches on.
	 */
	private JMenuItem addMenuItem(JMenu menu, String key)
	{
		JMenuItem item = new JMenuItem(Main.getString(key));
		item.setActionCommand(key);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	/**
	 * Carries out the menu item whose text key is the action command.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// A command with no case here does nothing.
		switch(e.getActionCommand())
		{
			case "menu_file_export":
				m_imgView.export();
				break;
			case "menu_file_print":
				print();
				break;
			case "menu_file_settings":
				showSettings();
				break;
			case "menu_file_exit":
				exit();
				break;
			// getNextOrientation's left turn is the one that orientation 6 draws, clockwise on the
			// screen
			case "menu_image_rotateleft":
				m_imgView.setOrientation(JImgView.getNextOrientation(m_imgView.getOrientation(), false));
				break;
			case "menu_image_rotateright":
				m_imgView.setOrientation(JImgView.getNextOrientation(m_imgView.getOrientation(), true));
				break;
			case "menu_image_flip":
				m_imgView.setOrientation(JImgView.getNextFlipOrientation(m_imgView.getOrientation()));
				break;
			case "menu_image_saveorientation":
				m_imgView.saveOrientation(true);
				break;
			case "menu_image_zoomin":
				m_imgView.setZoomUp();
				break;
			case "menu_image_zoomout":
				m_imgView.setZoomDown();
				break;
			case "menu_image_zoomfit":
				m_imgView.resetZoom();
				break;
			case "menu_image_zoom100":
				m_imgView.setZoom(1.0f);
				break;
			case "menu_image_zoom50":
				m_imgView.setZoom(0.5f);
				break;
			case "menu_image_fullview":
				toggleView();
				break;
		}
	}

	/**
	 * The column refers to the model column by index and is appended at the right end of the view.
	 */
	private void addColumn(int modelCol, int width)
	{
		TableColumn column = new TableColumn(modelCol, width);
		column.setHeaderValue(m_dataModel.getColumnName(modelCol));
		m_table.addColumn(column);
	}

	/**
	 * Offers every column of the model to show or hide.
	 */
	private void showColumnMenu(MouseEvent e)
	{
		JPopupMenu menu = new JPopupMenu();
		// Three columns of check boxes, with as many rows as the model's columns need.
		menu.setLayout(new GridLayout(0, 3));
		for(int modelCol = 0; modelCol < m_dataModel.getColumnCount(); modelCol++)
		{
			final int col = modelCol;
			// -1 when the column is hidden; the value is taken when the menu is built, and the
			// action uses it.
			final int viewCol = m_table.convertColumnIndexToView(modelCol);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(m_dataModel.getColumnName(col), viewCol >= 0);
			// the last column stays, so that the header can still be clicked
			item.setEnabled(viewCol < 0 || m_table.getColumnCount() > 1);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					if(viewCol >= 0)
						m_table.removeColumn(m_table.getColumnModel().getColumn(viewCol));
					else
						addColumn(col, NEW_COLWIDTH);
				}
			});
			menu.add(item);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Sorts by the column, or the other way round when it is the primary one already; the selected
	 * image stays selected.
	 */
	private void sortBy(int modelCol)
	{
		// The selection is read before sorting, because sorting moves the rows under the selected
		// index.
		JIfdData selected = getSelectedIfd();

		// Clicking the sort column again flips the direction; a new sort column starts ascending.
		if(modelCol == m_dataModel.getSortCol())
		{
			m_dataModel.setSortUp(!m_dataModel.getSortUp());
		}
		else
		{
			m_dataModel.setSortCol(modelCol);
			m_dataModel.setSortUp(true);
		}
		m_dataModel.sort();
		// The header is repainted so the renderer moves the sort icon to the new column.
		m_table.getTableHeader().repaint();
		if(selected != null)
			selectRow(m_dataModel.findRow(selected));
	}

	private void selectRow(int row)
	{
		// Changing the selection also starts the display timer, and the row is scrolled into view.
		m_table.setRowSelectionInterval(row, row);
		m_table.scrollRectToVisible(m_table.getCellRect(row, 0, true));
	}

	private void stepRow(int rows)
	{
		// The target is clamped to the table: with 20 rows, row 15 and PAGE_DOWN of 10 gives 19;
		// with no selection, -1 + 1 gives row 0 and -1 - 1 is raised to 0.
		if(m_table.getRowCount() > 0)
			selectRow(Math.max(0, Math.min(m_table.getRowCount() - 1, m_table.getSelectedRow() + rows)));
	}

	private JIfdData getSelectedIfd()
	{
		int row = m_table.getSelectedRow();
		return row < 0 ? null : m_dataModel.getRowData(row);
	}

	private File getSelectedFolder()
	{
		// Null when nothing is selected, or for the invisible root.
		Object node = m_tree.getLastSelectedPathComponent();
		return node instanceof JFolderNode ? ((JFolderNode) node).getFolder() : null;
	}

	/**
	 * Opens the tree down to the folder and selects it.
	 */
	private void selectFolder(File folder)
	{
		// The chain runs from the file system root down to the folder; the absolute file makes
		// sure a relative path has parents.
		LinkedList<File> chain = new LinkedList<File>();
		for(File f = folder.getAbsoluteFile(); f != null; f = f.getParentFile())
			chain.addFirst(f);

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_treeModel.getRoot();
		for(File f : chain)
		{
			// The root is a plain node and is skipped; each folder on the way is listed so its
			// children exist for the search.
			if(node instanceof JFolderNode)
				((JFolderNode) node).load();
			DefaultMutableTreeNode next = null;
			// Folders are matched by File.equals; the search has no break, so the last match wins.
			for(int i = 0; i < node.getChildCount(); i++)
				if(((JFolderNode) node.getChildAt(i)).getFolder().equals(f))
					next = (DefaultMutableTreeNode) node.getChildAt(i);
			// When a folder of the chain is not in the tree, such as a hidden one, the method
			// stops without selecting anything.
			if(next == null)
				return;
			node = next;
		}
		// Nodes were added without model events, so the whole tree is reloaded before the path is
		// selected.
		m_treeModel.reload();
		TreePath path = new TreePath(node.getPath());
		// The selection starts the fill timer, which lists the folder.
		m_tree.setSelectionPath(path);
		m_tree.scrollPathToVisible(path);
	}

	/**
	 * Lists the images of the selected folder, sorted, and selects the first one.
	 */
	private void fillTable()
	{
		File folder = getSelectedFolder();
		// files is null without a selected folder or when the folder cannot be listed, and the
		// table is then emptied.
		File[] files = folder == null ? null : folder.listFiles(new JFileNameFilter());
		ArrayList<JIfdData> rows = new ArrayList<JIfdData>();

		if(files != null)
		{
			for(File file : files)
			{
				JIfdData ifd = new JIfdData();
				// Files that cannot be opened are skipped, and files without EXIF tags are kept
				// only when the display-all setting is on.
				if(file.isFile() && ifd.readFromFile(file.getPath())
					&& (Main.m_settings.isDisplayAllImages() || ifd.hasExifData()))
					rows.add(ifd);
			}
		}
		// The table is cleared first, so an empty folder leaves an empty table and no selection.
		m_dataModel.removeAll();
		if(!rows.isEmpty())
		{
			m_dataModel.addData(rows);
			m_dataModel.sort();
			// Selecting the first row starts the display timer for its image.
			selectRow(0);
		}
	}

	/**
	 * The tags of the tooltip setting with their column headers, as a table or as lines.
	 */
	private String getToolTip(JIfdData ifd)
	{
		JSettings settings = Main.m_settings;
		// An empty tag list means no tooltip at all.
		if(settings.m_toolTipTags.length == 0)
			return null;

		boolean bTable = settings.isToolTipTable();
		String bold = settings.isToolTipBold() ? "b" : "span";
		StringBuilder sb = new StringBuilder(bTable ? "<html><table>" : "<html>");
		for(int tag : settings.m_toolTipTags)
		{
			// A negative entry in the tag list stands for a separator line.
			if(tag < 0)
			{
				sb.append(bTable ? "<tr><td colspan=\"2\"><hr></td></tr>" : "<hr>");
			}
			else
			{
				// The header text key is built from the tag in hex, e.g. tag 271 gives
				// "colheader_tag_0x010F".
				String header = "<" + bold + ">" + Main.getString(String.format("colheader_tag_0x%1$04X", tag)) + "</" + bold + ">";
				Object value = JExifDataModel.getTagValue(ifd, tag);
				// & is escaped before <, so the & of "&lt;" is not escaped a second time.
				String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;");
				sb.append(bTable ? "<tr><td>" + header + "</td><td>" + text + "</td></tr>" : header + ": " + text + "<br>");
			}
		}
		return sb.append(bTable ? "</table></html>" : "</html>").toString();
	}

	/**
	 * Opens the map service at the image's GPS position in the system's browser.
	 */
	private void openMap(JIfdData ifd)
	{
		// MAP_LINK is present only when both latitude and longitude are.
		if(ifd.isTagPresent(JIfdData.MAP_LINK))
		{
			// south and west are negative
			float latitude = ifd.getGPSLatitude() * (ifd.getGPSLatitudeRef().equals("N") ? 1 : -1);
			// Any reference other than "N" or "E", an empty one too, turns the value negative,
			// e.g. 48.5 with "S" gives -48.5.
			float longitude = ifd.getGPSLongitude() * (ifd.getGPSLongitudeRef().equals("E") ? 1 : -1);
			// Locale.ROOT keeps a dot as the decimal sign whatever the user's locale; 48.5 and
			// 2.25 give "?mlat=48.500000&mlon=2.250000#map=16/48.500000/2.250000".
			String url = Main.m_url_map + String.format(Locale.ROOT, MAP_QUERY, latitude, longitude);
			try
			{
				// getDesktop throws UnsupportedOperationException where the desktop is not
				// supported, and it is caught below like the other failures.
				Desktop.getDesktop().browse(new URI(url));
			}
			catch(IOException | URISyntaxException | UnsupportedOperationException e)
			{
				JOptionPane.showMessageDialog(this, String.format(Main.getString("msg_map_failed"), url),
					Main.getMessageBoxCaption(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void print()
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		// The image view is the Printable that draws the pages.
		job.setPrintable(m_imgView);
		// printDialog returns false when the user cancels, and then nothing is printed.
		if(job.printDialog())
		{
			try
			{
				job.print();
			}
			catch(PrinterException e)
			{
				JOptionPane.showMessageDialog(this, String.format(Main.getString("msg_print_failed"), e.getMessage()),
					Main.getMessageBoxCaption(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Shows the settings dialog; on OK the changed settings take effect.
	 */
	private void showSettings()
	{
		JSettings settings = Main.m_settings;
		// Extensions and the display-all flag are taken before the dialog, so the comparison
		// afterwards shows whether the file list must be read again.
		String[] extensions = settings.m_jpgExtensions;
		boolean bDisplayAll = settings.isDisplayAllImages();

		if(new JSettingsDialog(this).doModal())
		{
			// setSortDeep may have replaced the sort chain
			m_dataModel.m_sortData = settings.m_sortData;
			m_imgScrollPane.getViewport().setBackground(settings.getImgViewBackColor());
			m_imgView.repaint();
			// Arrays.equals compares in order, so the same extensions in another order also count
			// as a change and refill the table.
			if(!Arrays.equals(extensions, settings.m_jpgExtensions) || bDisplayAll != settings.isDisplayAllImages())
				fillTable();
		}
	}

	/**
	 * Stores the window's state and saves the settings file, then closes the window.
	 */
	private void exit()
	{
		JSettings settings = Main.m_settings;

		// The full view is left first, so the divider and the full-screen window are back in place
		// before they are stored.
		if(m_bFullView)
			toggleView();
		// The iconified bit is cleared so that a window minimized at exit does not start
		// minimized.
		settings.setExtendedState(getExtendedState() & ~ICONIFIED);
		// a maximized window keeps the normal size and location for later
		if(getExtendedState() == NORMAL)
		{
			settings.setSize(getSize());
			settings.setLocation(getLocation());
		}
		settings.setHorDividerLocation(m_leftSplitPane.getDividerLocation());
		settings.setVertDividerLocation(m_mainSplitPane.getDividerLocation());

		TableColumnModel columns = m_table.getColumnModel();
		// Columns are stored in view order with their model indexes and widths; hidden columns are
		// left out, and the constructor reads them back the same way.
		settings.m_cols = new short[columns.getColumnCount()];
		settings.m_colWidth = new int[columns.getColumnCount()];
		for(int i = 0; i < columns.getColumnCount(); i++)
		{
			settings.m_cols[i] = (short) columns.getColumn(i).getModelIndex();
			settings.m_colWidth[i] = columns.getColumn(i).getWidth();
		}
		// Without a selected folder, the previous home folder stays in the settings.
		if(getSelectedFolder() != null)
			settings.m_homeDir = new String[] {getSelectedFolder().getPath()};

		try
		{
			settings.save(Main.getSettingsFile());
		}
		catch(IOException e)
		{
			// A failed save is reported, and the window is closed all the same.
			JOptionPane.showMessageDialog(this, e.toString(), Main.getMessageBoxCaption(), JOptionPane.ERROR_MESSAGE);
		}
		dispose();
	}

	/**
	 * Switches between the tree and table beside the image and the image alone, full screen when
	 * the setting asks for it and the screen can.
	 */
	public void toggleView()
	{
		GraphicsDevice device = getGraphicsConfiguration().getDevice();

		m_bFullView = !m_bFullView;
		if(m_bFullView)
			m_mainDividerLocation = m_mainSplitPane.getDividerLocation();
		// Three cases: full screen when it is asked for and supported; leaving full screen when a
		// full-screen frame exists; otherwise the view is switched inside this window.
		if(m_bFullView && Main.m_settings.getUseFullScreenMode() && device.isFullScreenSupported())
		{
			// the full screen gets a window of its own, so that this one keeps its size and layout
			m_fullScreenFrame = new JFrame();
			m_fullScreenFrame.setUndecorated(true);
			// A component has one parent, so adding the scroll pane here takes it out of the split
			// pane, and it is put back when the full screen is left.
			m_fullScreenFrame.add(m_imgScrollPane);
			device.setFullScreenWindow(m_fullScreenFrame);
		}
		else if(m_fullScreenFrame != null)
		{
			// The device leaves full-screen mode before the frame is disposed.
			device.setFullScreenWindow(null);
			m_fullScreenFrame.dispose();
			m_fullScreenFrame = null;
			m_mainSplitPane.setRightComponent(m_imgScrollPane);
		}
		else
		{
			// the split pane gives a hidden side's room to the other one
			m_leftSplitPane.setVisible(!m_bFullView);
			// A divider size of 0 hides the divider; leaving the view restores the look-and-feel
			// size.
			m_mainSplitPane.setDividerSize(m_bFullView ? 0 : UIManager.getInt("SplitPane.dividerSize"));
			getJMenuBar().setVisible(!m_bFullView);
		}
		if(m_bFullView)
		{
			// Focus goes to the image view so that the scroll pane's key bindings apply.
			m_imgView.requestFocusInWindow();
		}
		else
		{
			// Restores the divider position saved on entering, which changes to the layout may
			// have moved.
			m_mainSplitPane.setDividerLocation(m_mainDividerLocation);
			m_table.requestFocusInWindow();
		}
	}

	/**
	 * Asks the image view to read the images beside the selected one into its cache, as many as it
	 * holds beside the shown one. The view calls this again after each image it read.
	 */
	public void doPreload()
	{
		int row = m_table.getSelectedRow();

		if(Main.m_settings.isImgUsePreload() && row >= 0)
		{
			// With a cache of 1 nothing is preloaded, with 2 only the next row, and with 3 or more
			// the next and the previous rows.
			if(row + 1 < m_table.getRowCount() && m_cacheSize > 1)
				m_imgView.preloadImg(m_dataModel.getRowData(row + 1));
			if(row > 0 && m_cacheSize > 2)
				m_imgView.preloadImg(m_dataModel.getRowData(row - 1));
		}
	}

	public void updateTitle(JIfdData ifd)
	{
		if(ifd == null)
			setTitle(Main.getMessageBoxCaption());
		else
			setTitle(String.format("%s - %s (%d %%)", Main.getMessageBoxCaption(), ifd.getFileName(),
				Math.round(m_imgView.getRealZoom() * 100.0f)));
	}

	/**
	 * Redraws the file's row.
	 */
	public void updateTableItem(JIfdData ifd)
	{
		// Rows are found by path; when the file is no longer listed, such as after a change of
		// folder, nothing is redrawn.
		int row = m_dataModel.findRow(ifd.getFilePath());
		if(row >= 0)
			m_dataModel.fireTableRowsUpdated(row, row);
	}

	/**
	 * @return true when the file's extension, ignoring case, is one of the image extensions of the
	 * settings
	 */
	public static boolean hasJpegExtension(File file)
	{
		String extension = JPathHelper.getFileExtension(file.getName()).toLowerCase();
		// The lower-cased extension matches only entries stored in lower case in the settings.
		return Arrays.asList(Main.m_settings.m_jpgExtensions).contains(extension);
	}
}
