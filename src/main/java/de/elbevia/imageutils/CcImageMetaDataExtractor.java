/*
 * Reads an image or video file's metadata once, in the constructor, through the metadata-extractor
 * library, and reduces it to a fixed set of fields: camera, lens, exposure, dates, title,
 * description, keywords, persons, rating, size, location and PicApport XMP entries. The
 * constructor calls init, which runs scanMetadata over each directory, sending GPS directories to
 * scanGpsDirectory, picking EXIF and XMP tags by directory and tag name, handing XMP properties to
 * parseXMPDirectory and probing video directories for a creation date. init then fills a missing
 * title and date from the file and records each gap as a bit in metaFlags. Selected camera values
 * are gathered in a sorted map during the scan and hashed into metaFingerprint, which
 * getFingerprint combines with the creation date. Setters turn blank values into null; some keep
 * the first value found, others let later values replace earlier ones.
 */
package de.elbevia.imageutils;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.photoshop.PhotoshopDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.brarara.util.Base64;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.json.JSONObject;

public class CcImageMetaDataExtractor implements IccImageMetaData {

	private static final boolean DEBUG = false;
	/**
	 * Shared by every instance; SimpleDateFormat holds mutable parse state, so setExifDate locks
	 * on this object while parsing.
	 */
	public final static DateFormat EXIF_DATE_FORMAT = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss");
	public final static DateFormat XMP_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Output pattern for getCreationDateAsString, which also locks on it while formatting.
	 */
	public final static DateFormat PICAPPORT_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private File imageFile;

	private Metadata metadata;

	/**
	 * True only when init fell back to the file's modification time. Then getFingerprint returns
	 * null and getCreationDateExt returns createdDateExt instead.
	 */
	private boolean createdDateIsFileDate = false;
	private Date createdDate = null;

	/**
	 * First creation date found in a video container directory. It is read only by
	 * getCreationDateExt, and only when the main date came from the file.
	 */
	private Date createdDateExt = null;

	private String make = null;
	private String model = null;
	private String software = null;
	private String title = null;
	private String description = null;
	private String creator = null;
	private String exposureTime = null;
	private String isoSpeed = null;
	private String focalLength = null;
	private String apertureValue = null;

	private int width = 0;
	private int height = 0;

	/**
	 * Zero means no rating. setRating keeps the value within 0 to 5.
	 */
	private int rating = 0;

	/**
	 * TreeSets collapse duplicates and keep entries sorted, so setToString joins them
	 * alphabetically.
	 */
	private Set<String> keyWords = new TreeSet<String>();
	private Set<String> persons = new TreeSet<String>();
	/**
	 * Hash of the cmp values concatenated in key order. It stays null when no camera value or size
	 * was collected.
	 */
	private Integer metaFingerprint = null;
	private String lensModel = null;
	private GeoLocation geoLocation = null;
	/**
	 * Paired index by index with TAG_SEPARATORS_REPLACEMENT and passed to StringUtil.substString
	 * for each keyword and person before it is stored.
	 */
	private static final String[] TAG_SEPARATORS = new String[] { ";", "," };
	private static final String[] TAG_SEPARATORS_REPLACEMENT = new String[] {
			" ", " " };

	private String paPhotoId = null;

	/**
	 * Stored lowercased by setProjectionType.
	 */
	private String projectionType = null;

	/**
	 * Bits set in init: 1 means the date came from the file, 2 the title came from the file name,
	 * 4 no description, 8 no keywords, 0x10 no persons.
	 */
	private int metaFlags = 0;

	/**
	 * Used with find() to take the first run of digits, so "4000 pixels" yields "4000".
	 */
	private static final Pattern intsOnly = Pattern.compile("\\d+");
	/**
	 * Keyed by the XMP property name with its "picapport:" prefix removed. Values are kept as raw
	 * strings and read as JSON on demand.
	 */
	private Map<String, String> picapportXmpMetaData = new HashMap<String, String>();

	public CcImageMetaDataExtractor(File imageFile)
			throws ImageProcessingException, IOException {
		this.imageFile = imageFile;
		try {
			metadata = ImageMetadataReader.readMetadata(imageFile);
			init();
		} catch (Exception ex) {
			// Any failure from reading or init lands here. When reading fails, init never runs, so
			// title, createdDate and fingerprint stay null and metaFlags stays 0. When init fails
			// partway, the fields set so far are kept.
			this.metadata = null;
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpDebugMessage("CcImageMetaDataExtractor.CcImageMetaDataExtractor: "
						+ ex.getLocalizedMessage()
						+ " " + imageFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Writes every directory and tag to the log. For XMP directories it also writes the raw
	 * property map, the XMP tags and the parser errors.
	 */
	public void dumpMetaData() {
		GenLog.dumpMessage("Metadata file: " + imageFile.getAbsolutePath());
		GenLog.dumpMessage("  Fingerprint: " + getFingerprint());
		GenLog.dumpMessage("          GPS: "
				+ ((hasGeoLocation()) ? ("available " + getLatitude() + ", " + getLongitude())
						: "not available"));
		if (metadata != null) {
			for (Iterator item = metadata.getDirectories().iterator(); item.hasNext();) {
				XmpDirectory xmpDir = null;
				Directory dir = (Directory) item.next();
				GenLog.dumpMessage("  DirClass=" + dir.getClass().getName());
				if (dir instanceof XmpDirectory) {
					xmpDir = (XmpDirectory) dir;
				}
				GenLog.dumpMessage("  " + dir.getName());
				for (Iterator tagIter = dir.getTags().iterator(); tagIter.hasNext();) {
					Tag tag = (Tag) tagIter.next();
					GenLog.dumpMessage("    " + tag.getTagName() + ": "
							+ tag.getDescription());
				}

				if (xmpDir != null) {
					Map properties = xmpDir.getXmpProperties();
					GenLog.dumpMessage("  xmp iterator size: " + properties.size());

					for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
						String key = (String) iter.next();
						GenLog.dumpMessage("  xmp-extension:" + key + ": "
								+ properties.get(key));
					}

					for (Iterator tagIter = xmpDir.getTags().iterator(); tagIter.hasNext();) {
						Tag t = (Tag) tagIter.next();
						GenLog.dumpMessage("  xmp-tag:" + t.getTagName() + "#"
								+ t.getDescription());
					}

					for (Iterator errIter = xmpDir.getErrors().iterator(); errIter.hasNext();) {
						GenLog.dumpMessage("  xmp-error:" + (String) errIter.next());
					}

				}

			}
		} else {
			GenLog.dumpMessage("Metadata not available for file: "
					+ imageFile.getAbsolutePath());
		}
	}

	/**
	 * Matched on the class-name suffix rather than with instanceof. No two of these suffixes
	 * overlap, so at most one branch fires. Each branch passes the tag number used for that
	 * directory class.
	 */
	private void checkVideoDirectorysForCreationDate(Directory currentDir) {
		String className = currentDir.getClass().getName();
		if (className.endsWith("Mp4Directory")) {
			checkForExtCreationDate(currentDir, 0x0100);
		} else if (className.endsWith("Mp4MetaDirectory")) {
			checkForExtCreationDate(currentDir, 0x0065);
		} else if (className.endsWith("Mp4VideoDirectory")) {
			checkForExtCreationDate(currentDir, 0x0065);
		} else if (className.endsWith("QuickTimeDirectory")) {
			checkForExtCreationDate(currentDir, 0x0100);
		} else if (className.endsWith("QuickTimeVideoDirectory")) {
			checkForExtCreationDate(currentDir, 0x5001);
		} else if (className.endsWith("QuickTimeMetadataDirectory")) {
			checkForExtCreationDate(currentDir, 0x506);
		}
	}

	/**
	 * Only the first non-null date is kept. If getDate yields null, the field stays null and a
	 * later directory can still supply one. Exceptions are logged, not rethrown.
	 */
	private final void checkForExtCreationDate(
			Directory currentDir,
			int tagNum) {
		try {
			if (null == createdDateExt) {
				createdDateExt = currentDir.getDate(tagNum);
			}
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("CcImageMetaDataExtractor.checkForExtCreationDate", e);
			}
		}
	}

	/**
	 * Returns a sorted map of "directory/tag" to the trimmed description, with "" for a null
	 * description, plus "xmp/"+property for the last XMP directory seen. It is empty when metadata
	 * is null.
	 */
	public Map toMap() {
		Map ret = new TreeMap();
		if (metadata != null) {
			XmpDirectory xmpDir = null;
			for (Iterator item = metadata.getDirectories().iterator(); item.hasNext();) {
				Directory dir = (Directory) item.next();
				if (dir instanceof XmpDirectory) {
					xmpDir = (XmpDirectory) dir;
				}
				String dirName = dir.getName();
				for (Iterator tagIter = dir.getTags().iterator(); tagIter.hasNext();) {
					Tag tag = (Tag) tagIter.next();
					ret.put(dirName
							+ "/"
							+ tag.getTagName(),
							(tag.getDescription() == null) ? "" : tag.getDescription().trim());
				}
			}
			if (xmpDir != null) {
				Map properties = xmpDir.getXmpProperties();
				for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
					String key = (String) iter.next();
					ret.put("xmp/" + key,
							((String) properties.get(key)).trim());
				}
			}
		}
		return ret;
	}

	/**
	 * Tries an integer first, then a decimal truncated toward zero, so "3.7" gives 3. Any other
	 * text, or null, gives 0 because both exceptions are swallowed.
	 */
	private final int parseRating(String strRating) {
		int ret = 0;
		try {
			ret = Integer.parseInt(strRating.trim());
		} catch (Exception e) {
			try {
				ret = Double.valueOf(Double.parseDouble(strRating.trim())).intValue();
			} catch (Exception e1) {
			}
		}
		return ret;
	}

	/**
	 * scanMetadata must run before the fallbacks so that they fill only gaps. Width and height are
	 * added to cmp after the scan so that they also feed the fingerprint.
	 */
	private void init() throws FileNotFoundException {
		Map cmp = new TreeMap();
		if (metadata != null) {
			scanMetadata(cmp);
		}
		if (title == null) {
			// title is known to be null here, so the file name is always taken.
			setTitle(imageFile.getName(), false);
			// title taken from the file name
			this.metaFlags |= 2;
		}

		if (createdDate == null) {
			this.createdDateIsFileDate = true;
			// File.lastModified returns 0 for a missing file, which gives the epoch.
			createdDate = new Date(imageFile.lastModified());
			// creation date taken from the file date
			this.metaFlags |= 1;
		}
		if (description == null) {
			this.metaFlags |= 4;
		}
		if (keyWords.isEmpty()) {
			this.metaFlags |= 8;
		}
		if (persons.isEmpty()) {
			this.metaFlags |= 0x10;
		}
		// Dimensions found anywhere during the scan join the fingerprint, under keys that sort
		// among the camera keys.
		if (width > 0 && height > 0) {
			cmp.put("Width", "" + width);
			cmp.put("Height", "" + height);
		}
		// Only values are concatenated, in the TreeMap's key order, so directory order does not
		// change the hash. For example, Make "Canon" and Model "EOS" hash "CanonEOS".
		if (cmp.size() > 0) {
			StringBuilder cmpBuilder = new StringBuilder();
			for (Iterator cmpIter = cmp.values().iterator(); cmpIter.hasNext();) {
				cmpBuilder.append((String) cmpIter.next());
			}
			metaFingerprint = cmpBuilder.toString().hashCode();
		}
	}

	/**
	 * Needs non-null metadata, which init checks before calling. Directories are visited in the
	 * reader's order, and for most fields a later tag replaces an earlier one because those
	 * setters always overwrite.
	 */
	public void scanMetadata(Map<String, String> cmp) {
		for (Iterator item = metadata.getDirectories().iterator(); item.hasNext();) {
			XmpDirectory xmpDir = null;
			Directory dir = (Directory) item.next();
			if (dir instanceof GpsDirectory) {
				scanGpsDirectory((GpsDirectory) dir);
			}
			if (dir instanceof XmpDirectory) {
				xmpDir = (XmpDirectory) dir;
			}

			// The matching below uses the directory name reported by the tag, not the Java class
			// of dir.
			for (Iterator tagIter = dir.getTags().iterator(); tagIter.hasNext();) {
				Tag tag = (Tag) tagIter.next();
				String tagValue = tag.getDescription();
				// Only this directory name is compared without regard to case.
				if (tag.getDirectoryName().equalsIgnoreCase("Jpeg")) {
					if (tag.getTagName().equals("Image Width")) {
						setWidth(tagValue, false);
					} else if (tag.getTagName().equals("Image Height")) {
						setHeight(tagValue, false);
					}
				} else if (tag.getDirectoryName().equals("Exif SubIFD")) {
					if (tag.getTagName().equals("Exposure Time")) {
						// Exposure from the EXIF SubIFD is taken only if none has been set yet.
						// The XMP branches below replace it unconditionally.
						if (exposureTime == null) {
							setExposureTime(tagValue);
							cmp.put("Exposure Time", tagValue);
						}
					} else if (tag.getTagName().equals("Focal Length")) {
						setFocalLength(tagValue);
						cmp.put("Focal Length", tagValue);
					} else if (tag.getTagName().equals("ISO Speed Ratings")) {
						setIsoSpeed(tagValue);
						cmp.put("ISO Speed Ratings", tagValue);
					} else if (tag.getTagName().equals("Aperture Value")) {
						setApertureValue(tagValue);
						cmp.put("Aperture Value", tagValue);
					} else if (tag.getTagName().equals("F-Number")) {
						setApertureValue(tagValue);
						cmp.put("F-Number", tagValue);
					} else if (tag.getTagName().equals("Date/Time Original")) {
						// overwrite is true, so the original date replaces any date set earlier,
						// including one taken from XMP.
						setExifDate(tagValue, true);
					} else if (tag.getTagName().equals("Exif Image Width")) {
						setWidth(tagValue, false);
					} else if (tag.getTagName().equals("Exif Image Height")) {
						setHeight(tagValue, false);
					} else if (tag.getTagName().equals("Lens Model")) {
						setLensModel(tagValue);
						cmp.put("Lens Model", tagValue);
					} else if (tag.getTagName().equals("Body Serial Number")) {
						cmp.put("Body Serial Number", tagValue);
					}
				} else if (tag.getDirectoryName().equals("Exif IFD0")) {
					if (tag.getTagName().equals("Software")) {
						setSoftware(tagValue);
					} else if (tag.getTagName().equals("Windows XP Title")) {
						setTitle(tagValue, false);
					} else if (tag.getTagName().equals("Windows XP Keywords")) {
						addKeywordsWithParsing(tagValue);
					} else if (tag.getTagName().equals("Make")) {
						setMake(tagValue);
						cmp.put("Make", tagValue);
					} else if (tag.getTagName().equals("Model")) {
						setModel(tagValue);
						cmp.put("Model", tagValue);
					}
				} else if (tag.getDirectoryName().equals("Xmp")) {
					if (tag.getTagName().equals("Model")) {
						setModel(tagValue);
						cmp.put("Model", tagValue);
					} else if (tag.getTagName().equals("Make")) {
						setMake(tagValue);
						cmp.put("Make", tagValue);
					} else if (tag.getTagName().equals("Exposure Time")) {
						setExposureTime(tagValue);
						cmp.put("Exposure Time", tagValue);
					} else if (tag.getTagName().equals("Focal Length")) {
						setFocalLength(tagValue);
						cmp.put("Focal Length", tagValue);
					} else if (tag.getTagName().equals("Aperture Value")) {
						setApertureValue(tagValue);
						cmp.put("Aperture Value", tagValue);
					} else if (tag.getTagName().equals("F-Number")) {
						setApertureValue(tagValue);
						cmp.put("F-Number", tagValue);
					} else if (tag.getTagName().equals("Lens")) {
						setLensModel(tagValue);
						cmp.put("Lens Model", tagValue);
					}
				}
			}
			// Called for every directory. It returns at once when the directory is not XMP.
			parseXMPDirectory(xmpDir, cmp);
			// Video directories are probed only until one of them yields a date.
			if (null == this.createdDateExt) {
				checkVideoDirectorysForCreationDate(dir);
			}
		}
	}

	/**
	 * A zero location counts as missing and is ignored. A later GPS directory replaces an earlier
	 * location without any check.
	 */
	private void scanGpsDirectory(GpsDirectory gpsDir) {
		try {
			GeoLocation geoLoc = gpsDir.getGeoLocation();
			if ((geoLoc != null) && (!geoLoc.isZero())) {
				this.geoLocation = geoLoc;
			}
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("CcImageMetaDataExtractor.scanGpsDirectory", e);
			}
		}
	}

	/**
	 * The else-if order matters: "picapport:PhotoID" is tested before the general "picapport:"
	 * prefix, so the photo id never reaches the metadata map. Latitude and longitude are kept only
	 * as locals and used at the end.
	 */
	private void parseXMPDirectory(XmpDirectory xmpDir, Map cmp) {
		Double xmpLatitude = null;
		Double xmpLongitude = null;
		if (xmpDir != null) {
			Map properties = xmpDir.getXmpProperties();

			for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				String value = (String) properties.get(key);

				if (key.equals("picapport:PhotoID")) {
					this.setPicApportPhotoId(value);
				} else if (key.startsWith("picapport:") && (key.length() > "picapport:".length())) {
					this.addPicApportXmpMetaData(key.substring("picapport:".length()), value);
				} else if (key.equals("GPano:ProjectionType")) {
					this.setProjectionType(value);
				} else if (this.software == null && key.equals("xmp:CreatorTool")) {
					this.setSoftware(value);
				} else if (this.rating == 0 && key.equals("MicrosoftPhoto:Rating")) {
					// Converts a 0 to 100 value to stars, for example 75*5/100+1 gives 4, 0 gives
					// 1, and 100 gives 6, which setRating clamps to 5. It applies only while no
					// rating is set.
					setRating(((StringUtil.string2int(value) * 5) / 100) + 1, false);
				} else if (key.equals("tiff:Model") || key.equals("tiff:Model[1]")) {
					if (value != null) {
						setModel(value);
						cmp.put("Model", value);
					}
				} else if (key.equals("tiff:Make") || key.equals("tiff:Make[1]")) {
					if (value != null) {
						setMake(value);
						cmp.put("Make", value);
					}
				} else if (key.equals("tiff:ImageWidth") || key.equals("exif:PixelXDimension")) {
					this.setWidth(value, false);
				} else if (key.equals("tiff:ImageLength") || key.equals("exif:PixelYDimension")) {
					this.setHeight(value, false);
				} else if (key.equals("xmp:Rating")) {
					// Overwrites, so xmp:Rating wins over a value derived from
					// MicrosoftPhoto:Rating.
					this.setRating(this.parseRating(value), true);
				} else if (key.equals("xmp:Subject")) {
					// intentionally not evaluated
				} else if (key.startsWith("xmp:CreateDate")) {
					// Uses overwrite false, so a date that is already set is kept.
					this.setIsoDate(value, false);
				} else if (key.equals("aux:Lens")) {
					this.setLensModel(value);
					cmp.put("Lens Model", value);
				} else if (key.equals("dc:description[1]")) {
					this.setDescription(value, true);
				} else if (key.equals("dc:title[1]")) {
					this.setTitle(value, true);
				} else if (key.equals("dc:creator[1]")) {
					this.setCreator(value, true);
				} else if (key.equals("exif:ExposureTime") ||
						key.equals("exif:ExposureTime[1]")) {
					this.setExposureTime(value);
					cmp.put("Exposure Time", value);
				} else if ((key.equals("exif:FocalLength") ||
						key.equals("exif:FocalLength[1]")) &&
						this.focalLength == null) {
					this.setFocalLength(value);
					cmp.put("Focal Length", value);
				} else if ((key.equals("exif:ApertureValue") ||
						key.equals("exif:ApertureValue[1]")) &&
						this.apertureValue == null) {
					this.setApertureValue(value);
					cmp.put("Aperture Value", value);
				} else if (key.startsWith("exif:ISOSpeedRatings[1]")) {
					this.setIsoSpeed(value);
					cmp.put("ISO Speed Ratings", value);
				} else if (key.startsWith("exif:DateTimeOriginal")) {
					this.setIsoDate(value, false);
				} else if (key.startsWith("MicrosoftPhoto:LastKeyword")) {
					this.addKeyword(value);
				} else if (key.startsWith("dc:subject")) {
					this.addKeyword(value);
				} else if (key.startsWith("Iptc4xmpExt:PersonInImage")) {
					this.addPerson(value);
				} else if (key.startsWith("photoshop:SupplementalCategories")) {
					this.addKeywordsWithParsing(value);
				} else if (key.startsWith("exif:GPSLatitude")) {
					// Only the first matching key per directory is decoded.
					if (null == xmpLatitude) {
						xmpLatitude = PicApportUtil.decimalLatitudeFromXmpExifString(value);
					}
				} else if (key.startsWith("exif:GPSLongitude")) {
					if (null == xmpLongitude) {
						xmpLongitude = PicApportUtil.decimalLongitudeFromXmpExifString(value);
					}
				} else if (key.endsWith("PersonDisplayName")) {
					this.addPerson(value);
				} else if (key.endsWith("mwg-rs:Name")) {
					// Strips "Name" to build the sibling "Type" key. For example
					// "...mwg-rs:RegionList[1]/mwg-rs:Name" looks up
					// "...mwg-rs:RegionList[1]/mwg-rs:Type". Only face and pet regions add a
					// person.
					String basekey = key.substring(0, key.length() - "Name".length());
					String type = (String) properties.get(basekey + "Type");
					if (null != type) {
						type = type.trim().toLowerCase();
						if ("face".equals(type) || "pet".equals(type)) {
							this.addPerson(value);
						}
					}
				}

			}
			// XMP coordinates are used only when no GPS directory gave a location first and both
			// halves were found.
			if ((null == this.geoLocation) && (null != xmpLatitude) && (null != xmpLongitude)) {
				this.geoLocation = new GeoLocation(xmpLatitude, xmpLongitude);
			}
		}
	}

	/**
	 * tagValue must be non-null. "a; b,c" splits into "a", " b" and "c", and addKeyword trims each
	 * part.
	 */
	private void addKeywordsWithParsing(String tagValue) {
		String[] keyWordList = tagValue.split("[;,]");
		for (int i = 0; i < keyWordList.length; i++) {
			addKeyword(keyWordList[i]);
		}
	}

	/**
	 * Null and blank values are dropped. A value already in the sorted set is not added twice.
	 */
	private void addKeyword(String tagValue) {
		if (tagValue != null) {
			tagValue = tagValue.trim();
			if (tagValue.length() > 0) {
				keyWords.add(StringUtil.substString(tagValue, TAG_SEPARATORS, TAG_SEPARATORS_REPLACEMENT));
			}
		}
	}

	private void addPerson(String tagValue) {
		if (tagValue != null) {
			tagValue = tagValue.trim();
			if (tagValue.length() > 0) {
				persons.add(StringUtil.substString(tagValue, TAG_SEPARATORS, TAG_SEPARATORS_REPLACEMENT));
			}
		}
	}

	/**
	 * A null or blank value is ignored, so it never clears an earlier value. Any non-blank value
	 * replaces the current one.
	 */
	private void setMake(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.make = help;
		}
	}

	private void setModel(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.model = help;
		}
	}

	private void setLensModel(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.lensModel = help;
		}
	}

	private void setSoftware(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.software = help;
		}

	}

	private void setExposureTime(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.exposureTime = help;
		}
	}

	private void setFocalLength(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.focalLength = help;
		}
	}

	private void setIsoSpeed(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.isoSpeed = help;
		}
	}

	private void setApertureValue(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.apertureValue = help;
		}
	}

	/**
	 * With overwrite false, an existing title is kept. The condition reduces to overwrite or title
	 * == null.
	 */
	private void setTitle(String tagValue, boolean overwrite) {
		String help = normalize(tagValue);
		if ((help != null)
				&& (overwrite || (!overwrite && (this.title == null)))) {
			this.title = help;
		}
	}

	private void setCreator(String tagValue, boolean overwrite) {
		String help = normalize(tagValue);
		if ((help != null)
				&& (overwrite || (!overwrite && (this.creator == null)))) {
			this.creator = help;
		}
	}

	private void setDescription(String tagValue, boolean overwrite) {
		String help = normalize(tagValue);
		if ((help != null)
				&& (overwrite || (!overwrite && (this.description == null)))) {
			this.description = help;
		}
	}

	/**
	 * Without overwrite, it applies only while rating is below 1. The clamp maps 7 to 5 and -2 to
	 * 0.
	 */
	private void setRating(int tagValue, boolean overwrite) {
		if ((overwrite)
				|| (!overwrite
						&& (this.rating < 1))) {
			this.rating = Math.max(0, Math.min(5, tagValue));
		}
	}

	/**
	 * Parses the xsd:dateTime lexical form through DatatypeConverter. The literal "x-default" is
	 * skipped. Parse errors, and the NullPointerException from a null value, are caught and logged
	 * at trace level 3.
	 */
	private void setIsoDate(String tagValue, boolean overwrite) {
		if ((createdDate == null) || overwrite) {
			try {
				if ((tagValue.length() > 0) && !"x-default".equals(tagValue)) {
					createdDate = DatatypeConverter.parseDateTime(tagValue).getTime();
					createdDateIsFileDate = false;
				}
			} catch (Exception e) {
				if (GenLog.isTracelevel(3)) {
					GenLog.dumpExceptionError("CcImageMetaDataExtractor.setIsoDate:<" + tagValue + ">", e);
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(e);
					}
				}
			}
		}
	}

	/**
	 * Parsed with the pattern "yyyy:MM:dd HH:mm:ss" in the default time zone. On failure,
	 * createdDate keeps its previous value.
	 */
	private void setExifDate(String tagValue, boolean overwrite) {
		if ((createdDate == null) || overwrite) {
			try {
				synchronized (EXIF_DATE_FORMAT) {
					createdDate = EXIF_DATE_FORMAT.parse(tagValue);
					createdDateIsFileDate = false;
				}
			} catch (Exception e) {
				if (GenLog.isTracelevel(3)) {
					GenLog.dumpExceptionError("CcImageMetaDataExtractor.setExifDate:" + tagValue, e);
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(e);
					}
				}
			}
		}
	}

	/**
	 * Only the first positive value is kept unless overwrite is set. If the text has no digits,
	 * group() throws IllegalStateException, which is swallowed, and the height stays unchanged.
	 */
	private void setHeight(String tagValue, boolean overwrite) {
		if (((height == 0) || overwrite)
				&& (tagValue != null)) {
			try {
				Matcher intMatcher = intsOnly.matcher(tagValue);
				intMatcher.find();
				int hgt = StringUtil.string2int(intMatcher.group());
				if (hgt > 0) {
					this.height = hgt;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same rules as setHeight. All calls pass overwrite false, so the first positive width found
	 * during the scan wins.
	 */
	private void setWidth(String tagValue, boolean overwrite) {
		if (((width == 0) || overwrite)
				&& (tagValue != null)) {
			try {
				Matcher intMatcher = intsOnly.matcher(tagValue);
				intMatcher.find();
				int wdt = StringUtil.string2int(intMatcher.group());
				if (wdt > 0) {
					this.width = wdt;
				}
			} catch (Exception e) {
			}
		}
	}

	private void setPicApportPhotoId(String tagValue) {
		String help = normalize(tagValue);
		if (help != null) {
			this.paPhotoId = help;
		}
	}

	private void addPicApportXmpMetaData(
			String itemDefName,
			String jsonData) {
		// A null value is not stored, so a lookup of that name returns null.
		if (null != jsonData) {
			this.picapportXmpMetaData.put(itemDefName, jsonData);
		}
	}

	@Override
	public String getPicApportXmpMetaDataAsString(String itemDefName) {
		return (this.picapportXmpMetaData.get(itemDefName));
	}

	/**
	 * Returns null when the entry is missing. Malformed JSON makes the JSONObject constructor
	 * throw JSONException to the caller.
	 */
	@Override
	public JSONObject getPicApportXmpMetaDataAsJSON(String itemDefName) {
		JSONObject ret = null;
		String sjo = getPicApportXmpMetaDataAsString(itemDefName);
		if (null != sjo) {
			ret = new JSONObject(sjo);
		}
		return ret;
	}

	/**
	 * HashMap key order is unspecified, so the order of names in the joined string is too. Returns
	 * null when there are no entries.
	 */
	@Override
	public String getPicApportXmpMetaDataExistTags() {
		return setToString(this.picapportXmpMetaData.keySet());
	}

	private void setProjectionType(String value) {
		String help = normalize(value);
		if (help != null) {
			this.projectionType = help.toLowerCase();
		}
	}

	/**
	 * Returns the trimmed text, or null for null, empty or whitespace-only input.
	 */
	private String normalize(Object rawValue) {
		String ret = null;
		if (rawValue != null) {
			String help = rawValue.toString().trim();
			if (help.length() > 0) {
				ret = help;
			}
		}
		return ret;
	}

	@Override
	public Date getCreationDate() {
		return createdDate;
	}

	/**
	 * Returns null if createdDate is null, because format throws and the exception is caught. That
	 * happens only when init did not complete.
	 */
	@Override
	public String getCreationDateAsString() {
		String ret = null;
		try {
			synchronized (PICAPPORT_DATE_FORMAT) {
				ret = PICAPPORT_DATE_FORMAT.format(getCreationDate());
			}
		} catch (Exception e) {
			if (GenLog.isTracelevel(3)) {
				GenLog.dumpExceptionError("CcImageMetaDataExtractor.getCreationDateAsString", e);
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the metadata date when one was found, otherwise the video container date, which may
	 * also be null.
	 */
	@Override
	public Date getCreationDateExt() {
		if (!createdDateIsFileDate) {
			return createdDate;
		} else {
			return createdDateExt;
		}
	}

	@Override
	public File getFile() {
		return imageFile;
	}

	@Override
	public String getFileName() {
		return PicApportUtil.getAbsolutePath(imageFile);
	}

	/**
	 * Returns the live set, so caller changes affect this object.
	 */
	@Override
	public Set getKeyWords() {
		return keyWords;
	}

	@Override
	public Set getPersons() {
		return persons;
	}

	@Override
	public String getKeyWordsAsString() {
		return setToString(keyWords);
	}

	@Override
	public String getPersonsAsString() {
		return setToString(persons);
	}

	/**
	 * Joins the entries with ';', for example {"a","b"} gives "a;b". Returns null for a null or
	 * empty set.
	 */
	private String setToString(Set<String> theSet) {
		String ret = null;
		if ((theSet != null) && theSet.size() > 0) {
			boolean isFirst = true;
			StringBuffer hlp = new StringBuffer();
			for (Iterator keyIter = theSet.iterator(); keyIter.hasNext();) {
				if (isFirst) {
					isFirst = false;
				} else {
					hlp.append(";");
				}
				hlp.append((String) keyIter.next());
			}
			ret = hlp.toString();
		}
		return ret;
	}

	@Override
	public String getMake() {
		return make;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public String getLensModel() {
		return lensModel;
	}

	@Override
	public String getSoftware() {
		return software;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getCreator() {
		return this.creator;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public int getRating() {
		return this.rating;
	}

	@Override
	public String getApertureValue() {
		return this.apertureValue;
	}

	@Override
	public String getExposureTime() {
		return this.exposureTime;
	}

	@Override
	public String getFocalLength() {
		return this.focalLength;
	}

	@Override
	public String getIsoSpeed() {
		return this.isoSpeed;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	/**
	 * The thumbnail length tag is read only to decide whether a thumbnail exists. The bytes
	 * themselves come from a second read with Commons Imaging. A non-JPEG file fails the cast,
	 * which is logged, and the code then falls back to the Photoshop thumbnail.
	 */
	@Override
	public byte[] getThumbnaildata() {
		byte[] ret = null;
		if (metadata != null) {
			ExifThumbnailDirectory direct = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
			if (direct != null) {
				try {
					if (direct.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH)) {
						int offset = direct.getInt(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
						if (offset > 0) {
							JpegImageMetadata jpegmetadata = (JpegImageMetadata) Imaging.getMetadata(getFile());
							ret = jpegmetadata.getEXIFThumbnailData();
						}
					}
				} catch (Exception e) {
					if (GenLog.isTracelevel(2)) {
						GenLog.dumpWarningMessage("CcImageMetaDataExtractor.getThumbnaildata from: " + getFileName() + " " + e.getClass().getName() + ": " + e.getLocalizedMessage());
					}
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(e);
					}
				}
			}
			if (null == ret) {
				PhotoshopDirectory psdir = metadata.getFirstDirectoryOfType(PhotoshopDirectory.class);
				if (null != psdir) {
					ret = psdir.getThumbnailBytes();
				}
			}
		}
		return ret;
	}

	/**
	 * Null when the date came from the file or no fingerprint values were collected. Otherwise the
	 * digits of the millisecond timestamp, then those of the hash, are packed into bits and
	 * Base64-encoded. A minus sign is skipped because it is not a digit.
	 */
	@Override
	public String getFingerprint() {
		String ret = null;
		if (!this.createdDateIsFileDate && metaFingerprint != null) {
			BitSet hlp = new BitSet();
			addDigitsToBitSet("" + createdDate.getTime(), hlp);
			addDigitsToBitSet(metaFingerprint.toString(), hlp);
			ret = Base64.encodeBytes(hlp.toByteArray());
		}
		return ret;
	}

	@Override
	public String getPicApportPhotoId() {
		return this.paPhotoId;
	}

	@Override
	public String getProjectionType() {
		return this.projectionType;
	}

	/**
	 * Each digit takes 5 bits above the current highest set bit: a marker at off+4 and the digit's
	 * 4 bits below it. For example, an empty set and "30" give bits 0, 1 and 4 for the 3, then bit
	 * 9 only for the 0. The marker makes length() grow by 5 even for a zero digit.
	 */
	public final static void addDigitsToBitSet(
			String nrString,
			BitSet toUse) {
		char[] digits = nrString.toCharArray();
		for (int i = 0; i < digits.length; i++) {
			if (Character.isDigit(digits[i])) {
				byte val = (byte) ((digits[i] - '0') & 0xFF);
				int off = toUse.length();
				toUse.set(off + 4, true); // Nibble Boundary

				toUse.set(off + 3, ((val & 0x08) != 0));
				toUse.set(off + 2, ((val & 0x04) != 0));
				toUse.set(off + 1, ((val & 0x02) != 0));
				toUse.set(off + 0, ((val & 0x01) != 0));
			}
		}
	}

	/**
	 * A location at exactly 0,0 reports false.
	 */
	@Override
	public boolean hasGeoLocation() {
		boolean ret = false;
		if (this.geoLocation != null) {
			ret = !this.geoLocation.isZero();
		}
		return ret;
	}

	/**
	 * Clamped to the range -90 to 90. Returns null without a location.
	 */
	@Override
	public Double getLatitude() {
		return hasGeoLocation() ? Math.min(Math.max(this.geoLocation.getLatitude(), -90.0), 90.0) : null;
	}

	@Override
	public Double getLongitude() {
		// Clamped to the range -180 to 180. Returns null without a location.
		return hasGeoLocation() ? Math.min(Math.max(this.geoLocation.getLongitude(), -180.0), 180.0) : null;
	}

	@Override
	public int getMetaFlags() {
		return this.metaFlags;
	}

}
