package cyravo;

import java.awt.image.BufferedImage;

import shared.cvshelper.Cvs;

/**
 * An image read from a file, as JImageCache keeps it.
 */
@Cvs(header = "$Header$")
final class JImageData
{
	private final String m_filePath;
	private final BufferedImage m_image;

	public JImageData(String filePath, BufferedImage image)
	{
		m_filePath = filePath;
		m_image = image;
	}

	/**
	 * The key under which JImageCache keeps and finds this image.
	 */
	public String getFilePath()
	{
		return m_filePath;
	}

	public BufferedImage getImage()
	{
		return m_image;
	}
}
