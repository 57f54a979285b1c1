// Stand-in for Play services' safe-parcel reader (SafeParcelReader under its obfuscated name
// c.b.a.b.c.c.a.c_2, not served as a jar): reads back what SafeParcelWriter writes. Each method
// takes the field header that the creator read.
package c.b.a.b.c.c.a;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class c_2 {
  private c_2() {}

  /** Thrown when a parcel does not hold what the header says. */
  public static class ParseException extends RuntimeException {
    public ParseException(String message, Parcel parcel) {
      super(message + " at position " + parcel.dataPosition() + " of " + parcel.dataSize());
    }
  }

  private static int size(Parcel parcel, int header) {
    return (header & 0xffff0000) != 0xffff0000 ? (header >> 16) & 0xffff : parcel.readInt();
  }

  /** Reads the object header; returns the position where the object ends. */
  public static int a(Parcel parcel) {
    int header = parcel.readInt();
    int size = size(parcel, header);
    int start = parcel.dataPosition();
    if ((header & 0xffff) != 20293) {
      throw new ParseException("Expected object header, got 0x" + Integer.toHexString(header),
          parcel);
    }
    int end = start + size;
    if (end < start || end > parcel.dataSize()) {
      throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
    }
    return end;
  }

  /** Checks that a fixed-size field holds {@code expected} bytes. */
  public static void a(Parcel parcel, int header, int expected) {
    int size = size(parcel, header);
    if (size != expected) {
      throw new ParseException("Expected size " + expected + " got " + size, parcel);
    }
  }

  public static void d(Parcel parcel, int end) {
    if (parcel.dataPosition() != end) {
      throw new ParseException("Overread allowed size end=" + end, parcel);
    }
  }

  /** Skips a field this reader does not know. */
  public static void e(Parcel parcel, int header) {
    parcel.setDataPosition(parcel.dataPosition() + size(parcel, header));
  }

  public static boolean f(Parcel parcel, int header) {
    a(parcel, header, 4);
    return parcel.readInt() != 0;
  }

  public static String g(Parcel parcel, int header) {
    return read(parcel, header, Parcel::readString);
  }

  public static Bundle i(Parcel parcel, int header) {
    return read(parcel, header, Parcel::readBundle);
  }

  public static byte[] j(Parcel parcel, int header) {
    return read(parcel, header, Parcel::createByteArray);
  }

  public static String[] b(Parcel parcel, int header) {
    return read(parcel, header, Parcel::createStringArray);
  }

  public static <T> T a(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    return read(parcel, header, creator::createFromParcel);
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] b(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    ArrayList<T> items = c(parcel, header, creator);
    return items == null ? null : items.toArray((T[]) creator.newArray(items.size()));
  }

  public static <T> ArrayList<T> c(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    return read(parcel, header, p -> {
      int n = p.readInt();
      ArrayList<T> items = new ArrayList<>(n);
      for (int k = 0; k < n; k++) {
        if (p.readInt() == 0) {
          items.add(null);
          continue;
        }
        int itemSize = p.readInt();
        int itemStart = p.dataPosition();
        items.add(creator.createFromParcel(p));
        p.setDataPosition(itemStart + itemSize);
      }
      return items;
    });
  }

  private interface Reader<T> {
    T read(Parcel parcel);
  }

  private static <T> T read(Parcel parcel, int header, Reader<T> reader) {
    int size = size(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    T value = reader.read(parcel);
    parcel.setDataPosition(start + size);
    return value;
  }
}
