package cyravo;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import shared.cvshelper.Cvs;

/**
 * Starts the program: loads the settings from the user's home folder and the texts of the chosen
 * language, then shows the main window. The argument -debug prints diagnostics on stderr.
 */
@Cvs(header = "$Header$")
public final class Main
{
	/**
	 * Set once by main; the window and the settings dialog read and change the same objects.
	 */
	public static JSettings m_settings;
	public static JMainFrame m_mainFrame;
	// the system's locale, before the chosen language replaces the default
	public static Locale m_sysLocale;
	// the short name of the weekday
	public static DateFormat m_shortDayOfWeekFormat;
	// the map service that opens a GPS position
	public static URL m_url_map;
	static ResourceBundle m_resBundle;

	private Main()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// Read before setDefault below replaces the default locale.
		m_sysLocale = Locale.getDefault();
		m_settings = new JSettings(Arrays.asList(args).contains("-debug"));
		m_settings.load(getSettingsFile());

		// "" keeps the system's language
		if(!m_settings.getLocale().isEmpty())
			Locale.setDefault(new Locale(m_settings.getLocale()));
		// Loaded after setDefault, so the texts come in the chosen language.
		m_resBundle = ResourceBundle.getBundle("CyraVoLang");
		// Takes the default locale when built, so it must follow setDefault too.
		m_shortDayOfWeekFormat = new SimpleDateFormat("EEE");
		m_url_map = new URL("https://www.openstreetmap.org/");

		// The window is created and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_mainFrame = new JMainFrame();
				m_mainFrame.setVisible(true);
			}
		});
	}

	static String getSettingsFile()
	{
		return new File(System.getProperty("user.home"), JSettings.SETTINGS_FILE).getPath();
	}

	public static String getString(String key)
	{
		return m_resBundle.getString(key);
	}

	public static String getMessageBoxCaption()
	{
		return getString("caption");
	}
}
