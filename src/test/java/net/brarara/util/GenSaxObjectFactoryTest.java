/*
 * Checks that PicApportQuery stores and reads saved searches as XML. One test writes a query full
 * of XML special characters, quotes and a line break into a folder that does not exist yet, then
 * compares the JSON form of the copy it reads back. The other test reads a file written by hand in
 * the stored layout.
 */
package net.brarara.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elbevia.picapport.PicApportQuery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saved searches (PicApportQuery) are stored as XML through GenSaxObjectFactory.
 */
class GenSaxObjectFactoryTest {

	@TempDir
	Path dir;

	@Test
	void savedSearchIsWrittenAndReadBackUnchanged() throws Exception {
		// The query text contains &, <, >, double quotes, apostrophes and a line break, all of
		// which must survive writing and reading.
		PicApportQuery q = new PicApportQuery("title:\"a & b\" <x>", "Sea 'n' Sun", "first line\nsecond line",
				"datetimedescending", "grid", 9);
		// The folder sub does not exist yet, so writeToFile has to create it.
		File f = dir.resolve("sub").resolve(q.getDefaultFileName()).toFile();
		q.writeToFile(f);

		PicApportQuery r = new PicApportQuery(f);
		assertEquals(q.toJSONwithoutContext().toString(), r.toJSONwithoutContext().toString());
	}

	@Test
	void queryFileInTheStoredLayoutIsRead() throws Exception {
		File f = dir.resolve("17a.xml").toFile();
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<picapport-query xmlns:pa=\"http://www.picapport.de/2012/Query/V1\">\n"
				+ "  <pa:query id=\"17a\" name=\"Kinder\" description=\"Sommer &amp; Herbst\" sort=\"datetimeascending\" view=\"slideshow\" viewtime=\"0\">\n"
				+ "    <pa:select> persons:anna </pa:select>\n"
				+ "  </pa:query>\n"
				+ "</picapport-query>\n").getBytes(StandardCharsets.UTF_8));

		// The select text has spaces around it that come back trimmed, and &amp; in the
		// description comes back as &.
		PicApportQuery r = new PicApportQuery(f);
		assertEquals("17a", r.getId());
		assertEquals("Kinder", r.getName());
		assertEquals("Sommer & Herbst", r.getDescription());
		assertEquals("persons:anna", r.getQuery());
		assertEquals("slideshow", r.getView());
		// a viewtime below 1 becomes 7
		assertEquals(7, r.getViewtime());
	}
}
