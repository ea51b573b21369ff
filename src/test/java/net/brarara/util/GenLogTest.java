/*
 * Checks that GenLog writes to a file that GenLogFileManager creates in the ccLogDirectory folder,
 * that the trace level filters messages, and that init deletes old log files beyond the number to
 * keep. initLogging saves the property before overriding it. After each test, restore puts the
 * property back and resets the log file and trace level, because these are static GenLog settings
 * that would carry over into other tests.
 */
package net.brarara.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenLogTest {

	@TempDir
	Path logDir;

	/**
	 * null means the property was unset, so restore clears it instead of setting it.
	 */
	private String oldLogDir;

	@AfterEach
	void restore() {
		GenLog.setLogFile(null);
		GenLog.setTraceLevel("info");
		if (oldLogDir == null) {
			System.clearProperty("ccLogDirectory");
		} else {
			System.setProperty("ccLogDirectory", oldLogDir);
		}
	}

	private void initLogging(int keepFiles) {
		oldLogDir = System.getProperty("ccLogDirectory");
		System.setProperty("ccLogDirectory", logDir.toString());
		// Must run after the property is set, because the log directory comes from it.
		GenLogFileManager.init("picapport", keepFiles);
	}

	private String logText() throws Exception {
		return new String(Files.readAllBytes(new File(GenLog.getActLogFileName()).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void traceLevelDecidesWhatReachesTheLogFile() throws Exception {
		initLogging(10);
		File logFile = new File(GenLog.getActLogFileName());
		// Canonical files are compared so that a temporary folder reached through a link still
		// matches.
		assertEquals(logDir.toFile().getCanonicalFile(), logFile.getParentFile().getCanonicalFile());
		assertTrue(logFile.getName().startsWith("picapport") && logFile.getName().endsWith(".log"));

		// At level error, debug and info messages are dropped.
		GenLog.setTraceLevel("error");
		GenLog.dumpErrorMessage("error-line-1");
		GenLog.dumpDebugMessage("debug-line-1");
		GenLog.dumpInfoMessage("info-line-1");
		// The file is read right after the calls, so messages must already be on disk when the
		// dump methods return.
		String text = logText();
		assertTrue(text.contains("error-line-1"));
		assertFalse(text.contains("debug-line-1"));
		assertFalse(text.contains("info-line-1"));

		GenLog.setTraceLevel("debug");
		assertEquals("debug", GenLog.getCurrentTraceLevelAsString());
		GenLog.dumpErrorMessage("error-line-2");
		GenLog.dumpDebugMessage("debug-line-2");
		text = logText();
		assertTrue(text.contains("error-line-2"));
		assertTrue(text.contains("debug-line-2"));
	}

	@Test
	void initKeepsOnlyTheNewestOldFiles() throws Exception {
		// Three old files with names that sort by time; with 2 files kept, the oldest is deleted
		// and a new current file is added.
		for (String stamp : new String[] { "2020-01-01_00-00-00", "2020-01-02_00-00-00", "2020-01-03_00-00-00" }) {
			Files.write(logDir.resolve("picapport_" + stamp + ".log"), new byte[0]);
		}
		initLogging(2);
		assertFalse(Files.exists(logDir.resolve("picapport_2020-01-01_00-00-00.log")));
		assertTrue(Files.exists(logDir.resolve("picapport_2020-01-02_00-00-00.log")));
		assertTrue(Files.exists(logDir.resolve("picapport_2020-01-03_00-00-00.log")));
		assertTrue(new File(GenLog.getActLogFileName()).exists());
	}
}
