/*
 * Checks three helpers behind the export dialog: JDoubleHelper parses a decimal written with a dot
 * or a comma, JPathHelper takes extension and base name from the file name alone and adds a
 * separator just once, and JMyFileFilter accepts folders and its extensions in any case.
 */
package shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import shared.files.JMyFileFilter;
import shared.files.JPathHelper;
import shared.number.JDoubleHelper;

/**
 * The rules of the helpers that the export dialog rests on.
 */
class JSharedTest
{
	@Test
	void decimalTakesADotOrACommaAndNothingElse()
	{
		assertEquals(0.85, JDoubleHelper.parseDouble("0.85"));
		assertEquals(0.85, JDoubleHelper.parseDouble("0,85"));
		// Two dots, NaN and empty text are all refused with NumberFormatException.
		assertThrows(NumberFormatException.class, () -> JDoubleHelper.parseDouble("0.8.5"));
		assertThrows(NumberFormatException.class, () -> JDoubleHelper.parseDouble("NaN"));
		assertThrows(NumberFormatException.class, () -> JDoubleHelper.parseDouble(""));
	}

	@Test
	void extensionIsThatOfTheFileNameNotOfItsFolder()
	{
		// The dot in the folder name gives no extension.
		assertEquals("", JPathHelper.getFileExtension("/photos.2020/readme"));
		assertEquals("JPG", JPathHelper.getFileExtension("/photos/a.b.JPG"));
		// The base name drops only the last extension.
		assertEquals("a.b", JPathHelper.getBaseFileName(new File("/photos/a.b.JPG")));

		StringBuilder sb = new StringBuilder("/photos");
		JPathHelper.addSeparator(sb);
		// A second call adds nothing once the text ends in a separator.
		JPathHelper.addSeparator(sb);
		assertEquals("/photos" + File.separator, sb.toString());
	}

	@Test
	void fileFilterTakesFoldersAndItsExtensionsIgnoringCase()
	{
		JMyFileFilter filter = new JMyFileFilter();
		filter.addExtension("png");

		assertTrue(filter.accept(new File("/photos/A.PNG")));
		assertFalse(filter.accept(new File("/photos/a.jpg")));
		// The temporary folder passes as a folder, though its name has no png extension.
		assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
	}
}
