/*
 * Accepts directory entries that JMainFrame.hasJpegExtension treats as JPEG files.
 */
package cyravo;

import java.io.File;
import java.io.FilenameFilter;

class JFileNameFilter implements FilenameFilter
{

	@Override
	public boolean accept(File dir, String name)
	{
		return JMainFrame.hasJpegExtension(new File(dir, name));
	}
}
