/*
 * Backs a Swing table that lists image metadata, with one JIfdData per row and one tag id per
 * column in the order of m_colTag. The static getTagValue turns each tag into display text, mostly
 * by building resource keys from the raw values and looking them up through Main.getString.
 * Sorting works on a chain of JTableColSortData shared with the caller: setSortCol pushes earlier
 * keys down the chain, sort reorders the row list itself and reports that all data changed, and
 * the primary key's column gets a direction icon. Adding and removing rows fires the matching
 * table events so views stay in step.
 */
package cyravo;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import shared.cvshelper.Cvs;
import shared.table.JTableColSortData;

/**
 * The model's row order is the order of m_data, which sort changes in place, so getValueAt and
 * getRowData use the row index without any conversion.
 */
@Cvs(header="$Header: /home/user1/cvs/Java/CyraVo/src/cyravo/JExifDataModel.java,v 1.9 2010/04/02 12:12:13 user1 Exp $")
public final class JExifDataModel extends AbstractTableModel {
    /**
     * Used only for the column header texts; cell texts go through Main.getString instead.
     */
    private ResourceBundle m_resBundle;
    /**
     * Rows in model order. A row index stays valid only until the next sort, add or remove.
     */
    private ArrayList<JIfdData> m_data;
    // sort chain array. Entry 0 is sort data of primary sort key
    public JTableColSortData[] m_sortData;
    // tag ids shown as table columns, in column order
    public final static int[] m_colTag = {
        // file name, image size
        0,
        1,

        271,
        272,
        274,
        // resolution
        2,
        305,
        306,
        315,
        531,
        33432,
        33434,
        33437,
        34850,
        34855,
        36864,
        36867,
        36868,
        37121,
        37122,
        37377,
        37378,
        37379,
        37380,
        37381,
        37383,
        37384,
        37385,
        37386,
        40961,
        // focal plane resolution
        3,
        41495,
        41985,
        41986,
        41987,
        41988,
        41989,
        41990,
        41991,
        41992,
        41993,
        41994,
        41996,
        // file size, file date
        4,
        5,
        270,
        41729,
        41728,

        // GPS
        65536,
        65538,
        65540,
        65542,
        // GPS map link
        JIfdData.MAP_LINK
    };

    /**
     * The sort chain array is kept as given, not copied, so the caller and this model share the
     * same entries. It must hold at least one entry, because the getters read entry 0 without a
     * check.
     */
    public JExifDataModel(ResourceBundle resBundle, JTableColSortData[] sortData) {
        m_data = new ArrayList<JIfdData>();
        m_resBundle = resBundle;
        m_sortData = sortData;
    }

    public int getSortCol() {
        // Entry 0 is the primary key.
        return m_sortData[0].getSortCol();
    }

    public boolean getSortUp() {
        return m_sortData[0].getSortUp();
    }

    /**
     * Walks from the back so each entry takes over the data of the one before it before that one
     * changes. The last entry's data is dropped and entry 0 keeps its own values. Example: columns
     * [3, 7, 1] become [3, 3, 7].
     */
    private void shiftSortArray() {
        for(int i = m_sortData.length - 1; i > 0; i--) {
            m_sortData[i].setData(m_sortData[i - 1]);
        }
    }

    /**
     * The previous keys are kept as lower-ranked keys. Example: chain [3, 7, 1] and col 5 give [5,
     * 3, 7]. Entry 0 keeps the old primary direction until setSortUp is called, and rows are not
     * reordered until sort runs.
     */
    public void setSortCol(int col) {
        // shift old data
        shiftSortArray();
        m_sortData[0].setSortCol(col);
    }

    /**
     * Sets only the primary key's direction; the keys behind it keep theirs.
     */
    public void setSortUp(boolean up) {
        m_sortData[0].setSortUp(up);
    }

    /**
     * Returns null when the column is not the primary sort column or when the URL text cannot be
     * parsed.
     */
    public Icon getColIcon(int modelPos) {
        ImageIcon ico = null;
        String icostr = getColIconStr(modelPos);

        // No icon is built for a null or empty path, so unsorted columns return a null Icon.
        // The path is a URL, which ImageIcon(String) would take for a file name.
        if(icostr != null && icostr.length() > 0) {
            try {
                // If the URL is malformed, the exception is swallowed and ico stays null, so the
                // header shows no icon.
                ico = new ImageIcon(new URL(icostr));
            } catch(MalformedURLException e) {
            }
        }
        return ico;
    }

    /**
     * Only the primary sort column gets a path. getSortUp true picks down.gif and false picks
     * up.gif. The image is resolved next to the JMainFrame class and returned as URL text, which
     * getColIcon turns back into a URL.
     */
    public String getColIconStr(int modelPos) {
        String iconStr = null;
        if(modelPos == m_sortData[0].getSortCol()) {
            iconStr = JMainFrame.class.getResource(
                    m_sortData[0].getSortUp() ? "down.gif" : "up.gif"
                    ).toExternalForm();
        }
        return iconStr;
    }

    public void addData(JIfdData data) {
        // Appends at the end and reports just the new last row.
        m_data.add(data);
        fireTableRowsInserted(m_data.size() - 1, m_data.size() - 1);
    }

    public void addData(ArrayList<JIfdData> data) {
        m_data.addAll(data);
        // The inserted range runs from the old size to the new last index; for example, 3 existing
        // rows plus 2 new ones fire rows 3 to 4.
        fireTableRowsInserted(m_data.size() - data.size(), m_data.size() - 1);
    }

    public void removeAll() {
        // The size is read before clear, because afterwards it is 0. No event fires for an already
        // empty model.
        int rowc = m_data.size();
        m_data.clear();
        if(rowc > 0)
            fireTableRowsDeleted(0, rowc - 1);
    }

    public void removeRow(int row) {
        // Indices outside the list are ignored and fire no event.
        if(row >= 0 && row < m_data.size()) {
            m_data.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    public int getRowCount() {
        return m_data.size();
    }

    public int getColumnCount() {
        // One column per entry of m_colTag, whether or not a row has that tag.
        return m_colTag.length;
    }

    public JIfdData getRowData(int row) {
        // No bounds check here: an index outside the list makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return m_data.get(row);
    }

    /**
     * Rows are matched by object identity, not equals, and -1 means no row holds the object.
     */
    public int findRow(JIfdData find) {
        int i = 0;

        for(JIfdData data : m_data) {
            if(find == data)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Compares paths with equals and returns the first matching row, or -1 when no row has that
     * path.
     */
    public int findRow(String filepath) {
        int i = 0;

        for(JIfdData data : m_data) {
            if(data.getFilePath().equals(filepath))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * get tag data string
     * @param data data
     * @param rowTag row tag
     * @return data formatted for display, null for unknown tags
     */
    static public Object getTagValue(JIfdData data, final int rowTag) {
        Object ret = null;
        // One-element holder. The exposure time and f-number getters are handed the array and the
        // text is read back from str[0]. The flash case reuses it to build its text.
        String[] str = new String[1];

        // Every MissingResourceException raised inside the switch ends in the catch at the bottom,
        // whether a lookup raised it or a case threw it on purpose for absent data.
        try {
            // A tag that the file lacks shows the "unknown" text, as a missing altitude does below.
            if(rowTag > 5 && rowTag < JIfdData.MAP_LINK && !data.isTagPresent(rowTag))
                throw new MissingResourceException(null, null, null);
            // Tags 0 to 5 are not read from the tag set but computed from the file and image. A
            // tag with no case leaves ret null.
            switch(rowTag) {
                case 0:
                    {
                        ret = data.getFileName();
                    }
                    break;
                case 1:
                    {
                        // Pixel dimensions joined with x; 4000 and 3000 give 4000x3000.
                        ret = String.format("%1$dx%2$d",
                                data.getPixelXDimension(),
                                data.getPixelYDimension());
                    }
                    break;
                case 2:
                    {
                        // The unit code is formatted as four hex digits into a key, so unit 2
                        // looks up data_unit_0x0002. The same unit text u follows both values: 72
                        // and 72 give 72.0/u x 72.0/u.
                        ret = String.format("%1$.1f/%3$s x %2$.1f/%3$s",
                                data.getXResolution(),
                                data.getYResolution(),
                                Main.getString(String.format(
                                        "data_unit_0x%1$04X",
                                        data.getResolutionUnit())));
                    }
                    break;
                case 3:
                    {
                        // Same layout as the image resolution, using the focal plane values and
                        // their own unit code.
                        ret = String.format("%1$.1f/%3$s x %2$.1f/%3$s",
                                data.getFocalPlaneXResolution(),
                                data.getFocalPlaneYResolution(),
                                Main.getString(String.format(
                                        "data_unit_0x%1$04X",
                                        data.getFocalPlaneResolutionUnit())));
                    }
                    break;
                case 4:
                    {
                        StringBuilder s = new StringBuilder();

                        // Sizes under 1024 show as plain bytes, under 1024*1024 as kilobytes with
                        // one decimal, and under 1024^3 as megabytes with two, each followed by
                        // its unit text. For example, 1536 bytes gives 1.5 and the KByte text.
                        // String.format uses the default locale, so the decimal mark may be a
                        // comma.
                        if(data.getFileSize() < 1024) {
                            s.append(Long.toString(data.getFileSize()));
                        } else if(data.getFileSize() < 1024 * 1024) {
                            s.append(String.format("%1$.1f ",
                                        data.getFileSize()/1024.0f));
                            s.append(Main.getString("KByte"));
                        } else if(data.getFileSize() < 1024 * 1024 * 1024) {
                            s.append(String.format("%1$.2f ",
                                        data.getFileSize()/(1024*1024.0f)));
                            s.append(Main.getString("MByte"));
                        }
                        ret = s.toString();
                    }
                    break;
                case 5:
                    {
                        Date dt = data.getFileDate();

                        // A null file date gives an empty cell rather than the unknown text.
                        if(dt != null) {
                            StringBuffer s;

                            s = new StringBuffer();
                            // The short weekday name is written into the buffer first, then a
                            // comma and the default locale's short date and time follow. The
                            // FieldPosition only fills the Format.format signature.
                            Main.m_shortDayOfWeekFormat.format(
                                    dt, s, new FieldPosition(0));
                            ret = s + ", " + DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT).format(dt);
                        } else {
                            ret = "";
                        }
                    }
                    break;
                case 270:
                    {
                        ret = data.getDescription();
                    }
                    break;
                case 271:
                    {
                        ret = data.getMake();
                    }
                    break;
                case 272:
                    {
                        ret = data.getModel();
                    }
                    break;
                case 274:
                    {
                        // Enumerated values are shown through resource keys built from the value
                        // in four hex digits; orientation 6 looks up data_orientation_0x0006.
                        ret = Main.getString(String.format(
                                    "data_orientation_0x%1$04X",
                                    data.getOrientation()));
                    }
                    break;
                case 305:
                    {
                        ret = data.getSoftware();
                    }
                    break;
                case 306:
                    {
                        // The change date is stored as text and parsed by getDateFromString. A
                        // null result gives an empty cell; otherwise the weekday and short date
                        // layout of the file date is used.
                        Date dt = JIfdData.getDateFromString(data.getChangeDateTime());

                        if(dt != null) {
                            StringBuffer s;

                            s = new StringBuffer();
                            Main.m_shortDayOfWeekFormat.format(
                                    dt, s, new FieldPosition(0));
                            ret = s + ", " + DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT).format(dt);
                        } else {
                            ret = "";
                        }
                    }
                    break;
                case 315:
                    {
                        ret = data.getArtist();
                    }
                    break;
                case 531:
                    {
                        ret = Main.getString(String.format(
                                    "data_ycbcrposition_0x%1$04X", data.getYCbCrPosition()));
                    }
                    break;
                case 33432:
                    {
                        ret = data.getCopyright();
                    }
                    break;
                case 33434:
                    {
                        data.getExposureTime(str);
                        ret = str[0];
                    }
                    break;
                case 33437:
                    {
                        data.getFNumber(str);
                        ret = str[0];
                    }
                    break;
                case 34850:
                    // A missing key for this value does not end as the unknown text, because the
                    // inner catch replaces it with the reserved text. The metering mode and light
                    // source cases do the same.
                    try {
                        ret = Main.getString(String.format(
                                    "data_exposureprogram_0x%1$04X",
                                    data.getExposureProgram()));
                    } catch(MissingResourceException e) {
                        ret = Main.getString("data_exposureprogram_reserved");
                    }
                    break;
                case 34855:
                    {
                        ret = data.getISOSpeedRatings();
                    }
                    break;
                case 36864:
                    {
                        ret = data.getExifVersion();
                    }
                    break;
                case 36867:
                    {
                        Date dt = JIfdData.getDateFromString(data.getOriginalDateTime());

                        if(dt != null) {
                            StringBuffer s;

                            s = new StringBuffer();
                            Main.m_shortDayOfWeekFormat.format(
                                    dt, s, new FieldPosition(0));
                            ret = s + ", " + DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT).format(dt);
                        } else {
                            ret = "";
                        }
                    }
                    break;
                case 36868:
                    {
                        Date dt = JIfdData.getDateFromString(data.getDigitizedDateTime());

                        if(dt != null) {
                            StringBuffer s;

                            s = new StringBuffer();
                            Main.m_shortDayOfWeekFormat.format(
                                    dt, s, new FieldPosition(0));
                            ret = s + ", " + DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT).format(dt);
                        } else {
                            ret = "";
                        }
                    }
                    break;
                case 37121:
                    {
                        ret = data.getComponentsConfig();
                    }
                    break;
                case 37122:
                    {
                        ret = data.getCompressedBitsPerPixel();
                    }
                    break;
                case 37377:
                    {
                        ret = data.getShutterSpeedValue();
                    }
                    break;
                case 37378:
                    {
                        ret = data.getApertureValue();
                    }
                    break;
                case 37379:
                    {
                        ret = data.getBrightnessValue();
                    }
                    break;
                case 37380:
                    {
                        ret = data.getExposureBiasValue();
                    }
                    break;
                case 37381:
                    {
                        ret = data.getMaxApertureValue();
                    }
                    break;
                case 37383:
                    {
                        try {
                            ret = Main.getString(String.format(
                                        "data_meteringmode_0x%1$04X",
                                        data.getMeteringMode()));
                        } catch(MissingResourceException e) {
                            ret = Main.getString("data_meteringmode_reserved");
                        }
                    }
                    break;
                case 37384:
                    {
                        try {
                            ret = Main.getString(String.format(
                                        "data_lightsource_0x%1$04X",
                                        data.getLightSource()));
                        } catch(MissingResourceException e) {
                            ret = Main.getString("data_lightsource_reserved");
                        }
                    }
                    break;
                case 37385:
                    {
                        // Decodes the value bit by bit: bit 0 says whether the flash fired, bits 1
                        // and 2 give the strobe return, bits 3 and 4 give the mode, bit 5 marks no
                        // flash available and bit 6 red eye reduction. Example: 0x19 has bit 0
                        // set, return bits 0 and mode bits 3, giving the yes text followed by the
                        // auto mode text.
                        int flash = data.getFlash();
                        int returnMsk;

                        if((flash & 0x0001) != 0) {
                            str[0] = Main.getString("data_flash_yes");
                            // Return values 0 and 1 add no text; only 2 and 3 are reported.
                            returnMsk = (flash & 0x0006) >> 1;
                            if(returnMsk == 2) {
                                str[0] += ", " + Main.getString("data_flash_strobereturnnotdetected");
                            } else if(returnMsk == 3) {
                                str[0] += ", " + Main.getString("data_flash_strobereturndetected");
                            }
                            // While the flash fired, mode value 2 adds no text.
                            returnMsk = (flash & 0x0018) >> 3;
                            if(returnMsk == 0) {
                                str[0] += ", " + Main.getString("data_flash_modeunknown");
                            } else if(returnMsk == 1) {
                                str[0] += ", " + Main.getString("data_flash_modecompulsory");
                            } else if(returnMsk == 3) {
                                str[0] += ", " + Main.getString("data_flash_modeauto");
                            }
                            if((flash & 0x0040) != 0) {
                                str[0] += ", " + Main.getString("data_flash_moderedeyereduction");
                            }
                        } else if((flash & 0x0020) != 0) {
                            // Bit 5 is only checked when bit 0 is clear, so a fired flash never
                            // shows the not available text.
                            str[0] = Main.getString("data_flash_notavailable");
                        } else {
                            str[0] = Main.getString("data_flash_no");
                            // Without a firing, only mode value 2, compulsory suppression, is
                            // reported, because the fired-flash mode texts do not apply.
                            returnMsk = (flash & 0x0018) >> 3;
                            if(returnMsk == 2) {
                                str[0] += ", " + Main.getString("data_flash_modecompulsorysuppression");
                            }
                        }
                        ret = str[0];
                    }
                    break;
                case 37386:
                    {
                        ret = data.getFocalLength();
                    }
                    break;
                case 40961:
                    {
                        ret = Main.getString(String.format(
                                    "data_colorspace_0x%1$04X", data.getColorSpace()));
                    }
                    break;
                case 41495:
                    {
                        ret = Main.getString(String.format(
                                    "data_sensingmode_0x%1$04X", data.getSensingMode()));
                    }
                    break;
                case 41728:
                    {
                        ret = Main.getString(String.format(
                                    "data_filesource_0x%1$04X", data.getFileSource()));
                    }
                    break;
                case 41729:
                    {
                        ret = Main.getString(String.format(
                                    "data_scenetype_0x%1$04X", data.getSceneType()));
                    }
                    break;
                case 41985:
                    {
                        ret = Main.getString(String.format(
                                    "data_customrendered_0x%1$04X", data.getCustomRendered()));
                    }
                    break;
                case 41986:
                    {
                        ret = Main.getString(String.format(
                                    "data_exposuremode_0x%1$04X", data.getExposureMode()));
                    }
                    break;
                case 41987:
                    {
                        ret = Main.getString(String.format(
                                    "data_whitebalance_0x%1$04X",
                                    data.getWhiteBalance()));
                    }
                    break;
                case 41988:
                    {
                        ret = data.getDigitalZoomRatio();
                    }
                    break;
                case 41989:
                    {
                        ret = data.getFocalLength35mm();
                    }
                    break;
                case 41990:
                    {
                        ret = Main.getString(String.format("data_scenecapturetype_0x%1$04X",
                                data.getSceneCaptureType()));
                    }
                    break;
                case 41991:
                    {
                        ret = Main.getString(String.format(
                                    "data_gaincontrol_0x%1$04X", data.getGainControl()));
                    }
                    break;
                case 41992:
                    {
                        ret = Main.getString(String.format(
                                    "data_contrast_0x%1$04X", data.getContrast()));
                    }
                    break;
                case 41993:
                    {
                        ret = Main.getString(String.format(
                                    "data_saturation_0x%1$04X", data.getSaturation()));
                    }
                    break;
                case 41994:
                    {
                        ret = Main.getString(String.format(
                                    "data_sharpness_0x%1$04X", data.getSharpness()));
                    }
                    break;
                case 41996:
                    {
                        ret = Main.getString(String.format(
                                    "data_subjectdistancerange_0x%1$04X",
                                    data.getSubjectDistanceRange()));
                    }
                    break;
                case 65536:
                    {
                        ret = data.getGPSVersionID();
                    }
                    break;
                case 65538:
                    {
                        // Latitude with six decimals and a degree sign, followed by the text whose
                        // key is data_gps_latituderef_ plus the reference string as it is, not in
                        // hex.
                        ret = String.format("%.6f\u00B0 %s", data.getGPSLatitude(),
                                Main.getString(String.format(
                                        "data_gps_latituderef_%s",
                                        data.getGPSLatitudeRef())));
                    }
                    break;
                case 65540:
                    {
                        // Same layout as latitude, with the longitude reference key.
                        ret = String.format("%.6f\u00B0 %s", data.getGPSLongitude(),
                                Main.getString(String.format(
                                        "data_gps_longituderef_%s",
                                        data.getGPSLongitudeRef())));
                    }
                    break;
                case 65542:
                    {
                        // A negative reference or a NaN altitude counts as absent, and the thrown
                        // MissingResourceException sends it to the unknown text.
                        int ref = data.getGPSAltitudeRef();

                        if(ref >= 0) {
                            // ref 0 is above sea level, anything else below
                            int sign = ref != 0 ? -1 : 1;
                            // Example: ref 1 and altitude 12.5 give -12.5 m, while ref 0 keeps the
                            // value positive.
                            float alt = data.getGPSAltitude();
                            if(!Float.isNaN(alt)) {
                                ret = String.format("%.1f m", sign * alt,
                                        Main.getString("data_gps_altitude_unit"));
                            } else
                                throw new MissingResourceException(null, null, null);
                        } else
                            throw new MissingResourceException(null, null, null);
                    }
                    break;
                case 65543:
                    {
                        StringBuffer s;

                        s = new StringBuffer();
                        // Unlike the other date cases, a null timestamp leaves ret null rather
                        // than an empty string.
                        Date dt = data.getGPSTimestamp();
                        if(dt != null) {
                            Main.m_shortDayOfWeekFormat.format(dt, s, new FieldPosition(0));
                            ret = s + ", " + DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT, DateFormat.SHORT).format(dt);
                        }
                    }
                    break;
                case 65544:
                    {
                        ret = data.getGPSSatellites();
                    }
                    break;
                case 65545:
                    {
                        // The status string is appended to the key as it is.
                        ret = Main.getString(String.format("data_gps_status_%s", data.getGPSStatus()));
                    }
                    break;
                case 65546:
                    {
                        ret = data.getGPSMeasureMode();
                    }
                    break;
                case JIfdData.MAP_LINK:
                    {
                        // MAP_LINK is excluded from the presence check above, so this case checks
                        // for itself and gives an empty cell, not the unknown text, when the tag
                        // is absent. The link text is a resource format string filled with
                        // Main.m_url_map.
                        if(data.isTagPresent(JIfdData.MAP_LINK))
                            ret = String.format(Main.getString("data_gps_maplink"),
                                    Main.m_url_map.toString());
                        else
                            ret = "";
                    }
                    break;
            }
        } catch(MissingResourceException e) {
            // Every missing key and every value treated as absent ends up as the same localized
            // unknown text.
            ret = Main.getString("data_unknown");
        }
        return ret;
    }

    /**
     * 
     * get cell data
     * @param row row, not converted
     * @param col column, not converted
     * @return cell data
     */
    @Override
    public Object getValueAt(int row, int col) {
        // The assert runs only with assertions enabled; row is used directly as an index into
        // m_data.
        assert(col >= 0 && col < m_colTag.length);

        return getTagValue(m_data.get(row), m_colTag[col]);
    }

    /**
     * 
     * get column header name
     * @param col model column, not converted
     * @return column name
     */
    @Override
    public String getColumnName(int col) {
        String ret = null;

        // With assertions off, an out of range column returns null instead of throwing.
        assert(col >= 0 && col < m_colTag.length);
        if(col >= 0 && col < m_colTag.length)
            ret = m_resBundle.getString(String.format(
                        "colheader_tag_0x%1$04X", m_colTag[col]));
        return ret;
    }

    public void sort() {
        // get current sort values
        JExifDataComparator c = new JExifDataComparator(m_sortData);

        // The comparator is built from the sort chain as it is now. Collections.sort is stable, so
        // rows that compare equal keep their current order.
        Collections.sort(m_data, c);
        // Any row may have moved, so a full data change event is fired rather than row events.
        fireTableDataChanged();
    }
}
