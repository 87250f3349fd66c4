package cyravo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import shared.cvshelper.Cvs;

/**
 * The EXIF data of one image file: the tags of IFD0, the Exif IFD and the GPS IFD of a JPEG's
 * APP1 segment, and the file's own name, size, date and pixel size. Files without EXIF data are
 * read too, with no tag present.
 */
@Cvs(header = "$Header$")
public final class JIfdData
{
	// GPS tags are kept as GPS_BASE plus their own number, beside the IFD0 and Exif tags.
	private static final int GPS_BASE = 0x10000;
	// present when the GPS latitude and longitude both are
	static final int MAP_LINK = 0x11000;
	/**
	 * Tags of IFD0 whose values are the offsets, in the TIFF structure, of the Exif IFD and the
	 * GPS IFD.
	 */
	private static final int EXIF_POINTER = 34665;
	private static final int GPS_POINTER = 34853;
	// bytes per value of the TIFF field types 1 to 12
	private static final int[] TYPE_SIZE = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
	// meaning of the bytes of the components configuration
	private static final String[] COMPONENTS = {"-", "Y", "Cb", "Cr", "R", "G", "B"};

	private String m_filePath;
	private String m_fileName;
	private long m_fileSize;
	private Date m_fileDate;
	// size from the image's own header
	private int m_width;
	private int m_height;
	// the TIFF structure of the Exif segment, null without one, and its position in the file
	private ByteBuffer m_tiff;
	private long m_tiffPos;
	// tag -> {type, count, offset of the value in m_tiff}
	private final HashMap<Integer, int[]> m_entries = new HashMap<Integer, int[]>();

	/**
	 * Reads the file's data again from the start.
	 *
	 * @return false when the file cannot be opened
	 */
	public boolean readFromFile(String filePath)
	{
		// File.length and lastModified give 0 for a missing file, so these fields are set even
		// when opening fails below.
		File file = new File(filePath);
		m_filePath = filePath;
		m_fileName = file.getName();
		m_fileSize = file.length();
		m_fileDate = new Date(file.lastModified());
		// Everything from a previous read is reset first, so an object read again keeps nothing of
		// the earlier file.
		m_width = 0;
		m_height = 0;
		m_tiff = null;
		m_entries.clear();

		RandomAccessFile raf;
		try
		{
			raf = new RandomAccessFile(file, "r");
		}
		catch(FileNotFoundException e)
		{
			return false;
		}
		try
		{
			// The first two bytes, read big-endian, pick the format. Any other file keeps a size
			// of 0 by 0 and no tags.
			int magic = raf.readUnsignedShort();
			if(magic == 0xFFD8)
			{
				readJpeg(raf);
			}
			else if(magic == 0x8950)
			{
				// PNG: the IHDR chunk follows the 8 byte signature and its own 8 byte header
				raf.seek(16);
				// readInt reads big-endian, as PNG stores the width and height.
				m_width = raf.readInt();
				m_height = raf.readInt();
			}
			else if(magic == 0x424D)
			{
				// BMP: little-endian, a negative height is a top-down bitmap
				raf.seek(18);
				// readInt reads big-endian, so reverseBytes turns the value round: bytes 80 02 00
				// 00 read as 0x80020000 and become 0x280 = 640.
				m_width = Integer.reverseBytes(raf.readInt());
				m_height = Math.abs(Integer.reverseBytes(raf.readInt()));
			}
		}
		catch(IOException e)
		{
			// a damaged file keeps what was read before the damage
		}
		finally
		{
			try
			{
				raf.close();
			}
			catch(IOException e)
			{
			}
		}
		// The TIFF structure is parsed from memory, after the file is closed.
		if(m_tiff != null)
			readTiff();

		// True even for an unknown format or a read that broke off. Only a file that cannot be
		// opened gives false.
		return true;
	}

	/**
	 * Walks the JPEG segments up to the image data: APP1 "Exif" holds the TIFF structure, a start
	 * of frame the image size.
	 */
	private void readJpeg(RandomAccessFile raf) throws IOException
	{
		// Each segment starts with 0xFF, and any other byte ends the walk. The end of the file
		// ends it through an EOFException in the caller.
		while(raf.readUnsignedByte() == 0xFF)
		{
			int marker;
			// Fill bytes 0xFF may stand before a marker. The first other byte is the marker.
			do
				marker = raf.readUnsignedByte();
			while(marker == 0xFF);

			// end of image, start of scan
			if(marker == 0xD9 || marker == 0xDA)
				break;
			// markers without a length
			if(marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
				continue;

			// The length field counts its own two bytes, so length is what follows it.
			int length = raf.readUnsignedShort() - 2;
			// The start of the next segment. The seek at the end skips whatever part of this
			// segment was not read.
			long next = raf.getFilePointer() + length;
			// Only the first Exif segment is kept. It needs more than the 6 byte "Exif\0\0" ID
			// plus the 8 byte TIFF header.
			if(marker == 0xE1 && m_tiff == null && length > 14)
			{
				byte[] data = new byte[length];
				raf.readFully(data);
				if(new String(data, 0, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0"))
				{
					// Dropping the ID makes offsets in m_tiff equal TIFF offsets and array
					// indexes.
					m_tiff = ByteBuffer.wrap(Arrays.copyOfRange(data, 6, length));
					// The file position of the TIFF header, which updateTag adds its offsets to.
					// Data starting at 20 gives 26.
					m_tiffPos = next - length + 6;
				}
			}
			else if(marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
			{
				// After the one byte precision, a start of frame holds the height, then the width.
				// C4, C8 and CC in this range are not frames.
				raf.skipBytes(1);
				m_height = raf.readUnsignedShort();
				m_width = raf.readUnsignedShort();
			}
			raf.seek(next);
		}
	}

	private void readTiff()
	{
		// "MM" selects big-endian and anything else little-endian. Every later read uses this
		// order.
		m_tiff.order(m_tiff.get(0) == 'M' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		// Without 42 in that order, no tag is read and hasExifData stays false.
		if(m_tiff.getShort(2) != 42)
			return;

		// IFD0 must come first: the Exif and GPS IFD offsets are values of its tags.
		readIfd(m_tiff.getInt(4), 0);
		// Exif tags share base 0 with the IFD0 tags. GPS tags start at 0 and are kept apart by
		// GPS_BASE.
		if(isTagPresent(EXIF_POINTER))
			readIfd(getInt(EXIF_POINTER), 0);
		if(isTagPresent(GPS_POINTER))
			readIfd(getInt(GPS_POINTER), GPS_BASE);
	}

	/**
	 * Keeps each entry of the IFD at offset whose value lies inside the segment, under base plus
	 * its tag.
	 */
	private void readIfd(int offset, int base)
	{
		// Below 8 points into the TIFF header, and past capacity - 2 leaves no room for the count.
		// Negative offsets from getInt fail here too.
		if(offset < 8 || offset > m_tiff.capacity() - 2)
			return;

		// Unsigned, 0 to 65535. Each entry is 12 bytes: tag, type, count, and value or offset.
		int count = m_tiff.getShort(offset) & 0xFFFF;
		for(int i = 0; i < count; i++)
		{
			int entry = offset + 2 + 12 * i;
			// A cut-off IFD keeps the entries before the cut.
			if(entry + 12 > m_tiff.capacity())
				break;

			int type = m_tiff.getShort(entry + 2) & 0xFFFF;
			long n = m_tiff.getInt(entry + 4) & 0xFFFFFFFFL;
			// Unknown types are skipped. Index 0 of TYPE_SIZE is never used.
			if(type < 1 || type >= TYPE_SIZE.length)
				continue;

			// Kept as long: a count of 0xFFFFFFFF times 8 bytes would overflow an int, and the
			// bounds check below drops it.
			long size = TYPE_SIZE[type] * n;
			// values of up to four bytes stand in the entry itself
			long value = size <= 4 ? entry + 8 : m_tiff.getInt(entry + 8) & 0xFFFFFFFFL;
			// The int casts hold because value + size fits in the array. A repeated tag replaces
			// the earlier entry.
			if(value + size <= m_tiff.capacity())
				m_entries.put(base + (m_tiff.getShort(entry) & 0xFFFF), new int[] {type, (int) n, (int) value});
		}
	}

	/**
	 * Writes a new value over the tag's value in the file, in place and in the file's byte order.
	 *
	 * @return false when the file has no such tag of type SHORT or LONG
	 */
	public boolean updateTag(RandomAccessFile raf, int tag, int value) throws IOException
	{
		int[] entry = m_entries.get(tag);
		// Only SHORT and LONG values are written. A SHORT keeps the low 16 bits, so 70000 becomes
		// 4464.
		if(entry == null || (entry[0] != 3 && entry[0] != 4))
			return false;

		// The memory copy changes first, so later reads see the new value without reading the file
		// again.
		if(entry[0] == 3)
			m_tiff.putShort(entry[2], (short) value);
		else
			m_tiff.putInt(entry[2], value);
		// raf must be this same file, open for writing.
		raf.seek(m_tiffPos + entry[2]);
		// Only the first value's 2 or 4 bytes are written. The tag's count is left as it is.
		raf.write(m_tiff.array(), entry[2], TYPE_SIZE[entry[0]]);
		return true;
	}

	public boolean isTagPresent(int tag)
	{
		// MAP_LINK is no tag of the file. It stands for GPS latitude and longitude both being
		// present.
		if(tag == MAP_LINK)
			return m_entries.containsKey(GPS_BASE + 2) && m_entries.containsKey(GPS_BASE + 4);

		return m_entries.containsKey(tag);
	}

	public boolean hasExifData()
	{
		return !m_entries.isEmpty();
	}

	/**
	 * The index'th value of an integer tag, -1 when absent.
	 */
	private int getInt(int tag, int index)
	{
		int[] entry = m_entries.get(tag);
		// -1 is also returned for types without an integer reading, so a stored -1 cannot be told
		// from absence.
		if(entry == null || index >= entry[1])
			return -1;

		// The third SHORT of a value at 20 lies at 20 + 2 * 2 = 24.
		int pos = entry[2] + index * TYPE_SIZE[entry[0]];
		switch(entry[0])
		{
			// BYTE and UNDEFINED give 0 to 255. SBYTE and SSHORT keep their sign.
			case 1:
			case 7:
				return m_tiff.get(pos) & 0xFF;
			case 3:
				return m_tiff.getShort(pos) & 0xFFFF;
			case 4:
			case 9:
				return m_tiff.getInt(pos);
			case 6:
				return m_tiff.get(pos);
			case 8:
				return m_tiff.getShort(pos);
			default:
				return -1;
		}
	}

	private int getInt(int tag)
	{
		return getInt(tag, 0);
	}

	/**
	 * The index'th value of a rational tag, absent when the tag is.
	 */
	private float getRational(int tag, int index, float absent)
	{
		int[] entry = m_entries.get(tag);
		if(entry == null || index >= entry[1] || (entry[0] != 5 && entry[0] != 10))
			return absent;

		// Each rational is 8 bytes: numerator, then denominator.
		int pos = entry[2] + index * 8;
		// RATIONAL is unsigned, SRATIONAL signed
		double num = entry[0] == 5 ? m_tiff.getInt(pos) & 0xFFFFFFFFL : m_tiff.getInt(pos);
		double den = entry[0] == 5 ? m_tiff.getInt(pos + 4) & 0xFFFFFFFFL : m_tiff.getInt(pos + 4);

		// A zero denominator gives 0, not infinity or NaN. 1/250 gives 0.004.
		return den == 0 ? 0.0f : (float) (num / den);
	}

	private float getRational(int tag)
	{
		return getRational(tag, 0, 0.0f);
	}

	/**
	 * The text of an ASCII or UNDEFINED tag up to its first NUL, trimmed; "" when absent.
	 */
	private String getText(int tag)
	{
		int[] entry = m_entries.get(tag);
		if(entry == null)
			return "";

		// Reads up to the first NUL but never past count bytes, so it stays inside the range
		// readIfd checked.
		int end = entry[2];
		while(end < entry[2] + entry[1] && m_tiff.get(end) != 0)
			end++;

		// The buffer wraps the whole array from index 0, so TIFF offsets are array indexes.
		return new String(m_tiff.array(), entry[2], end - entry[2], StandardCharsets.UTF_8).trim();
	}

	/**
	 * Degrees from the three rationals degrees, minutes and seconds.
	 */
	private float getDegrees(int tag)
	{
		// Missing parts count 0. 48, 30 and 36 give 48 + 0.5 + 0.01 = 48.51.
		return (float) (getRational(tag, 0, 0.0f) + getRational(tag, 1, 0.0f) / 60.0 + getRational(tag, 2, 0.0f) / 3600.0);
	}

	/**
	 * Parses the EXIF date text "yyyy:MM:dd HH:mm:ss".
	 *
	 * @return the date, null when the text holds none
	 */
	public static Date getDateFromString(String text)
	{
		// Parsed in the default time zone. parse(String) may leave trailing text unread, and empty
		// text gives null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		// Strict parsing, so a month of 13 fails instead of rolling into the next year.
		format.setLenient(false);
		try
		{
			return format.parse(text);
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	public String getFilePath()
	{
		return m_filePath;
	}

	public String getFileName()
	{
		return m_fileName;
	}

	public long getFileSize()
	{
		return m_fileSize;
	}

	public Date getFileDate()
	{
		return m_fileDate;
	}

	public int getPixelXDimension()
	{
		// The Exif pixel size when present, else the size from the image header, 0 when neither.
		return isTagPresent(40962) ? getInt(40962) : m_width;
	}

	public int getPixelYDimension()
	{
		return isTagPresent(40963) ? getInt(40963) : m_height;
	}

	public String getDescription()
	{
		return getText(270);
	}

	public String getMake()
	{
		return getText(271);
	}

	public String getModel()
	{
		return getText(272);
	}

	public int getOrientation()
	{
		return getInt(274);
	}

	public float getXResolution()
	{
		return getRational(282);
	}

	public float getYResolution()
	{
		return getRational(283);
	}

	public int getResolutionUnit()
	{
		return getInt(296);
	}

	public String getSoftware()
	{
		return getText(305);
	}

	public String getChangeDateTime()
	{
		return getText(306);
	}

	public String getArtist()
	{
		return getText(315);
	}

	public int getYCbCrPosition()
	{
		return getInt(531);
	}

	public String getCopyright()
	{
		return getText(33432);
	}

	/**
	 * @param str when not null, str[0] receives the display text, such as "1/250 s"
	 * @return the exposure time in microseconds
	 */
	public int getExposureTime(String[] str)
	{
		float time = getRational(33434);

		// Up to a quarter second the time shows as a fraction: 0.004 gives "1/250 s". The
		// tolerance keeps a slightly rounded 1/4 in that form. Longer times read "1.5 s" or "2 s".
		if(str != null)
		{
			if(time <= 0.0f)
				str[0] = "";
			else if(time < 0.25001f)
				str[0] = String.format("1/%d s", Math.round(1.0f / time));
			else
				str[0] = new DecimalFormat("0.#").format(time) + " s";
		}
		// Microseconds: 1/250 s gives 4000, and an absent tag gives 0.
		return Math.round(time * 1000000.0f);
	}

	/**
	 * @param str when not null, str[0] receives the display text, such as "f/2.8"
	 */
	public float getFNumber(String[] str)
	{
		// 2.8 gives "f/2.8". An absent tag gives 0 and "".
		float fNumber = getRational(33437);

		if(str != null)
			str[0] = fNumber > 0.0f ? String.format("f/%.1f", fNumber) : "";
		return fNumber;
	}

	public int getExposureProgram()
	{
		return getInt(34850);
	}

	public int getISOSpeedRatings()
	{
		return getInt(34855);
	}

	public String getExifVersion()
	{
		return getText(36864);
	}

	public String getOriginalDateTime()
	{
		return getText(36867);
	}

	public String getDigitizedDateTime()
	{
		return getText(36868);
	}

	/**
	 * The channels of each pixel, such as "Y, Cb, Cr, -".
	 */
	public String getComponentsConfig()
	{
		StringBuilder sb = new StringBuilder();

		// At most four bytes. It stops at the first value getInt cannot give, such as past the
		// count. 1, 2, 3, 0 give "Y, Cb, Cr, -".
		for(int i = 0; i < 4 && getInt(37121, i) >= 0; i++)
		{
			int component = getInt(37121, i);
			// Values past COMPONENTS show as their number.
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(component < COMPONENTS.length ? COMPONENTS[component] : Integer.toString(component));
		}
		return sb.toString();
	}

	public float getCompressedBitsPerPixel()
	{
		return getRational(37122);
	}

	public float getShutterSpeedValue()
	{
		return getRational(37377);
	}

	public float getApertureValue()
	{
		return getRational(37378);
	}

	public float getBrightnessValue()
	{
		return getRational(37379);
	}

	public float getExposureBiasValue()
	{
		return getRational(37380);
	}

	public float getMaxApertureValue()
	{
		return getRational(37381);
	}

	public int getMeteringMode()
	{
		return getInt(37383);
	}

	public int getLightSource()
	{
		return getInt(37384);
	}

	public int getFlash()
	{
		return getInt(37385);
	}

	public float getFocalLength()
	{
		return getRational(37386);
	}

	public int getColorSpace()
	{
		return getInt(40961);
	}

	public float getFocalPlaneXResolution()
	{
		return getRational(41486);
	}

	public float getFocalPlaneYResolution()
	{
		return getRational(41487);
	}

	public int getFocalPlaneResolutionUnit()
	{
		return getInt(41488);
	}

	public int getSensingMode()
	{
		return getInt(41495);
	}

	public int getFileSource()
	{
		return getInt(41728);
	}

	public int getSceneType()
	{
		return getInt(41729);
	}

	public int getCustomRendered()
	{
		return getInt(41985);
	}

	public int getExposureMode()
	{
		return getInt(41986);
	}

	public int getWhiteBalance()
	{
		return getInt(41987);
	}

	public float getDigitalZoomRatio()
	{
		return getRational(41988);
	}

	public int getFocalLength35mm()
	{
		return getInt(41989);
	}

	public int getSceneCaptureType()
	{
		return getInt(41990);
	}

	public int getGainControl()
	{
		return getInt(41991);
	}

	public int getContrast()
	{
		return getInt(41992);
	}

	public int getSaturation()
	{
		return getInt(41993);
	}

	public int getSharpness()
	{
		return getInt(41994);
	}

	public int getSubjectDistanceRange()
	{
		return getInt(41996);
	}

	/**
	 * The four version bytes, such as "2.2.0.0".
	 */
	public String getGPSVersionID()
	{
		StringBuilder sb = new StringBuilder();

		// As many parts as the tag has values, "" when it is absent.
		for(int i = 0; getInt(GPS_BASE, i) >= 0; i++)
		{
			if(sb.length() > 0)
				sb.append('.');
			sb.append(getInt(GPS_BASE, i));
		}
		return sb.toString();
	}

	public String getGPSLatitudeRef()
	{
		return getText(GPS_BASE + 1);
	}

	public float getGPSLatitude()
	{
		return getDegrees(GPS_BASE + 2);
	}

	public String getGPSLongitudeRef()
	{
		return getText(GPS_BASE + 3);
	}

	public float getGPSLongitude()
	{
		return getDegrees(GPS_BASE + 4);
	}

	/**
	 * 0 above sea level, 1 below, negative when absent.
	 */
	public int getGPSAltitudeRef()
	{
		return getInt(GPS_BASE + 5);
	}

	/**
	 * Metres, NaN when absent.
	 */
	public float getGPSAltitude()
	{
		// NaN rather than 0, since 0 is a real altitude.
		return getRational(GPS_BASE + 6, 0, Float.NaN);
	}

	/**
	 * The UTC time of the GPS date stamp and time stamp, null unless both are present.
	 */
	public Date getGPSTimestamp()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd");
		// The date stamp is taken as midnight UTC, and the time stamp is added to it.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		try
		{
			// Without a date stamp, getText gives "", which fails to parse and returns null.
			if(!isTagPresent(GPS_BASE + 7))
				return null;

			long time = format.parse(getText(GPS_BASE + 29)).getTime();
			// 14, 30, 15.5 give 52215.5 s, so 52215500 ms are added.
			return new Date(time + Math.round((getRational(GPS_BASE + 7, 0, 0.0f) * 3600.0
				+ getRational(GPS_BASE + 7, 1, 0.0f) * 60.0 + getRational(GPS_BASE + 7, 2, 0.0f)) * 1000.0));
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	public String getGPSSatellites()
	{
		return getText(GPS_BASE + 8);
	}

	public String getGPSStatus()
	{
		return getText(GPS_BASE + 9);
	}

	public String getGPSMeasureMode()
	{
		return getText(GPS_BASE + 10);
	}
}
