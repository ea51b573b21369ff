package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.userservices.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a photo selection processor the way the web client does it (PicApportJsonServlet
 * doCmdProcessSelection): the user session starts the processor on the selected photos, then the
 * client polls until the request is terminated.
 */
public final class SelectionRun {

	/**
	 * Upper bound for polling one processor run.
	 */
	private static final long TIMEOUT_MILLIS = 60_000;

	private SelectionRun() {
	}

	/**
	 * @return a logged-on session of one of the default users (admin, picapport, guest), whose
	 *         password is the user id
	 */
	public static UserSession logon(String user) {
		UserSession us = new UserSession();
		// The default users have their user id as password.
		if (!us.doLogon(user, user)) {
			throw new IllegalStateException("Logon failed: " + user);
		}
		return us;
	}

	/**
	 * @return the database paths of the photos the query finds, in the order of the result
	 */
	public static List<String> photoPaths(TestPhotoHome home, String query) {
		try (DbWrapper db = home.openDb()) {
			QueryResult qr = db.executeQuery(query);
			List<String> paths = new ArrayList<String>();
			for (int i = 0; i < qr.getNumPhotosFound(); i++) {
				paths.add(db.getPhoto(db.getPhotoDocument(qr.getRecId(i))).getFilePathName());
			}
			return paths;
		}
	}

	/**
	 * Starts the processor named by data.proc on the photos, as selected in view 1, and polls
	 * until it is terminated.
	 *
	 * @return the last status; "notifications" holds the notifications of all polls
	 */
	public static JSONObject run(UserSession us, JSONObject data, List<String> photoPaths) throws Exception {
		// Index 0..n-1 selects every photo in the list.
		int[] index = new int[photoPaths.size()];
		for (int i = 0; i < index.length; i++) {
			index[i] = i;
		}
		// The token names the running processor for the polls below; 1 is the view number.
		String token = us.createPhotoSelectionProcessor(data.getString("proc"), data, new PicApportFotoList(photoPaths), index, 1);
		JSONArray notifications = new JSONArray();
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (true) {
			JSONObject status = us.processSelection(token, data, false).toJson();
			// A poll may carry no notifications, hence optJSONArray.
			JSONArray n = status.optJSONArray("notifications");
			if (n != null) {
				for (int i = 0; i < n.length(); i++) {
					notifications.put(n.get(i));
				}
			}
			if (status.getBoolean("isTerminated")) {
				// The last poll's own notifications are replaced by those of all polls.
				return status.put("notifications", notifications);
			}
			// Termination is checked before the timeout, so a final status is never discarded.
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Timeout: " + data);
			}
		}
	}
}
