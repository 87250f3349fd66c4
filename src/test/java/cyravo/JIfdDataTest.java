/*
 * Checks how JIfdData reads a file: GPS date and time stamps become one UTC instant, a bitmap
 * gives its pixel size without EXIF data, a missing file is not read, and EXIF date text is parsed
 * as local time. Each file test goes through read, which fails at once when readFromFile returns
 * false.
 */
package cyravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of reading a file's EXIF data.
 */
class JIfdDataTest
{
	/**
	 * Asserts the read succeeded, so the checks after it only run on data that was read from the
	 * file.
	 */
	private static JIfdData read(String path)
	{
		JIfdData ifd = new JIfdData();
		assertTrue(ifd.readFromFile(path));
		return ifd;
	}

	@Test
	void gpsTimeIsTheUtcTimeOfTheDateAndTimeStamps()
	{
		JIfdData gps = read("src/test/resources/images/gps.jpg");

		// The expected instant ends in Z, so the comparison holds whatever time zone this machine
		// is in.
		assertEquals(Instant.parse("2021-05-04T08:11:12Z"), gps.getGPSTimestamp().toInstant());
		assertTrue(gps.isTagPresent(JIfdData.MAP_LINK));
		// A file without GPS tags gives null rather than a date.
		assertNull(read("src/test/resources/images/plain.jpg").getGPSTimestamp());
	}

	@Test
	void bitmapSizeComesFromItsHeaderAndAMissingFileIsNotRead(@TempDir Path folder) throws Exception
	{
		File bmp = folder.resolve("a.bmp").toFile();
		// The bitmap is written here at 7 x 5, so the expected sizes need no resource file.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
		JIfdData ifd = read(bmp.getPath());

		assertEquals(7, ifd.getPixelXDimension());
		assertEquals(5, ifd.getPixelYDimension());
		assertFalse(ifd.hasExifData());
		// Called directly rather than through read, because read would fail the test on false.
		assertFalse(new JIfdData().readFromFile(folder.resolve("missing.jpg").toString()));
	}

	@Test
	void exifDateTextIsLocalTimeAndAnythingElseNoDate()
	{
		// The text 10:11:12 comes back as the same wall-clock time in the system zone, wherever
		// the test runs.
		assertEquals(LocalDateTime.of(2021, 5, 4, 10, 11, 12),
			LocalDateTime.ofInstant(JIfdData.getDateFromString("2021:05:04 10:11:12").toInstant(), ZoneId.systemDefault()));
		// cameras without a clock
		assertNull(JIfdData.getDateFromString("0000:00:00 00:00:00"));
		assertNull(JIfdData.getDateFromString(""));
	}
}
