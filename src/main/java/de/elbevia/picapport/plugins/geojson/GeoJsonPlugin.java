/*
 * Turns a .geojson file into a JPEG preview and fills its XMP metadata. init registers the
 * extension and its MIME type. createJpegFile reads the JSON, lets parseMetadataFromJson fill
 * title, description, date, keywords and rating, and gets back a background candidate. It then
 * paints a canvas: a faded grayscale copy of the first .jpg found beside the source when one
 * exists, then a centred marker image, then a blue banner with the title in white. The only field
 * is the logger handed over by init.
 */
package de.elbevia.picapport.plugins.geojson;

import com.adobe.internal.xmp.XMPException;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.otherformats.IOtherFileFormat;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class GeoJsonPlugin implements IOtherFileFormat {
    private IPicApportPlugInLogger LOG;

    @Override
    public List<OtherFormatsDescriptor> init(File picApportHomeDir, Properties baseProperties, IPicApportPlugInLogger picApportPlugInLogger) {
        LOG = picApportPlugInLogger;

        // Returns one descriptor for the ".geojson" extension with MIME type application/geo+json,
        // built from the given strings, flag and base properties.
        return Arrays.asList(new OtherFormatsDescriptor(".geojson",
                "application/geo+json", true,
                "PicApport geojson plugin",
                "(c) 2019 Sample Vendor Inc.",
                "1.0",
                baseProperties));
    }

    /**
     * the GeoJsonFile is converted to a JpegFile
     *
     * @param srcFile original geojson file
     * @param destFile destination jpeg-file
     * @param ccXMPMetaData metadata to be filled from the geojson file
     * @return the filled metadata
     */
    @Override
    public CcXMPMetaData createJpegFile(File srcFile, File destFile, CcXMPMetaData ccXMPMetaData) throws Exception {
        // Loads the whole file as UTF-8 JSON, so malformed content throws here before any image is
        // written.
        JSONObject json=readGeoJsonFile(srcFile);
        //create Thumbnail from Jpeg in Base Directory
        BufferedImage imageMap=null;
        // Metadata is filled before drawing because the banner text comes from its title; a null
        // result means there is no background image.
        File backgroundImageForThumb=parseMetadataFromJson(srcFile,json,ccXMPMetaData);
        if (null != backgroundImageForThumb) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("GeoJsonPlugin.createJpegFile: Load Background from " + backgroundImageForThumb.getAbsolutePath());
            }

            // Loads and scales the background through the shared CcJpegUtils instance; the
            // grayscale conversion below turns it into a neutral backdrop for the colored banner.
            BufferedImage image = CcJpegUtils.getInstance().readAndScaleImage(backgroundImageForThumb, 0, 1080);
            ColorSpace destCS = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorConvertOp op = new ColorConvertOp(destCS, null);
            // With a null destination the op creates a new gray image and leaves the scaled source
            // untouched.
            imageMap = op.filter(image, null);
        }

        // The pin is a class-path resource beside this class; if it is missing, getResource yields
        // null and ImageIO.read throws IllegalArgumentException.
        BufferedImage mapPin=ImageIO.read(this.getClass().getResource("pa_geojson_tile_marker.png"));

        // Without a background the canvas falls back to 1080 pixels high and 1920 wide.
        int canvasHeight=(null!=imageMap)?imageMap.getHeight():1080;
        int canvasWidth=(null!=imageMap)?imageMap.getHeight():1920;
        // Clamps the width to at least 1920, which leaves room for the banner and the centred pin.
        if (canvasWidth<1920) {
            canvasWidth=1920;
        }
        BufferedImage image = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_RGB);
        //area to draw on
        final Graphics2D g = image.createGraphics();
        //smooth rendering
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The canvas is filled white first because a TYPE_INT_RGB image starts black, and the
        // margins beside the centred background would otherwise stay black.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (null!=imageMap) {
            // Draws the background in two passes: stretched over the whole canvas at 25% opacity
            // as a faint fill, then at natural size and centred at 75%. For example, a
            // 1440-pixel-wide image on a 1920 canvas gets left = (1920-1440)/2 = 240.
            AlphaComposite ac = AlphaComposite.SrcOver.derive(0.25f);
            g.setComposite(ac);
            g.drawImage(imageMap, 0, 0, image.getWidth(), image.getHeight(), null);
            ac = AlphaComposite.SrcOver.derive(0.75f);
            g.setComposite(ac);
            int left=(canvasWidth-imageMap.getWidth())/2;
            g.drawImage(imageMap, left, 0, imageMap.getWidth(), imageMap.getHeight(), null);
        }
        // Restores full opacity so the pin is drawn unblended.
        g.setComposite(AlphaComposite.SrcOver);
        // Centres the pin at the top edge; a 64-pixel-wide pin on a 1920 canvas lands at x = 928.
        g.drawImage(mapPin, (canvasWidth-mapPin.getWidth())/2, 0, mapPin.getWidth(), mapPin.getHeight(), null);
        Color textColor=new Color(56,152,219);
        Color backgroundColor=Color.WHITE;
        g.setBackground(textColor);
        g.setColor(textColor);
        // The banner covers the top fifth of the canvas in the text color at 95% opacity; at
        // height 1080 it is 216 pixels tall.
        AlphaComposite ac = AlphaComposite.SrcOver.derive(0.95f);
        g.setComposite(ac);
        g.fillRect(0,0,canvasWidth,canvasHeight/5);
        g.setComposite(AlphaComposite.SrcOver);

        g.setColor(backgroundColor);
        // The title is drawn in white at 108 points, with x = canvasHeight/20 (54 for 1080) and
        // the baseline at the font's line height, so it sits inside the banner; a title wider than
        // the canvas is clipped.
        g.setFont(new Font("sansserif", Font.PLAIN, 108));
        //paint Title Text
        g.drawString(ccXMPMetaData.getTitle(), canvasHeight/20, g.getFontMetrics().getHeight());

        ImageIO.write(image, "jpeg", destFile);
        g.dispose();

        // Returns the same metadata object that came in, now filled by parseMetadataFromJson.
        return ccXMPMetaData;
    }

    /**
     * Sets defaults first: the base file name as the title (so "trip.geojson" gives "trip"), an
     * empty description, the file creation date and a fresh photo ID. Each key in an optional
     * "picapport-metadata" object then overrides its default. Returns the first .jpg in the
     * source's directory, or null.
     */
    private File parseMetadataFromJson(File srcFile, JSONObject rootObject, CcXMPMetaData result) throws XMPException {
        String title=FilenameUtils.getBaseName(srcFile.getAbsolutePath());
        String description="";
        File backgroundImageForThumb=null;
        //set DefaultDate
        Calendar cal= Calendar.getInstance();
        // The same Calendar is reused: a valid timestamp later resets it and it is passed to
        // setCreationDate again.
        cal.setTime(new Date(PicApportUtil.getFileCreationDate(srcFile)));
        result.setCreationDate(cal);
        result.setTitle(title);
        result.setDescription(description);
        result.setPicApportPhotoId(PicApportUtil.createUniquePhotoID());

        //check for picapport-metadata
        if (rootObject.has("picapport-metadata")) {
            JSONObject picApportMetadata = rootObject.getJSONObject("picapport-metadata");
            if (picApportMetadata.has("timestamp")) {
                try {
                    Date parsedDate;
                    // The format object is shared static state, so parses are serialized on it
                    // across threads.
                    synchronized (CcImageMetaDataExtractor.PICAPPORT_DATE_FORMAT) {
                        parsedDate = CcImageMetaDataExtractor.PICAPPORT_DATE_FORMAT.parse(picApportMetadata.getString("timestamp"));
                    }
                    cal.setTime(parsedDate);
                    result.setCreationDate(cal);
                } catch (Exception ex) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(ex);
                    } else {
                        GenLog.dumpExceptionError("GeoJsonPlugin.parseMetadataFromJson", ex);
                    }
                }
            }
            if (picApportMetadata.has("title")) {
                // get().toString() accepts any JSON type, so a numeric title becomes its decimal
                // text.
                result.setTitle(picApportMetadata.get("title").toString());
            }
            if (picApportMetadata.has("description")) {
                result.setDescription(picApportMetadata.get("description").toString());
            }
            if (picApportMetadata.has("keywords")) {
                // Keywords are added as a single subject string; a JSON array arrives as its JSON
                // text, not as separate subjects.
                result.addSubject(picApportMetadata.get("keywords").toString());
            }
            if (picApportMetadata.has("rating")) {
                result.setRating(StringUtil.string2int(picApportMetadata.get("rating").toString()));
            }
        }
        if (null==backgroundImageForThumb) {
            backgroundImageForThumb=getFirstJpgInDir(srcFile);
        }
        return backgroundImageForThumb;
    }

    /**
     * Lists the source's parent directory and returns the first non-directory entry whose name
     * ends in ".jpg", ignoring case. Names ending in ".jpeg" are not matched, and "first" follows
     * the file system's listing order, not a sort. The result is null when the directory cannot be
     * listed or holds no match.
     */
    private File getFirstJpgInDir(File sourceFile) {
        try {
            File dir=new File(FilenameUtils.getFullPath(sourceFile.getAbsolutePath()));
            File[] children=dir.listFiles();
            if (null!=children) {
                for (File sourceJpg : children) {
                    if (sourceJpg.getName().toLowerCase().endsWith(".jpg") && !sourceJpg.isDirectory()) {
                        return sourceJpg;
                    }
                }
            }
        }catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("GeoJsonPlugin.getFirstJpgInDir", ex);
            }
        }
        return null;
    }


    private JSONObject readGeoJsonFile(File sourceGeoJson) throws IOException {
        // Reads the entire file into memory in one call.
        byte[] bytes = Files.readAllBytes(sourceGeoJson.toPath());
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        return json;
    }


    /**
     * Runs one conversion by hand on fixed local paths, constructing a CcJpegUtils before
     * createJpegFile calls getInstance.
     */
    public static void main(String[] args) {
        try {
            new CcJpegUtils(3);
            new GeoJsonPlugin().createJpegFile(new File("e:\\PicApportEclipse\\2015\\07-Sample-Event\\Sample-Event.geojson"), new File("e:\\temp\\test.jpg"), new CcXMPMetaData());
        }catch (Exception ex) {
            GenLog.dumpException(ex);
        }
    }
}
