// Stand-in for Play services' safe-parcel writer (SafeParcelWriter under its obfuscated name
// c.b.a.b.c.c.a.e, not served as a jar). Each field is written as a header (the field id in the low
// 16 bits, the size in the high 16 bits, or 0xffff and a separate int size) followed by its data;
// an object is wrapped in the header of id 20293 that b() closes. c_2 reads this format back.
package c.b.a.b.c.c.a;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class e {
  private e() {}

  /** Writes the header of a field of fixed {@code size} bytes (4 or 8). */
  public static void a(Parcel out, int id, int size) {
    if (size >= 0xffff) {
      out.writeInt(0xffff0000 | id);
      out.writeInt(size);
    } else {
      out.writeInt((size << 16) | id);
    }
  }

  /** Opens a field of variable size; returns where its data starts, for b() to close it. */
  public static int a(Parcel out, int id) {
    out.writeInt(0xffff0000 | id);
    out.writeInt(0);
    return out.dataPosition();
  }

  /** Closes the field opened at {@code start} by writing its size. */
  public static void b(Parcel out, int start) {
    int end = out.dataPosition();
    out.setDataPosition(start - 4);
    out.writeInt(end - start);
    out.setDataPosition(end);
  }

  private static boolean skipNull(Parcel out, int id, Object value, boolean writeNull) {
    if (value == null) {
      if (writeNull) {
        a(out, id, 0);
      }
      return true;
    }
    return false;
  }

  public static void a(Parcel out, int id, String value, boolean writeNull) {
    if (!skipNull(out, id, value, writeNull)) {
      int start = a(out, id);
      out.writeString(value);
      b(out, start);
    }
  }

  public static void a(Parcel out, int id, String[] value, boolean writeNull) {
    if (!skipNull(out, id, value, writeNull)) {
      int start = a(out, id);
      out.writeStringArray(value);
      b(out, start);
    }
  }

  public static void a(Parcel out, int id, byte[] value, boolean writeNull) {
    if (!skipNull(out, id, value, writeNull)) {
      int start = a(out, id);
      out.writeByteArray(value);
      b(out, start);
    }
  }

  public static void a(Parcel out, int id, Bundle value, boolean writeNull) {
    if (!skipNull(out, id, value, writeNull)) {
      int start = a(out, id);
      out.writeBundle(value);
      b(out, start);
    }
  }

  public static void a(Parcel out, int id, Parcelable value, int flags, boolean writeNull) {
    if (!skipNull(out, id, value, writeNull)) {
      int start = a(out, id);
      value.writeToParcel(out, flags);
      b(out, start);
    }
  }

  public static <T extends Parcelable> void a(Parcel out, int id, T[] value, int flags,
      boolean writeNull) {
    if (!skipNull(out, id, value, writeNull)) {
      int start = a(out, id);
      out.writeInt(value.length);
      for (T item : value) {
        writeItem(out, item, flags);
      }
      b(out, start);
    }
  }

  public static <T extends Parcelable> void a(Parcel out, int id, List<T> value,
      boolean writeNull) {
    if (!skipNull(out, id, value, writeNull)) {
      int start = a(out, id);
      out.writeInt(value.size());
      for (T item : value) {
        writeItem(out, item, 0);
      }
      b(out, start);
    }
  }

  /** An item of an array or list: 0 for null, else 1, its size and its data. */
  private static void writeItem(Parcel out, Parcelable item, int flags) {
    if (item == null) {
      out.writeInt(0);
      return;
    }
    out.writeInt(1);
    int sizePos = out.dataPosition();
    out.writeInt(0);
    int start = out.dataPosition();
    item.writeToParcel(out, flags);
    int end = out.dataPosition();
    out.setDataPosition(sizePos);
    out.writeInt(end - start);
    out.setDataPosition(end);
  }
}
