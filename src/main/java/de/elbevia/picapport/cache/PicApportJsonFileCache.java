/*
 * Holds the parsed content of one JSON file and re-reads it only when the file's existence or
 * last-modified time changes. Each getJson call checks first, so callers see edits without a
 * restart. A missing file or a failed read gives null.
 */
package de.elbevia.picapport.cache;

import de.elbevia.picapport.PicApportUtil;

import java.io.File;

import net.brarara.util.GenLog;

import org.json.JSONObject;

public class PicApportJsonFileCache {

	private final File jsonFile;
	private volatile long lastModified = 0;
	private volatile boolean didExist = false;
	private volatile JSONObject json = null;

	public PicApportJsonFileCache(File jsonFile) {
		if (null == jsonFile) {
			throw new NullPointerException("jsonFile");
		}
		this.jsonFile = jsonFile;
		update();
	}

	private void update() {
		try {
			long lastMod = 0;
			boolean exists = jsonFile.exists();
			if (exists) {
				lastMod = jsonFile.lastModified();
			}
			// Both start as 0 and false, and File.lastModified gives 0 for a missing file, so a
			// file absent at construction leaves json null without a read.
			if (lastMod != lastModified || exists != didExist) {
				// File changed
				lastModified = lastMod;
				didExist = exists;
				if (exists) {
					json = PicApportUtil.readJsonFromFile(jsonFile);
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpDebugMessage("PicApportJsonFileCache.update File=" + jsonFile.getAbsolutePath());
						GenLog.dumpMessage(json.toString(2));
					}
				} else {
					json = null;
				}
			}
		} catch (Exception e) {
			GenLog.dumpException(e);
			// Resetting the state makes the next getJson retry the read even if the file has not
			// changed since.
			lastModified = 0;
			didExist = false;
			json = null;
		}
	}

	/**
	 * @return the json
	 */
	public JSONObject getJson() {
		update();
		return json;
	}

}
