/*
 * Tests the image table of a running program: which files it lists, the text of each EXIF column,
 * sorting by header clicks, the row tooltip and the map link. The program starts once for the
 * class and exits after all the tests, so the tests share one table and whatever sort the previous
 * test left. Swing state is read and changed through onEdt on the event thread, and column returns
 * one model column's values in the table's row order.
 */
package cyravo;

import static cyravo.JProgram.column;
import static cyravo.JProgram.find;
import static cyravo.JProgram.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The folder's images in the table: their columns, sorting, tooltips and the map link.
 */
class JBrowseTest
{
	// model columns: file name, make, flash, latitude, map link
	private static final int NAME = 0;
	/**
	 * Model column indices; they are the same five the program is started with, so
	 * convertColumnIndexToView can find each of them.
	 */
	private static final int MAKE = 2;
	private static final int FLASH = 27;
	private static final int LATITUDE = 49;
	private static final int MAP = 52;

	/**
	 * Shared by every test, because the program runs only once for the class.
	 */
	private static JProgram s_program;
	private static JTable s_table;

	@BeforeAll
	static void start() throws Exception
	{
		s_program = JProgram.start("Cols", "0,2,27,49,52", "ColWIDTH", "80,60,60,60,60");
		s_table = find(JTable.class);
	}

	@AfterAll
	static void exit() throws Exception
	{
		s_program.exit();
	}

	private static int row(String fileName) throws Exception
	{
		// Rows are looked up by file name because their order depends on the sort an earlier test
		// left; an unlisted name gives -1.
		return java.util.Arrays.asList(column(s_table, NAME)).indexOf(fileName);
	}

	private static void click(JComponent c, Rectangle r) throws Exception
	{
		// later, for a click that opens a modal dialog
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
			System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, r.x + r.width / 2, r.y + r.height / 2, 1, false,
			MouseEvent.BUTTON1)));
		// The empty task runs after the queued click. A modal dialog opened by the click pumps
		// events itself, so this call still returns while the dialog is open.
		onEdt(() -> { });
	}

	private static void clickHeader(int modelCol) throws Exception
	{
		// Clicks the centre of the header cell at the view position where the model column
		// currently sits.
		click(s_table.getTableHeader(), s_table.getTableHeader().getHeaderRect(s_table.convertColumnIndexToView(modelCol)));
	}

	@Test
	void listsTheImagesOfTheSavedFolder() throws Exception
	{
		// sorted by file name; the text file is left out
		assertArrayEquals(new String[] {"exif.jpg", "gps.jpg", "image.png", "plain.jpg"}, column(s_table, NAME));
	}

	@Test
	void showsEachImagesExifDataInItsColumns() throws Exception
	{
		// Values are read from the model by model column, without the column conversion the view
		// needs.
		JExifDataModel model = (JExifDataModel) s_table.getModel();
		int gps = row("gps.jpg");
		int exif = row("exif.jpg");
		int png = row("image.png");

		// little-endian EXIF with GPS
		assertEquals("TestCam", model.getValueAt(gps, MAKE));
		assertEquals("64x48", model.getValueAt(gps, 1));
		assertEquals("1/250 s", model.getValueAt(gps, 11));
		// String.format uses the default locale, so the expected decimal separator is the one the
		// program itself writes.
		assertEquals(String.format("f/%.1f", 2.8), model.getValueAt(gps, 12));
		assertEquals("fired, auto", model.getValueAt(gps, FLASH));
		assertEquals("normal", model.getValueAt(gps, 4));
		assertEquals(String.format("%.1f/inch x %.1f/inch", 72.0, 72.0), model.getValueAt(gps, 5));
		assertEquals(String.format("%.1f m", 35.5), model.getValueAt(gps, 51));
		assertEquals("2.3.0.0", model.getValueAt(gps, 48));
		// big-endian EXIF
		assertEquals("OtherCam", model.getValueAt(exif, MAKE));
		assertEquals("rotated 90\u00B0 right", model.getValueAt(exif, 4));
		assertEquals("not fired, compulsory suppression", model.getValueAt(exif, FLASH));
		assertEquals("2 s", model.getValueAt(exif, 11));
		// a value the standard does not define
		assertEquals("reserved", model.getValueAt(exif, 13));
		assertEquals(String.format("%.6f\u00B0 south", 33.5), model.getValueAt(exif, LATITUDE));
		// without EXIF: the size from the file's header, every absent tag unknown
		assertEquals("30x20", model.getValueAt(png, 1));
		assertEquals("unknown", model.getValueAt(png, MAKE));
		assertEquals("unknown", model.getValueAt(png, FLASH));
		assertEquals("unknown", model.getValueAt(png, 4));
		assertEquals("unknown", model.getValueAt(png, LATITUDE));
		assertEquals("unknown", model.getValueAt(png, 48));
		// Without a position the map column is empty rather than "unknown".
		assertEquals("", model.getValueAt(png, MAP));
	}

	@Test
	void headerClickSortsThenReversesKeepingEarlierOrderForTies() throws Exception
	{
		int gps = row("gps.jpg");
		// Selects the gps row first, so the test can check that the selection follows the row
		// through each sort.
		onEdt(() -> s_table.setRowSelectionInterval(gps, gps));
		clickHeader(MAKE);
		// no make first, the ties in the file name order sorted before
		assertArrayEquals(new String[] {"image.png", "plain.jpg", "exif.jpg", "gps.jpg"}, column(s_table, NAME));
		assertEquals("gps.jpg", onEdt(() -> s_table.getValueAt(s_table.getSelectedRow(), 0)));
		// The header of the sorted column carries an icon 9 pixels wide, and the other headers
		// carry none.
		assertEquals(9, headerIcon(MAKE).getIconWidth());
		assertNull(headerIcon(NAME));

		// A second click on the same column reverses the order: the makes come first in descending
		// order, and the rows without a make now come last, still in their earlier order.
		clickHeader(MAKE);
		assertArrayEquals(new String[] {"gps.jpg", "exif.jpg", "image.png", "plain.jpg"}, column(s_table, NAME));
		assertEquals("gps.jpg", onEdt(() -> s_table.getValueAt(s_table.getSelectedRow(), 0)));

		// A click on another column sorts by it afresh, ascending, which leaves the table in file
		// name order again.
		clickHeader(NAME);
		assertArrayEquals(new String[] {"exif.jpg", "gps.jpg", "image.png", "plain.jpg"}, column(s_table, NAME));
	}

	private static Icon headerIcon(int modelCol) throws Exception
	{
		// Asks the header renderer for a header cell (row -1) and reads the icon of the JLabel it
		// returns.
		return onEdt(() -> ((JLabel) s_table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(s_table,
			"", false, false, -1, s_table.convertColumnIndexToView(modelCol))).getIcon());
	}

	@Test
	void rowTooltipListsTheChosenTags() throws Exception
	{
		// A point 2 pixels inside the first cell of the gps row.
		Rectangle cell = s_table.getCellRect(row("gps.jpg"), 0, true);
		MouseEvent hover = new MouseEvent(s_table, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false);
		// With the default settings the tip is an HTML table with the tag names in bold, and an hr
		// line appears among its rows.
		String tip = onEdt(() -> s_table.getToolTipText(hover));

		assertTrue(tip.startsWith("<html><table>"), tip);
		assertTrue(tip.contains("<tr><td><b>File name</b></td><td>gps.jpg</td></tr>"), tip);
		assertTrue(tip.contains("<tr><td><b>Make</b></td><td>TestCam</td></tr>"), tip);
		assertTrue(tip.contains("<hr>"), tip);

		// The settings are changed on the event thread, and the next tip already shows the new
		// plain form, so the tip is built from them at each request.
		onEdt(() -> {
			Main.m_settings.setToolTipTable(false);
			Main.m_settings.setToolTipBold(false);
			// As the expected text shows, this list gives Make, a rule line for -1, then Model, in
			// that order.
			Main.m_settings.m_toolTipTags = new int[] {271, -1, 272};
		});
		assertEquals("<html><span>Make</span>: TestCam<br><hr><span>Model</span>: TC 100<br></html>",
			onEdt(() -> s_table.getToolTipText(hover)));
	}

	@Test
	void mapLinkOpensTheSignedGpsPosition() throws Exception
	{
		// without a browser the program names the address it would open
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));

		// Clicks the map cell of exif.jpg, whose latitude the column test reads as 33.5 degrees
		// south.
		click(s_table, s_table.getCellRect(row("exif.jpg"), s_table.convertColumnIndexToView(MAP), true));
		// Takes the text of the message the click showed and closes it, so the modal dialog no
		// longer blocks.
		String message = JProgram.closeMessage();

		// A south latitude becomes negative in the address, written with six decimals: 33.5 south
		// gives mlat=-33.500000.
		assertTrue(message.contains("https://www.openstreetmap.org/?mlat=-33.500000&mlon=-70.250000"), message);
		assertFalse(message.contains("mlat=33"), message);
	}
}
