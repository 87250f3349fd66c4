package cyravo;

import java.util.Comparator;
import java.util.Date;

import shared.table.JTableColSortData;

//-----------------------------------------------------------------------------

/**	Provides data comparison with sort in ascending or descending order.
 *
 */

class JExifDataComparator implements Comparator<JIfdData>
{
	/** Sort information for each column. */

	private JTableColSortData[] m_sortData;

	/** Index of the sort data currently used for comparison. */

	private int m_index = 0;

	/**	Constructs the comparator with specific sort data.
	 *
	 *	@param sortData	sort information of all columns
	 */

	public JExifDataComparator(JTableColSortData[] sortData)
	{
		// The array is kept, not copied; later changes to it change the sort order.
		m_sortData = sortData;
	}

	/**	Compares the two objects.
	 *
	 *	@param data1	first object
	 *	@param data2	second object
	 *	@return	an int less than 0 if data1 is less than data2,
	 *	a value greater than 0 if data1 is greater than data2,
	 *	and 0 if they are equal
	 */

	public int compare(JIfdData data1, JIfdData data2)
	{
		int result = 0;

		// The column's tag selects how the two rows are compared; tags not listed fall through to
		// default and count as equal, passing on to the next column.
		switch (JExifDataModel.m_colTag[m_sortData[m_index].getSortCol()])
		{
		case 0: // file name
			result = data1.getFileName().compareTo(data2.getFileName());
			break;
		case 4: // file size
			result = Long.compare(data1.getFileSize(), data2.getFileSize());
			break;
		case 5: // file date
			result = data1.getFileDate().compareTo(data2.getFileDate());
			break;
		case 65544:
			result = data1.getGPSSatellites().compareTo(data2.getGPSSatellites());
			break;
		case 65545:
			result = data1.getGPSStatus().compareTo(data2.getGPSStatus());
			break;
		case 65546:
			result = data1.getGPSMeasureMode().compareTo(data2.getGPSMeasureMode());
			break;
		case 2: // image resolution
			double koeff = 1;

			// unit 2 is inch; factors convert between square inches and square centimeters
			if (data1.getResolutionUnit() != data2.getResolutionUnit())
			{
				// The factors convert pixels per square inch to pixels per square centimetre and
				// back; 6.4516 is 2.54 squared and 0.15500031 is its inverse. For example, 300 x
				// 300 per inch gives 90000, or 13950 per square centimetre after a factor of
				// 0.15500031, against 118 x 118 = 13924 per centimetre.
				koeff = (data1.getResolutionUnit() == 2) ? 0.155000310000620 : 6.4516;
			}

			// Only data1's product is scaled, so both sides are expressed in data2's unit before
			// comparing.
			double diff = data1.getXResolution() * data1.getYResolution() * koeff -
				data2.getXResolution() * data2.getYResolution();

			// Doubles are reduced to -1, 0 or 1 rather than cast, which would drop differences
			// below 1.
			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 1: // image dimension
			// Pixel area, width times height, orders images by total size, not by one side alone.
			diff = data1.getPixelXDimension() * data1.getPixelYDimension() -
				data2.getPixelXDimension() * data2.getPixelYDimension();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 270:
			result = data1.getDescription().compareTo(data2.getDescription());
			break;
		case 271:
			result = data1.getMake().compareTo(data2.getMake());
			break;
		case 272:
			result = data1.getModel().compareTo(data2.getModel());
			break;
		case 305:
			result = data1.getSoftware().compareTo(data2.getSoftware());
			break;
		case 306:
			result = data1.getChangeDateTime().compareTo(data2.getChangeDateTime());
			break;
		case 36864:
			result = data1.getExifVersion().compareTo(data2.getExifVersion());
			break;
		case 36867:
			result = data1.getOriginalDateTime().compareTo(data2.getOriginalDateTime());
			break;
		case 36868:
			result = data1.getDigitizedDateTime().compareTo(data2.getDigitizedDateTime());
			break;
		case 37121:
			result = data1.getComponentsConfig().compareTo(data2.getComponentsConfig());
			break;
		case JIfdData.MAP_LINK:
			// only the presence of the tag is compared
			if (data1.isTagPresent(JIfdData.MAP_LINK) &&
				!data2.isTagPresent(JIfdData.MAP_LINK))
			{
				result = 1;
			}
			else if (!data1.isTagPresent(JIfdData.MAP_LINK) &&
				data2.isTagPresent(JIfdData.MAP_LINK))
			{
				result = -1;
			}
			break;
		case 40961:
			result = data1.getColorSpace() - data2.getColorSpace();
			break;
		case 37381:
			diff = data1.getMaxApertureValue() - data2.getMaxApertureValue();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 33434:
			// Exposure time and f-number are read with a null argument; only the returned value is
			// compared.
			result = data1.getExposureTime(null) - data2.getExposureTime(null);
			break;
		case 33437:
			diff = data1.getFNumber(null) - data2.getFNumber(null);

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 34850:
			result = data1.getExposureProgram() - data2.getExposureProgram();
			break;
		case 34855:
			result = data1.getISOSpeedRatings() - data2.getISOSpeedRatings();
			break;
	    case 37377:
			diff = data1.getShutterSpeedValue() - data2.getShutterSpeedValue();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
	    case 37378:
			diff = data1.getApertureValue() - data2.getApertureValue();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
	    case 37379:
			diff = data1.getBrightnessValue() - data2.getBrightnessValue();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
	    case 37380:
			diff = data1.getExposureBiasValue() - data2.getExposureBiasValue();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 37383:
			result = data1.getMeteringMode() - data2.getMeteringMode();
			break;
		case 37384:
			result = data1.getLightSource() - data2.getLightSource();
			break;
		case 37385:
			result = data1.getFlash() - data2.getFlash();
			break;
		case 37386:
			diff = data1.getFocalLength() - data2.getFocalLength();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 3: // focal plane resolution
			koeff = 1;

			if (data1.getFocalPlaneResolutionUnit() != data2.getFocalPlaneResolutionUnit())
			{
				koeff = (data1.getFocalPlaneResolutionUnit() == 2) ? 0.155000310000620 : 6.4516;
			}

			diff = data1.getFocalPlaneXResolution() * data1.getFocalPlaneYResolution() * koeff -
				data2.getFocalPlaneXResolution() * data2.getFocalPlaneYResolution();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 41495:
			result = data1.getSensingMode() - data2.getSensingMode();
			break;
		case 41728:
			result = data1.getFileSource() - data2.getFileSource();
			break;
		case 41729:
			result = data1.getSceneType() - data2.getSceneType();
			break;
		case 41985:
			result = data1.getCustomRendered() - data2.getCustomRendered();
			break;
		case 41986:
			result = data1.getExposureMode() - data2.getExposureMode();
			break;
		case 41987:
			result = data1.getWhiteBalance() - data2.getWhiteBalance();
			break;
		case 41988:
			diff = data1.getDigitalZoomRatio() - data2.getDigitalZoomRatio();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 41989:
			result = data1.getFocalLength35mm() - data2.getFocalLength35mm();
			break;
		case 41990:
			result = data1.getSceneCaptureType() - data2.getSceneCaptureType();
			break;
		case 41991:
			result = data1.getGainControl() - data2.getGainControl();
			break;
		case 41992:
			result = data1.getContrast() - data2.getContrast();
			break;
		case 41993:
			result = data1.getSaturation() - data2.getSaturation();
			break;
		case 41994:
			result = data1.getSharpness() - data2.getSharpness();
			break;
		case 41996:
			result = data1.getSubjectDistanceRange() - data2.getSubjectDistanceRange();
			break;
		case 65536:
			result = data1.getGPSVersionID().compareTo(data2.getGPSVersionID());
			break;
		case 65538: // GPS latitude, south negative
			// A reference other than "N" counts as south, so a row's latitude must carry a
			// reference that is not null.
			diff = (double)(data1.getGPSLatitude() * (data1.getGPSLatitudeRef().equals("N") ? 1 : -1)) -
				data2.getGPSLatitude() * (data2.getGPSLatitudeRef().equals("N") ? 1 : -1);

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 65540: // GPS longitude, west negative
			// A reference other than "E" counts as west.
			diff = (double)(data1.getGPSLongitude() * (data1.getGPSLongitudeRef().equals("E") ? 1 : -1)) -
				data2.getGPSLongitude() * (data2.getGPSLongitudeRef().equals("E") ? 1 : -1);

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		case 65542: // GPS altitude, below sea level negative
			// Any altitude reference above 0 means below sea level and makes the altitude
			// negative.
			// A missing altitude is NaN and sorts after every number, as Double.compare orders it.
			result = Double.compare(data1.getGPSAltitude() * (data1.getGPSAltitudeRef() > 0 ? -1 : 1),
				data2.getGPSAltitude() * (data2.getGPSAltitudeRef() > 0 ? -1 : 1));
			break;
		case 65543: // GPS time stamp
			Date date1 = data1.getGPSTimestamp();
			Date date2 = data2.getGPSTimestamp();

            // A row with a timestamp sorts before a row without one, and two missing timestamps
            // are equal.
            if (date1 != null && date2 != null)
            {
            	long time1 = date1.getTime();
            	long time2 = date2.getTime();
                if (time1 < time2)
                {
                    result = -1;
                }
                else if (time1 > time2)
                {
                  	result = 1;
                }
            }
            else if (date1 != null)
            {
            	result = -1;
            }
            else if (date2 != null)
            {
            	result = 1;
            }

			break;
		case 274:
			result = data1.getOrientation() - data2.getOrientation();
			break;
		case 315:
			result = data1.getArtist().compareTo(data2.getArtist());
			break;
		case 33432:
			result = data1.getCopyright().compareTo(data2.getCopyright());
			break;
		case 531:
			result = data1.getYCbCrPosition() - data2.getYCbCrPosition();
			break;
		case 37122:
			diff = data1.getCompressedBitsPerPixel() - data2.getCompressedBitsPerPixel();

			if (diff < 0.0)
			{
				result = -1;
			}
			else if (diff > 0.0)
			{
				result = 1;
			}
			break;
		default:
			break;
		}

		// on equality continue with the next sort column
		if (result == 0)
		{
			// m_index is instance state shared by the recursion and restored after it, so one
			// comparator must not be used by two sorts at the same time.
			m_index++;

			if (m_index < m_sortData.length)
			{
				// A tie on this column recurses into the next sort column, so m_sortData acts as a
				// priority list, first entry first; an empty array fails here on the first
				// comparison.
				result = compare(data1, data2);
			}

			// Restores the level, so the next top-level call starts again at the first sort
			// column.
			m_index--;
		}
		else
		{
			// Each column applies its own direction, so columns can be sorted in mixed orders; a
			// tie on every column still returns 0.
			if (!m_sortData[m_index].getSortUp())
			{
				result = -result;
			}
		}

		return result;
	}

	/**	Returns equality of two comparators.
	 *
	 *	@return	true if comparators are equal
	 */

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof JExifDataComparator)
		{
			JExifDataComparator com = (JExifDataComparator)obj;
	    	// Compares the array references, not their contents, so two comparators are equal only
	    	// when they share the same sort array.
	    	result = com.m_sortData.equals(m_sortData);
		}
		return result;
	}
}

//-----------------------------------------------------------------------------
