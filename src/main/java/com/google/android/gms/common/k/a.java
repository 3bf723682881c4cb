/*
 * Wraps Android Log with a fixed tag and an optional bracketed prefix on every message. Debug
 * output is filtered by the lowest level that Log.isLoggable accepts for the tag; that level is
 * found once, at construction. Error output is not filtered. Arguments are formatted with
 * String.format in Locale.US, and only when some are given.
 */
package com.google.android.gms.common.k;

import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

public class a {
  private final String prefix;
  private final String tag;
  private final GmsLogger gmsLogger;
  private final int minLoggableLevel;

  public a(@RecentlyNonNull String tag, @RecentlyNonNull String... prefixes) {
    // Prefix example: prefixes "A" and "B" give "[A,B] "; no prefixes give an empty prefix.
    this(tag, formatPrefix(prefixes));
  }

  private a(@RecentlyNonNull String tag, @RecentlyNonNull String prefix) {
    this.prefix = prefix;
    this.tag = tag;
    gmsLogger = new GmsLogger(tag);
    // Lowest level from VERBOSE up to ASSERT that is loggable for the tag.
    int loggingLevel = Log.VERBOSE;
    while (loggingLevel <= Log.ASSERT && !Log.isLoggable(this.tag, loggingLevel)) {
      loggingLevel++;
    }
    // If no level is loggable, minLoggableLevel ends at ASSERT + 1, so d() is false for every
    // standard level.
    minLoggableLevel = loggingLevel;
  }

  private static String formatPrefix(String... prefixes) {
    String prefix;
    if (prefixes.length == 0) {
      prefix = "";
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append('[');
      for (String scope : prefixes) {
        // A length above 1 means something follows '[', so commas go only between entries; an
        // empty first entry leaves the length at 1, so "" then "B" gives "[B] ".
        if (sb.length() > 1) {
          sb.append(",");
        }
        sb.append(scope);
      }
      sb.append(']').append(' ');
      prefix = sb.toString();
    }
    return prefix;
  }

  public void a(@RecentlyNonNull String format, Object... args) {
    if (d(Log.DEBUG)) {
      Log.d(tag, c(format, args));
    }
  }

  /**
   * Error messages are logged regardless of minLoggableLevel.
   */
  public void b(@RecentlyNonNull String format, Object... args) {
    Log.e(tag, c(format, args));
  }

  @RecentlyNonNull
  protected String c(@RecentlyNonNull String format, Object... args) {
    // With no arguments the format string is used as is, so a literal '%' in it is not
    // interpreted.
    String msg = (args == null || args.length <= 0) ? format : String.format(Locale.US, format, args);
    return prefix.concat(msg);
  }

  public boolean d(int logLevel) {
    // Example: if DEBUG is the first loggable level, d(DEBUG) and every higher level return true,
    // while d(VERBOSE) returns false.
    return minLoggableLevel <= logLevel;
  }
}
