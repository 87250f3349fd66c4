package cyravo;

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
		byte[] gps = Files.readAllBytes(Path.of("src/test/resources/images/gps.jpg"));
		ArrayList<JIfdData> rows = new ArrayList<JIfdData>();
		// more than 32 rows, or Collections.sort does not check the contract
		for(int i = 0; i < 40; i++)
		{
			Path file = folder.resolve(i + ".jpg");
			if(i % 2 == 0)
			{
				// gps.jpg's altitude reference and the numerator of its altitude, 71 / 2
				gps[0x2b6] = (byte) (i % 4 == 0 ? 1 : 0);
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
			float last = bUp ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
			for(int row = 0; row < 40; row++)
			{
				JIfdData data = model.getRowData(row);
				boolean bMissing = Float.isNaN(data.getGPSAltitude());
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
}
