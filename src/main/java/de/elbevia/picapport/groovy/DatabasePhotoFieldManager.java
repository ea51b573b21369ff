/*
 * Collects database photo field definitions from addon configuration maps and keeps them by field
 * name in insertion order, while registering each addon context in the inherited addon list.
 * Fields are built from a config's "fields" map. The collected fields are then handed to the
 * database service for checking, used to turn a user's search text into an index query, and used
 * to ask addons to remove keywords from stored XMP data. Every registered addon is also asked to
 * fill field values for a photo. The keyword-removal flag accumulates over all add calls and is
 * never reset.
 */
package de.elbevia.picapport.groovy;

import com.orientechnologies.orient.core.db.ODatabaseSession;

import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.imageutils.IccImageMetaData;
import de.elbevia.picapport.TagList;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.PicApportDBService;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.brarara.util.GenLog;

public class DatabasePhotoFieldManager extends AddonList {
	/**
	 * Keyed by field name; a later field with the same name replaces the earlier entry but keeps
	 * its original position in the iteration order.
	 */
	private final Map<String, DatabasePhotoField> allFields;
	private String matchSearchPrefix;
	private boolean maySupportKeywordRemoval = false;
	

	public DatabasePhotoFieldManager() {
		super();
		allFields = new LinkedHashMap<String, DatabasePhotoField>();
	}

	/**
	 * The addon context is registered even when the config has no "fields" key; configMap itself
	 * must not be null.
	 */
	public void add(GroovyConfigLogger logger, GroovyAddonContext groovyAddonContext, Map configMap) {
		super.add(groovyAddonContext);
		if (configMap.containsKey("fields")) {
			Map oneGroovyConfig = (Map) configMap.get("fields");
			for (String fieldName : (Set<String>) oneGroovyConfig.keySet()) {
				final DatabasePhotoField f = new DatabasePhotoField(groovyAddonContext, fieldName, (Map) oneGroovyConfig.get(fieldName));
				// The OR-assignment keeps the flag true once any field has reported support.
				maySupportKeywordRemoval |= f.maySupportKeywordRemoval(); 
				logger.addLogEntryInfo("                  " + f);
				allFields.put(f.getFieldName(),f);
			}
		}
	}

	public void checkForNewAddonFields(ODatabaseSession session, PicApportDBService dbService) {
		dbService.checkForNewAddonPhotoFields(session, GroovyManager.getInstance().getGroovyConfigLog(), allFields);
	}
	
	/**
	 * Each registered addon is called in turn with the same metadata and photo; an exception from
	 * one addon, including a failed cast to PhotoFieldProvider, is logged and the remaining addons
	 * still run.
	 */
	public void updateAddonFields(IccImageMetaData metaData, Photo photo) {
		for (GroovyAddonContext gac : addonList) {
			try {
				PhotoFieldProvider groovyAddonInstance = (PhotoFieldProvider) gac.getGroovyAddonInstance(false);
				groovyAddonInstance.setFieldValues(gac, metaData, photo);
			} catch (Exception ex) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				} else {
					GenLog.dumpExceptionError("DatabasePhotoFieldManager.updateAddonFields", ex);
				}
			}
		}
	}

	/**
	 * Returns the map's values view in insertion order, not a separate list.
	 */
	public Collection<DatabasePhotoField> getAllFields() {
		return allFields.values();
	}
	
	/**
	 * Every field is tested and a later match overwrites an earlier one, so the last matching
	 * field in insertion order wins. For example, if fields a and b both return a prefix, b's
	 * query parameters are returned. If no field matches, the result is null.
	 */
	public AddonIndexQueryParameter getAddonIndexQueryParameter(String userSearchText) {
		AddonIndexQueryParameter searchPar = null;
		for (DatabasePhotoField f : allFields.values()) {
			String pref = f.matchSearchPrefix(userSearchText);
			if (null != pref) {
				searchPar = new AddonIndexQueryParameter(pref, f.getQueryStatement(), f.isLuceneQuery());
			}
		}
		return searchPar;
	}
	
	public final DatabasePhotoField getDatabasePhotoField(String fieldName) {
		return allFields.get(fieldName);
	}

	/**
	 * @return the maySupportKeywordRemoval
	 */
	public boolean maySupportKeywordRemoval() {
		return maySupportKeywordRemoval;
	}

	/**
	 * Changes the CcXMPMetaData data by removing all specified keywords.
	 * 
	 * If a PhotoFieldProvider addon returns null the field is not changed
	 * 
	 *  
	 * @param data CcXMPMetaData which is changed to remove keywords
	 * @param keywordsToRemove keywords to remove
	 */
	public void removeKeywords(CcXMPMetaData data, TagList keywordsToRemove) {
		// Only fields flagged for keyword removal are visited, and a field with no stored data
		// under its data id is skipped. A failure for one field is logged and the loop moves on to
		// the next field.
		for (DatabasePhotoField f : allFields.values()) {
			if (f.maySupportKeywordRemoval()) {
				try {
					String key=f.getDataId();
					String data4key = data.getPicApportData(key);
					if (null!=data4key) {
						GroovyAddonContext gac = f.getGroovyAddonContext();
						PhotoFieldProvider pfp = (PhotoFieldProvider) gac.getGroovyAddonInstance(false);
						// The addon receives the stored string and the keywords as a string list;
						// a null result leaves the stored data unchanged.
						final String newData = pfp.removeKeywords(data4key, keywordsToRemove.toStringList());
						if (null != newData) {
							data.setPicApportData(key, newData);
						}
					}
				} catch (Exception ex) {
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(ex);
					} else {
						GenLog.dumpExceptionError("DatabasePhotoFieldManager.removeKeywords", ex);
					}
				}
			}
		}

	}
}
