/*
 * Static helpers that build strings by concatenation or by formatting into a caller's builder,
 * plus one verbose log call.
 */
package app.text;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * A helper class for manipulating strings.
 */
public class StringHelper {

  /**
   * A null object becomes "null", so lengthOf(null, 2) is 6 and lengthOf("abc", 5) is 8.
   */
  public static int lengthOf(Object object, int reserved) {
    return String.valueOf(object).length() + reserved;
  }

  /**
   * Capacity only sizes the initial buffer; buildString(2, "id=", 42) still gives "id=42".
   */
  public static String buildString(int capacity, String text, int number) {
    return new StringBuilder(capacity).append(text).append(number).toString();
  }

  public static String concat3(String prefix, Object segment, String suffix) {
    return prefix + segment + suffix;
  }

  public static String concat4(
      String prefix, Object segment1, String segment2, String suffix) {
    return prefix + segment1 + segment2 + suffix;
  }

  public static String concat2(String left, String right) {
    return left + right;
  }

  /**
   * Appends to the caller's builder, which keeps the text, and returns the whole builder contents,
   * not just the formatted part.
   */
  public static String formatInto(
      String template, Object[] args, StringBuilder builder) {
    builder.append(String.format(template, args));
    return builder.toString();
  }

  public static String appendPosition(
      XmlPullParser parser, StringBuilder builder, String error) {
    builder.append(parser.getPositionDescription());
    builder.append(error);
    return builder.toString();
  }

  public static StringBuilder newBuilder(String initial) {
    return new StringBuilder().append(initial);
  }

  /**
   * The tag is the last argument, and message and info are joined without a separator.
   */
  public static void logVerbose(String message, Object info, String tag) {
    Log.v(tag, message + info);
  }
}
