package de.elbevia.picapport.geo;

/**
 * Parses the comma separated numbers of the geo search terms.
 */
final class GeoParser {

	private GeoParser() {
	}

	/**
	 * @param s text such as "48.1, 11.5, 5"
	 * @param min least number of values
	 * @param max most number of values
	 * @return the values
	 * @throws IllegalArgumentException when the text is null, has too few or too many values, or a
	 *         value is not a number
	 */
	static double[] parseNumbers(String s, int min, int max) {
		if (s == null) {
			throw new IllegalArgumentException("No coordinates given.");
		}
		// split drops trailing empty parts: "48.1,11.5," gives two values. "48.1,,11.5" gives an
		// empty part, which fails as not a number.
		String[] parts = s.split(",");
		if (parts.length < min || parts.length > max) {
			throw new IllegalArgumentException("Expected " + min + (min != max ? " to " + max : "") + " numbers: " + s);
		}
		double[] v = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				// trim allows spaces after the commas. parseDouble also accepts text such as "NaN"
				// and "Infinity".
				v[i] = Double.parseDouble(parts[i].trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Not a number: " + parts[i] + " in " + s, e);
			}
		}
		return v;
	}
}
