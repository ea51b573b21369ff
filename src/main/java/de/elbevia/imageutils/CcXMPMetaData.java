/*
 * Keeps an image's XMP metadata in an Adobe XMP core `XMPMeta` object, offers typed getters and
 * setters for common Dublin Core, XMP, EXIF, TIFF and application properties, and writes the
 * result as a JPEG APP1 segment or a byte buffer. Subjects (keywords) and person names are edited
 * in two in-memory ordered sets rather than directly in the XMP tree. The sets are loaded lazily
 * from `dc:subject` and from the Microsoft and metadata-working-group region structures on first
 * use. They are written back only when `getXmpMeta` runs, which `writeJpegSegment` and
 * `serializeXmpToBuffer` both call first. So set edits become visible in the XMP only after one of
 * those calls, and a caller must go through them rather than read the tree earlier.
 */
package de.elbevia.imageutils;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;
import com.adobe.internal.xmp.options.PropertyOptions;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.adobe.internal.xmp.properties.XMPProperty;

import de.elbevia.picapport.PicApportUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Microsoft's interpretation of people tagging on the basis of an XMP 
 * structure containing the following :
 *
 * <MP:RegionInfo>
 *   <rdf:Description>
 *     <MP:DateRegionsLastChanged>2006-08-14T14:17:20-07:00</MP:DateRegionsLastChanged>
 *     <MP:Regions rdf:parseType="Resource">
 *       <rdf:Bag>
 *         <rdf:li rdf:parseType="Resource">
 *           <MPReg:Rectangle>0.488932, 0.30728, 0.100746, 0.11756</MPReg:Rectangle>
 *           <MPReg:PersonDisplayName>Person A</MPReg:PersonDisplayName>
 *         </rdf:li>
 *         <rdf:li rdf:parseType="Resource">
 *           <MPReg:PersonEmailDigest>...</MPReg:PersonEmailDigest>
 *           <MPReg:Rectangle>0.622468, 0.303868, 0.153527, 0.179195</MPReg:Rectangle>
 *           <MPReg:PersonDisplayName>Person B</MPReg:PersonDisplayName>
 *           <MPReg:PersonLiveIdCID>...</MPReg:PersonLiveIdCID>
 *         </rdf:li>
 *       </rdf:Bag>
 *      </MP:Regions>
 *    </rdf:Description>
 *  </MP:RegionInfo>
 *
 *
 * Microsoft's interpretation of tags ("subjects") on the basis of an XMP 
 * structure containing the following :
 *
 * <dc:subject>
 *   <rdf:Bag>
 *     <rdf:li>Winter</rdf:li>
 *     <rdf:li>Musick;Montserrat</rdf:li>
 *     <rdf:li>2006</rdf:li>
 *   </rdf:Bag>
 * </dc:subject>
 * <MicrosoftPhoto:LastKeywordXMP>
 *   <rdf:Bag>
 *     <rdf:li>Winter</rdf:li>
 *     <rdf:li>Musick;Montserrat</rdf:li>
 *     <rdf:li>2006</rdf:li>
 *   </rdf:Bag>
 * </MicrosoftPhoto:LastKeywordXMP>-->
 * <MicrosoftPhoto:LastKeywordIPTC>
 *   <rdf:Bag>
 *     <rdf:li>Winter</rdf:li>
 *     <rdf:li>Musick;Montserrat</rdf:li>
 *     <rdf:li>2006</rdf:li>
 *   </rdf:Bag>
 * </MicrosoftPhoto:LastKeywordIPTC>
 * <Iptc4xmpExt:PersonInImage>Person A</Iptc4xmpExt:PersonInImage>
 * <Iptc4xmpExt:PersonInImage>Person B</Iptc4xmpExt:PersonInImage>
 */
public class CcXMPMetaData implements CcJpegFile.SegmentProxy
{

  static public final String SCHEMA_NAMESPACE_DUBLIN_CORE_1_1            = "http://purl.org/dc/elements/1.1/";
  static public final String SCHEMA_NAMESPACE_ADOBE_XAP_1_0              = "http://ns.adobe.com/xap/1.0/";
  static public final String SCHEMA_NAMESPACE_EXIF_1_0                   = "http://ns.adobe.com/exif/1.0/";
  static public final String SCHEMA_NAMESPACE_TIFF_1_0                   = "http://ns.adobe.com/tiff/1.0/";
  static public final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0       = "http://ns.microsoft.com/photo/1.0/";
  /**
   * Same URI as the Microsoft photo 1.0 namespace but without the trailing slash; the last-keyword
   * code checks and deletes properties under both spellings so either form found in a file gets
   * replaced.
   */
  static public final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0_1_     = "http://ns.microsoft.com/photo/1.0";
  static public final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2       = "http://ns.microsoft.com/photo/1.2/";
  static public final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION_INFO = "http://ns.microsoft.com/photo/1.2/t/RegionInfo#";
  static public final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION      = "http://ns.microsoft.com/photo/1.2/t/Region#";
  static public final String SCHEMA_NAMESPACE_IPTC_STD_IPTCXMPEXT_2008   = "http://iptc.org/std/Iptc4xmpExt/2008-02-29/";
  static public final String SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS = "http://www.metadataworkinggroup.com/schemas/regions/";
  static public final String SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0         = "http://ns.elbevia.de/picapport/1.0/";
	
  /**
   * Never null after construction; every property getter and setter reads or changes this tree
   * directly, while subject and person edits reach it only through `writeSetsToXmp`.
   */
  private XMPMeta xmp = null;

  /**
   * Indices into `sets`; both constants are used only to pick one of the two sets.
   */
  private static final int SET_ID_SUBJECTS = 0;
  private static final int SET_ID_PERSONS = 1;
  /**
   * Stays null until the first subject or person access calls `assureSets`; while it is null,
   * `writeSetsToXmp` leaves the tree's keyword and region properties untouched.
   */
  private Set<String>[] sets = null;
  /**
   * When true, an empty subject set still causes `dc:subject` and any Microsoft last-keyword
   * arrays to be deleted on write; when false, an empty set leaves them as they are.
   */
  private boolean removeEmptySubjects = false;
  private boolean removeEmptyPersons = false;
  /**
   * Created together with `sets` and keyed by display name, so it keeps the rectangle and identity
   * fields of Microsoft regions that already exist, and they can be written back unchanged on
   * rewrite.
   */
  private Map<String, MicrosoftPersonAttr> msPersons = null;

  public CcXMPMetaData() throws XMPException
  {
    this( null );
  }

  public CcXMPMetaData(XMPMeta _xmp) throws XMPException
  {
    // A null argument gives an empty metadata tree, so the no-argument constructor always starts
    // from scratch.
    if (_xmp==null) _xmp = XMPMetaFactory.create();
    this.xmp = _xmp;
    // Prefixes are registered in the library's global registry on every construction; `assureSets`
    // and `writePersonsToXmp` later read the `mwg-rs` prefix back from that registry to build
    // paths.
    XMPSchemaRegistry reg = XMPMetaFactory.getSchemaRegistry();
    reg.registerNamespace(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0, "MicrosoftPhoto");
    reg.registerNamespace(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP");
    reg.registerNamespace(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION_INFO, "MPRI");
    reg.registerNamespace(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION, "MPReg");
    reg.registerNamespace(SCHEMA_NAMESPACE_IPTC_STD_IPTCXMPEXT_2008, "Iptc4xmpExt");
    reg.registerNamespace(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, "mwg-rs");
    reg.registerNamespace(SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0, "picapport");
  }

  /**
 * write XMP data to specified stream
   * @param outputStream
   * @throws IOException
   * @throws XMPException 
   */
  @Override
  public void writeJpegSegment( BufferedOutputStream outputStream ) throws IOException, XMPException
  {
    XMPMeta m = getXmpMeta();

    // The first attempt uses a one-space indent for readable output.
    byte[] xmpBuffer = XMPMetaFactory.serializeToBuffer( m , new SerializeOptions().setIndent( " " ) );  
    // The threshold is 0xffff - 0x21 = 65502 bytes; a larger indented buffer is serialized again
    // with no indent and padding of 1 to shrink it, and the smaller result is not checked against
    // the limit again.
    if ( xmpBuffer.length > 0xffff - 0x21 )
    {
      xmpBuffer = XMPMetaFactory.serializeToBuffer( m , new SerializeOptions().setIndent( "" ).setPadding(1) );
    }
    
    // Marker 0xE1 makes this an APP1 segment, and the XAP namespace string is passed as the
    // segment's identifier.
    CcJpegFile.writeAPPSegment( outputStream, 0xE1, SCHEMA_NAMESPACE_ADOBE_XAP_1_0, xmpBuffer );
  }

  /**
   * serializes XMP properties to XMP
   * @return XMP data
   * @throws XMPException 
   */
  public byte[] serializeXmpToBuffer() throws XMPException
  {
    XMPMeta m = getXmpMeta();
    byte[] xmpBuffer = XMPMetaFactory.serializeToBuffer( m , new SerializeOptions().setIndent( " " ) );
    return xmpBuffer;
  }

  /**
   * returns underlying xmp object
   * given property sets are written to the xmp object before);
   * @return XMP data
   */
  public XMPMeta getXmpMeta() throws XMPException
  {
    // Flushes any loaded subject and person sets into the tree first, so callers always get a tree
    // that includes the pending set edits.
    writeSetsToXmp();
    return xmp;
  }
  
  public void setRemoveEmptySubjects(boolean removeEmptySubjects)
  {
    this.removeEmptySubjects = removeEmptySubjects;
  }
  
  public void setRemoveEmptyPersons(boolean removeEmptyPersons)
  {
    this.removeEmptyPersons = removeEmptyPersons;
  }
  
  public void setXmpProperty(String namespace, String propertyPath, String propertyValue) throws XMPException
  {
    // A null value deletes the property instead of writing an empty one.
    if (propertyValue==null)
    {
      xmp.deleteProperty( namespace, propertyPath );
      return;
    }
    // Tries the value as the `x-default` entry of a language alternative first; if the path cannot
    // hold localized text, the library throws and the plain setter is used.
    try //localized text is favorite
    {
      xmp.setLocalizedText( namespace, propertyPath, null, "x-default", propertyValue );
    }
    catch (XMPException e1) //fallback for errorneous property paths
    {
      // Only this fallback trims the value; the localized branch stores it as given.
      xmp.setProperty( namespace, propertyPath, normalize(propertyValue) );
    }
  }
  
  public String getXmpProperty(String namespace, String propertyPath) throws XMPException
  {
    String value = null; 
    try //localized text is favorite
    {
      // Reads the `x-default` language entry; a missing property gives null, not an exception.
      XMPProperty lt = xmp.getLocalizedText( namespace, propertyPath, null, "x-default" );
      if ( lt != null )
        value = lt.getValue().toString();
    }
    catch (XMPException e1) //fallback for errorneous property paths
    {
      // The plain string read is reached only when the localized read throws.
      value = xmp.getPropertyString(namespace, propertyPath);
    }
    // Trimming and mapping blanks to null means `"  "` and a missing property both come back as
    // null.
    if (value!=null) value = normalize(value);
    return value;
  }
  
  public void setXmpPropertyStringNotLocalised(String namespace, String propertyPath, String propertyValue) throws XMPException
  {
    // Normalizing first means a blank or whitespace-only value deletes the property, just like
    // null.
    propertyValue = normalize(propertyValue);
    if (propertyValue==null)
    {
      xmp.deleteProperty( namespace, propertyPath );
      return;
    }
    else
    {
      xmp.setProperty( namespace, propertyPath, propertyValue );
    }
  }  

  public void setXmpPropertyInteger(String namespace, String propertyPath, Integer propertyValue) throws XMPException
  {
    if (propertyValue==null)
    {
      xmp.deleteProperty( namespace, propertyPath );
      return;
    }
    else
    {
      xmp.setPropertyInteger(namespace, propertyPath, propertyValue );
    }
  }  

  public Integer getXmpPropertyInteger(String namespace, String propertyPath) throws XMPException
  {
    // May return null when the property is absent; the conversion from the stored string is left
    // to the library.
    return xmp.getPropertyInteger(namespace, propertyPath );
  }  

  
  
  public String getTitle() throws XMPException
  {
    return getXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1,   "dc:title");
  }

  public String getPicApportPhotoId() throws XMPException
  {
    return getXmpProperty(SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0,   "picapport:PhotoID");
  }
  
  public String getDescription() throws XMPException
  {
    return getXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1,   "dc:description");
  }

  public String getCreator() throws XMPException
  {
    return getXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1,   "dc:creator");
  }

  public String getCreationDate() throws XMPException
  {
    return getXmpProperty(SCHEMA_NAMESPACE_ADOBE_XAP_1_0,     "xmp:CreateDate");
  }

  public Integer getRating() throws XMPException
  {
    return getXmpPropertyInteger(SCHEMA_NAMESPACE_ADOBE_XAP_1_0,     "xmp:Rating");
  }

  public void setTitle( String _title ) throws XMPException
  {
    setXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1,   "dc:title",        _title);
  }

  public void setDescription( String  _description ) throws XMPException
  {
    setXmpProperty( SCHEMA_NAMESPACE_DUBLIN_CORE_1_1,   "dc:description",  _description);
  }

  public void setCreator( String _creator ) throws XMPException
  {
    setXmpProperty( SCHEMA_NAMESPACE_DUBLIN_CORE_1_1,   "dc:creator",        _creator);
  }

  public void setIsoSpeedRating( int isoSpeed ) throws XMPException
  {
    // The int is turned into its decimal text, e.g. 200 becomes "200", and stored through the
    // string variant.
    setIsoSpeed( "" + isoSpeed );
  }
  
  public void setIsoSpeed( String isoSpeed ) throws XMPException
  {
    // Deleting first ensures the array ends up with exactly one item instead of gaining one more
    // on each call.
    xmp.deleteProperty( SCHEMA_NAMESPACE_EXIF_1_0, "exif:ISOSpeedRatings");
    xmp.appendArrayItem( SCHEMA_NAMESPACE_EXIF_1_0, "exif:ISOSpeedRatings",
                             new PropertyOptions(  PropertyOptions.ARRAY ),
                                                   isoSpeed,
                             new PropertyOptions(  PropertyOptions.NO_OPTIONS 
                                                 )
                           );
  }

  public void setExifApertureValue( String apertureValue ) throws XMPException
  {
    setXmpProperty(SCHEMA_NAMESPACE_EXIF_1_0,   "exif:ApertureValue",   apertureValue);
  }
  
  public void setCreationDate( Calendar cal ) throws XMPException
  {
    String s_cal;
    // Locks the shared formatter object while formatting, so concurrent callers of this method do
    // not use it at the same time.
    synchronized (CcImageMetaDataExtractor.XMP_DATE_FORMAT)
    {
      s_cal = CcImageMetaDataExtractor.XMP_DATE_FORMAT.format( cal.getTime() );
    }
    // The same formatted timestamp is written to both the XMP create date and the EXIF original
    // date so the two stay equal.
    xmp.setProperty(SCHEMA_NAMESPACE_ADOBE_XAP_1_0,       "xmp:CreateDate",         s_cal);
    xmp.setProperty(SCHEMA_NAMESPACE_EXIF_1_0,            "exif:DateTimeOriginal",  s_cal);
  }

  public void setExifLongitude( double longitude ) throws XMPException
  {
    setXmpProperty(SCHEMA_NAMESPACE_EXIF_1_0,   "exif:GPSLongitude",   PicApportUtil.hoursMinutesSecondsFromLongitude(longitude));
  }

  public void setExifLatitude( double latitude ) throws XMPException
  {
    setXmpProperty(SCHEMA_NAMESPACE_EXIF_1_0,   "GPSLatitude",         PicApportUtil.hoursMinutesSecondsFromLatitude(latitude));
  }

  public void setRating( Integer  _rating ) throws XMPException
  {
    if ( _rating == null )
    {
      setXmpPropertyInteger(SCHEMA_NAMESPACE_ADOBE_XAP_1_0,   "Rating",    null);
    }
    else
    {
      // The XMP rating is clamped to -1..5, e.g. 7 is stored as 5 and -3 as -1.
      setXmpPropertyInteger(SCHEMA_NAMESPACE_ADOBE_XAP_1_0,   "Rating",    Math.max( -1, Math.min( 5, _rating ) ) );
    }
    
    //MS has own rating scheme
    if (null != xmp.getProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0, "Rating") )
    {
      // The Microsoft rating is changed only when the file already carries one; it is never added
      // to metadata that lacks it.
      if ( _rating == null )
      {
        setXmpPropertyInteger(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0,   "Rating",    null);
      }
      else
      {
        // Here the range is clamped to 0..5 before mapping, so -1 becomes 0 and maps to 0, while 3
        // maps to 50.
        setXmpPropertyInteger(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0,   "Rating", mapRatingToMicrosoftRating(Math.max( 0, Math.min( 5, _rating ) ) ) );
      }
    }
  }
  
  public void setPicApportPhotoId( String photoId ) throws XMPException
  {
    setXmpPropertyStringNotLocalised(SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0,   "picapport:PhotoID", photoId);
  }

  public void setPicApportData( String dataName, JSONObject json ) throws XMPException
  {
    // Both arguments are required; null fails at once with a `NullPointerException` naming the
    // argument, before the tree is touched.
    if ( dataName == null ) throw new NullPointerException("name");
    if ( json == null ) throw new NullPointerException("json");
    // The JSON text is stored as a plain string under a property named after `dataName`, e.g.
    // `picapport:faces`, and read back as text through `getPicApportData`.
    setXmpPropertyStringNotLocalised(SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0,   "picapport:" + dataName, json.toString());
  }

  public void setPicApportData( String dataName, String dataString ) throws XMPException
  {
    if ( dataName == null ) throw new NullPointerException("name");
    if ( dataString == null ) throw new NullPointerException("text");
    // A blank string passes the null check but is normalized to null downstream, so it deletes the
    // property.
    setXmpPropertyStringNotLocalised(SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0,   "picapport:" + dataName, dataString);
  }

  public String getPicApportData( String dataName ) throws XMPException
  {
    if ( dataName == null ) throw new NullPointerException("name");
    return getXmpProperty(SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0,   "picapport:" + dataName);
  }

  public void removePicApportData( String dataName ) throws XMPException
  {
    if ( dataName == null ) throw new NullPointerException("name");
    // Passing null through the non-localized setter deletes the property.
    setXmpPropertyStringNotLocalised(SCHEMA_NAMESPACE_ELBEVIA_PICAPPORT_1_0,   "picapport:" + dataName, null);
  }

  
  
  public void setMake( String make ) throws XMPException
  {
    setXmpProperty(SCHEMA_NAMESPACE_TIFF_1_0,   "tiff:Make",   make);
  }

  public void setModel( String model ) throws XMPException
  {
    setXmpProperty(SCHEMA_NAMESPACE_TIFF_1_0,   "tiff:Model",   model);
  }

  public void setExposoreTime( String exposure ) throws XMPException
  {
    // A null value leaves both properties unchanged instead of deleting them, unlike the other
    // setters.
    if ( exposure != null )
    {
      // The same value goes into both the XMP and EXIF namespaces.
      setXmpProperty(SCHEMA_NAMESPACE_ADOBE_XAP_1_0,   "xmp:ExposureTime",   exposure);
      setXmpProperty(SCHEMA_NAMESPACE_EXIF_1_0,        "exif:ExposureTime",  exposure);
    }
  }
  
  public void setFocalLength( String focalLength ) throws XMPException
  {
    if ( focalLength != null )
    {
      // The value is written twice, once per namespace, as with the exposure time.
      setXmpProperty(SCHEMA_NAMESPACE_ADOBE_XAP_1_0,   "xmp:FocalLength",   focalLength);
      setXmpProperty(SCHEMA_NAMESPACE_EXIF_1_0,        "exif:FocalLength",  focalLength);
    }
  }
  
  /**
   * Takes `Object` so it can normalize XMP property values as well as strings; the text is trimmed
   * and an empty result becomes null.
   */
  private String normalize(Object s)
  {
    if (s != null)
    {
      String trimmed = s.toString().trim();
      if (trimmed.length() > 0) return trimmed;
    }
    return null;
  }
  
  private void assureSets() throws XMPException
  {
    // Loading runs only once per instance; later calls return at once, so set edits are not
    // overwritten by re-reading the tree.
    if (sets == null) 
    {
      sets = new Set[]{new LinkedHashSet<String>(), new LinkedHashSet<String>()};
      msPersons = new LinkedHashMap<String, MicrosoftPersonAttr>();
      //init dc:subject-set
      if (xmp.doesPropertyExist(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject")) 
      {
        int count = xmp.countArrayItems(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject");
        // XMP array indices are 1-based, so the loop runs from 1 to count inclusive.
        for (int i=1; i<=count; i++)
        {
          // Each subject item goes through the splitting `addToSet`, so an item
          // "Musick;Montserrat" enters the set as two subjects, "Musick" and "Montserrat".
          addToSet(SET_ID_SUBJECTS, xmp.getArrayItem(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject", i).getValue().toString());
        }
      }
      //person tagging
      if (xmp.doesPropertyExist(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions"))
      {
        int count = xmp.countArrayItems(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions");
        for (int i=1; i<=count; i++)
        {
          // Person names from Microsoft regions are not split on separators and are stored
          // untrimmed, but blank names are not added to the set.
          String personName = xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+i+"]/MPReg:PersonDisplayName");
          if (normalize(personName) != null) sets[SET_ID_PERSONS].add(personName);
          MicrosoftPersonAttr mpa = new MicrosoftPersonAttr();
          mpa.rectangle = xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+i+"]/MPReg:Rectangle");
          mpa.personEmailDigest = xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+i+"]/MPReg:PersonEmailDigest");
          mpa.personLiveIdCID = xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+i+"]/MPReg:PersonLiveIdCID");
          // Every region is recorded, including ones whose name was blank; a later region with the
          // same name replaces the attributes of an earlier one.
          msPersons.put(personName, mpa);
        }
      }
      if (xmp.doesPropertyExist(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, "Regions"))
      {
        // The registered prefix is placed straight in front of each step name, which gives paths
        // such as the region list under `Regions`.
        String nsPrefix = XMPMetaFactory.getSchemaRegistry().getNamespacePrefix( SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS );
        String pathRegionList = nsPrefix + "Regions/" + nsPrefix + "RegionList";
        int count = xmp.countArrayItems(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, pathRegionList);
        for (int i=1; i<=count; i++)
        {
          XMPProperty regionType = xmp.getProperty(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, pathRegionList + "[" + i + "]/" + nsPrefix + "Type");
          XMPProperty regionName = xmp.getProperty(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, pathRegionList + "[" + i + "]/" + nsPrefix + "Name");
          // A region counts as a person when it has a non-blank name and either no type or the
          // type "Face" or "Pet"; regions of other types are ignored.
          if ( null != regionName && normalize(regionName.getValue()) != null
               && ( null == regionType || "Face".equals(regionType.getValue()) || "Pet".equals(regionType.getValue()) ) )
            sets[SET_ID_PERSONS].add(regionName.getValue().toString());
        }
      }
    }
  }


  private void writeSetsToXmp() throws XMPException
  {
    // Nothing is written back unless a set accessor has loaded the sets, so an instance used only
    // for plain properties keeps its keywords and regions unchanged.
    if (sets == null) return;
    writeSubjectsToXmp();
    writePersonsToXmp();
  }


  private void writePersonsToXmp() throws XMPException
  {
    // The Microsoft region list is always dropped and rebuilt from `msPersons` and the person set,
    // so its final content depends only on them.
    xmp.deleteProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions");
    if (!sets[SET_ID_PERSONS].isEmpty() || !msPersons.isEmpty())
    {
      // Running 1-based index of the region struct just appended, used to address its fields.
      int count = 1;    
      // Known Microsoft regions come first, in their original order, keeping rectangle and
      // identity fields where they were set.
      for (String personName : msPersons.keySet())
      {
        // Appending with a null value and the STRUCT option creates an empty struct item that the
        // following `setProperty` calls fill in.
        xmp.appendArrayItem( SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions"
                             , new PropertyOptions(  PropertyOptions.ARRAY)
                                                   ,null
                             , new PropertyOptions(
                                                 PropertyOptions.STRUCT)
                            );
        xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+count+"]/MPReg:PersonDisplayName", personName);
        MicrosoftPersonAttr mpa = msPersons.get(personName);
        if (mpa.rectangle != null)
          xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+count+"]/MPReg:Rectangle", mpa.rectangle);
        if (mpa.personEmailDigest != null)
          xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+count+"]/MPReg:PersonEmailDigest", mpa.personEmailDigest);
        if (mpa.personLiveIdCID != null)
          xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+count+"]/MPReg:PersonLiveIdCID", mpa.personLiveIdCID);
        count++;
      }
      // Names added only to the set get a bare region with a display name and no rectangle.
      for (String personName : sets[SET_ID_PERSONS])
      {
        if (!msPersons.containsKey(personName))
        {
          xmp.appendArrayItem( SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions"
                               , new PropertyOptions(  PropertyOptions.ARRAY)
                                                     ,null
                               , new PropertyOptions(
                                                   PropertyOptions.STRUCT)
                              );
          xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions["+count+"]/MPReg:PersonDisplayName", personName);
          count++;
        }
      }
    }
    // `PersonInImage` is rebuilt when there are persons, or cleared when the set is empty and
    // `removeEmptyPersons` is true; otherwise it is kept as found.
    if (!sets[SET_ID_PERSONS].isEmpty() || removeEmptyPersons )
    {
      int count = 1;    
      xmp.deleteProperty(SCHEMA_NAMESPACE_IPTC_STD_IPTCXMPEXT_2008, "PersonInImage");
      for (String tagname : sets[SET_ID_PERSONS])
      {
        // The first append passes ARRAY options so the array is created; later appends add to the
        // array that now exists.
        if (count == 1)
        {
          xmp.appendArrayItem( SCHEMA_NAMESPACE_IPTC_STD_IPTCXMPEXT_2008, "PersonInImage"
                                 , new PropertyOptions(  PropertyOptions.ARRAY ),
                                                       tagname,
                                 new PropertyOptions(  PropertyOptions.NO_OPTIONS 
                                                     )
                                );
        }
        else
        {
          xmp.appendArrayItem(SCHEMA_NAMESPACE_IPTC_STD_IPTCXMPEXT_2008, "PersonInImage", tagname);
        }
        count++;
      }
    }
    // Metadata-working-group regions are pruned in place rather than rebuilt, since their geometry
    // is not kept in memory.
    if (xmp.doesPropertyExist(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, "Regions"))
    {
      String nsPrefix = XMPMetaFactory.getSchemaRegistry().getNamespacePrefix( SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS );
      String pathRegionList = nsPrefix + "Regions/" + nsPrefix + "RegionList";
      int count = xmp.countArrayItems(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, pathRegionList);
      if (count > 0)
      {
        // Walking from the last index down keeps the indices of the items not yet visited valid
        // after a deletion.
        for (int i=count; i>0; i--)
        {
          String pathRegion = nsPrefix + "Regions/" + nsPrefix + "RegionList[" + i + "]";
          String pathRegionType = pathRegion + "/" + nsPrefix + "Type";
          String pathRegionName = pathRegion + "/" + nsPrefix + "Name";
          XMPProperty regionType = xmp.getProperty(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, pathRegionType);
          XMPProperty regionName = xmp.getProperty(SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, pathRegionName);
          // Only named regions whose name has left the person set are candidates for removal.
          if ( null != regionName && ! sets[SET_ID_PERSONS].contains(regionName.getValue()))
          {
            boolean removeIt = true;
            // A region with no type is treated like a face and removed; one with a type other than
            // "Face" or "Pet" is kept even when its name is gone.
            if ( null != regionType )
            {
              //keep regions that are neither Face nor Pet
              if ( !"Face".equals(regionType.getValue()) && !"Pet".equals(regionType.getValue()) )
              {
                removeIt = false;
              }
            }
            if ( removeIt )
            {
              xmp.deleteArrayItem( SCHEMA_NAMESPACE_METADATAWORKINGGROUP_REGIONS, pathRegionList, i );
            }
          }
        }
      }
    }
  }

  private void writeSubjectsToXmp() throws XMPException
  {
    // Rebuilds `dc:subject` when there are subjects, or clears it when the set is empty and
    // `removeEmptySubjects` is true; otherwise the existing array stays.
    if (!sets[SET_ID_SUBJECTS].isEmpty() || removeEmptySubjects )
    {
      int count = 1;    
      // Deleting first means the rebuilt array holds exactly the set's items in insertion order.
      xmp.deleteProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject");
      for (String tagname : sets[SET_ID_SUBJECTS])
      {
        if (count == 1)
        {
          xmp.appendArrayItem( SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject"
                                 , new PropertyOptions(  PropertyOptions.ARRAY ),
                                                       tagname,
                                 new PropertyOptions(  PropertyOptions.NO_OPTIONS 
                                                     )
                                );
        }
        else
        {
          xmp.appendArrayItem(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject", tagname);
        }
        count++;
      }
    }
    // Both Microsoft keyword mirrors are synced from the same subject set right after
    // `dc:subject`.
    setMicrosoftLastKeyword("LastKeywordXMP");
    setMicrosoftLastKeyword("LastKeywordIPTC");
  }

  private void setMicrosoftLastKeyword(String kwPropertyName) throws XMPException
  {
    // A mirror is rewritten only if it already exists under either namespace spelling, and only
    // under the same empty-set rule as `dc:subject`.
    if (   (    xmp.doesPropertyExist(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0,   kwPropertyName)
             || xmp.doesPropertyExist(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0_1_, kwPropertyName)
           )
         && (!sets[SET_ID_SUBJECTS].isEmpty() || removeEmptySubjects )  
       ) 
    {
      int count = 1;    
      // Both spellings are removed, and the array is recreated only under the slash-terminated
      // namespace.
      xmp.deleteProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0,   kwPropertyName);
      xmp.deleteProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0_1_, kwPropertyName);
      for (String tagname : sets[SET_ID_SUBJECTS])
      {
        if (count == 1)
        {
          // The first item creates the array with ARRAY options; the rest are plain appends.
          xmp.appendArrayItem( SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0, 
                               "MicrosoftPhoto:" + kwPropertyName,
                               new PropertyOptions(  PropertyOptions.ARRAY ),
                                                     tagname,
                               new PropertyOptions(  PropertyOptions.NO_OPTIONS 
                                                   )
                              );
        }
        else
        {
          xmp.appendArrayItem(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_0, "MicrosoftPhoto:" + kwPropertyName, tagname);
        }
        count++;
      }
    }
  }


  
  /**
   * Splits the text on ';' and ',', trims each piece, drops empty pieces and adds the rest to
   * `target`, e.g. prefix "x:" with " a; b,," adds "x:a" and "x:b"; null or blank input adds
   * nothing.
   */
  private void addToSet(final String keyPrefix, Set<String> target, final String tagnames)
  {
    if (tagnames==null) return;
    String trimmedTagnames = tagnames.trim();
    if (trimmedTagnames.length()>0)
    {
      String[] splittedTagnames = trimmedTagnames.split("[;,]");
      for (String name : splittedTagnames)
      {
        name = name.trim();
        if (name.length() > 0)
        {
          // The prefix is put in front of each piece, not once in front of the whole string.
          if (keyPrefix!=null)
          {
            target.add( keyPrefix+name );
          }
          else
          {
            target.add( name );
          }
        }
      }
    }
  }
  
  private void clearSet(int setId) throws XMPException
  {
    // Loading before clearing matters: the cleared set replaces what the tree held on the next
    // write, and the later lazy load does not refill it.
    assureSets();
    sets[setId].clear();
  }

  private boolean removeFromSet(int setId, String item) throws XMPException
  {
    assureSets();
    // Returns true only if the exact string was in the set; no splitting or trimming is applied to
    // `item`.
    return sets[setId].remove( item );
  }

  private void addToSet(int setId, String[] tagnames) throws XMPException
  {
    // A null array is ignored, and in that case the sets are not even loaded.
    if (tagnames == null) return;
    assureSets();
    for (String s : tagnames)
    {
      addToSet(null, sets[setId], s);
    }
  }
  
  private void addToSet(int setId, Set<String> tagnames) throws XMPException
  {
    if (tagnames == null) return;
    assureSets();
    for (String s : tagnames)
    {
      addToSet(null, sets[setId], s);
    }
  }
  
  private void addToSet(int setId, String s) throws XMPException
  {
    addToSet(null, setId, s);
  }
  
  private void addToSet(String keyPrefix, int setId, String s) throws XMPException
  {
    assureSets();
    addToSet(keyPrefix, sets[setId], s);
  }

  private Set<String> getSet(int setId) throws XMPException
  {
    assureSets();
    // Returns a copy, so callers can change the result without affecting what will be written.
    return new LinkedHashSet<String>( sets[setId] );
  }

  private String getSetAsDelimitedString(int setId) throws XMPException
  {
    StringBuilder delimitedTags = new StringBuilder();
    assureSets();
    for (String s : sets[setId])
    {
      // Items are joined with ';', e.g. {"Winter", "2006"} gives "Winter;2006"; an empty set gives
      // an empty string.
      if (delimitedTags.length()>0) delimitedTags.append( ';' );
      delimitedTags.append( s );
    }
    return delimitedTags.toString();
  }
  
  //SUBJECTS
  
  public void clearSubjects() throws XMPException
  {
    clearSet(SET_ID_SUBJECTS);
  }

  public void addSubjects(String[] tagnames) throws XMPException
  {
    addToSet(SET_ID_SUBJECTS, tagnames);
  }

  public void addSubjects(Set<String> tagnames) throws XMPException
  {
    addToSet(SET_ID_SUBJECTS, tagnames);
  }

  public void addSubject(String s) throws XMPException
  {
    addSubject(null, s);
  }

  public void addSubject(String keyPrefix, String s) throws XMPException
  {
    // The prefix is applied to each separated name, so "a,b" with prefix "p" adds "pa" and "pb".
    addToSet( keyPrefix, SET_ID_SUBJECTS, s );
  }

  public Set<String> getSubjects() throws XMPException
  {
    return getSet(SET_ID_SUBJECTS);
  }

  public boolean removeSubject(String item) throws Throwable
  {
    return removeFromSet( SET_ID_SUBJECTS, item );
  }
  
  public String getSubjectsAsDelimitedString() throws XMPException
  {
    return getSetAsDelimitedString(SET_ID_SUBJECTS);
  }
  
  
  //PERSONS
  
  public void clearPersons() throws XMPException
  {
    clearSet(SET_ID_PERSONS);
    // `clearSet` has already run `assureSets`, so `msPersons` is not null here; clearing it as
    // well stops old Microsoft regions from being written back.
    msPersons.clear();
  }

  public void addPersons(String[] tagnames) throws XMPException
  {
    addToSet(SET_ID_PERSONS, tagnames);
  }

  public void addPersons(Set<String> tagnames) throws XMPException
  {
    addToSet(SET_ID_PERSONS, tagnames);
  }

  public void addPerson(String s) throws XMPException
  {
    // Unlike names read from Microsoft regions, a name added here is split on ';' and ',', so
    // "A,B" becomes two persons.
    addToSet( SET_ID_PERSONS, s );
  }

  public Set<String> getPersons() throws XMPException
  {
    return getSet(SET_ID_PERSONS);
  }
  
  public boolean removePerson(String item) throws Throwable
  {
    // The name is removed from both structures so that neither the set nor the preserved region
    // attributes bring it back on write.
    boolean occured = removeFromSet( SET_ID_PERSONS, item );
    msPersons.remove( item );
    return occured;
  }
  
  public String getPersonsAsDelimitedString() throws XMPException
  {
    return getSetAsDelimitedString(SET_ID_PERSONS);
  }
  
  /**
   * Maps the 1..5 star scale to 1, 25, 50, 75 and 99; 0, null and any other value give 0.
   */
  private int mapRatingToMicrosoftRating(Integer _rating) 
  {
    if ( null != _rating )
    {
      switch ( _rating )
      {
        case 1: return  1;
        case 2: return 25;
        case 3: return 50;
        case 4: return 75;
        case 5: return 99;
        
      }
    }
    return 0;
  }
  
  
  /**
   * Holds the Microsoft region fields other than the display name, which `assureSets` reads and
   * `writePersonsToXmp` copies back; a null field is left out when the region is rewritten.
   */
  private class MicrosoftPersonAttr
  {
    String rectangle;
    String personEmailDigest;
    String personLiveIdCID;
  }
  
}
