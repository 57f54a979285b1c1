// Stand-in for Play services' com.google.android.gms.common.internal.safeparcel.SafeParcelReader
// (not served as a jar): reads the form that SafeParcelWriter writes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelReader {
  private SafeParcelReader() {}

  /** Reads the object header and returns the position where the object ends. */
  public static int validateObjectHeader(Parcel parcel) {
    readHeader(parcel);
    int size = parcel.readInt();
    return parcel.dataPosition() + size;
  }

  public static int readHeader(Parcel parcel) {
    return parcel.readInt();
  }

  public static int getFieldId(int header) {
    return header & 0xFFFF;
  }

  public static String createString(Parcel parcel, int header) {
    int end = fieldEnd(parcel);
    String value = parcel.dataPosition() == end ? null : parcel.readString();
    parcel.setDataPosition(end);
    return value;
  }

  public static <T extends Parcelable> T createParcelable(
      Parcel parcel, int header, Parcelable.Creator<T> creator) {
    int end = fieldEnd(parcel);
    T value = parcel.dataPosition() == end ? null : creator.createFromParcel(parcel);
    parcel.setDataPosition(end);
    return value;
  }

  public static void skipUnknownField(Parcel parcel, int header) {
    parcel.setDataPosition(fieldEnd(parcel));
  }

  private static int fieldEnd(Parcel parcel) {
    int size = parcel.readInt();
    return parcel.dataPosition() + size;
  }
}
