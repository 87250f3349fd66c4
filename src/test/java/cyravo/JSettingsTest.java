/*
 * Starts the program on settings of its own and checks that they shape the window, columns and
 * sort order, that exit writes the window's state back to the settings file, and that a later
 * start reads it again. Each test starts its own program through JProgram.start and ends it with
 * exit, so the saved file can be read between runs. The settings dialog is driven through its
 * check boxes, check list, combo boxes and buttons, and its changes are checked in
 * Main.m_settings, the table and the saved file.
 */
package cyravo;

import static cyravo.JProgram.column;
import static cyravo.JProgram.find;
import static cyravo.JProgram.onEdt;
import static cyravo.JProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import shared.checklist.JCheckList;

/**
 * The settings: loaded at the start, changed in the settings dialog, saved at the end.
 */
class JSettingsTest
{
	@Test
	void startTakesTheSavedSettingsAndExitSavesTheWindowsState() throws Exception
	{
		// The pairs go into the settings file before the start; the checks below show the size,
		// columns, widths and sort order they give.
		JProgram program = JProgram.start("SizeW", "500", "SizeH", "400", "Cols", "0,2", "ColWIDTH", "90,70",
			"SortDeep", "2", "SortCol", "2,0", "SortUp", "false,true");
		JTable table = find(JTable.class);
		assertEquals(new Dimension(500, 400), Main.m_mainFrame.getSize());
		assertEquals("Make", table.getColumnName(1));
		assertEquals(70, table.getColumnModel().getColumn(1).getWidth());
		// by make downwards, then by file name
		assertArrayEquals(new String[] {"gps.jpg", "exif.jpg", "image.png", "plain.jpg"}, column(table, 0));

		// Moving Make to the front must be saved as Cols 2,0 with its width first, 70,90.
		onEdt(() -> table.moveColumn(1, 0));
		program.exit();
		Properties saved = program.savedSettings();
		assertEquals("2,0", saved.getProperty("Cols"));
		assertEquals("70,90", saved.getProperty("ColWIDTH"));
		assertEquals(program.m_photos.toString(), saved.getProperty("HomeDir"));
		assertEquals("500", saved.getProperty("SizeW"));

		// On restart Make is first again, read back from the saved file.
		program.restart();
		waitFor(() -> find(JTable.class).getRowCount() == 4);
		assertEquals("Make", find(JTable.class).getColumnName(0));
		program.exit();
	}

	@Test
	void firstStartWithoutASettingsFileTakesTheDefaults() throws Exception
	{
		JProgram program = JProgram.start();
		program.exit();
		// Deleting the saved file makes the restart a first start.
		Files.delete(program.m_home.resolve(JSettings.SETTINGS_FILE));

		program.restart();
		assertEquals(6, find(JTable.class).getColumnCount());
		// Without a file the home folder falls back to user.home, which JProgram points at the
		// test's home folder.
		assertEquals(program.m_home.toString(), Main.m_settings.m_homeDir[0]);
		program.exit();
		// The default columns are written out on exit.
		assertEquals("0,16,12,27,11,4", program.savedSettings().getProperty("Cols"));
	}

	/**
	 * Finds a check box by its text, which is English because JProgram sets the US locale.
	 */
	private static JCheckBox checkBox(JDialog dialog, String text)
	{
		for(JCheckBox box : find(dialog, JCheckBox.class))
			if(text.equals(box.getText()))
				return box;
		throw new AssertionError(text);
	}

	/**
	 * Sends a click four pixels in from the left of the cell, at half its height.
	 */
	private static void clickBox(JCheckList list, int index)
	{
		Rectangle cell = list.getCellBounds(index, index);
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, cell.x + 4,
			cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void settingsDialogAppliesItsChangesOnOkAndNotOnEscape() throws Exception
	{
		JProgram program = JProgram.start();
		JTable table = find(JTable.class);

		JDialog dialog = JProgram.openDialog("menu_file_settings");
		onEdt(() -> {
			checkBox(dialog, "Show images without EXIF data").setSelected(false);
			// ESCAPE is run through the root pane's binding; the check after it shows the change
			// was not applied.
			dialog.getRootPane().getActionForKeyStroke(javax.swing.KeyStroke.getKeyStroke("ESCAPE")).actionPerformed(null);
		});
		assertFalse(dialog.isShowing());
		assertTrue(Main.m_settings.isDisplayAllImages());

		JDialog dialog2 = JProgram.openDialog("menu_file_settings");
		onEdt(() -> {
			checkBox(dialog2, "Show images without EXIF data").setSelected(false);
			// the tooltip fields: file name, image size, file size, a separator and more
			JCheckList list = find(dialog2, JCheckList.class).get(0);
			// Row 1 is unticked, row 0 has no box to tick, and the row at index 2 is then moved
			// down with the arrow button.
			clickBox(list, 1);
			// the leading separator has no box
			clickBox(list, 0);
			list.setSelectedIndex(2);
			JProgram.button(dialog2, "\u2193").doClick();
			JProgram.button(dialog2, "OK").doClick();
		});
		// With images without EXIF data hidden, only two rows remain.
		waitFor(() -> table.getRowCount() == 2);
		assertArrayEquals(new String[] {"exif.jpg", "gps.jpg"}, column(table, 0));
		assertArrayEquals(new int[] {4, 1, -1, 33434}, Arrays.copyOf(Main.m_settings.m_toolTipTags, 4));

		program.exit();
		// Both changes also reach the settings file on exit.
		assertEquals("false", program.savedSettings().getProperty("DisplayAllImages"));
		assertTrue(program.savedSettings().getProperty("ToolTipTags").startsWith("4,1,-1,33434,"));
	}

	@Test
	void chosenLanguageIsUsedFromTheNextStart() throws Exception
	{
		JProgram program = JProgram.start();
		JDialog dialog = JProgram.openDialog("menu_file_settings");
		onEdt(() -> {
			// Every combo box is set to de; a non-editable box that has no such item keeps its
			// selection.
			for(JComboBox<?> box : find(dialog, JComboBox.class))
				box.setSelectedItem("de");
			JProgram.button(dialog, "OK").doClick();
		});
		program.exit();
		assertEquals("de", program.savedSettings().getProperty("Locale"));

		program.restart();
		// The German menu text shows the chosen locale after the restart.
		assertEquals("Datei", Main.m_mainFrame.getJMenuBar().getMenu(0).getText());
		// The column title is waited for, as the table may fill after the frame shows.
		waitFor(() -> find(JTable.class).getColumnName(0).equals("Dateiname"));
		program.exit();
	}
}
