package cyravo;

import java.util.LinkedHashMap;
import java.util.Map;

import shared.cvshelper.Cvs;

/**
 * Keeps the images read last, by file path. Past its size the least recently used one is dropped.
 */
@Cvs(header = "$Header$")
final class JImageCache
{
	private final LinkedHashMap<String, JImageData> m_images;
	// calls System.gc() after each change, to give the memory of dropped images back at once
	private final boolean m_bCallGc;

	/**
	 * size is the most images kept. With size + 1 slots and load factor 1.0, the map does not grow
	 * while it holds size + 1 for a moment before the eldest is removed.
	 */
	public JImageCache(final int size, boolean bCallGc)
	{
		m_bCallGc = bCallGc;
		// access order: get moves an image to the end, so the eldest is the least recently used
		m_images = new LinkedHashMap<String, JImageData>(size + 1, 1.0f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, JImageData> eldest)
			{
				// Checked after each put, so with size 0 the image just added is dropped at once.
				return size() > size;
			}
		};
	}

	public void add(JImageData data)
	{
		// The same path replaces the earlier image and counts as the most recently used.
		m_images.put(data.getFilePath(), data);
		changed();
	}

	public JImageData get(String filePath)
	{
		return m_images.get(filePath);
	}

	public void remove(String filePath)
	{
		if(m_images.remove(filePath) != null)
			changed();
	}

	public void clear()
	{
		if(!m_images.isEmpty())
		{
			m_images.clear();
			changed();
		}
	}

	private void changed()
	{
		if(m_bCallGc)
			System.gc();
	}
}
