package shared.settings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Base of a program's settings: owns the properties file and the settings every program has,
 * the language and the update check. The subclass loads and saves its own settings in doLoad and
 * doSave.
 */
public abstract class JSettingsHelper
{
	/**
	 * The key names in the file; renaming one loses the value saved under it.
	 */
	private static final String LOCALE = "Locale";
	private static final String CHECKUPDATE = "CheckUpdate";

	private final boolean m_bDebug;
	private String m_locale = "";
	private boolean m_bCheckUpdate;

	public JSettingsHelper(boolean bDebug)
	{
		m_bDebug = bDebug;
	}

	protected abstract String getComment();

	public abstract void doLoad(Properties prop);

	public abstract void doSave(Properties prop);

	/**
	 * Reads the file; a missing file gives empty properties, so every setting takes its default.
	 */
	public void load(String fileName) throws IOException
	{
		Properties prop = new Properties();

		// Only a missing file gives defaults; any other read error reaches the caller.
		try(FileInputStream fis = new FileInputStream(fileName))
		{
			prop.load(fis);
		}
		catch(FileNotFoundException e)
		{
			// first start: defaults
		}
		m_locale = prop.getProperty(LOCALE, "");
		// Any text other than "true", in any case, reads as false.
		m_bCheckUpdate = Boolean.parseBoolean(prop.getProperty(CHECKUPDATE, "false"));
		// Gets the same properties, empty on the first start, so doLoad must supply its own
		// defaults.
		doLoad(prop);
	}

	public void save(String fileName) throws IOException
	{
		Properties prop = new Properties();

		prop.setProperty(LOCALE, m_locale);
		prop.setProperty(CHECKUPDATE, Boolean.toString(m_bCheckUpdate));
		// One Properties for both, so a key of the same name in doSave overwrites a base setting.
		doSave(prop);
		// Opened only after doSave, so an exception there leaves the old file unchanged; opening
		// it empties an existing file.
		try(FileOutputStream fos = new FileOutputStream(fileName))
		{
			prop.store(fos, getComment());
		}
	}

	public boolean isDebug()
	{
		return m_bDebug;
	}

	/**
	 * "" is the system's language, otherwise an ISO language code.
	 */
	public String getLocale()
	{
		return m_locale;
	}

	public void setLocale(String locale)
	{
		m_locale = locale;
	}

	public boolean isCheckUpdate()
	{
		return m_bCheckUpdate;
	}

	public void setCheckUpdate(boolean bCheckUpdate)
	{
		m_bCheckUpdate = bCheckUpdate;
	}
}
