package shared.files;

import java.io.File;

public final class JPathHelper
{
	private JPathHelper()
	{
	}

	/**
	 * Appends the file separator to a path that does not end with one. An empty text stays empty,
	 * so a name appended later stays relative.
	 */
	public static void addSeparator(StringBuilder sb)
	{
		if(sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar)
			sb.append(File.separatorChar);
	}

	/**
	 * The file's name without its extension, "img.001.jpg" gives "img.001".
	 */
	public static String getBaseFileName(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');

		// dot > 0 keeps a name that starts with its only dot, such as ".profile", whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The extension of the path's file name without the dot, "" when it has none.
	 */
	public static String getFileExtension(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');

		// ".profile" and "photo." both give "".
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * The path of the folder that holds the file.
	 */
	public static String getFolder(File file)
	{
		// The absolute path lets a bare file name give its folder instead of null.
		return file.getAbsoluteFile().getParent();
	}
}
