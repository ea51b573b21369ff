package de.elbevia.picapport.geo;

import org.json.JSONObject;

/**
 * Bounding box of the photos of a query result that have GPS coordinates.
 */
public class GeoRect {

	private double minLatitude = 0;
	private double maxLatitude = 0;
	private double minLongitude = 0;
	private double maxLongitude = 0;
	private int photoCount = 0;

	public GeoRect() {
	}

	/**
	 * Adds a photo position. Photos without both coordinates are ignored.
	 */
	public synchronized void addFoto(Double latitude, Double longitude) {
		if (latitude == null || longitude == null) {
			return;
		}
		// The first position sets all four bounds. Otherwise the initial zeros would stretch the
		// box to 0,0.
		if (photoCount == 0) {
			minLatitude = maxLatitude = latitude;
			minLongitude = maxLongitude = longitude;
		} else {
			minLatitude = Math.min(minLatitude, latitude);
			maxLatitude = Math.max(maxLatitude, latitude);
			// Longitudes are compared as plain numbers. Positions at 179 and -179 give a box from
			// -179 to 179.
			minLongitude = Math.min(minLongitude, longitude);
			maxLongitude = Math.max(maxLongitude, longitude);
		}
		photoCount++;
	}

	/**
	 * @return true when at least one position was added
	 */
	public synchronized boolean isInitialized() {
		return photoCount > 0;
	}

	/**
	 * @return number of photos with a position
	 */
	public synchronized int getPhotoCount() {
		return photoCount;
	}

	/**
	 * The corners are written in the order a within:"lat1,lon1,lat2,lon2" search takes them: the
	 * south-west corner first, then the north-east corner.
	 */
	public synchronized JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("count", photoCount);
		// Without positions only the count is written.
		if (photoCount > 0) {
			json.put("lat1", minLatitude);
			json.put("lon1", minLongitude);
			json.put("lat2", maxLatitude);
			json.put("lon2", maxLongitude);
		}
		return json;
	}
}
