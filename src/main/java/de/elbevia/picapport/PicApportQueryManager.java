package de.elbevia.picapport;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the saved searches ("dynamic collections") of the queries directory. Global queries lie
 * in the directory itself, those of a user in "user/&lt;uid&gt;" and those of a role in
 * "roles/&lt;gid&gt;", each as "&lt;id&gt;.xml" with its icon "&lt;id&gt;.jpg" beside it.
 */
public class PicApportQueryManager
	{
	public static String DIRECTORY_QUERIES = "queries";

	private static final String DIRECTORY_USER = "user";
	private static final String DIRECTORY_ROLES = "roles";

	private static PicApportQueryManager instance = null;

	private File queryDirectory;
	/**
	 * Volatile because reloadMap replaces the whole map instead of clearing it. Readers see either
	 * the old or the new map, never a half-loaded one.
	 */
	private volatile Map<String, PicApportQuery> queryMap = new ConcurrentHashMap<String, PicApportQuery>();

	public PicApportQueryManager()
		{
		super();
		}

	public static PicApportQueryManager getInstance()
		{
		return instance;
		}

	public static void setGlobalInstance(PicApportQueryManager i)
		{
		instance = i;
		}

	/**
	 * Sets the queries directory and loads the queries in it.
	 */
	public void setQueryDirectrory(File directory)
		{
		this.queryDirectory = directory;
		reloadMap();
		}

	/**
	 * Reads all query files of the queries directory again. A file that cannot be read is logged
	 * and left out.
	 */
	public void reloadMap()
		{
		// Filled completely before it replaces queryMap.
		Map<String, PicApportQuery> map = new ConcurrentHashMap<String, PicApportQuery>();
		// Queries directly in the queries directory get neither a uid nor a gid and count as
		// global.
		loadQueries(map, queryDirectory, null, null);
		loadSubDirectories(map, new File(queryDirectory, DIRECTORY_USER), true);
		loadSubDirectories(map, new File(queryDirectory, DIRECTORY_ROLES), false);
		queryMap = map;
		GenLog.dumpFormattedMessage("PicApportQueryManager: " + map.size() + " queries loaded from " + queryDirectory.getAbsolutePath());
		PicApportStatus.getInstance().updateQueries();
		}

	private void loadSubDirectories(Map<String, PicApportQuery> map, File dir, boolean user)
		{
		// listFiles gives null when the folder is missing or is not a folder. No queries of that
		// kind are loaded then.
		File[] subDirs = dir.listFiles(File::isDirectory);
		if (subDirs == null)
			{
			return;
			}
		for (File subDir : subDirs)
			{
			if (user)
				{
				loadQueries(map, subDir, subDir.getName(), null);
				}
			else
				{
				loadQueries(map, subDir, null, subDir.getName());
				}
			}
		}

	private void loadQueries(Map<String, PicApportQuery> map, File dir, String uid, String gid)
		{
		// Matches ".xml" in any case. Folders with such a name also pass, hence the isFile check
		// below.
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".xml"));
		if (files == null)
			{
			return;
			}
		for (File f : files)
			{
			if (!f.isFile())
				{
				continue;
				}
			try
				{
				PicApportQuery query = new PicApportQuery(f);
				// The file holds no type; it follows from the folder.
				if (uid != null)
					{
					query.setUserId(uid);
					}
				else if (gid != null)
					{
					query.setGroupId(gid);
					}
				// When two files have the same id, the one read later replaces the earlier. Global
				// queries are read first, then user queries, then role queries.
				map.put(query.getId(), query);
				}
			catch (Exception ex)
				{
				if (GenLog.isTracelevel(4))
					{
					GenLog.dumpException(ex);
					}
				else
					{
					GenLog.dumpExceptionError("PicApportQueryManager.reloadMap: " + f.getAbsolutePath(), ex);
					}
				}
			}
		}

	/**
	 * @return the query with this id, or null
	 */
	public PicApportQuery getQuery(String id)
		{
		// ConcurrentHashMap rejects null keys, so a null id must not reach get.
		return id == null ? null : queryMap.get(id);
		}

	/**
	 * Adds or replaces a query that was written with PicApportQuery.writeToFile.
	 */
	public void putQuery(PicApportQuery query)
		{
		// The id must not be null, for the same reason.
		queryMap.put(query.getId(), query);
		PicApportStatus.getInstance().updateQueries();
		}

	/**
	 * Removes the query with its file and icon.
	 */
	public void removeQuery(String id)
		{
		PicApportQuery query = id == null ? null : queryMap.remove(id);
		if (query != null)
			{
			File f = getQueryFile(query);
			// The map entry is already gone even when the file cannot be deleted.
			if (f.exists() && !f.delete())
				{
				GenLog.dumpErrorMessage("PicApportQueryManager.removeQuery: cannot delete " + f.getAbsolutePath());
				}
			File thumb = query.getThumbFile(queryDirectory);
			if (thumb.exists() && !thumb.delete())
				{
				GenLog.dumpErrorMessage("PicApportQueryManager.removeQuery: cannot delete " + thumb.getAbsolutePath());
				}
			PicApportStatus.getInstance().updateQueries();
			}
		}

	/**
	 * @return the file the query is stored in
	 */
	public File getQueryFile(PicApportQuery query)
		{
		return query.getQueryFile(queryDirectory);
		}

	/**
	 * @return the icon of the query, or null if the query is unknown or has no icon
	 */
	public File getThumbFileForQID(String qid)
		{
		PicApportQuery query = getQuery(qid);
		if (query == null)
			{
			return null;
			}
		File f = query.getThumbFile(queryDirectory);
		return f.exists() ? f : null;
		}

	/**
	 * Creates the icon of the query from the first photo of its result, if it has none. Errors
	 * are logged.
	 */
	public void createQueryIconIfRequired(PicApportQuery query)
		{
		// An existing icon is kept. Only updateQueryIcon replaces one.
		File thumb = query.getThumbFile(queryDirectory);
		if (thumb.exists())
			{
			return;
			}
		try (DbWrapper db = PicApportDBService.getInstance().getDbWrapper())
			{
			QueryResult qr = db.executeQuery(query.getQueryWithSort(), null);
			// An empty result leaves the query without an icon, so the next call tries again.
			if (qr.getNumPhotosFound() > 0)
				{
				writeIcon(db, qr.getRecId(0), thumb);
				}
			}
		catch (Exception ex)
			{
			if (GenLog.isTracelevel(4))
				{
				GenLog.dumpException(ex);
				}
			else
				{
				GenLog.dumpExceptionError("PicApportQueryManager.createQueryIconIfRequired: " + query.getId(), ex);
				}
			}
		}

	/**
	 * Creates the missing icons of all queries.
	 */
	public void createAllQueryIconsIfRequired()
		{
		// Works on a copy of the values of the current map. A reload during the loop does not
		// change which queries are handled.
		for (PicApportQuery query : new ArrayList<PicApportQuery>(queryMap.values()))
			{
			createQueryIconIfRequired(query);
			}
		}

	/**
	 * Replaces the icon of the query by the thumbnail of the first photo the user has marked.
	 */
	public void updateQueryIcon(String qid, UserSession userSession) throws Exception
		{
		PicApportQuery query = getQuery(qid);
		if (query == null)
			{
			throw new IllegalArgumentException("Unknown query: " + qid);
			}
		BitSet marked = userSession.getMarkedPhotos().getBitSet();
		// The lowest marked photo id is used. nextSetBit gives -1 when nothing is marked.
		int photoId = marked.nextSetBit(0);
		if (photoId < 0)
			{
			throw new IllegalStateException("No photo marked");
			}
		try (DbWrapper db = PicApportDBService.getInstance().getDbWrapper())
			{
			writeIcon(db, photoId, query.getThumbFile(queryDirectory));
			}
		// Reached only when writing the icon did not throw.
		PicApportStatus.getInstance().updateQueries();
		}

	private void writeIcon(DbWrapper db, int photoId, File thumb) throws Exception
		{
		// A photo without a thumbnail writes nothing and throws nothing. An existing icon then
		// stays.
		byte[] bytes = db.getPhoto(db.getPhotoDocument(photoId)).getThumb();
		if (bytes != null)
			{
			thumb.getParentFile().mkdirs();
			FileUtil.writeBytesToFile(bytes, thumb);
			}
		}

	/**
	 * Lists the queries the user may see, sorted by name: the global ones (permission
	 * pap:feature:dyncol:glob), the user's own and those of the user's roles (permission
	 * pap:feature:dyncol:view).
	 */
	public JSONArray getQueriesAsJSON(UserSession us) throws JSONException
		{
		List<PicApportQuery> list = new ArrayList<PicApportQuery>();
		// Without this permission the result is an empty array.
		if (us.hasPermission(Permission.PAP_FEATURE_DYNCOL))
			{
			boolean global = us.hasPermission(Permission.PAP_FEATURE_DYNCOL_GLOB);
			String uid = us.getUid();
			for (PicApportQuery query : queryMap.values())
				{
				switch (query.getType())
					{
					case PicApportQuery.TYPE_USER_QUERY:
						if (uid.equals(query.getUserOrGroupId()))
							{
							list.add(query);
							}
						break;
					case PicApportQuery.TYPE_GROUP_QUERY:
						if (isMemberOf(uid, query.getUserOrGroupId()))
							{
							list.add(query);
							}
						break;
					// Every type other than user and group counts as global.
					default:
						if (global)
							{
							list.add(query);
							}
						break;
					}
				}
			}
		Collections.sort(list);
		JSONArray array = new JSONArray();
		for (PicApportQuery query : list)
			{
			// The flag is true only for the user's own queries.
			array.put(query.toJSON(query.getType() == PicApportQuery.TYPE_USER_QUERY));
			}
		return array;
		}

	/**
	 * An error while looking up the membership counts as "not a member", so the role query is
	 * hidden.
	 */
	private boolean isMemberOf(String uid, String gid)
		{
		try
			{
			return UserManager.getInstance().getCcum().isMemberOf(uid, gid);
			}
		catch (Exception ex)
			{
			if (GenLog.isTracelevel(4))
				{
				GenLog.dumpException(ex);
				}
			return false;
			}
		}
	}
