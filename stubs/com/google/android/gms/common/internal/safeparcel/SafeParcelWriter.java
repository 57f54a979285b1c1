// Stand-in for Play services' com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
// (not served as a jar). Each field is written as a header (the field id in the low 16 bits, the
// size in the high 16 bits, or 0xFFFF and a separate int size) followed by its data; the object as
// a whole is one such field whose size is filled in at the end. SafeParcelReader reads this form
// back. writeHeader, private in Play services, is public here: the decompiled callers write a
// fixed-size field as its header and then the value.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class SafeParcelWriter {
  private SafeParcelWriter() {}

  /** Writes the header of a field of fixed {@code size} bytes (4 or 8). */
  public static void writeHeader(Parcel parcel, int id, int size) {
    if (size >= 0xFFFF) {
      parcel.writeInt(0xFFFF0000 | id);
      parcel.writeInt(size);
    } else {
      parcel.writeInt((size << 16) | id);
    }
  }

  /** Returns the position of the size to fill in with finishObjectHeader. */
  public static int beginObjectHeader(Parcel parcel, int id) {
    return beginVariableData(parcel, id);
  }

  public static void finishObjectHeader(Parcel parcel, int sizePosition) {
    finishVariableData(parcel, sizePosition);
  }

  private static boolean skipNull(Parcel parcel, int id, Object value, boolean writeNull) {
    if (value == null) {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return true;
    }
    return false;
  }

  public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
    if (!skipNull(parcel, id, value, writeNull)) {
      int position = beginVariableData(parcel, id);
      parcel.writeString(value);
      finishVariableData(parcel, position);
    }
  }

  public static void writeStringArray(Parcel parcel, int id, String[] value, boolean writeNull) {
    if (!skipNull(parcel, id, value, writeNull)) {
      int position = beginVariableData(parcel, id);
      parcel.writeStringArray(value);
      finishVariableData(parcel, position);
    }
  }

  public static void writeByteArray(Parcel parcel, int id, byte[] value, boolean writeNull) {
    if (!skipNull(parcel, id, value, writeNull)) {
      int position = beginVariableData(parcel, id);
      parcel.writeByteArray(value);
      finishVariableData(parcel, position);
    }
  }

  public static void writeBundle(Parcel parcel, int id, Bundle value, boolean writeNull) {
    if (!skipNull(parcel, id, value, writeNull)) {
      int position = beginVariableData(parcel, id);
      parcel.writeBundle(value);
      finishVariableData(parcel, position);
    }
  }

  public static void writeParcelable(
      Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
    if (!skipNull(parcel, id, value, writeNull)) {
      int position = beginVariableData(parcel, id);
      value.writeToParcel(parcel, flags);
      finishVariableData(parcel, position);
    }
  }

  public static <T extends Parcelable> void writeTypedArray(
      Parcel parcel, int id, T[] value, int flags, boolean writeNull) {
    if (!skipNull(parcel, id, value, writeNull)) {
      int position = beginVariableData(parcel, id);
      parcel.writeInt(value.length);
      for (T item : value) {
        writeTypedItemWithSize(parcel, item, flags);
      }
      finishVariableData(parcel, position);
    }
  }

  public static <T extends Parcelable> void writeTypedList(
      Parcel parcel, int id, List<T> value, boolean writeNull) {
    if (!skipNull(parcel, id, value, writeNull)) {
      int position = beginVariableData(parcel, id);
      parcel.writeInt(value.size());
      for (T item : value) {
        writeTypedItemWithSize(parcel, item, 0);
      }
      finishVariableData(parcel, position);
    }
  }

  /** An item of an array or list: 0 for null, else 1, its size and its data. */
  private static void writeTypedItemWithSize(Parcel parcel, Parcelable item, int flags) {
    if (item == null) {
      parcel.writeInt(0);
      return;
    }
    parcel.writeInt(1);
    int sizePosition = parcel.dataPosition();
    parcel.writeInt(0);
    int start = parcel.dataPosition();
    item.writeToParcel(parcel, flags);
    int end = parcel.dataPosition();
    parcel.setDataPosition(sizePosition);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }

  private static int beginVariableData(Parcel parcel, int id) {
    parcel.writeInt(0xFFFF0000 | id);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  private static void finishVariableData(Parcel parcel, int start) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(start - 4);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }
}
