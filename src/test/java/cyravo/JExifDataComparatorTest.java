/*
 * Builds rows from copies of test JPEGs with patched bytes, loads them into a JExifDataModel and
 * checks the order that sort gives. One test checks that rows without a GPS altitude come after
 * the rest when ascending and that the signed heights are strictly ordered in both directions. The
 * other checks that resolutions given per centimetre and per inch compare in one unit, for one tag
 * pair and then for its focal plane counterpart. Columns are found by their tag in m_colTag, not
 * by a fixed index.
 */
package cyravo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shared.table.JTableColSortData;

/**
 * The rules of sorting the table's rows.
 */
class JExifDataComparatorTest
{
	@Test
	void missingAltitudesSortTogetherAfterTheKnownOnesInOrder(@TempDir Path folder) throws Exception
	{
		// One buffer is patched in place for every even file, so each write carries that round's
		// values.
		byte[] gps = Files.readAllBytes(Path.of("src/test/resources/images/gps.jpg"));
		ArrayList<JIfdData> rows = new ArrayList<JIfdData>();
		// more than 32 rows, or Collections.sort does not check the contract
		for(int i = 0; i < 40; i++)
		{
			Path file = folder.resolve(i + ".jpg");
			// Even files get an altitude and odd ones are copies of plain.jpg without one: 20 rows
			// of each.
			if(i % 2 == 0)
			{
				// gps.jpg's altitude reference and the numerator of its altitude, 71 / 2
				gps[0x2b6] = (byte) (i % 4 == 0 ? 1 : 0);
				// 53 is odd, so i * 53 modulo 256 differs for every i below 256, and no two
				// heights are equal, which the strict comparison needs; i = 6 gives 318, stored as
				// 62.
				gps[0x336] = (byte) (i * 53);
				Files.write(file, gps);
			}
			else
				Files.copy(Path.of("src/test/resources/images/plain.jpg"), file);
			JIfdData row = new JIfdData();
			row.readFromFile(file.toString());
			rows.add(row);
		}
		int altitude = 0;
		// Finds the model column that shows tag 65542.
		while(JExifDataModel.m_colTag[altitude] != 65542)
			altitude++;
		JExifDataModel model = new JExifDataModel(null,
			new JTableColSortData[] {new JTableColSortData(0, true), new JTableColSortData(0, true)});
		model.addData(rows);

		for(boolean bUp : new boolean[] {true, false})
		{
			model.setSortCol(altitude);
			model.setSortUp(bUp);
			model.sort();
			// The starting bound lets the first known height always pass the strict comparison.
			float last = bUp ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
			for(int row = 0; row < 40; row++)
			{
				JIfdData data = model.getRowData(row);
				boolean bMissing = Float.isNaN(data.getGPSAltitude());
				// Ascending, the 20 known rows come first and the 20 missing ones fill rows 20 to
				// 39; descending, the missing ones come first.
				assertEquals(bUp == row >= 20, bMissing, "row " + row);
				if(!bMissing)
				{
					// below sea level negative
					float height = data.getGPSAltitudeRef() > 0 ? -data.getGPSAltitude() : data.getGPSAltitude();
					assertTrue(bUp ? last < height : last > height, "row " + row);
					last = height;
				}
			}
		}
	}

	@Test
	void resolutionsInInchesAndCentimetresCompareInOneUnit(@TempDir Path folder) throws Exception
	{
		byte[] gps = Files.readAllBytes(Path.of("src/test/resources/images/gps.jpg"));
		// per centimetre 118 is 299.7 per inch and 120 is 304.8
		String[] names = {"120cm", "300in", "118cm"};
		for(int resolution : new int[] {2, 3})
		{
			if(resolution == 3)
			{
				// gps.jpg's resolution tags become the focal plane ones
				gps[0x58] = 0x0E;
				gps[0x64] = 0x0F;
				gps[0x70] = 0x10;
				gps[0x59] = gps[0x65] = gps[0x71] = (byte) 0xA2;
			}
			ArrayList<JIfdData> rows = new ArrayList<JIfdData>();
			for(String name : names)
			{
				// the numerators of x and y resolution, and the unit, 2 for inch and 3 for cm
				int perUnit = Integer.parseInt(name.substring(0, 3));
				// The low byte of both numerators, with the high byte next: 300 is 0x12C, giving
				// 0x2C here and 0x01 below.
				gps[0xf2] = gps[0xfa] = (byte) perUnit;
				gps[0xf3] = gps[0xfb] = (byte) (perUnit >> 8);
				gps[0x78] = (byte) (name.endsWith("in") ? 2 : 3);
				// The pass number in the name keeps the files of the two passes apart in one
				// folder.
				Path file = folder.resolve(name + resolution + ".jpg");
				Files.write(file, gps);
				JIfdData row = new JIfdData();
				row.readFromFile(file.toString());
				rows.add(row);
			}
			int col = 0;
			while(JExifDataModel.m_colTag[col] != resolution)
				col++;
			JExifDataModel model = new JExifDataModel(null,
				new JTableColSortData[] {new JTableColSortData(0, true), new JTableColSortData(0, true)});
			model.addData(rows);
			model.setSortCol(col);
			model.setSortUp(true);
			model.sort();

			String[] sorted = new String[3];
			for(int row = 0; row < 3; row++)
				sorted[row] = model.getRowData(row).getFileName();
			// In inches, 118 per cm is 299.7 and 120 per cm is 304.8, so 300 per inch falls
			// between them; sorting the raw numbers would give 118, 120, 300 instead.
			assertArrayEquals(new String[] {"118cm" + resolution + ".jpg", "300in" + resolution + ".jpg", "120cm" + resolution + ".jpg"}, sorted);
			// a row of no model is found nowhere
			assertEquals(-1, model.findRow(new JIfdData()));
		}
	}
}
