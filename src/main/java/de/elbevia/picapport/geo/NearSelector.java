package de.elbevia.picapport.geo;

import de.elbevia.picapport.PicApportProperties;

/**
 * The search term near:"lat,lon[,km]": photos within km kilometres of a position. Without km the
 * radius is geo.distance.km.default.
 */
public class NearSelector {

	private final double latitude;
	private final double longitude;
	private final double searchRadiusInKm;

	private NearSelector(double latitude, double longitude, double searchRadiusInKm) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.searchRadiusInKm = searchRadiusInKm;
	}

	/**
	 * @param s "lat,lon" or "lat,lon,km" without quotes
	 * @return the selector
	 * @throws IllegalArgumentException when the text is not of that form
	 */
	public static NearSelector createFromString(String s) {
		// Two or three values, in the order latitude, longitude, radius.
		double[] v = GeoParser.parseNumbers(s, 2, 3);
		// The default radius is read once, at parse time. Example: "48.1,11.5" uses the default,
		// "48.1, 11.5, 5" uses 5 km. The radius is not range checked.
		double km = (v.length == 3) ? v[2] : PicApportProperties.getInstance().getGeoDistanceKmDefault();
		return new NearSelector(v[0], v[1], km);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getSearchRadiusInKm() {
		return searchRadiusInKm;
	}
}
