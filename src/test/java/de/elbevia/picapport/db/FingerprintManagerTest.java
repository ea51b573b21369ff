/*
 * Checks that a fingerprint stays known through MAX_CRAWLER_RUNS − 1 crawler counts and is gone
 * after the next one, and that removeFingerprint drops it at once. The test works on the shared
 * singleton instance.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FingerprintManagerTest {

	@Test
	void fingerprintIsKnownUntilImportedOrExpired() {
		FingerprintManager fm = FingerprintManager.getInstance();
		fm.putFingerprint("fp-expire");
		fm.putFingerprint("fp-import");
		// A null fingerprint is accepted without an exception.
		fm.putFingerprint(null);
		// Counts one less than the limit; with a limit of 3, for example, this loop counts twice.
		for (int i = 1; i < FingerprintManager.MAX_CRAWLER_RUNS; i++) {
			fm.incrementCrawlerCount();
		}
		assertTrue(fm.doesFingerprintExist("fp-expire"));
		fm.removeFingerprint("fp-import");
		assertFalse(fm.doesFingerprintExist("fp-import"));

		// This count reaches MAX_CRAWLER_RUNS, after which fp-expire is no longer known.
		fm.incrementCrawlerCount();

		assertFalse(fm.doesFingerprintExist("fp-expire"));
	}
}
