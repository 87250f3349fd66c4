package cyravo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Starts the program as its README does, on a home folder of its own that holds a folder of the
 * test images, and finds the parts of its windows.
 */
final class JProgram
{
	/**
	 * The folder that the program takes as user.home.
	 */
	final Path m_home;
	final Path m_photos;

	private JProgram(Path home)
	{
		m_home = home;
		m_photos = home.resolve("photos");
	}

	/**
	 * Starts on a new home folder whose settings file holds the given settings beside quick
	 * timers and the photo folder; waits until the table is filled.
	 */
	static JProgram start(String... settings) throws Exception
	{
		Path home = Files.createTempDirectory("cyravo");
		JProgram program = new JProgram(home);
		Files.createDirectory(program.m_photos);
		// The relative path needs the tests to run from the project folder.
		for(File image : new File("src/test/resources/images").listFiles())
			Files.copy(image.toPath(), program.m_photos.resolve(image.getName()));
		Properties prop = new Properties();
		prop.setProperty("HomeDir", program.m_photos.toString());
		// No delays, so the table and the image show at once.
		prop.setProperty("FillListTimer", "0");
		prop.setProperty("ImgDisplayTimer", "0");
		// The settings come in key and value pairs; an odd count throws.
		for(int i = 0; i < settings.length; i += 2)
			prop.setProperty(settings[i], settings[i + 1]);
		// Written before the start, because the program reads it as it starts.
		try(FileOutputStream fos = new FileOutputStream(home.resolve(JSettings.SETTINGS_FILE).toFile()))
		{
			prop.store(fos, null);
		}
		program.restart();
		waitFor(() -> find(JTable.class).getRowCount() > 0);
		return program;
	}

	/**
	 * Starts again on the same home folder, as a second start of the program would.
	 */
	void restart() throws Exception
	{
		// the English texts, whatever this machine's language
		Locale.setDefault(Locale.US);
		// Points the program at this home folder.
		System.setProperty("user.home", m_home.toString());
		// Cleared so that the wait below sees the new frame and not the one from the last start.
		Main.m_mainFrame = null;
		Main.main(new String[0]);
		waitFor(() -> Main.m_mainFrame != null && Main.m_mainFrame.isShowing());
	}

	/**
	 * Ends the program as its Exit menu item does.
	 */
	void exit() throws Exception
	{
		onEdt(() -> item("menu_file_exit").doClick());
	}

	Properties savedSettings() throws IOException
	{
		Properties prop = new Properties();
		prop.load(Files.newInputStream(m_home.resolve(JSettings.SETTINGS_FILE)));
		return prop;
	}

	/**
	 * Runs the call on the event thread and rethrows its exception on the test thread, where it
	 * would otherwise be lost.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(call.call());
			}
			catch(Exception e)
			{
				error.set(e);
			}
		});
		if(error.get() != null)
			throw error.get();
		return result.get();
	}

	static void onEdt(Runnable run) throws Exception
	{
		SwingUtilities.invokeAndWait(run);
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// 100 tries of 50 ms: about 5 s before the test fails.
		for(int i = 0; i < 100; i++)
		{
			// Swing state is read on the event thread only.
			if(onEdt(() -> condition.getAsBoolean()))
			{
				// One more round, so that events posted while the condition became true run before
				// the test goes on.
				onEdt(() -> { });
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static <T extends Component> T find(Class<T> type)
	{
		// The first one found, depth first; with none found this throws.
		return find(Main.m_mainFrame, type).get(0);
	}

	static <T extends Component> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for(Component c : container.getComponents())
		{
			if(type.isInstance(c))
				found.add(type.cast(c));
			if(c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		// A menu's items are held in its popup, which is not among the menu's components.
		if(container instanceof javax.swing.JMenu)
			found.addAll(find(((javax.swing.JMenu) container).getPopupMenu(), type));
		return found;
	}

	/**
	 * The values of the table's model column, row by row.
	 */
	static String[] column(JTable table, int modelCol) throws Exception
	{
		return onEdt(() -> {
			String[] values = new String[table.getRowCount()];
			for(int row = 0; row < values.length; row++)
				values[row] = String.valueOf(table.getModel().getValueAt(row, modelCol));
			return values;
		});
	}

	/**
	 * The menu item whose text is the bundle's text of key.
	 */
	static JMenuItem item(String key)
	{
		// Items are found by their text in the running language, so key must be in that bundle.
		for(JMenuItem item : find(Main.m_mainFrame.getJMenuBar(), JMenuItem.class))
			if(item.getText().equals(Main.getString(key)))
				return item;
		throw new AssertionError(key);
	}

	/**
	 * Clicks the menu item later, for one that opens a modal dialog, and waits for the dialog.
	 */
	static JDialog openDialog(String key) throws Exception
	{
		SwingUtilities.invokeLater(() -> item(key).doClick());
		return waitForDialog();
	}

	static JDialog waitForDialog() throws Exception
	{
		return waitForDialog(false);
	}

	/**
	 * The newest dialog that is showing, or that shows a message.
	 */
	static JDialog waitForDialog(boolean bMessage) throws Exception
	{
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitFor(() -> {
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing() && (!bMessage || !find((JDialog) w, JOptionPane.class).isEmpty()))
					dialog.set((JDialog) w);
			return dialog.get() != null;
		});
		return dialog.get();
	}

	static JButton button(Container container, String text)
	{
		for(JButton button : find(container, JButton.class))
			if(text.equals(button.getText()))
				return button;
		throw new AssertionError(text);
	}

	/**
	 * The message of the option pane dialog, which this closes.
	 */
	static String closeMessage() throws Exception
	{
		JDialog dialog = waitForDialog(true);
		return onEdt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class).get(0);
			// The message is read from the pane after its dialog is closed.
			dialog.dispose();
			return pane.getMessage().toString();
		});
	}
}
