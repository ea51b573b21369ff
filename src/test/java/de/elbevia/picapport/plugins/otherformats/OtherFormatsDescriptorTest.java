package de.elbevia.picapport.plugins.otherformats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.plugins.PluginManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file of a plug-in format (the built-in geojson plug-in) gets a JPEG substitute with the
 * plug-in's metadata when the crawler finds it.
 */
class OtherFormatsDescriptorTest {

	@TempDir
	File tempDir;

	@Test
	void crawledGeoJsonFileGetsASubstituteWithThePluginsMetadata() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			// A normal photo lies beside the plug-in file in the same folder.
			home.writePhoto("trip/coast.jpg", "Coast", LocalDate.of(2021, 5, 2), null, null, "sea");
			File route = new File(home.getRoot(), "trip/route.geojson");
			Files.write(route.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[],"
					+ "\"picapport-metadata\":{\"title\":\"Route along the coast\",\"keywords\":\"hiking\"}}")
					.getBytes(StandardCharsets.UTF_8));
			home.start();

			OtherFormatsDescriptor descriptor = PluginManager.getInstance().getPlugInDescriptor(route);
			assertEquals("application/geo+json", descriptor.getMimeType());
			// The substitute name is the original path plus ".$.jpg", e.g.
			// "trip/route.geojson.$.jpg".
			File substitute = new File(route.getPath() + ".$.jpg");
			assertEquals(substitute, descriptor.getSubstituteFile(route));
			// ImageIO.read returns null for data it cannot decode, so this shows a readable image
			// was written.
			assertNotNull(ImageIO.read(substitute));
			// The title and keyword were written into the substitute and read back by the crawler.
			assertEquals(Arrays.asList("Route along the coast"), home.findTitles("key:hiking"));
		}
	}
}
