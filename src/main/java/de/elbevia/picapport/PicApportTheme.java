/*
 * Holds one user's UI theme: an accent color as "#rrggbb", a dark-mode flag, the color's HSL form
 * and a CSS filter string, and serializes them to JSON for the client. Each constructor picks the
 * color and mode from defaults, a string or a user record, then runs updateHSL, which parses the
 * color into r, g, b and HSL, and then updateFilter, which reads those r, g, b. Filters come from
 * a static map of precomputed presets. A new color's filter is converted once and added to that
 * map for every later instance. Two static helpers copy the theme attributes between a user record
 * and JSON in both directions.
 */
package de.elbevia.picapport;

import de.elbevia.ccuser2.persistence.CcUser2UserDAO;

import java.util.HashMap;
import java.util.Map;

import net.brarara.util.GenLog;

import org.json.JSONObject;

public final class PicApportTheme
{
  /**
   * Starting values come from the application properties, so an instance built without arguments
   * or with a null color uses the configured default color and dark mode.
   */
  private boolean isDarkTheme = PicApportProperties.getInstance().isDarkTheme();
  private String themeColor = PicApportProperties.getInstance().getDefaultThemeColor();
  /**
   * Holds the default filter until updateFilter replaces it.
   */
  private String filter = DEFAULT_FILTER_PICAPPORT;
  /**
   * Channels of the parsed theme color, 0 to 255; updateFilter reads them on a cache miss, so
   * updateHSL must run first.
   */
  private int r = 0;
  private int g = 0;
  private int b = 0;
  /**
   * Hue in degrees 0 to 360, then saturation and lightness in percent 0 to 100, written in place
   * by rgb2hsl.
   */
  private int[] hsl = new int[3];

  private static final String DEFAULT_FILTER_PICAPPORT = "invert(43%) sepia(90%) saturate(2003%) hue-rotate(171deg) brightness(96%) contrast(98%)";
  /**
   * Keyed by lowercase "#rrggbb" and shared by all instances; it grows whenever updateFilter
   * stores the filter of a color not seen before.
   */
  private static Map<String, String> FILTER_MAP = new HashMap<>();

  static
  {
    // Precomputed filters for the preset colors, so a lookup for these skips the conversion.
    FILTER_MAP.put("#039be5", "invert(41%) sepia(55%) saturate(3140%) hue-rotate(174deg) brightness(101%) contrast(98%)");
    FILTER_MAP.put("#656c72", "invert(43%) sepia(8%)  saturate(418%) hue-rotate(166deg) brightness(94%) contrast(88%)");
    FILTER_MAP.put("#34568b", "invert(30%) sepia(10%) saturate(4871%) hue-rotate(182deg) brightness(89%) contrast(79%)");
    FILTER_MAP.put("#0072b5", "invert(27%) sepia(91%) saturate(1351%) hue-rotate(178deg) brightness(100%) contrast(101%)");
    FILTER_MAP.put("#00758f", "invert(29%) sepia(87%) saturate(715%) hue-rotate(150deg) brightness(103%) contrast(101%)");
    FILTER_MAP.put("#9bb7d4", "invert(72%) sepia(34%) saturate(239%) hue-rotate(170deg) brightness(91%) contrast(97%)");
    FILTER_MAP.put("#98ddde", "invert(96%) sepia(76%) saturate(772%) hue-rotate(153deg) brightness(92%) contrast(89%)");
    FILTER_MAP.put("#45b8ac", "invert(81%) sepia(53%) saturate(517%) hue-rotate(109deg) brightness(78%) contrast(79%)");
    FILTER_MAP.put("#a0daa9", "invert(91%) sepia(15%) saturate(720%) hue-rotate(67deg) brightness(91%) contrast(86%)");
    FILTER_MAP.put("#56c6a9", "invert(86%) sepia(15%) saturate(1393%) hue-rotate(104deg) brightness(83%) contrast(83%)");
    FILTER_MAP.put("#00a170", "invert(38%) sepia(70%) saturate(2201%) hue-rotate(139deg) brightness(91%) contrast(106%)");
    FILTER_MAP.put("#88b04b", "invert(72%) sepia(34%) saturate(640%) hue-rotate(42deg) brightness(84%) contrast(85%)");
    FILTER_MAP.put("#85875e", "invert(36%) sepia(3%)  saturate(5149%) hue-rotate(23deg) brightness(90%) contrast(70%)");
    FILTER_MAP.put("#b89b72", "invert(64%) sepia(19%) saturate(660%) hue-rotate(356deg) brightness(98%) contrast(82%)");
    FILTER_MAP.put("#926345", "invert(31%) sepia(14%) saturate(1574%) hue-rotate(341deg) brightness(97%) contrast(83%)");
    FILTER_MAP.put("#fdac53", "invert(68%) sepia(45%) saturate(620%) hue-rotate(343deg) brightness(101%) contrast(98%)");
    FILTER_MAP.put("#ff6f61", "invert(54%) sepia(77%) saturate(2544%) hue-rotate(326deg) brightness(112%) contrast(102%)");
    FILTER_MAP.put("#b55a30", "invert(39%) sepia(66%) saturate(541%) hue-rotate(334deg) brightness(92%) contrast(93%)");
    FILTER_MAP.put("#955251", "invert(40%) sepia(30%) saturate(641%) hue-rotate(313deg) brightness(90%) contrast(101%)");
    FILTER_MAP.put("#e9897e", "invert(62%) sepia(29%) saturate(715%) hue-rotate(317deg) brightness(97%) contrast(88%)");
    FILTER_MAP.put("#dd4124", "invert(30%) sepia(97%) saturate(753%) hue-rotate(332deg) brightness(102%) contrast(112%)");
    FILTER_MAP.put("#d65076", "invert(41%) sepia(42%) saturate(1002%) hue-rotate(293deg) brightness(94%) contrast(85%)");
    FILTER_MAP.put("#c5206a", "invert(20%) sepia(57%) saturate(4303%) hue-rotate(318deg) brightness(85%) contrast(89%)");
    FILTER_MAP.put("#a6113e", "invert(16%) sepia(68%) saturate(2607%) hue-rotate(327deg) brightness(99%) contrast(110%)");
    FILTER_MAP.put("#b565a7", "invert(46%) sepia(10%) saturate(2360%) hue-rotate(259deg) brightness(103%) contrast(87%)");
    FILTER_MAP.put("#926aa6", "invert(48%) sepia(40%) saturate(458%) hue-rotate(236deg) brightness(89%) contrast(88%)");
    FILTER_MAP.put("#6b5876", "invert(39%) sepia(6%)  saturate(2114%) hue-rotate(234deg) brightness(87%) contrast(85%)");
  }

  /**
   * Constructor PicApportTheme
   */
  public PicApportTheme()
  {
    // The order matters: updateFilter may convert r, g, b, which only updateHSL sets.
    updateHSL();
    updateFilter();
  }

  /**
   * Constructor PicApportTheme; keeps the default theme, HSL and filter are not computed
   * @param themeColor
   * @param isDarkTheme
   */
  public PicApportTheme(String themeColor, boolean isDarkTheme)
  {
  }

  /**
   * Constructor PicApportTheme
   * @param themeColor
   */
  public PicApportTheme(String themeColor)
  {
    // A null color keeps the configured default rather than failing later in updateHSL.
    if (null != themeColor)
    {
      this.themeColor = themeColor;
    }
    updateHSL();
    updateFilter();
  }

  /**
   * Constructor PicApportTheme
   * @param dao
   */
  public PicApportTheme(CcUser2UserDAO dao)
  {
    // Both flags default to false, so a user with no stored theme keeps the configured color and
    // dark mode.
    boolean hasTheme = dao.getOptionalBooleanAttribute("hasTheme", false);
    boolean hasBackgroundTheme = dao.getOptionalBooleanAttribute("hasBackgroundTheme", false);

    if (hasTheme)
    {
      // The current default color is the fallback when the flag is set but the attribute is
      // absent.
      this.themeColor = dao.getOptionalStringAttribute("themeColor", themeColor);
    }
    if (hasBackgroundTheme)
    {
      this.isDarkTheme = dao.getOptionalBooleanAttribute("themeDarkMode", this.isDarkTheme);
    }
    updateHSL();
    updateFilter();
  }

  /**
   * Looks up the CSS filter for the theme color, computes and caches it if unknown
   */
  private void updateFilter()
  {
    // Lowercasing lets "#039BE5" and "#039be5" share one cache entry.
    filter = FILTER_MAP.get(this.themeColor.toLowerCase());
    if (null == filter)
    {
      try
      {
        // Runs only on a miss and uses the r, g, b from the last updateHSL.
        filter = ConvertRGB_CSSFilter.convert(r, g, b);
      }
      catch (Exception e)
      {
        if (GenLog.isTracelevel(4))
        {
          GenLog.dumpException(e);
        }
        else
        {
          GenLog.dumpExceptionError("PicApportTheme.updateFilter", e);
        }
      }
      // Both a thrown exception and a null result end here with the default filter.
      if (null == filter)
      {
        filter = DEFAULT_FILTER_PICAPPORT;
      }
      // The result is cached even when it is the fallback, so a color that fails converts only
      // once.
      FILTER_MAP.put(this.themeColor.toLowerCase(), filter);
    }
  }

  /**
   * @return theme as JSONObject
   */
  public final JSONObject toJSON()
  {
    // Normally a cache hit, since the constructor already stored this color's filter.
    updateFilter();

    // "rgbCSS" carries the color string exactly as stored, not lowercased.
    JSONObject jo = new JSONObject().put("isDarkTheme", isDarkTheme).put("rgbCSS", this.themeColor);
    jo.put("hslCSS", this.getHSLforCSS());
    jo.put("h", this.getHue());
    jo.put("s", this.getSaturation());
    jo.put("l", this.getLightness());
    jo.put("filter", filter);
    return jo;
  }

  /**
   * Prints HSL value to be used in CSS
   * @return the complete CSS Value string, e.g. "hsl(99,34%,75%)"
   */
  final public String getHSLforCSS()
  {
    // For "#039be5" this gives "hsl(200,97%,45%)".
    return "hsl(" + getHue() + "," + getSaturation() + "," + getLightness() + ")";
  }

  final private String getHue()
  {
    // No unit is appended; CSS reads a bare hue as degrees.
    return hsl[0] + "";
  }

  final private String getSaturation()
  {
    return hsl[1] + "%";
  }

  final private String getLightness()
  {
    return hsl[2] + "%";
  }

  /**
   * Parses the theme color "#rrggbb" into r, g, b and updates hsl; falls back to red
   */
  private void updateHSL()
  {
    try
    {
      // Only the exact "#rrggbb" form is parsed; shorthand such as "#f00" or color names take the
      // else branch.
      if (this.themeColor.startsWith("#") && this.themeColor.length() == 7)
      {
        r = Integer.valueOf(this.themeColor.substring(1, 3), 16);
        g = Integer.valueOf(this.themeColor.substring(3, 5), 16);
        b = Integer.valueOf(this.themeColor.substring(5, 7), 16);
      }
      else
      {
        // updateHSL runs once per constructor, so g and b are still 0 here and the result is pure
        // red, hsl(0,100%,50%).
        r = 255;
      }
    }
    catch (Exception e)
    {
      if (GenLog.isTracelevel(4))
      {
        GenLog.dumpDebugMessage("PicApportUtil.getHSLfromRGB:" + e.getLocalizedMessage());
      }
      // Hex digits that do not parse, such as "#zzzzzz", land here.
      r = 255;
    }

    // The result goes into the hsl field in place; nothing is returned.
    rgb2hsl(r, g, b, hsl);
  }

  /**
   * @param r
   * @param g
   * @param b
   * @param hsl
   */
  private void rgb2hsl(int r, int g, int b, int[] hsl)
  {
    // Converts 0 to 255 channels to HSL using fractions from 0 to 1.
    float rr, gg, bb, h, s, l, max, min, delta;

    rr = r / 255f;
    gg = g / 255f;
    bb = b / 255f;
    h = 0;
    s = 0;
    l = 0;

    // These comparisons find the smallest and largest of the three channels.
    if (rr > gg)
    {
      min = gg;
      max = rr;
    }
    else
    {
      min = rr;
      max = gg;
    }

    if (bb > max)
    {
      max = bb;
    }

    if (bb < min)
    {
      min = bb;
    }

    delta = max - min;

    // Lightness is the midpoint of the largest and smallest channel.
    l = (max + min) / 2f;

    // A gray has no hue or saturation; for example "#808080" gives 0, 0 and 50.
    if (delta == 0)
    {
      h = 0;
      s = 0;
    }
    else
    {
      // The saturation divisor depends on which half of the lightness range the color is in.
      if (l < 0.5)
      {
        s = delta / (max + min);
      }
      else
      {
        s = delta / (2 - max - min);
      }

      // Each value measures how far a channel is from the maximum, scaled by delta, and is used to
      // place the hue within its sector.
      float delr = (((max - rr) / 6f) + (delta / 2f)) / delta;
      float delg = (((max - gg) / 6f) + (delta / 2f)) / delta;
      float delb = (((max - bb) / 6f) + (delta / 2f)) / delta;

      // The largest channel picks the sector, offset 0, 1/3 or 2/3 of a turn; for "#039be5" blue
      // is largest, delr is about 0.667 and delg about 0.555, so h is about 0.555, or 200 degrees.
      if (rr == max)
      {
        h = delb - delg;
      }
      else if (gg == max)
      {
        h = (1f / 3f) + delr - delb;
      }
      else if (bb == max)
      {
        h = (2f / 3f) + delg - delr;
      }

      // Wraps h back into 0 to 1, since the red sector can come out negative.
      if (h < 0)
      {
        h += 1;
      }

      if (h > 1)
      {
        h -= 1;
      }

    }

    // Scales to whole degrees and percent.
    hsl[0] = Math.round(h * 360);
    hsl[1] = Math.round(s * 100);
    hsl[2] = Math.round(l * 100);
  }

  /**
   * getThemeFromUser
   * @param dao
   * @return theme from user in JSON form
   */
  public final static JSONObject themeFromUserToJson(CcUser2UserDAO dao)
  {
    // Produces the same attribute names and flags that themeFromJsonToUser reads.
    boolean hasTheme = dao.getOptionalBooleanAttribute("hasTheme", false);
    boolean hasBackgroundTheme = dao.getOptionalBooleanAttribute("hasBackgroundTheme", false);

    JSONObject jo = new JSONObject().put("hasTheme", hasTheme).put("hasBackgroundTheme", hasBackgroundTheme);
    if (hasTheme)
    {
      // A user with the flag set but no stored color gets red.
      jo.put("themeColor", dao.getOptionalStringAttribute("themeColor", "#FF0000"));
    }
    else
    {
      jo.put("themeColor", PicApportProperties.getInstance().getDefaultThemeColor());
    }

    if (hasBackgroundTheme)
    {
      // Without the flag the key is left out entirely.
      jo.put("themeDarkMode", dao.getOptionalBooleanAttribute("themeDarkMode", false));
    }
    return jo;
  }

  /**
   * @param dao
   * @param jsontheme
   */
  final public static void themeFromJsonToUser(CcUser2UserDAO dao, JSONObject jsontheme)
  {
    // org.json getBoolean throws when the key is missing or not a boolean, so both flags are
    // required; themeColor and themeDarkMode are only required when their flag is true.
    boolean hasTheme = jsontheme.getBoolean("hasTheme");
    boolean hasBackgroundTheme = jsontheme.getBoolean("hasBackgroundTheme");
    dao.setAttribute("hasTheme", hasTheme);
    dao.setAttribute("hasBackgroundTheme", hasBackgroundTheme);
    if (hasTheme)
    {
      dao.setAttribute("themeColor", jsontheme.getString("themeColor"));
    }
    else
    {
      // Clearing the value when the flag is off keeps an old color from coming back later.
      dao.removeAttribute("themeColor");
    }
    if (hasBackgroundTheme)
    {
      dao.setAttribute("themeDarkMode", jsontheme.getBoolean("themeDarkMode"));
    }
    else
    {
      dao.removeAttribute("themeDarkMode");
    }

  }

}
