/*
 * Checks that a cache of two images drops the one used least recently: reading a makes b the
 * oldest, so adding c evicts b.
 */
package cyravo;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JImageCacheTest
{
	@Test
	void dropsTheLeastRecentlyUsedImage()
	{
		JImageCache cache = new JImageCache(2, false);
		cache.add(new JImageData("a", null));
		cache.add(new JImageData("b", null));
		cache.get("a");
		cache.add(new JImageData("c", null));

		assertNull(cache.get("b"));
		assertNotNull(cache.get("a"));
		assertNotNull(cache.get("c"));
	}
}
