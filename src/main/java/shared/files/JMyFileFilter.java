package shared.files;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts folders and the files with one of its extensions, ignoring
 * case.
 */
public class JMyFileFilter extends FileFilter
{
	private final ArrayList<String> m_extensions = new ArrayList<String>();
	private String m_description = "";

	public void setDescription(String description)
	{
		m_description = description;
	}

	public void addExtension(String extension)
	{
		// Stored in lower case and compared with the lower-cased extension, so "JPG" matches
		// "jpg". Give it without the dot.
		m_extensions.add(extension.toLowerCase());
	}

	@Override
	public boolean accept(File f)
	{
		// Folders always pass, so the chooser can open them. A file without an extension matches
		// only if "" was added.
		return f.isDirectory()
			|| m_extensions.contains(JPathHelper.getFileExtension(f.getName()).toLowerCase());
	}

	@Override
	public String getDescription()
	{
		return m_description;
	}
}
