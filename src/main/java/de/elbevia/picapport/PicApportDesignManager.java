package de.elbevia.picapport;

import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the designs of the web client found in the designs directory. Every style sheet
 * "&lt;id&gt;.css" in it is one design; the client loads it from "designs/&lt;id&gt;.css" (other
 * files it needs may lie beside it). The id is what a user stores as the default design.
 */
public class PicApportDesignManager
	{
	/**
	 * Also the URL prefix of every design in getDesignsAsJSON.
	 */
	public static String DIRECTORY_DESIGNS = "designs";

	private static final String DESIGN_EXTENSION = ".css";

	private static PicApportDesignManager instance = null;

	private File designDirectory;
	/**
	 * Volatile and replaced as a whole, so readers see either the old map or the complete new one,
	 * never one being filled.
	 */
	private volatile Map<String, File> designMap = new TreeMap<String, File>();

	public PicApportDesignManager()
		{
		super();
		}

	public static PicApportDesignManager getInstance()
		{
		return instance;
		}

	public static void setGlobalInstance(PicApportDesignManager i)
		{
		instance = i;
		}

	/**
	 * Sets the designs directory and loads the designs in it.
	 */
	public void setDesignDirectory(File directory)
		{
		this.designDirectory = directory;
		reloadMap();
		}

	public File getDesignDirectrory()
		{
		return designDirectory;
		}

	/**
	 * Reads the designs directory again.
	 */
	public void reloadMap()
		{
		Map<String, File> map = new TreeMap<String, File>();
		// Needs setDesignDirectory first. The suffix test ignores case, so "Dark.CSS" is accepted
		// with id "Dark". A missing or unreadable directory gives null here and then zero designs.
		File[] files = designDirectory.listFiles((d, name) -> name.toLowerCase().endsWith(DESIGN_EXTENSION));
		if (files != null)
			{
			for (File f : files)
				{
				// Skips directories whose names end in ".css".
				if (f.isFile())
					{
					String name = f.getName();
					map.put(name.substring(0, name.length() - DESIGN_EXTENSION.length()), f);
					}
				}
			}
		designMap = map;
		GenLog.dumpFormattedMessage("PicApportDesignManager: " + map.size() + " designs loaded from " + designDirectory.getAbsolutePath());
		// PicApportStatus must already have its instance set when designs are loaded.
		PicApportStatus.getInstance().updateDesigns();
		}

	/**
	 * Lists the designs sorted by id, each with "id", "name", "url" and "isDefault" (the design
	 * the user uid has chosen as default).
	 */
	public JSONArray getDesignsAsJSON(String uid)
		{
		String defaultDesign = getDefaultDesign(uid);
		JSONArray array = new JSONArray();
		for (Map.Entry<String, File> entry : designMap.entrySet())
			{
			array.put(new JSONObject()
				.put("id", entry.getKey())
				.put("name", entry.getKey())
				.put("url", DIRECTORY_DESIGNS + "/" + entry.getValue().getName())
				.put("isDefault", entry.getKey().equals(defaultDesign)));
			}
		return array;
		}

	private String getDefaultDesign(String uid)
		{
		if (uid == null || uid.isEmpty() || UserManager.getInstance() == null)
			{
			return null;
			}
		try
			{
			return UserManager.getInstance().getCcum().getUser(uid).getAttribute(UserManager.ATTR_DEFAULT_DESIGN);
			}
		catch (Exception ex)
			{
			if (GenLog.isTracelevel(4))
				{
				GenLog.dumpException(ex);
				}
			return null;
			}
		}
	}
