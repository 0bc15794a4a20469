package com.melvarix.common.util;

import java.util.concurrent.TimeUnit;

public final class FormatUtils {
  private FormatUtils() { }

  /**
   * Formats time into human-readable string.
   * The routine removes the least sensible zero values (e.g. 0:23:00 becomes 23:00).
   *
   * @param ms time in milliseconds
   * @param sfdigits number sub-second digits to include into output (0...3)
   * @return output string
   */
  public static String formatTime(long ms, int sfdigits) {
    StringBuilder builder = new StringBuilder();
    if (ms < 0) {
      builder.append('-');
      ms = -1 * ms;
    }
    // Example: 3723456 ms with sfdigits 2 gives "1:02:03.45"; 23000 ms with sfdigits 0 gives "23".
    long hh = TimeUnit.MILLISECONDS.toHours(ms);
    ms -= TimeUnit.HOURS.toMillis(hh);

    if (hh > 0) {
      builder.append(hh);
      builder.append(':');
    }

    long mm = TimeUnit.MILLISECONDS.toMinutes(ms);
    ms -= TimeUnit.MINUTES.toMillis(mm);
    // Minutes are zero-padded only after an hour field. Both fields are omitted while they are
    // zero.
    if (hh > 0) {
      builder.append(String.format("%02d", mm));
      builder.append(':');
    } else if (mm > 0) {
      builder.append(mm);
      builder.append(':');
    }

    long ss = TimeUnit.MILLISECONDS.toSeconds(ms);
    ms -= TimeUnit.SECONDS.toMillis(ss);
    if (hh > 0 || mm > 0) {
      builder.append(String.format("%02d", ss));
    } else {
      builder.append(ss);
    }

    if (sfdigits > 0) {
      builder.append('.');
      switch (sfdigits) {
        // Truncates rather than rounds: 999 ms with one digit gives ".9". Any sfdigits above 3
        // prints three digits.
        case 1: builder.append(String.format("%01d", ms / 100)); break;
        case 2: builder.append(String.format("%02d", ms / 10)); break;
        default: builder.append(String.format("%03d", ms)); break;
      }
    }
    return builder.toString();
  }
}
