package de.elbevia.picapport.geo;

/**
 * The search term within:"lat1,lon1,lat2,lon2": photos inside the rectangle with the corners
 * (lat1,lon1) and (lat2,lon2).
 */
public class WithinRectSelector {

	private final double latitudeC1;
	private final double longitudeC1;
	private final double latitudeC2;
	private final double longitudeC2;

	private WithinRectSelector(double latitudeC1, double longitudeC1, double latitudeC2, double longitudeC2) {
		this.latitudeC1 = latitudeC1;
		this.longitudeC1 = longitudeC1;
		this.latitudeC2 = latitudeC2;
		this.longitudeC2 = longitudeC2;
	}

	/**
	 * @param s "lat1,lon1,lat2,lon2" without quotes
	 * @return the selector
	 * @throws IllegalArgumentException when the text is not of that form
	 */
	public static WithinRectSelector createFromString(String s) {
		// Exactly four values. The corners are kept as given and are not swapped into min and max
		// order.
		double[] v = GeoParser.parseNumbers(s, 4, 4);
		return new WithinRectSelector(v[0], v[1], v[2], v[3]);
	}

	public double getLatitudeC1() {
		return latitudeC1;
	}

	public double getLongitudeC1() {
		return longitudeC1;
	}

	public double getLatitudeC2() {
		return latitudeC2;
	}

	public double getLongitudeC2() {
		return longitudeC2;
	}
}
