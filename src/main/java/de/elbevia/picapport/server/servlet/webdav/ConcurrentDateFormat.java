/*
 * Formats and parses dates from many threads by lending each call a SimpleDateFormat from a
 * lock-free pool, because one SimpleDateFormat instance is not thread-safe. Each call polls an
 * instance, builds a new one with the stored pattern, locale and zone if the pool is empty, and
 * adds it back afterwards. The pool therefore grows to the peak number of concurrent calls.
 */
package de.elbevia.picapport.server.servlet.webdav;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentDateFormat {

  private final String        format;
  private final Locale        locale;
  private final TimeZone      timezone;
  private final Queue<SimpleDateFormat> queue = new ConcurrentLinkedQueue<SimpleDateFormat>();

  public ConcurrentDateFormat(final String format, Locale locale, TimeZone timezone) {
    this.format   = format;
    this.locale   = locale;
    this.timezone = timezone;
    SimpleDateFormat defaultFormat = createInstance();
    queue.add(defaultFormat);
  }

  public String format(final Date date) {
    SimpleDateFormat dateFormat = queue.poll();
    if (dateFormat == null) {
      dateFormat = createInstance();
    }
    final String formattedDate = dateFormat.format(date);
    queue.add(dateFormat);
    return formattedDate;
  }

  public Date parse(final String date) throws ParseException {
    SimpleDateFormat dateFormat = queue.poll();
    if (dateFormat == null) {
      dateFormat = createInstance();
    }
    final Date parsedDate = dateFormat.parse(date);
    // Parsing text that carries a zone can move the instance's calendar to that zone, so the
    // configured zone is restored before the instance goes back to the pool. If parse throws, this
    // instance is not returned to the pool.
    dateFormat.setTimeZone(timezone);
    queue.add(dateFormat);
    return parsedDate;
  }

  private SimpleDateFormat createInstance() {
    final SimpleDateFormat dateFormat = new SimpleDateFormat(this.format, locale);
    dateFormat.setTimeZone(timezone);
    return dateFormat;
  }

}
