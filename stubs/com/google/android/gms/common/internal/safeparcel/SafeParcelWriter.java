// Stand-in for Play services' com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
// (not served as a jar). Each field is an int header (0xFFFF0000 | id), an int size and the
// value; the object as a whole is one such field whose size is filled in at the end.
// SafeParcelReader reads the same form.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelWriter {
  private SafeParcelWriter() {}

  /** Returns the position of the size to fill in with finishObjectHeader. */
  public static int beginObjectHeader(Parcel parcel, int id) {
    return beginField(parcel, id);
  }

  public static void finishObjectHeader(Parcel parcel, int sizePosition) {
    finishField(parcel, sizePosition);
  }

  public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
    if (value == null) {
      if (writeNull) {
        finishField(parcel, beginField(parcel, id));
      }
      return;
    }
    int position = beginField(parcel, id);
    parcel.writeString(value);
    finishField(parcel, position);
  }

  public static void writeParcelable(
      Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
    if (value == null) {
      if (writeNull) {
        finishField(parcel, beginField(parcel, id));
      }
      return;
    }
    int position = beginField(parcel, id);
    value.writeToParcel(parcel, flags);
    finishField(parcel, position);
  }

  private static int beginField(Parcel parcel, int id) {
    parcel.writeInt(0xFFFF0000 | id);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  private static void finishField(Parcel parcel, int start) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(start - 4);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }
}
