/*
 * Formats epoch-millisecond timestamps as ISO 8601 UTC text, sharing one static formatter and one
 * static calendar across calls.
 */
package com.melvarix.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
  private static DateFormat ISO_8601_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  static {
    ISO_8601_DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private static Date date = new Date();
  private static Calendar calendar = Calendar.getInstance();

  private DateUtils() { /* empty */ }

  /**
   * Forms a date/time string in the ISO 8601 format.
   */
  public static String dateTimeToISO8601(long ts) {
    // SimpleDateFormat and Calendar are not thread-safe, so setting the time and formatting happen
    // under one lock. For example, 0 gives "1970-01-01T00:00:00.000Z".
    synchronized (calendar) {
      calendar.setTimeInMillis(ts);
      return ISO_8601_DATE_TIME.format(calendar.getTime());
    }
  }
}
