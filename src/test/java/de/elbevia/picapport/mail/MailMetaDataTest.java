/*
 * Checks how a mail subject is split into title, persons, rating, tags and description, and that a
 * subject without these markers is kept whole as the title.
 */
package de.elbevia.picapport.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MailMetaDataTest {

	@Test
	void subjectGivesPersonsStarRatingAndDescription() {
		// Double spaces collapse, "@" marks persons, "***" gives rating 3, "#" marks tags,
		// underscores become spaces, and "//" starts the description.
		MailMetaData mmd = new MailMetaData("Fw:  Boat @John_Doe @Ann *** #Sea_Side // seen from the pier");

		assertEquals("Fw: Boat", mmd.getTitleString());
		assertEquals("John Doe, Ann", mmd.getPersonsString());
		assertEquals("3", mmd.getRatingString());
		assertEquals("Sea Side", mmd.getTagsString());
		assertEquals("seen from the pier", mmd.getDescriptionString());
	}

	@Test
	void subjectWithoutMarkersHasOnlyATitle() {
		// An "@" inside an address and the "*6" are left in the title, and every other field stays
		// null.
		MailMetaData mmd = new MailMetaData("mail me at a@b.example *6");

		assertEquals("mail me at a@b.example *6", mmd.getTitleString());
		assertNull(mmd.getRatingString());
		assertNull(mmd.getTagsString());
		assertNull(mmd.getPersonsString());
		assertNull(mmd.getDescriptionString());
	}
}
