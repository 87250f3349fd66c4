/*
 * Keeps the program's user settings in typed fields and converts them to and from string entries
 * in a java.util.Properties object. doLoad reads each key, falls back to a DEF_ string when the
 * key is absent, and parses the text into shorts, ints, floats, booleans, Dimension, Point, Color
 * or RenderingHints values. doSave does the reverse, joining arrays with "," or "|" so that
 * doLoad's split calls recover the same elements. The getters and setters read and write the same
 * fields between those two calls. doSave and getSize dereference the arrays and objects that
 * doLoad creates, so those fields must be set, by doLoad or the setters, before either runs.
 */
package cyravo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import shared.cvshelper.Cvs;
import shared.settings.JSettingsHelper;
import shared.table.JTableColSortData;

/**
 * Final subclass of JSettingsHelper that supplies the comment text and the doLoad and doSave
 * overrides for this program's keys.
 */
@SuppressWarnings("nls")
@Cvs(header = "$Header: /home/jdoe/cvs/Java/CyraVo/src/cyravo/JSettings.java,v 1.10 2010/04/03 07:59:53 jdoe Exp $")
public final class JSettings extends JSettingsHelper
{
   /**
    * Public name for the properties file; nothing in this class reads it.
    */
   public static final String SETTINGS_FILE = "cyravo.properties";

   /**
    * Text that getComment returns.
    */
   private static final String COMMENT = "CyraVo settings";
   /**
    * Property keys: each string is the literal key in the file, so changing one makes doLoad
    * ignore values stored under the old text and use the DEF_ default instead. Lists are stored as
    * single strings, comma-separated for numbers and pipe-separated for names.
    */
   private static final String COLS = "Cols";
   private static final String COLWIDTH = "ColWIDTH";
   private static final String SORTCOL = "SortCol";
   private static final String SORTUP = "SortUp";
   /**
    * Number of sort levels, stored apart from SortCol and SortUp because doLoad sizes m_sortData
    * from this value and not from the length of those lists.
    */
   private static final String SORTDEEP = "SortDeep";
   private static final String IMGDISPLAYTIMER = "ImgDisplayTimer";
   private static final String FILLLISTTIMER = "FillListTimer";
   private static final String JPGEXTENSIONS = "JpgFileExtensions";
   private static final String HOMEDIR = "HomeDir";
   private static final String SIZE_W = "SizeW";
   private static final String SIZE_H = "SizeH";
   private static final String EXTENDEDSTATE = "ExtendedState";
   private static final String LOCATION_X = "Location_x";
   private static final String LOCATION_Y = "Location_y";
   private static final String DISPLAYALLIMAGES = "DisplayAllImages";
   private static final String SAVEIMAGE = "SaveImage";
   private static final String IMGCACHESIZE = "ImgCacheSize";
   private static final String IMGUSEPRELOAD = "ImgUsePreload";
   private static final String VERTRESIZEWEIGHT = "VertResizeWeight";
   private static final String HORRESIZEWEIGHT = "HorResizeWeight";
   /**
    * The stored key text differs from the constant name. The value is written with Double.toString
    * and read back with new Double.
    */
   private static final String VERTDIVIDERLOCATION = "VertDividerLocationDouble";
   private static final String HORDIVIDERLOCATION = "HorDividerLocationDouble";
   private static final String INTERPOLATION = "Interpolation";
   private static final String ZOOMDELTA = "ZoomDelta";
   private static final String IMGSCROLLDELTA = "ImgScrollDelta";
   private static final String DELCONFIRM = "DelConfirm";
   private static final String OVERWRITECONFIRM = "OverwriteConfirm";
   private static final String COPYDIRECTORY = "CopyDirectory";
   private static final String MOVEDIRECTORY = "MoveDirectory";
   private static final String IMGVIEWBACKCOLOR = "ImgViewBackColor";
   private static final String CALLGCAFTERCACHEOP = "CallGcAfterCacheOp";
   private static final String CALLGCINSETJPG = "CallGcInSetJpg";
   private static final String SLIDESHOWTIMER = "SlideshowTimer";
   private static final String SLIDESHOWLOOP = "SlideshowLoop";
   private static final String SLIDESHOWDIRECTION = "SlideshowDirection";
   private static final String TOOLTIPTAGS = "ToolTipTags";
   private static final String TOOLTIPBOLD = "ToolTipBold";
   private static final String TOOLTIPTABLE = "ToolTipTable";
   private static final String TOOLTIPDISMISSDELAY = "ToolTipDismissDelay";
   private static final String EXPORTJPEGOPTIMIZEDHUFTABLE = "ExportJpegOptimizedHufTable";
   private static final String EXPORTQUALITY = "ExpertQuality";
   private static final String EXPORTSCALEFACTOR = "ExportScaleFactor";
   private static final String EXPORTDIRECTORY = "ExportDirectory";
   private static final String EXPORTMIMETYPE = "ExportMIMEType";
   private static final String USEFULLSCREENMODE = "UseFullScreenMode";
   private static final String FULLSCREENPAGESIZE = "FullScreenPageSize";
   /**
    * The batch keys use a "Batch" prefix in the file even though the constants say BATCHCONVERT.
    */
   private static final String BATCHCONVERTRECURSIVE = "BatchRecursive";
   private static final String BATCHCONVERTSRCFORMATS = "BatchSourceFormats";
   private static final String BATCHCONVERTTARGETFORMAT = "BatchTargetFormat";
   private static final String BATCHCONVERTJPGQUALITY = "BatchJpgQuality";
   private static final String BATCHCONVERTJPGOPTHUF = "BatchJpgOptimizedHuffman";
   private static final String BATCHCONVERTSCALE = "BatchScale";



   /**
    * Defaults that doLoad uses when a key is missing. They are strings so they pass through the
    * same parsing as stored values; a malformed default would fail in the same way. DEF_COLS and
    * DEF_COLWIDTH each split into six values.
    */
   private static final String DEF_COLS = "0,16,12,27,11,4";
   private static final String DEF_COLWIDTH = "53,17,79,22,46,45";
   private static final String DEF_IMGDISPLAYTIMER = "250";
   private static final String DEF_FILLLISTTIMER = "500";
   /**
    * Pipe-separated; doLoad lowercases and trims each part, so " JPG" in a file becomes "jpg".
    */
   private static final String DEF_JPGEXTENSIONS = "jpg|jpeg|png|bmp";
   private static final String DEF_SIZE_W = "750";
   private static final String DEF_SIZE_H = "600";
   private static final String DEF_EXTENDEDSTATE = "0";
   private static final String DEF_LOCATION_X = "10";
   private static final String DEF_LOCATION_Y = "10";
   private static final String DEF_DISPLAYALLIMAGES = "true";
   /**
    * Parsed as an int by doLoad and handed out unchanged by getSaveImage.
    */
   private static final String DEF_SAVEIMAGE = "2";
   private static final String DEF_IMGCACHESIZE = "6";
   private static final String DEF_IMGUSEPRELOAD = "true";
   private static final String DEF_VERTRESIZEWEIGHT = "0.3";
   private static final String DEF_HORRESIZEWEIGHT = "0.5";
   /**
    * Parsed as a double although written here without a fraction; "220" reads as 220.0.
    */
   private static final String DEF_VERTDIVIDERLOCATION = "220";
   private static final String DEF_HORDIVIDERLOCATION = "350";
   /**
    * doLoad maps 1 to bilinear, 2 to bicubic and any other number to nearest neighbor, so this
    * default selects bilinear.
    */
   private static final String DEF_INTERPOLATION = "1";
   private static final String DEF_ZOOMDELTA = "0.01";
   private static final String DEF_IMGSCROLLDELTA = "3";
   private static final String DEF_DELCONFIRM = "true";
   private static final String DEF_OVERWRITECONFIRM = "true";
   /**
    * An empty default stays an empty string after loading; it is not turned into null the way an
    * empty HomeDir is.
    */
   private static final String DEF_COPYDIRECTORY = "";
   private static final String DEF_MOVEDIRECTORY = "";
   /**
    * Read with Integer.parseInt and passed to new Color(int), which uses only the low 24 bits as
    * RGB.
    */
   private static final String DEF_IMGVIEWBACKCOLOR = "-13421773";
   private static final String DEF_CALLGCAFTERCACHEOP = "false";
   private static final String DEF_CALLGCINSETJPG = "false";
   private static final String DEF_SLIDESHOWTIMER = "20000";
   private static final String DEF_SLIDESHOWLOOP = "false";
   private static final String DEF_SLIDESHOWDIRECTION = "1";
   /**
    * Comma-separated ints; doLoad trims each item before parsing, so spaces around commas are
    * accepted here, unlike in Cols and ColWIDTH.
    */
   private static final String DEF_TOOLTIPTAGS = "0,1,4,-1,33434,33437,34855,41989,37385,41987,-1,41986,34850,37380,37383,-1,41994,41992,41993,41991,41985,-1,271,272";
   private static final String DEF_TOOLTIPBOLD = "true";
   private static final String DEF_TOOLTIPTABLE = "true";
   private static final String DEF_TOOLTIPDISMISSDELAY = "20000";
   private static final String DEF_EXPORTJPEGOPTIMIZEDHUFTABLE = "true";
   private static final String DEF_EXPORTQUALITY = "0.85";
   private static final String DEF_EXPORTSCALEFACTOR = "1.0";
   private static final String DEF_EXPORTDIRECTORY = "";
   private static final String DEF_EXPORTMIMETYPE = "image/jpeg";
   private static final String DEF_USEFULLSCREENMODE = "true";
   private static final String DEF_FULLSCREENPAGESIZE = "10";
   private static final String DEF_BATCHCONVERTRECURSIVE = "true";
   /**
    * Built from an int literal so the default is that int's decimal text, which doLoad parses back
    * with new Integer.
    */
   private static final String DEF_BATCHCONVERTSRCFORMATS = Integer.toString(6);
   private static final String DEF_BATCHCONVERTTARGETFORMAT = Integer.toString(1);

   private static final String DEF_BATCHCONVERTJPGQUALITY = "0.85";
   private static final String DEF_BATCHCONVERTJPGOPTHUF = "true";
   private static final String DEF_BATCHCONVERTSCALE = "1.0";

   /**
    * Public arrays that doLoad replaces with new instances each time it runs, so a reference taken
    * before a load keeps the old contents.
    */
   public short[] m_cols;
   public int[] m_colWidth;
   /**
    * The array length is the sort depth. Each entry pairs a column index with an ascending flag,
    * and setSortDeep or doLoad fills missing levels with column 0, ascending.
    */
   public JTableColSortData[] m_sortData;
   public String[] m_jpgExtensions;
   /**
    * Null when the stored HomeDir value is empty; otherwise the parts of the pipe-separated string
    * in stored order.
    */
   public String[] m_homeDir;
   /**
    * Ints parsed from the comma-separated ToolTipTags value; a slot stays 0 if its item cannot be
    * parsed.
    */
   public int[] m_toolTipTags;

//---- members
   private int m_imgDisplayTimer;
   private int m_fillListTimer;
   /**
    * Window size; getSize raises either side below 50 up to 50 before returning it.
    */
   private Dimension m_size;
   private int m_extendedState;
   private Point m_location;
   private boolean m_bDisplayAllImages;
   private int m_saveImage;
   private int m_imgCacheSize;
   private boolean m_bImgUsePreload;
   private float m_vertResizeWeight;
   private float m_horResizeWeight;
   private double m_vertDividerLocation;
   private double m_horDividerLocation;
   /**
    * Holds one of the three RenderingHints interpolation values that doLoad assigns. doSave writes
    * 1 or 2 for bilinear or bicubic and 0 for anything else.
    */
   private Object m_interpolation;
   private float m_zoomDelta;
   private int m_imgScrollDelta;
   private boolean m_bDelConfirm;
   private boolean m_bOverwriteConfirm;
   private String m_copyDirectory;
   private String m_moveDirectory;
   /**
    * Background colour rebuilt from an int on load; doSave writes getRGB, which includes the alpha
    * bits.
    */
   private Color m_imgViewBackColor;
   private boolean m_bCallGcAfterCacheOp;
   private boolean m_bCallGcInSetJpg;
   private int m_slideShowTimer;
   private boolean m_bSlideShowLoop;
   private int m_slideShowDirection;
   private boolean m_bToolTipBold;
   private boolean m_bToolTipTable;
   private int m_toolTipDismissDelay;
   private boolean m_bExportJpegOptimizedHufTable;
   private float m_exportQuality;
   private float m_exportScaleFactor;
   private String m_exportDirectory;
   private String m_exportMimeType;
   private boolean m_bUseFullScreenMode;
   private int m_fullScreenPageSize;
   private boolean m_bBatchRecursive;
   private int m_batchSrcFormats;
   private int m_batchTargetFormat;
   private boolean m_bBatchJpgOptHuf;
   private float m_batchJpgQuality;
   private float m_batchScale;


//---- constructor

   public JSettings(boolean bDebug)
   {
      // All setup is left to JSettingsHelper; no field here is set until doLoad or a setter runs.
      super(bDebug);
   }


   /**
    * Override that supplies COMMENT to JSettingsHelper.
    */
   @Override
   protected String getComment()
   {
      return COMMENT;
   }

//---- get/set functions
   public boolean isDisplayAllImages()
   {
      return m_bDisplayAllImages;
   }

   public void setDisplayAllImages(boolean displayAllImages)
   {
      m_bDisplayAllImages = displayAllImages;
   }

   public Point getLocation()
   {
      return m_location;
   }

   public void setLocation(Point location)
   {
      m_location = location;
   }

   public int getSaveImage()
   {
      return m_saveImage;
   }

   public void setSaveImage(int saveImage)
   {
      m_saveImage = saveImage;
   }

   public int getExtendedState()
   {
      return m_extendedState;
   }

   public void setExtendedState(int extendedState)
   {
      m_extendedState = extendedState;
   }

   /**
    * Clamps width and height to at least 50 and stores the clamped Dimension back in m_size, so
    * later calls and doSave see the same value. Example: a stored 30 x 400 becomes 50 x 400, and
    * 30 x 20 becomes 50 x 50 through the two checks in turn.
    */
   public Dimension getSize()
   {
      if (m_size.getWidth() < 50)
      {
         // A new Dimension is built instead of changing the old one; height is cast from the
         // double that getHeight returns.
         m_size = new Dimension(50, (int) m_size.getHeight());
      }
      // Runs after the width check, so it reads the already widened m_size.
      if (m_size.getHeight() < 50)
      {
         m_size = new Dimension((int) m_size.getWidth(), 50);
      }
      return m_size;
   }

   public void setSize(Dimension size)
   {
      m_size = size;
   }

   public int getImgDisplayTimer()
   {
      return m_imgDisplayTimer;
   }

   public void setImgDisplayTimer(int imgDisplayTimer)
   {
      m_imgDisplayTimer = imgDisplayTimer;
   }

   public int getFillListTimer()
   {
      return m_fillListTimer;
   }

   public void setFillListTimer(int fillListTimer)
   {
      m_fillListTimer = fillListTimer;
   }

   /**
    * The sort depth is not stored separately but derived from the array length, so it always
    * matches the number of entries.
    */
   public int getSortDeep()
   {
      return m_sortData.length;
   }

   // resizes m_sortData to the new sort depth, keeping the existing entries
   // and filling added entries with the default sort data
   public void setSortDeep(int newSortDeep)
   {
      // A negative depth makes this allocation throw NegativeArraySizeException. When the depth is
      // unchanged neither branch runs and this array is discarded, keeping the existing entries.
      JTableColSortData[] tmpData = new JTableColSortData[newSortDeep];

      if (newSortDeep > m_sortData.length)
      {
         // Growing keeps every existing level at its index. Example: depth 3 to 5 copies entries 0
         // to 2 and adds 2 entries.
         System.arraycopy(m_sortData, 0, tmpData, 0, m_sortData.length);
         int addedItems = newSortDeep - m_sortData.length;
         for (int index = 0; index < addedItems; index++)
         {
            // New levels are placed after the copied ones at index + old length, each sorting
            // column 0 ascending.
            tmpData[index + m_sortData.length] = new JTableColSortData(0, true);
         }
         // The old array is replaced only after the new one is fully filled.
         m_sortData = tmpData;
      }
      else if (newSortDeep < m_sortData.length)
      {
         // Shrinking keeps the first newSortDeep levels. Example: 5 to 2 keeps entries 0 and 1 and
         // drops the rest.
         System.arraycopy(m_sortData, 0, tmpData, 0, newSortDeep);
         m_sortData = tmpData;
      }
   }

   public int getImgCacheSize()
   {
      return m_imgCacheSize;
   }

   public void setImgCacheSize(int imgCacheSize)
   {
      m_imgCacheSize = imgCacheSize;
   }

   public boolean isImgUsePreload()
   {
      return m_bImgUsePreload;
   }

   public void setImgUsePreload(boolean imgUsePreload)
   {
      m_bImgUsePreload = imgUsePreload;
   }

   public float getVertResizeWeight()
   {
      return m_vertResizeWeight;
   }

   public float getHorResizeWeight()
   {
      return m_horResizeWeight;
   }

   public double getVertDividerLocation()
   {
      return m_vertDividerLocation;
   }

   public void setVertDividerLocation(double vertDividerLocation)
   {
      m_vertDividerLocation = vertDividerLocation;
   }

   public double getHorDividerLocation()
   {
      return m_horDividerLocation;
   }

   public void setHorDividerLocation(double horDividerLocation)
   {
      m_horDividerLocation = horDividerLocation;
   }

   public Object getInterpolation()
   {
      return m_interpolation;
   }

   public void setInterpolation(Object interpolation)
   {
      m_interpolation = interpolation;
   }

   public float getZoomDelta()
   {
      return m_zoomDelta;
   }

   public void setZoomDelta(float zoomDelta)
   {
      m_zoomDelta = zoomDelta;
   }

   public int getImgScrollDelta()
   {
      return m_imgScrollDelta;
   }

   public void setImgScrollDelta(int imgScrollDelta)
   {
      m_imgScrollDelta = imgScrollDelta;
   }

   public boolean isDelConfirm()
   {
      return m_bDelConfirm;
   }

   public void setDelConfirm(boolean bDelConfirm)
   {
      m_bDelConfirm = bDelConfirm;
   }

   public boolean isOverwriteConfirm()
   {
      return m_bOverwriteConfirm;
   }

   public void setOverwriteConfirm(boolean bOverwriteConfirm)
   {
      m_bOverwriteConfirm = bOverwriteConfirm;
   }

   public String getCopyDirectory()
   {
      return m_copyDirectory;
   }

   public void setCopyDirectory(String copyDirectory)
   {
      m_copyDirectory = copyDirectory;
   }

   public String getMoveDirectory()
   {
      return m_moveDirectory;
   }

   public void setMoveDirectory(String moveDirectory)
   {
      m_moveDirectory = moveDirectory;
   }

   public Color getImgViewBackColor()
   {
      return m_imgViewBackColor;
   }

   public void setImgViewBackColor(Color imgViewBackColor)
   {
      m_imgViewBackColor = imgViewBackColor;
   }

   public boolean getCallGcAfterCacheOp()
   {
      return m_bCallGcAfterCacheOp;
   }

   public boolean getCallGcInSetJpg()
   {
      return m_bCallGcInSetJpg;
   }

   public int getSlideShowTimer()
   {
      return m_slideShowTimer;
   }

   public void setSlideShowTimer(int slideShowTimer)
   {
      m_slideShowTimer = slideShowTimer;
   }

   public boolean getSlideShowLoop()
   {
      return m_bSlideShowLoop;
   }

   public void setSlideShowLoop(boolean bSlideShowLoop)
   {
      m_bSlideShowLoop = bSlideShowLoop;
   }

   public int getSlideShowDirection()
   {
      return m_slideShowDirection;
   }

   public void setSlideShowDirection(int slideShowDirection)
   {
      m_slideShowDirection = slideShowDirection;
   }

   public boolean isToolTipBold()
   {
      return m_bToolTipBold;
   }

   public void setToolTipBold(boolean bToolTipBold)
   {
      m_bToolTipBold = bToolTipBold;
   }

   public boolean isToolTipTable()
   {
      return m_bToolTipTable;
   }

   public void setToolTipTable(boolean bToolTipTable)
   {
      m_bToolTipTable = bToolTipTable;
   }

   public int getToolTipDismissDelay()
   {
      return m_toolTipDismissDelay;
   }

   public void setToolTipDismissDelay(int toolTipDismissDelay)
   {
      m_toolTipDismissDelay = toolTipDismissDelay;
   }

   public boolean isExportJpegOptimizedHufTable()
   {
      return m_bExportJpegOptimizedHufTable;
   }

   public void setExportJpegOptimizedHufTable(boolean bExportJpegOptimizedHufTable)
   {
      m_bExportJpegOptimizedHufTable = bExportJpegOptimizedHufTable;
   }

   public float getExportQuality()
   {
      return m_exportQuality;
   }

   public void setExportQuality(float exportQuality)
   {
      m_exportQuality = exportQuality;
   }

   public float getExportScaleFactor()
   {
      return m_exportScaleFactor;
   }

   public void setExportScaleFactor(float exportScaleFactor)
   {
      m_exportScaleFactor = exportScaleFactor;
   }

   public String getExportDirectory()
   {
      return m_exportDirectory;
   }

   public void setExportDirectory(String exportDirectory)
   {
      m_exportDirectory = exportDirectory;
   }

   public String getExportMimeType()
   {
      return m_exportMimeType;
   }

   public void setExportMimeType(String exportMimeType)
   {
      m_exportMimeType = exportMimeType;
   }

   public boolean getUseFullScreenMode()
   {
      return m_bUseFullScreenMode;
   }

   public void setUseFullScreenMode(boolean bUseFullScreenMode)
   {
      m_bUseFullScreenMode = bUseFullScreenMode;
   }

   public int getFullScreenPageSize()
   {
      return m_fullScreenPageSize;
   }

   public void setFullScreenPageSize(int fullScreenPageSize)
   {
      m_fullScreenPageSize = fullScreenPageSize;
   }

   public boolean getBatchRecursive()
   {
      return m_bBatchRecursive;
   }

   public void setBatchRecursive(boolean bBatchRecursive)
   {
      m_bBatchRecursive = bBatchRecursive;
   }

   public int getBatchSrcFormats()
   {
      return m_batchSrcFormats;
   }

   public void setBatchSrcFormats(int batchSrcFormats)
   {
      m_batchSrcFormats = batchSrcFormats;
   }

   public int getBatchTargetFormat()
   {
      return m_batchTargetFormat;
   }

   public void setBatchTargetFormat(int batchTargetFormat)
   {
      m_batchTargetFormat = batchTargetFormat;
   }

   public boolean getBatchJpgOptHuf()
   {
      return m_bBatchJpgOptHuf;
   }

   public void setBatchJpgOptHuf(boolean bBatchJpgOptHuf)
   {
      m_bBatchJpgOptHuf = bBatchJpgOptHuf;
   }

   public float getBatchJpgQuality()
   {
      return m_batchJpgQuality;
   }

   public void setBatchJpgQuality(float batchJpgQuality)
   {
      m_batchJpgQuality = batchJpgQuality;
   }

   public float getBatchScale()
   {
      return m_batchScale;
   }

   public void setBatchScale(float batchScale)
   {
      m_batchScale = batchScale;
   }

   private void createDummy(String fileName)
   {
      Properties prop = new Properties();
      FileOutputStream fos = null;

      try
      {
         fos = new FileOutputStream(fileName);
         prop.store(fos, COMMENT);
      }
      catch (@SuppressWarnings("unused") IOException e)
      {
         // do nothing
      }
      finally
      {
         try
         {
            if (fos != null)
            {
               fos.close();
            }
         }
         catch (@SuppressWarnings("unused") IOException e)
         {
            // do nothing
         }
      }
   }

   /**
    * Writes every field under its key, overwriting values already in prop. Each list is joined
    * with the separator that doLoad splits on, so a save followed by a load gives back the same
    * values. The getSize clamp is not applied here; m_size is written as it stands.
    */
   @Override
   public void doSave(Properties prop)
   {
      //save Cols as comma seperated value e.g. 1,2,3,4,5
      StringBuilder tmp = new StringBuilder();

      // Join pattern used for each list: a separator goes before every item except the first,
      // judged by whether the builder is still empty. Example: {0, 16, 12} becomes "0,16,12".
      for (short item : m_cols)
      {
         if (tmp.length() != 0)
         {
            tmp.append(",");
         }
         tmp.append(Short.toString(item));
      }
      prop.setProperty(COLS, tmp.toString());

      //save ColWIDTH
      tmp = new StringBuilder();
      for (int item : m_colWidth)
      {
         if (tmp.length() != 0)
         {
            tmp.append(",");
         }
         tmp.append(Integer.toString(item));
      }
      prop.setProperty(COLWIDTH, tmp.toString());

      //save SortCol / SortUp
      StringBuilder tmp2 = new StringBuilder();
      // SortCol and SortUp are built in one loop so that entry i in both strings belongs to the
      // same sort level, which is how doLoad pairs them by index.
      tmp = new StringBuilder();
      for (JTableColSortData item : m_sortData)
      {
         if (tmp.length() != 0)
         {
            tmp.append(",");
         }
         tmp.append(Integer.toString(item.getSortCol()));

         if (tmp2.length() != 0)
         {
            tmp2.append(",");
         }
         tmp2.append(Boolean.toString(item.getSortUp()));
      }
      // Writing SortDeep from the array length keeps it equal to the number of SortCol entries
      // written just above.
      prop.setProperty(SORTCOL, tmp.toString());
      prop.setProperty(SORTUP, tmp2.toString());
      prop.setProperty(SORTDEEP, Integer.toString(m_sortData.length));

      //save ImgDisplayTimer
      prop.setProperty(IMGDISPLAYTIMER, Integer.toString(m_imgDisplayTimer));

      //save FillListTimer
      prop.setProperty(FILLLISTTIMER, Integer.toString(m_fillListTimer));

      //save m_jpgExtensions
      tmp = new StringBuilder();
      // Joined with "|" because doLoad splits this value on the regex "\\|"; a comma here would
      // leave one unsplit extension.
      for (String item : m_jpgExtensions)
      {
         if (tmp.length() != 0)
         {
            tmp.append("|");
         }
         tmp.append(item);
      }
      prop.setProperty(JPGEXTENSIONS, tmp.toString());

      //save m_homeDir (null is saved as an empty value)
      tmp = new StringBuilder();
      // A null m_homeDir is written as an empty string, and doLoad turns an empty HomeDir back
      // into null, so null survives a save and load.
      if (m_homeDir != null)
      {
         for (String item : m_homeDir)
         {
            if (tmp.length() != 0)
            {
               tmp.append("|");
            }
            tmp.append(item);
         }
      }
      // An empty value is written rather than removing the key; a missing key would make doLoad
      // use user.home instead of null.
      prop.setProperty(HOMEDIR, tmp.toString());

      //save ToolTipTags as comma seperated value
      tmp = new StringBuilder();

      // Written back in array order, so a slot left at 0 after a failed parse is saved as 0.
      for (int item : m_toolTipTags)
      {
         if (tmp.length() != 0)
         {
            tmp.append(",");
         }
         tmp.append(Integer.toString(item));
      }
      prop.setProperty(TOOLTIPTAGS, tmp.toString());

      //save SizeW
      prop.setProperty(SIZE_W, new Integer((int) m_size.getWidth()).toString());

      //save SizeH
      prop.setProperty(SIZE_H, new Integer((int) m_size.getHeight()).toString());

      //save Extended State
      prop.setProperty(EXTENDEDSTATE, new Integer(m_extendedState).toString());

      //save Location X
      prop.setProperty(LOCATION_X, new Integer((int) m_location.getX()).toString());

      //save Location Y
      prop.setProperty(LOCATION_Y, new Integer((int) m_location.getY()).toString());

      //save DisplayAllImages
      prop.setProperty(DISPLAYALLIMAGES, Boolean.toString(m_bDisplayAllImages));

      //save SaveImage
      prop.setProperty(SAVEIMAGE, Integer.toString(m_saveImage));

      //save ImgCacheSize
      prop.setProperty(IMGCACHESIZE, Integer.toString(m_imgCacheSize));

      //save ImgUsePreload
      prop.setProperty(IMGUSEPRELOAD, Boolean.toString(m_bImgUsePreload));

      //save VertResizeWeight
      prop.setProperty(VERTRESIZEWEIGHT, Float.toString(m_vertResizeWeight));

      //save HorResizeWeight
      prop.setProperty(HORRESIZEWEIGHT, Float.toString(m_horResizeWeight));

      //save VertDividerLocation
      prop.setProperty(VERTDIVIDERLOCATION, Double.toString(m_vertDividerLocation));

      //save HorDividerLocation
      prop.setProperty(HORDIVIDERLOCATION, Double.toString(m_horDividerLocation));

      //save Interpolation (0 = nearest neighbor, 1 = bilinear, 2 = bicubic)
      int setting = 0;
      // Compares by equals against the RenderingHints constants. Nearest neighbor, or any other
      // object, leaves setting at 0, which doLoad's else branch turns back into nearest neighbor.
      if (m_interpolation.equals(RenderingHints.VALUE_INTERPOLATION_BILINEAR))
      {
         setting = 1;
      }
      else if (m_interpolation.equals(RenderingHints.VALUE_INTERPOLATION_BICUBIC))
      {
         setting = 2;
      }
      // Stored as the digit only; doLoad maps it back through its own if-chain.
      prop.setProperty(INTERPOLATION, Integer.toString(setting));

      //save ZoomDelta
      prop.setProperty(ZOOMDELTA, Float.toString(m_zoomDelta));

      //save ImgScrollDelta
      prop.setProperty(IMGSCROLLDELTA, Integer.toString(m_imgScrollDelta));

      //save DelConfirm
      prop.setProperty(DELCONFIRM, Boolean.toString(m_bDelConfirm));

      //save OverwriteConfirm
      prop.setProperty(OVERWRITECONFIRM, Boolean.toString(m_bOverwriteConfirm));

      //save CopyDirectory
      prop.setProperty(COPYDIRECTORY, m_copyDirectory);

      //save MoveDirectory
      prop.setProperty(MOVEDIRECTORY, m_moveDirectory);

      //save ImgViewBackColor
      prop.setProperty(IMGVIEWBACKCOLOR, Integer.toString(m_imgViewBackColor.getRGB()));

      //save CallGcAfterCacheOp
      prop.setProperty(CALLGCAFTERCACHEOP, Boolean.toString(m_bCallGcAfterCacheOp));

      //save CallGcInSetJpg
      prop.setProperty(CALLGCINSETJPG, Boolean.toString(m_bCallGcInSetJpg));

      //save m_slideShowTimer
      prop.setProperty(SLIDESHOWTIMER, Integer.toString(m_slideShowTimer));

      //save m_bSlideShowLoop
      prop.setProperty(SLIDESHOWLOOP, Boolean.toString(m_bSlideShowLoop));

      //save m_slideShowDirection
      prop.setProperty(SLIDESHOWDIRECTION, Integer.toString(m_slideShowDirection));

      //save m_bToolTipBold
      prop.setProperty(TOOLTIPBOLD, Boolean.toString(m_bToolTipBold));

      //save m_bToolTipTable
      prop.setProperty(TOOLTIPTABLE, Boolean.toString(m_bToolTipTable));

      //save m_toolTipDismissDelay
      prop.setProperty(TOOLTIPDISMISSDELAY, Integer.toString(m_toolTipDismissDelay));

      //save m_bExportJpegOptimizedHufTable
      prop.setProperty(EXPORTJPEGOPTIMIZEDHUFTABLE, Boolean.toString(m_bExportJpegOptimizedHufTable));

      //save m_exportQuality
      prop.setProperty(EXPORTQUALITY, Float.toString(m_exportQuality));

      //save m_exportScaleFactor
      prop.setProperty(EXPORTSCALEFACTOR, Float.toString(m_exportScaleFactor));

      //save m_exportDirectory
      prop.setProperty(EXPORTDIRECTORY, m_exportDirectory);

      //save m_exportMimeType
      prop.setProperty(EXPORTMIMETYPE, m_exportMimeType);

      //save m_bUseFullScreenMode
      prop.setProperty(USEFULLSCREENMODE, Boolean.toString(m_bUseFullScreenMode));

      //save m_fullScreenPageSize
      prop.setProperty(FULLSCREENPAGESIZE, Integer.toString(m_fullScreenPageSize));

      //save m_bBatchRecursive
      prop.setProperty(BATCHCONVERTRECURSIVE, Boolean.toString(m_bBatchRecursive));

      //save m_batchSrcFormats
      prop.setProperty(BATCHCONVERTSRCFORMATS, Integer.toString(m_batchSrcFormats));

      //save m_batchTargetFormat
      prop.setProperty(BATCHCONVERTTARGETFORMAT, Integer.toString(m_batchTargetFormat));

      //save m_batchJpgQuality
      prop.setProperty(BATCHCONVERTJPGQUALITY, Float.toString(m_batchJpgQuality));

      //save m_bBatchJpgOptHuf
      prop.setProperty(BATCHCONVERTJPGOPTHUF, Boolean.toString(m_bBatchJpgOptHuf));

      //save m_batchScale
      prop.setProperty(BATCHCONVERTSCALE, Float.toString(m_batchScale));
   }

   /**
    * Sets every field from prop, using the matching DEF_ string when a key is absent. Numeric text
    * that does not parse throws NumberFormatException out of this method from the new Integer,
    * Short, Float or Double calls, except in ToolTipTags, which catches it. Boolean values come
    * from new Boolean, so "true" in any letter case gives true and anything else gives false.
    */
   @Override
   public void doLoad(Properties prop)
   {
      // load Cols as comma seperated values e.g. 1,2,3,4,5
      String[] tmp = prop.getProperty(COLS, DEF_COLS).split(",");

      // Array sized from the number of comma-separated parts; items are not trimmed, so a space
      // next to a comma makes the Short parse fail.
      m_cols = new short[tmp.length];
      // count is reused as the write index for each list below and reset to 0 before each one.
      int count = 0;
      for (String item : tmp)
      {
         m_cols[count++] = new Short(item).shortValue();
      }

      //load ColWIDTH
      tmp = prop.getProperty(COLWIDTH, DEF_COLWIDTH).split(",");

      m_colWidth = new int[tmp.length];
      count = 0;
      for (String item : tmp)
      {
         // Same parsing as Cols but into ints; values are not checked against the column count.
         m_colWidth[count++] = new Integer(item).intValue();
      }

      //load SortCol / SortUp
      //create the sort data array with the size of SortDeep
      m_sortData = new JTableColSortData[new Integer(prop.getProperty(SORTDEEP, "5")).intValue()];

      //read the sort entries
      String[] tmpSortCol = prop.getProperty(SORTCOL, "0").split(",");
      // SortUp is read by the same index as SortCol. A SortUp entry is accessed whenever its
      // SortCol entry exists.
      String[] tmpSortUp = prop.getProperty(SORTUP, "true").split(",");

      // The depth comes from SortDeep, default "5", while the entries come from SortCol. Example:
      // depth 5 with SortCol "3,1" and SortUp "false,true" gives (3,false), (1,true), then three
      // (0,true) levels.
      for (int index = 0; index < m_sortData.length; index++)
      {
         // Levels past the stored list are filled the same way setSortDeep fills added levels.
         if (index < tmpSortCol.length)
         {
            // new Boolean parses case-insensitively, so "TRUE" is ascending and any text other
            // than true is descending.
            m_sortData[index] = new JTableColSortData(new Integer(tmpSortCol[index]).intValue(), new Boolean(tmpSortUp[index])
                  .booleanValue());
         }
         else
         {
            m_sortData[index] = new JTableColSortData(0, true);
         }
      }

      //load ImgDisplayTimer
      m_imgDisplayTimer = new Integer(prop.getProperty(IMGDISPLAYTIMER, DEF_IMGDISPLAYTIMER)).intValue();

      //load FillListTimer
      m_fillListTimer = new Integer(prop.getProperty(FILLLISTTIMER, DEF_FILLLISTTIMER)).intValue();

      //load m_jpgExtension
      tmp = prop.getProperty(JPGEXTENSIONS, DEF_JPGEXTENSIONS).split("\\|");

      // Split uses the regex "\\|" because a bare "|" is regex alternation and would split between
      // every character.
      m_jpgExtensions = new String[tmp.length];
      count = 0;
      for (String item : tmp)
      {
         // Lowercased and trimmed so that extensions can be compared against lowercase text
         // regardless of how the file spells them.
         m_jpgExtensions[count++] = (item.toLowerCase().trim());
      }

      //load m_homeDir
      String homeDir = prop.getProperty(HOMEDIR, System.getProperty("user.home"));
      // Three outcomes: key absent gives one entry holding the user.home system property; key
      // present but empty gives null; otherwise the pipe-separated parts. The empty check is
      // needed because splitting "" would give a one-element array holding "".
      if (homeDir.length() != 0)
      {
         // Example: "a|b" splits into {"a", "b"}. Trailing empty parts are dropped by
         // String.split, so "a|" gives {"a"}, while the array is still sized from the split
         // result.
         tmp = homeDir.split("\\|");

         m_homeDir = new String[tmp.length];
         count = 0;
         for (String item : tmp)
         {
            m_homeDir[count++] = item;
         }
      }
      else
      {
         // Set explicitly so a second load with an empty value clears directories left from an
         // earlier load.
         m_homeDir = null;
      }

      //load ToolTipTags
      tmp = prop.getProperty(TOOLTIPTAGS, DEF_TOOLTIPTAGS).split(",");

      // The array is sized before parsing, so a failed item does not shorten it. Slots from the
      // failed item onward stay 0.
      m_toolTipTags = new int[tmp.length];
      count = 0;
      try
      {
         for (String item : tmp)
         {
            // The index is incremented before the parse runs, so when the parse throws, that slot
            // and every later slot stay 0 while earlier slots keep their values.
            m_toolTipTags[count++] = new Integer(item.trim()).intValue();
         }
      }
      catch (NumberFormatException e)
      {
         // With assertions enabled a bad tag raises AssertionError; with them disabled loading
         // continues with the partly filled array.
         assert false;
      }

      // load SizeW, SizeH
      m_size = new Dimension(new Integer(prop.getProperty(SIZE_W, DEF_SIZE_W)).intValue(), new Integer(prop.getProperty(SIZE_H,
            DEF_SIZE_H)).intValue());

      // read Extended State
      m_extendedState = new Integer(prop.getProperty(EXTENDEDSTATE, DEF_EXTENDEDSTATE)).intValue();

      // read Location X,Y
      m_location = new Point(new Integer(prop.getProperty(LOCATION_X, DEF_LOCATION_X)).intValue(), new Integer(prop.getProperty(
            LOCATION_Y, DEF_LOCATION_Y)).intValue());

      // read DisplayAllImages
      m_bDisplayAllImages = new Boolean(prop.getProperty(DISPLAYALLIMAGES, DEF_DISPLAYALLIMAGES)).booleanValue();

      // read SaveImage
      m_saveImage = new Integer(prop.getProperty(SAVEIMAGE, DEF_SAVEIMAGE)).intValue();

      // read ImgCacheSize
      m_imgCacheSize = new Integer(prop.getProperty(IMGCACHESIZE, DEF_IMGCACHESIZE)).intValue();

      // read ImgUsePreload
      m_bImgUsePreload = new Boolean(prop.getProperty(IMGUSEPRELOAD, DEF_IMGUSEPRELOAD)).booleanValue();

      // read VertResizeWeight
      m_vertResizeWeight = new Float(prop.getProperty(VERTRESIZEWEIGHT, DEF_VERTRESIZEWEIGHT)).floatValue();

      // read HorResizeWeight
      m_horResizeWeight = new Float(prop.getProperty(HORRESIZEWEIGHT, DEF_HORRESIZEWEIGHT)).floatValue();

      // read VertDividerLocation
      m_vertDividerLocation = new Double(prop.getProperty(VERTDIVIDERLOCATION, DEF_VERTDIVIDERLOCATION)).doubleValue();

      // read HorDividerLocation
      m_horDividerLocation = new Double(prop.getProperty(HORDIVIDERLOCATION, DEF_HORDIVIDERLOCATION)).doubleValue();

      // read Interpolation (1 = bilinear, 2 = bicubic, otherwise nearest neighbor)
      int setting = new Integer(prop.getProperty(INTERPOLATION, DEF_INTERPOLATION)).intValue();
      // Example: a stored "2" selects bicubic, and "0", "7" or "-1" all fall through to nearest
      // neighbor.
      if (setting == 1)
      {
         m_interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
      }
      else if (setting == 2)
      {
         m_interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
      }
      else
      {
         // Nearest neighbor is the fallback for every value other than 1 and 2, matching the 0
         // that doSave writes for it.
         m_interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
      }

      // read ZoomDelta
      m_zoomDelta = new Float(prop.getProperty(ZOOMDELTA, DEF_ZOOMDELTA)).floatValue();

      // read ImgScrollDelta
      m_imgScrollDelta = new Integer(prop.getProperty(IMGSCROLLDELTA, DEF_IMGSCROLLDELTA)).intValue();

      // read DelConfirm
      m_bDelConfirm = new Boolean(prop.getProperty(DELCONFIRM, DEF_DELCONFIRM)).booleanValue();

      // read OverwriteConfirm
      m_bOverwriteConfirm = new Boolean(prop.getProperty(OVERWRITECONFIRM, DEF_OVERWRITECONFIRM)).booleanValue();

      // read CopyDirectory
      m_copyDirectory = prop.getProperty(COPYDIRECTORY, DEF_COPYDIRECTORY);

      // read MoveDirectory
      m_moveDirectory = prop.getProperty(MOVEDIRECTORY, DEF_MOVEDIRECTORY);

      // parseInt accepts the negative values that getRGB produces when the alpha bits are set, as
      // they are for any opaque colour.
      int ibc = Integer.parseInt(prop.getProperty(IMGVIEWBACKCOLOR, DEF_IMGVIEWBACKCOLOR));
      // new Color(int) takes only the RGB bits and makes the colour fully opaque, so any alpha in
      // the saved value is not restored.
      m_imgViewBackColor = new Color(ibc);

      // read CallGcAfterCacheOp
      m_bCallGcAfterCacheOp = new Boolean(prop.getProperty(CALLGCAFTERCACHEOP, DEF_CALLGCAFTERCACHEOP)).booleanValue();

      // read CallGcInSetJpg
      m_bCallGcInSetJpg = new Boolean(prop.getProperty(CALLGCINSETJPG, DEF_CALLGCINSETJPG)).booleanValue();

      // read m_slideShowTimer
      m_slideShowTimer = new Integer(prop.getProperty(SLIDESHOWTIMER, DEF_SLIDESHOWTIMER)).intValue();

      // read m_bSlideShowLoop
      m_bSlideShowLoop = new Boolean(prop.getProperty(SLIDESHOWLOOP, DEF_SLIDESHOWLOOP)).booleanValue();

      // read m_slideShowDirection
      m_slideShowDirection = new Integer(prop.getProperty(SLIDESHOWDIRECTION, DEF_SLIDESHOWDIRECTION)).intValue();

      // read m_bToolTipBold
      m_bToolTipBold = new Boolean(prop.getProperty(TOOLTIPBOLD, DEF_TOOLTIPBOLD)).booleanValue();

      // read m_bToolTipTable
      m_bToolTipTable = new Boolean(prop.getProperty(TOOLTIPTABLE, DEF_TOOLTIPTABLE)).booleanValue();

      // read m_toolTipDismissDelay
      m_toolTipDismissDelay = new Integer(prop.getProperty(TOOLTIPDISMISSDELAY, DEF_TOOLTIPDISMISSDELAY)).intValue();

      // read m_bExportJpegOptimizedHufTable
      m_bExportJpegOptimizedHufTable = new Boolean(prop.getProperty(EXPORTJPEGOPTIMIZEDHUFTABLE, DEF_EXPORTJPEGOPTIMIZEDHUFTABLE)).booleanValue();

      // read m_exportQuality
      m_exportQuality = new Float(prop.getProperty(EXPORTQUALITY, DEF_EXPORTQUALITY)).floatValue();

      // read m_exportScaleFactor
      m_exportScaleFactor = new Float(prop.getProperty(EXPORTSCALEFACTOR, DEF_EXPORTSCALEFACTOR)).floatValue();

      // read m_exportDirectory
      m_exportDirectory = prop.getProperty(EXPORTDIRECTORY, DEF_EXPORTDIRECTORY);

      // read m_exportMimeType
      m_exportMimeType = prop.getProperty(EXPORTMIMETYPE, DEF_EXPORTMIMETYPE);

      // read m_bUseFullScreenMode
      m_bUseFullScreenMode = new Boolean(prop.getProperty(USEFULLSCREENMODE, DEF_USEFULLSCREENMODE)).booleanValue();

      // read m_fullScreenPageSize
      m_fullScreenPageSize = new Integer(prop.getProperty(FULLSCREENPAGESIZE, DEF_FULLSCREENPAGESIZE)).intValue();

      // read m_batchSrcFormats
      m_batchSrcFormats = new Integer(prop.getProperty(BATCHCONVERTSRCFORMATS, DEF_BATCHCONVERTSRCFORMATS)).intValue();

      // read m_bBatchRecursive
      m_bBatchRecursive = new Boolean(prop.getProperty(BATCHCONVERTRECURSIVE, DEF_BATCHCONVERTRECURSIVE)).booleanValue();

      // read m_batchTargetFormat
      m_batchTargetFormat = new Integer(prop.getProperty(BATCHCONVERTTARGETFORMAT, DEF_BATCHCONVERTTARGETFORMAT)).intValue();

      // read m_batchJpgQuality
      m_batchJpgQuality = new Float(prop.getProperty(BATCHCONVERTJPGQUALITY, DEF_BATCHCONVERTJPGQUALITY)).floatValue();

      // read m_bBatchJpgOptHuf
      m_bBatchJpgOptHuf = new Boolean(prop.getProperty(BATCHCONVERTJPGOPTHUF, DEF_BATCHCONVERTJPGOPTHUF)).booleanValue();

      // read m_batchScale
      m_batchScale = new Float(prop.getProperty(BATCHCONVERTSCALE, DEF_BATCHCONVERTSCALE)).floatValue();
   }

}
