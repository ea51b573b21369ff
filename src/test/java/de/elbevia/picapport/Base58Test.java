/*
 * Sends folder paths through PicApportFolderServlet's thumbnail URL and back with Base58, checks
 * encodings against known values, and covers null and foreign characters.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.server.servlet.PicApportFolderServlet;

import org.junit.jupiter.api.Test;

/**
 * Folder ids travel Base58 encoded in the URLs of the folder browser (PicApportFolderServlet,
 * PicApportDTServlet).
 */
class Base58Test {

	@Test
	void folderIdsRoundTripThroughTheFolderThumbUrl() {
		// Spaces, '&', non-ASCII letters and backslashes are included, as well as "0" and the
		// empty string, which must decode back to "".
		for (String folder : new String[] { "/home/anna/Bilder/2019 Urlaub/Düsseldorf & Köln", "C:\\Fotos\\Été", "0", "" }) {
			String url = PicApportFolderServlet.createDirThumbUrl(folder);
			String id = url.substring("dt?folder=".length());
			assertTrue(id.matches("[1-9A-HJ-NP-Za-km-z]*"), id);
			assertEquals(folder, Base58.decodeToString(id));
		}
	}

	@Test
	void usesTheBitcoinAlphabetAndKeepsLeadingZeroBytes() {
		assertEquals("2NEpo7TZRRrLZSi2U", Base58.encode("Hello World!"));
		// Each leading zero byte becomes a leading '1'. The rest, 0x01FF = 511 = 8 * 58 + 47,
		// gives the digits '9' (index 8) and 'p' (index 47), hence "119p".
		byte[] token = { 0, 0, 1, (byte) 0xff };
		assertEquals("119p", Base58.encode(token));
		assertArrayEquals(token, Base58.decode("119p"));
	}

	@Test
	void missingParameterGivesNullAndForeignCharactersThrow() {
		// PicApportFolderServlet lists the roots when "rootid" is not given.
		assertNull(Base58.decodeToString(null));
		// '0' is not in the alphabet, so decoding throws.
		assertThrows(IllegalArgumentException.class, () -> Base58.decodeToString("abc0"));
	}
}
