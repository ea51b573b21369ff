package de.elbevia.picapport;

import java.util.Random;

/**
 * Computes a CSS filter chain "invert() sepia() saturate() hue-rotate() brightness() contrast()"
 * that turns a black icon into a given color. The chain is applied to black with the matrices of
 * the CSS filter effects specification; its six values are searched with a stochastic gradient
 * search (SPSA) that minimises the RGB and HSL distance to the wanted color.
 */
public final class ConvertRGB_CSSFilter
	{
	/** Loss below which a result is taken as exact enough. */
	private static final double GOOD_LOSS = 1.0;

	/** Upper limits of the six values: percent, percent, percent, hue in 1/100 turn, percent, percent. */
	private static final double[] MAX = { 100, 100, 7500, 100, 200, 200 };

	private final double[] target;
	private final double[] targetHsl;
	private final Random random;

	private ConvertRGB_CSSFilter(int r, int g, int b)
		{
		// Out-of-range input is clamped to 0-255, so the search aims at the nearest valid color.
		this.target = new double[] { clamp(r), clamp(g), clamp(b) };
		this.targetHsl = hsl(target);
		// Seeded with the color, so a color always gives the same filter.
		this.random = new Random(((long) r << 16) | (g << 8) | b);
		}

	/**
	 * @param r red 0-255
	 * @param g green 0-255
	 * @param b blue 0-255
	 * @return the CSS filter value, for example
	 *         "invert(41%) sepia(55%) saturate(3140%) hue-rotate(174deg) brightness(101%) contrast(98%)"
	 */
	public static String convert(int r, int g, int b)
		{
		ConvertRGB_CSSFilter solver = new ConvertRGB_CSSFilter(r, g, b);
		double[] best = solver.solve();
		return format(best);
		}

	private double[] solve()
		{
		double[] best = null;
		double bestLoss = Double.MAX_VALUE;
		// Up to five rounds of wide then narrow search, stopping once a loss is below GOOD_LOSS.
		// The first round always sets best, because a loss is always finite.
		for (int i = 0; i < 5 && bestLoss > GOOD_LOSS; i++)
			{
			double[] wide = solveWide();
			double[] narrow = solveNarrow(wide);
			double l = loss(narrow);
			if (l < bestLoss)
				{
				bestLoss = l;
				best = narrow;
				}
			}
		return best;
		}

	private double[] solveWide()
		{
		final double A = 5;
		final double c = 15;
		// Step factors per value, scaled to each value's range; saturate runs up to 7500 and gets
		// the largest.
		final double[] a = { 60, 180, 18000, 600, 1.2, 1.2 };
		double[] best = null;
		double bestLoss = Double.MAX_VALUE;
		// Every run starts from the same point; only the random perturbations differ, so a repeat
		// can end elsewhere. 25 is the wide search's own stopping loss.
		for (int i = 0; i < 3 && bestLoss > 25; i++)
			{
			double[] initial = { 50, 20, 3750, 50, 100, 100 };
			double[] result = spsa(A, a, c, initial, 1000);
			double l = loss(result);
			if (l < bestLoss)
				{
				bestLoss = l;
				best = result;
				}
			}
		return best;
		}

	private double[] solveNarrow(double[] wide)
		{
		// The wide loss serves as the damping constant A and scales the steps. At k = 0, ak = a[i]
		// / (A + 1) is just the factor (0.25, 1 or 0.2), whatever the loss; a larger loss makes it
		// decay more slowly. Example: loss 3 gives A1 = 4 and factors 1, 1, 4, 1, 0.8, 0.8.
		final double A = loss(wide);
		final double c = 2;
		final double A1 = A + 1;
		final double[] a = { 0.25 * A1, 0.25 * A1, A1, 0.25 * A1, 0.2 * A1, 0.2 * A1 };
		return spsa(A, a, c, wide, 500);
		}

	private double[] spsa(double A, double[] a, double c, double[] values, int iterations)
		{
		final double alpha = 1;
		final double gamma = 1.0 / 6;
		// Copies, so the caller's array (the wide result) is not changed in place.
		double[] best = values.clone();
		double bestLoss = loss(best);
		double[] x = values.clone();
		double[] deltas = new double[6];
		double[] high = new double[6];
		double[] low = new double[6];
		for (int k = 0; k < iterations; k++)
			{
			// The probe width shrinks as (k + 1)^(1/6). Example with c = 15: k = 0 gives 15, k =
			// 63 gives 7.5.
			double ck = c / Math.pow(k + 1, gamma);
			for (int i = 0; i < 6; i++)
				{
				// All six values are moved at once by plus or minus ck, so two loss evaluations
				// estimate the whole gradient.
				deltas[i] = random.nextBoolean() ? 1 : -1;
				high[i] = x[i] + ck * deltas[i];
				low[i] = x[i] - ck * deltas[i];
				}
			double lossDiff = loss(high) - loss(low);
			for (int i = 0; i < 6; i++)
				{
				// Multiplying by delta is the same as dividing by it, since delta is always 1 or
				// -1.
				double g = lossDiff / (2 * ck) * deltas[i];
				double ak = a[i] / Math.pow(A + k + 1, alpha);
				x[i] = fix(x[i] - ak * g, i);
				}
			double l = loss(x);
			if (l < bestLoss)
				{
				// Cloned because x keeps changing in place in later iterations.
				best = x.clone();
				bestLoss = l;
				}
			}
		return best;
		}

	private static double fix(double value, int idx)
		{
		if (idx == 3)
			{
			// hue-rotate wraps around
			value = value % 100;
			// Java's % keeps the sign of the dividend, so a negative hue is shifted up. Example:
			// -10 gives 90.
			return value < 0 ? value + 100 : value;
			}
		// All other values are held within 0 and their MAX.
		return Math.max(0, Math.min(MAX[idx], value));
		}

	private double loss(double[] filters)
		{
		double[] color = apply(filters);
		double[] h = hsl(color);
		// Sum of the RGB differences (scale 0-255) and the HSL differences (scale 0-100). The hue
		// difference is taken straight, so hue 99 against 1 counts 98.
		return Math.abs(color[0] - target[0]) + Math.abs(color[1] - target[1]) + Math.abs(color[2] - target[2])
			+ Math.abs(h[0] - targetHsl[0]) + Math.abs(h[1] - targetHsl[1]) + Math.abs(h[2] - targetHsl[2]);
		}

	/**
	 * Applies the filter chain to black.
	 * 
	 * @return r, g, b 0-255
	 */
	static double[] apply(double[] f)
		{
		// Starts from black. The order of the steps must match the order format writes them in.
		double[] c = { 0, 0, 0 };
		c = invert(c, f[0] / 100);
		c = sepia(c, f[1] / 100);
		c = saturate(c, f[2] / 100);
		// f[3] is in 1/100 turn; times 3.6 gives degrees. Example: 50 gives 180.
		c = hueRotate(c, f[3] * 3.6);
		c = linear(c, f[4] / 100, 0);
		// Contrast uses intercept 0.5 - 0.5 * slope, so mid gray stays where it is.
		c = linear(c, f[5] / 100, -(0.5 * f[5] / 100) + 0.5);
		return c;
		}

	private static double[] invert(double[] c, double v)
		{
		double[] r = new double[3];
		for (int i = 0; i < 3; i++)
			{
			// On black this sets each channel to v * 255.
			r[i] = clamp((v + c[i] / 255 * (1 - 2 * v)) * 255);
			}
		return r;
		}

	private static double[] sepia(double[] c, double v)
		{
		double w = 1 - v;
		return multiply(c, new double[] {
			0.393 + 0.607 * w, 0.769 - 0.769 * w, 0.189 - 0.189 * w,
			0.349 - 0.349 * w, 0.686 + 0.314 * w, 0.168 - 0.168 * w,
			0.272 - 0.272 * w, 0.534 - 0.534 * w, 0.131 + 0.869 * w });
		}

	private static double[] saturate(double[] c, double v)
		{
		return multiply(c, new double[] {
			0.213 + 0.787 * v, 0.715 - 0.715 * v, 0.072 - 0.072 * v,
			0.213 - 0.213 * v, 0.715 + 0.285 * v, 0.072 - 0.072 * v,
			0.213 - 0.213 * v, 0.715 - 0.715 * v, 0.072 + 0.928 * v });
		}

	private static double[] hueRotate(double[] c, double degrees)
		{
		double rad = Math.toRadians(degrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		return multiply(c, new double[] {
			0.213 + cos * 0.787 - sin * 0.213, 0.715 - cos * 0.715 - sin * 0.715, 0.072 - cos * 0.072 + sin * 0.928,
			0.213 - cos * 0.213 + sin * 0.143, 0.715 + cos * 0.285 + sin * 0.140, 0.072 - cos * 0.072 - sin * 0.283,
			0.213 - cos * 0.213 - sin * 0.787, 0.715 - cos * 0.715 + sin * 0.715, 0.072 + cos * 0.928 + sin * 0.072 });
		}

	private static double[] linear(double[] c, double slope, double intercept)
		{
		double[] r = new double[3];
		for (int i = 0; i < 3; i++)
			{
			r[i] = clamp(c[i] * slope + intercept * 255);
			}
		return r;
		}

	private static double[] multiply(double[] c, double[] m)
		{
		// Every step clamps to 0-255, so values cut off in between are lost for all later steps.
		return new double[] {
			clamp(c[0] * m[0] + c[1] * m[1] + c[2] * m[2]),
			clamp(c[0] * m[3] + c[1] * m[4] + c[2] * m[5]),
			clamp(c[0] * m[6] + c[1] * m[7] + c[2] * m[8]) };
		}

	private static double clamp(double v)
		{
		return Math.max(0, Math.min(255, v));
		}

	/**
	 * @return hue, saturation and lightness, each 0-100
	 */
	private static double[] hsl(double[] c)
		{
		double r = c[0] / 255;
		double g = c[1] / 255;
		double b = c[2] / 255;
		double max = Math.max(r, Math.max(g, b));
		double min = Math.min(r, Math.min(g, b));
		double h = 0;
		double s = 0;
		double l = (max + min) / 2;
		if (max != min)
			{
			double d = max - min;
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			if (max == r)
				{
				h = (g - b) / d + (g < b ? 6 : 0);
				}
			else if (max == g)
				{
				h = (b - r) / d + 2;
				}
			else
				{
				h = (r - g) / d + 4;
				}
			h /= 6;
			}
		return new double[] { h * 100, s * 100, l * 100 };
		}

	private static String format(double[] f)
		{
		// Values are rounded, so the output can differ slightly from the color that was searched
		// for.
		return "invert(" + Math.round(f[0]) + "%) sepia(" + Math.round(f[1]) + "%) saturate(" + Math.round(f[2])
			+ "%) hue-rotate(" + Math.round(f[3] * 3.6) + "deg) brightness(" + Math.round(f[4]) + "%) contrast("
			+ Math.round(f[5]) + "%)";
		}
	}
