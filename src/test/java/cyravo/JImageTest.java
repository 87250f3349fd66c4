/*
 * Drives the running program through its image view by selecting table rows, clicking menu items,
 * running bound keys and sending mouse events, then checks the view's image, zoom, orientation and
 * window and the files it writes. All tests share one program started in start and ended in exit,
 * so they work on the same table, view and photo folder, and each test first selects the row it
 * needs. Actions and most reads go through JProgram's onEdt, which runs them on the event dispatch
 * thread, and waitFor, which polls until the program has caught up.
 */
package cyravo;

import static cyravo.JProgram.find;
import static cyravo.JProgram.item;
import static cyravo.JProgram.onEdt;
import static cyravo.JProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The selected image: shown, zoomed, turned and saved, exported and printed.
 */
class JImageTest
{
	/**
	 * Set once in start and shared by every test of the class.
	 */
	private static JProgram s_program;
	private static JTable s_table;
	private static JImgView s_view;

	@BeforeAll
	static void start() throws Exception
	{
		// a narrow image view, so that a zoomed image scrolls
		s_program = JProgram.start("SaveImage", "0", "VertDividerLocationDouble", "500");
		s_table = find(JTable.class);
		s_view = find(JImgView.class);
	}

	@AfterAll
	static void exit() throws Exception
	{
		s_program.exit();
	}

	/**
	 * Selects the row whose first column equals fileName, then waits until the view holds that
	 * file's data; if no row matches, waitFor times out with an AssertionError.
	 */
	private static void select(String fileName) throws Exception
	{
		onEdt(() -> {
			for(int row = 0; row < s_table.getRowCount(); row++)
				if(s_table.getValueAt(row, 0).equals(fileName))
					s_table.setRowSelectionInterval(row, row);
		});
		// Comparing the file name makes the wait skip over the data of the file shown before.
		waitFor(() -> s_view.getIfdData() != null && s_view.getIfdData().getFileName().equals(fileName));
	}

	/**
	 * Clicks the menu item whose text is the bundle text of key; the second, empty onEdt call lets
	 * the events queued by the click run before the test reads the result.
	 */
	private static void click(String key) throws Exception
	{
		onEdt(() -> item(key).doClick());
		// the title follows later
		onEdt(() -> { });
	}

	/**
	 * Carries out the action that the key is bound to.
	 */
	private static void press(JComponent c, int condition, String keyStroke) throws Exception
	{
		// Finds the action that the key stroke maps to in the input map of the given condition and
		// runs it at once, without sending a key event.
		onEdt(() -> c.getActionMap().get(c.getInputMap(condition).get(KeyStroke.getKeyStroke(keyStroke)))
			.actionPerformed(null));
	}

	private static void mouse(int id, int x) throws Exception
	{
		// A left-button event at height 50, so that only x differs between press, drag and
		// release.
		onEdt(() -> s_view.dispatchEvent(new MouseEvent(s_view, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, 50, 1, false,
			MouseEvent.BUTTON1)));
	}

	@Test
	void showsTheSelectedImageAgainFromTheCacheAndPreloadsItsNeighbours() throws Exception
	{
		select("exif.jpg");
		// Kept to check at the end that the cache hands back this same image object.
		BufferedImage exif = onEdt(() -> s_view.m_img);
		// image.png's neighbours are read into the cache while it is shown
		select("image.png");
		// Gives the preloading time to read plain.jpg before its file is deleted.
		Thread.sleep(1000);
		Path plain = s_program.m_photos.resolve("plain.jpg");
		byte[] bytes = Files.readAllBytes(plain);
		// With the file gone, plain.jpg can only be shown from the cache.
		Files.delete(plain);
		try
		{
			select("plain.jpg");
			// A width of 40 proves the image came from memory, as the file no longer exists.
			assertEquals(40, (int) onEdt(() -> s_view.m_img.getWidth()));
		}
		finally
		{
			// Restores the file whether or not the assert passed, as later tests use plain.jpg.
			Files.write(plain, bytes);
		}
		// a JPEG that cannot be read shows no image, not the one before
		Path broken = s_program.m_home.resolve("broken.jpg");
		// Written into the home folder, not the photo folder that HomeDir names, so the table does
		// not list it.
		Files.write(broken, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDB, 0, 3, 0});
		JIfdData ifd = new JIfdData();
		ifd.readFromFile(broken.toString());
		// Given straight to the view, since the file has no row to select.
		onEdt(() -> s_view.setJpg(ifd));
		assertNull(onEdt(() -> s_view.m_img));
		select("exif.jpg");
		// assertSame shows exif.jpg was not read again but taken from the cache.
		assertSame(exif, onEdt(() -> s_view.m_img));
	}

	@Test
	void zoomsFitsScrollsWithTheKeypadAndDrags() throws Exception
	{
		select("plain.jpg");
		click("menu_image_zoom100");
		assertEquals(1.0f, s_view.getZoom());
		assertTrue(Main.m_mainFrame.getTitle().endsWith("plain.jpg (100 %)"), Main.m_mainFrame.getTitle());
		// From 100 % zoom in steps to 1.01, and zoom out from 50 % gives 0.49, so each step is
		// 0.01.
		click("menu_image_zoomin");
		assertEquals(1.01f, s_view.getZoom(), 0.0001f);
		click("menu_image_zoom50");
		click("menu_image_zoomout");
		assertEquals(0.49f, s_view.getZoom(), 0.0001f);
		click("menu_image_zoomfit");
		// After fitting, getZoom returns 0 rather than a scale.
		assertEquals(0.0f, s_view.getZoom());

		// At zoom 8 the 40 pixel wide plain.jpg is 320 wide, wider than the narrow view, so it can
		// scroll.
		onEdt(() -> s_view.setZoom(8.0f));
		waitFor(() -> s_view.getWidth() == 320);
		JViewport port = (JViewport) s_view.getParent();
		onEdt(() -> port.setViewPosition(new Point(0, 0)));
		// From position 0, NUMPAD6 moves the view 3 pixels to the right.
		press(s_view, JComponent.WHEN_IN_FOCUSED_WINDOW, "NUMPAD6");
		assertEquals(3, port.getViewPosition().x);
		// dragging to the left moves the view to the right
		mouse(MouseEvent.MOUSE_PRESSED, 100);
		mouse(MouseEvent.MOUSE_DRAGGED, 90);
		mouse(MouseEvent.MOUSE_RELEASED, 90);
		// From 3, a drag of 10 pixels to the left moves the view to 13.
		assertEquals(13, port.getViewPosition().x);

		// 48 x 32, drawn turned, and so is its size; a turn turns the size again
		select("exif.jpg");
		click("menu_image_zoom100");
		// At 100 % the preferred size is the turned 32 x 48.
		assertEquals(new Dimension(32, 48), onEdt(() -> s_view.getPreferredSize()));
		click("menu_image_rotateleft");
		// Waited for, as the new size may come after the click returns.
		waitFor(() -> s_view.getPreferredSize().equals(new Dimension(48, 32)));
		// Turns the image back and fits it again before the test ends.
		click("menu_image_rotateright");
		click("menu_image_zoomfit");
	}

	@Test
	void escapeShowsTheImageAloneWhereArrowKeysStepThroughTheRows() throws Exception
	{
		select("exif.jpg");
		JScrollPane pane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, s_view);
		// Kept to check that the divider is back where it was after each way of showing the image
		// alone.
		int divider = onEdt(() -> find(JSplitPane.class).getDividerLocation());

		// full screen, in a window of its own
		press(s_view, JComponent.WHEN_IN_FOCUSED_WINDOW, "ESCAPE");
		// The view has moved into a window other than the main frame.
		Window window = SwingUtilities.getWindowAncestor(s_view);
		assertNotSame(Main.m_mainFrame, window);
		// Waits until that window covers the whole screen of its graphics configuration.
		waitFor(() -> window.getSize().equals(window.getGraphicsConfiguration().getBounds().getSize()));
		// DOWN on the scroll pane moves from exif.jpg to the next row, gps.jpg.
		press(pane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "DOWN");
		waitFor(() -> s_view.getIfdData().getFileName().equals("gps.jpg"));
		// a page is more rows than there are
		press(pane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "PAGE_DOWN");
		// PAGE_DOWN stops at the last row, plain.jpg.
		waitFor(() -> s_view.getIfdData().getFileName().equals("plain.jpg"));
		press(pane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "UP");
		waitFor(() -> s_view.getIfdData().getFileName().equals("image.png"));
		// A second ESCAPE puts the view back into the main frame.
		press(s_view, JComponent.WHEN_IN_FOCUSED_WINDOW, "ESCAPE");
		assertSame(Main.m_mainFrame, SwingUtilities.getWindowAncestor(s_view));
		assertEquals(divider, (int) onEdt(() -> find(JSplitPane.class).getDividerLocation()));

		// in the window
		Main.m_settings.setUseFullScreenMode(false);
		// With full screen mode off, ESCAPE hides the table inside the main window instead of
		// moving the view to another window.
		press(s_view, JComponent.WHEN_IN_FOCUSED_WINDOW, "ESCAPE");
		assertFalse(s_table.isShowing());
		assertTrue(s_view.isShowing());
		press(s_view, JComponent.WHEN_IN_FOCUSED_WINDOW, "ESCAPE");
		assertTrue(s_table.isShowing());
		assertEquals(divider, (int) onEdt(() -> find(JSplitPane.class).getDividerLocation()));
	}

	@Test
	void turnsAndFlipsTheImageAndSavesItsOrientationIntoTheFile() throws Exception
	{
		// Keeps the file's bytes to count later how many the save changed.
		Path gps = s_program.m_photos.resolve("gps.jpg");
		byte[] before = Files.readAllBytes(gps);
		select("gps.jpg");

		click("menu_image_rotateright");
		// orientation 6 is drawn turned clockwise
		assertEquals(6, s_view.getOrientation());
		// Two left turns from 6 give 8.
		click("menu_image_rotateleft");
		click("menu_image_rotateleft");
		assertEquals(8, s_view.getOrientation());
		// Flipping 8 gives 7.
		click("menu_image_flip");
		assertEquals(7, s_view.getOrientation());
		click("menu_image_saveorientation");

		JIfdData saved = new JIfdData();
		saved.readFromFile(gps.toString());
		assertEquals(7, saved.getOrientation());
		// Same length and exactly one changed byte: the save rewrites the orientation value in
		// place.
		byte[] after = Files.readAllBytes(gps);
		assertEquals(before.length, after.length);
		int changed = 0;
		for(int i = 0; i < before.length; i++)
			if(before[i] != after[i])
				changed++;
		assertEquals(1, changed);
		// After the save, getCustomOrientation is 0 again and column 4 of the selected row
		// describes orientation 7 in words.
		assertEquals(0, s_view.getCustomOrientation());
		assertEquals("mirrored, rotated 90\u00B0 right", onEdt(() -> s_table.getModel().getValueAt(s_table.getSelectedRow(), 4)));
	}

	@Test
	void savingTheOrientationOfAFileWithoutOneFails() throws Exception
	{
		Path plain = s_program.m_photos.resolve("plain.jpg");
		byte[] before = Files.readAllBytes(plain);
		select("plain.jpg");
		click("menu_image_rotateright");
		// invokeLater, not onEdt, because the click opens a modal message that blocks until
		// closeMessage closes it.
		SwingUtilities.invokeLater(() -> item("menu_image_saveorientation").doClick());

		assertTrue(JProgram.closeMessage().startsWith("The orientation could not be saved"));
		// The failed save leaves the file byte for byte as it was.
		assertArrayEquals(before, Files.readAllBytes(plain));
	}

	@Test
	void exportsTheTurnedImageScaledAsJpegPngAndBmp() throws Exception
	{
		// 48 x 32, drawn turned
		select("exif.jpg");
		// Types 0 to 2 are picked by index in the first combo box; the checks after the loop show
		// that the last one, BMP, is kept in the settings.
		for(int type = 0; type < 3; type++)
		{
			File file = s_program.m_home.resolve("export" + type).toFile();
			JDialog dialog = JProgram.openDialog("menu_file_export");
			// A copy of type, because the lambda may only capture a variable that is not changed
			// afterwards.
			int index = type;
			onEdt(() -> {
				// The boxes are taken by position: the first holds the type, the third the scale.
				List<JComboBox> boxes = find(dialog, JComboBox.class);
				boxes.get(0).setSelectedIndex(index);
				// the scale with a decimal comma
				boxes.get(2).setSelectedItem("0,5");
				// The file name field is found as the text field with 24 columns.
				for(JTextField field : find(dialog, JTextField.class))
					if(field.getColumns() == 24)
						field.setText(file.getPath());
				JProgram.button(dialog, "OK").doClick();
			});
			// Waits for the file to be written, as the export may end after OK returns.
			waitFor(() -> file.length() > 0);
			BufferedImage image = ImageIO.read(file);
			// The turned 32 x 48 at scale 0.5 gives 16 x 24 for every type.
			assertEquals(16, image.getWidth());
			assertEquals(24, image.getHeight());
		}
		assertEquals("image/bmp", Main.m_settings.getExportMimeType());
		assertEquals(0.5f, Main.m_settings.getExportScaleFactor());
	}

	@Test
	void exportRefusesAnEmptyFileName() throws Exception
	{
		select("gps.jpg");
		JDialog dialog = JProgram.openDialog("menu_file_export");
		// Clicked later because the refusal shows a modal message that closeMessage must close.
		SwingUtilities.invokeLater(() -> JProgram.button(dialog, "OK").doClick());

		assertEquals("Please enter a file name.", JProgram.closeMessage());
		// The dialog stays open after the message, and Cancel then closes it.
		assertTrue(dialog.isShowing());
		onEdt(() -> JProgram.button(dialog, "Cancel").doClick());
		assertFalse(dialog.isShowing());
	}

	@Test
	void printsTheImageFittedToThePage() throws Exception
	{
		select("gps.jpg");
		PageFormat page = new PageFormat();
		// Prints into a white image the size of the default page, so drawn pixels can be told from
		// blank ones.
		BufferedImage paper = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = paper.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, paper.getWidth(), paper.getHeight());

		// Page 0 exists and page 1 does not, so the image prints on one page.
		assertEquals(Printable.PAGE_EXISTS, (int) onEdt(() -> s_view.print(g, page, 0)));
		assertEquals(Printable.NO_SUCH_PAGE, (int) onEdt(() -> s_view.print(g, page, 1)));
		// the image fills the page's width, centred from top to bottom
		int x = (int) page.getImageableX();
		int y = (int) (page.getImageableY() + page.getImageableHeight() / 2);
		// Two pixels in from the left and right edges at mid height are drawn on, while two pixels
		// below the top is still white.
		assertNotEquals(Color.WHITE.getRGB(), paper.getRGB(x + 2, y));
		assertNotEquals(Color.WHITE.getRGB(), paper.getRGB(x + (int) page.getImageableWidth() - 2, y));
		assertEquals(Color.WHITE.getRGB(), paper.getRGB(x + 2, (int) page.getImageableY() + 2));

		// turned to 8, it is as high as the page, less a white strip above and below
		onEdt(() -> s_view.setOrientation(8));
		// New graphics on the same paper, whitened again, so no pixel of the first print is left.
		Graphics2D g8 = paper.createGraphics();
		g8.setColor(Color.WHITE);
		g8.fillRect(0, 0, paper.getWidth(), paper.getHeight());
		onEdt(() -> s_view.print(g8, page, 0));
		// Turned back to 0 at once, so later tests see the image unturned.
		onEdt(() -> s_view.setOrientation(0));
		int middle = (int) (page.getImageableX() + page.getImageableWidth() / 2);
		int top = (int) page.getImageableY();
		// Down the middle of the page: white 2 pixels below the top and 3 above the bottom, drawn
		// on 15 below the top.
		assertEquals(Color.WHITE.getRGB(), paper.getRGB(middle, top + 2));
		assertNotEquals(Color.WHITE.getRGB(), paper.getRGB(middle, top + 15));
		assertEquals(Color.WHITE.getRGB(), paper.getRGB(middle, top + (int) page.getImageableHeight() - 3));
	}
}
