/*
 * Initializes properties and status in a temporary home, fills a KeyValueList from PicApportStatus
 * plus one extra row marked red, and writes it into JSON under "serverState". PicApportJsonServlet
 * then lists the log directory into the same JSON under "logfiles". The assertions check rows by
 * position and value for a fresh status, and which files are listed and in what order. The
 * singletons are cleared after each test.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.server.servlet.PicApportJsonServlet;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rows of the admin "system details" data, built as PicApportJsonServlet.doCmdGetServerAdminData
 * builds them.
 */
class KeyValueListTest {

	@TempDir
	File home;

	@AfterEach
	void clearSingletons() throws Exception {
		TestPhotoHome.clearSingletons(PicApportProperties.class, PicApportStatus.class);
	}

	@Test
	void serverStateAndLogFilesGiveTheAdminJson() throws Exception {
		PicApportProperties props = new PicApportProperties();
		props.init(home, new File(home, "picapport.properties"), new String[] { "-pgui.enabled=false" });
		PicApportStatus status = new PicApportStatus();
		// A fresh temporary home has no log directory yet, hence mkdirs.
		File logDir = props.getFileInPicApportHome("logfiles");
		logDir.mkdirs();
		File older = new File(logDir, "picapport-1.log");
		File newer = new File(logDir, "picapport-2.log");
		// Two log files of different sizes, and notes.txt, which must not appear in the list
		// because only two entries are expected.
		Files.write(older.toPath(), new byte[2048]);
		Files.write(newer.toPath(), new byte[10]);
		Files.write(new File(logDir, "notes.txt").toPath(), new byte[10]);
		// 3 * 24 * 60 * 60 * 1000 = 259200000 ms, three days back, so this file sorts after the
		// newer one.
		older.setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);

		JSONObject json = new JSONObject();
		KeyValueList serverStatus = new KeyValueList();
		status.addToKeyValueList(serverStatus);
		// Added after the status rows, so it is the last row; setPaClass acts on the row that add
		// returns.
		serverStatus.add("activities.tracelevel", "debug").setPaClass(KeyValueList.PACLASS_RED);
		serverStatus.addToJson(json, "serverState");
		new PicApportJsonServlet().addLogfilesFromDir(json, props, "logfiles", "logfiles");

		JSONArray rows = json.getJSONArray("serverState");
		JSONObject crawler = rows.getJSONObject(0);
		assertEquals("activities.crawlerState", crawler.getString("key"));
		assertEquals("paused", crawler.getString("value"));
		// A row with no class set has no paClass key at all.
		assertFalse(crawler.has("paClass"));
		// Rows are checked by index, so a change in what addToKeyValueList adds or in its order
		// moves these positions.
		assertEquals("dbservice.lastCrawl", rows.getJSONObject(4).getString("key"));
		// A fresh status has never crawled, so the last crawl shows TIMESTAMP_NEVER.
		assertEquals(KeyValueList.TIMESTAMP_NEVER, rows.getJSONObject(4).getString("value"));
		assertEquals(0, rows.getJSONObject(5).getInt("value"));
		JSONObject trace = rows.getJSONObject(rows.length() - 1);
		assertEquals("debug", trace.getString("value"));
		assertEquals(KeyValueList.PACLASS_RED, trace.getString("paClass"));

		// Only the log files, the newest first, each a link to the log servlet.
		JSONArray logs = json.getJSONArray("logfiles");
		assertEquals(2, logs.length());
		// The link combines the directory name and the file name; the newest file comes first.
		assertEquals("palog?d=logfiles&f=picapport-2.log", logs.getJSONObject(0).getString("link"));
		assertEquals("palog?d=logfiles&f=picapport-1.log", logs.getJSONObject(1).getString("link"));
		// Only the start of the text is fixed: the file name followed by " (".
		assertTrue(logs.getJSONObject(1).getString("value").startsWith("picapport-1.log ("));
	}
}
