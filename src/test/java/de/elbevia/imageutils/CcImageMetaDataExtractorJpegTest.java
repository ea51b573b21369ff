/*
 * Makes small JPEG files in a temporary directory, writes metadata into them with the program's
 * own writers and reads it back with CcImageMetaDataExtractor. The main test layers three writers
 * on one file (EXIF rewriting, upload title parsing, the editor setters) and checks every field
 * afterwards. Other tests compare XMP updates with and without fill bytes, take the position from
 * XMP alone, and check what stands in when a file carries no metadata.
 */
package de.elbevia.imageutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JPEG gets its metadata the way the program writes it (upload title parsing, the editor's
 * date and GPS setters, EXIF rewriting) and CcImageMetaDataExtractor reads it back.
 */
class CcImageMetaDataExtractorJpegTest {

	@TempDir
	Path dir;

	/**
	 * Draws a 64 x 48 image with an orange rectangle; the size comes back later through getWidth
	 * and getHeight. ImageIO.write returns false when it finds no writer for "jpg", which the
	 * assertion turns into a failure.
	 */
	private File newJpeg(String name) throws Exception {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(8, 8, 30, 20);
		g.dispose();
		File f = dir.resolve(name).toFile();
		assertTrue(ImageIO.write(img, "jpg", f));
		return f;
	}

	@Test
	void readsExifXmpDateAndGpsWrittenByTheProgram() throws Exception {
		File f = newJpeg("photo.jpg");

		// camera data in EXIF
		TiffOutputSet exif = CcJpegUtils.getTiffOutputSet(f);
		// Make and model go into the root directory and ISO into the EXIF sub-directory; the set
		// is written back in one call once all three are added.
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MAKE, "Elbe Optics");
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MODEL, "EO 1");
		exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_ISO, (short) 200);
		CcJpegUtils.writeTiffOutputSet(f, exif);

		// title, rating, tags and persons as an upload writes them
		CcJpegMetaDataParser parser = new CcJpegMetaDataParser("Frauenkirche R:4 [t:Dresden, Kirche] [p:Anna Meier]", null, null, null);
		// The title string is split as the assertions show: "Frauenkirche" becomes the title, R:4
		// the rating 4, [t:...] the keywords Dresden and Kirche, [p:...] the person. "pid-1" comes
		// back from getPicApportPhotoId.
		parser.applyToFile(f, "pid-1");

		// date, position and description as the editor writes them
		PhotoInFileSystem p = new PhotoInFileSystem(f);
		// The date is parsed from the colon form of EXIF_DATE_FORMAT, while
		// getCreationDateAsString is expected to return the dashed form "2021-06-12 18:30:05".
		Date date = CcImageMetaDataExtractor.EXIF_DATE_FORMAT.parse("2021:06:12 18:30:05");
		CcJpegUtils.setCreationDate(p, date);
		// Longitude comes first here: 13.741667 is read back by getLongitude and 51.051944 by
		// getLatitude. The tolerance of 1e-5 allows for rounding in the stored form.
		CcJpegUtils.setGpsInDegrees(p, 13.741667, 51.051944);
		CcJpegUtils.setDescription(p, "Abends am Neumarkt");

		CcImageMetaDataExtractor m = new CcImageMetaDataExtractor(f);
		assertEquals("Elbe Optics", m.getMake());
		assertEquals("EO 1", m.getModel());
		assertEquals("200", m.getIsoSpeed());
		assertEquals("Frauenkirche", m.getTitle());
		assertEquals(4, m.getRating());
		assertEquals(new TreeSet<>(Arrays.asList("Dresden", "Kirche")), m.getKeyWords());
		assertEquals("Anna Meier", m.getPersonsAsString());
		assertEquals("Abends am Neumarkt", m.getDescription());
		assertEquals("pid-1", m.getPicApportPhotoId());
		assertEquals(date, m.getCreationDate());
		assertEquals("2021-06-12 18:30:05", m.getCreationDateAsString());
		assertTrue(m.hasGeoLocation());
		assertEquals(51.051944, m.getLatitude(), 1e-5);
		assertEquals(13.741667, m.getLongitude(), 1e-5);
		assertEquals(64, m.getWidth());
		assertEquals(48, m.getHeight());
		// Zero means none of the "missing" flags is set, because date, title, description,
		// keywords and persons are all present.
		assertEquals(0, m.getMetaFlags());
		assertNotNull(m.getFingerprint());
	}

	@Test
	void fillBytesBeforeAMarkerAreDroppedByAnXmpUpdate() throws Exception {
		File plain = newJpeg("plain.jpg");
		byte[] bytes = Files.readAllBytes(plain.toPath());
		// two 0xFF fill bytes before the marker that follows SOI
		byte[] filled = new byte[bytes.length + 2];
		// Bytes 0 and 1 (SOI) stay in place, indices 2 and 3 get the fill bytes, and the rest
		// moves up by two, so a plain file of n bytes becomes n + 2 bytes.
		System.arraycopy(bytes, 0, filled, 0, 2);
		filled[2] = filled[3] = (byte) 0xFF;
		System.arraycopy(bytes, 2, filled, 4, bytes.length - 2);
		File f = dir.resolve("filled.jpg").toFile();
		Files.write(f.toPath(), filled);

		// Both files get the same XMP update; byte-equal results show that the update dropped the
		// two fill bytes and wrote everything else alike.
		CcJpegFile.updateCcXmpMeta(plain, xmp -> xmp.setTitle("Filled"));
		CcJpegFile.updateCcXmpMeta(f, xmp -> xmp.setTitle("Filled"));

		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(f.toPath()));
	}

	@Test
	void takesThePositionFromXmpWhenThereIsNoExifGps() throws Exception {
		File f = newJpeg("xmp-gps.jpg");
		// Only XMP carries the position, so the extractor has no EXIF GPS to use; the negative
		// latitude must come back with its sign.
		CcJpegFile.updateCcXmpMeta(f, xmp -> {
			xmp.setExifLatitude(-33.8675);
			xmp.setExifLongitude(151.207);
		});

		CcImageMetaDataExtractor m = new CcImageMetaDataExtractor(f);
		assertTrue(m.hasGeoLocation());
		assertEquals(-33.8675, m.getLatitude(), 1e-6);
		assertEquals(151.207, m.getLongitude(), 1e-6);
	}

	@Test
	void withoutMetadataTheFileNameAndFileDateStandIn() throws Exception {
		File f = newJpeg("plain.jpg");
		// The modification time stands in for the creation date; the assertion fails on a file
		// system that refuses to set it.
		assertTrue(f.setLastModified(1_600_000_000_000L));

		CcImageMetaDataExtractor m = new CcImageMetaDataExtractor(f);
		assertEquals("plain.jpg", m.getTitle());
		assertEquals(new Date(1_600_000_000_000L), m.getCreationDate());
		// Each of the five "missing" flags is set, OR-ed together; the missing position is not one
		// of them and is checked on its own.
		assertEquals(IccImageMetaData.METAFLAG_NODATE | IccImageMetaData.METAFLAG_NOTITLE | IccImageMetaData.METAFLAG_NODESC
				| IccImageMetaData.METAFLAG_NOKEYWORDS | IccImageMetaData.METAFLAG_NOPERSONS, m.getMetaFlags());
		assertFalse(m.hasGeoLocation());
		// a date taken from the file is no fingerprint
		assertEquals(null, m.getFingerprint());
		assertEquals(null, m.getCreationDateExt());
	}
}
