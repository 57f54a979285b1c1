// Stand-in for Play services' com.google.android.gms.common.internal.safeparcel.SafeParcelReader
// (not served as a jar): reads the form that SafeParcelWriter writes. Each method takes the field
// header that the creator read. readAndEnforceSize, private in Play services, is public here: the
// decompiled creators check a fixed-size field's size and then read the value themselves.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class SafeParcelReader {
  private SafeParcelReader() {}

  /** Thrown when a parcel does not hold what the header says. */
  public static class ParseException extends RuntimeException {
    public ParseException(String message, Parcel parcel) {
      super(message + " at position " + parcel.dataPosition() + " of " + parcel.dataSize());
    }
  }

  public static int readHeader(Parcel parcel) {
    return parcel.readInt();
  }

  public static int getFieldId(int header) {
    return header & 0xFFFF;
  }

  public static int readSize(Parcel parcel, int header) {
    return (header & 0xFFFF0000) != 0xFFFF0000 ? (header >> 16) & 0xFFFF : parcel.readInt();
  }

  /** Reads the object header and returns the position where the object ends. */
  public static int validateObjectHeader(Parcel parcel) {
    int header = readHeader(parcel);
    int size = readSize(parcel, header);
    int start = parcel.dataPosition();
    if (getFieldId(header) != 20293) {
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
  public static void readAndEnforceSize(Parcel parcel, int header, int expected) {
    int size = readSize(parcel, header);
    if (size != expected) {
      throw new ParseException("Expected size " + expected + " got " + size, parcel);
    }
  }

  public static void ensureAtEnd(Parcel parcel, int end) {
    if (parcel.dataPosition() != end) {
      throw new ParseException("Overread allowed size end=" + end, parcel);
    }
  }

  /** Skips a field this reader does not know. */
  public static void skipUnknownField(Parcel parcel, int header) {
    parcel.setDataPosition(parcel.dataPosition() + readSize(parcel, header));
  }

  public static boolean readBoolean(Parcel parcel, int header) {
    readAndEnforceSize(parcel, header, 4);
    return parcel.readInt() != 0;
  }

  public static String createString(Parcel parcel, int header) {
    return read(parcel, header, Parcel::readString);
  }

  public static Bundle createBundle(Parcel parcel, int header) {
    return read(parcel, header, Parcel::readBundle);
  }

  public static byte[] createByteArray(Parcel parcel, int header) {
    return read(parcel, header, Parcel::createByteArray);
  }

  public static String[] createStringArray(Parcel parcel, int header) {
    return read(parcel, header, Parcel::createStringArray);
  }

  public static <T extends Parcelable> T createParcelable(
      Parcel parcel, int header, Parcelable.Creator<T> creator) {
    return read(parcel, header, creator::createFromParcel);
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] createTypedArray(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    ArrayList<T> items = createTypedList(parcel, header, creator);
    return items == null ? null : items.toArray((T[]) creator.newArray(items.size()));
  }

  public static <T> ArrayList<T> createTypedList(
      Parcel parcel, int header, Parcelable.Creator<T> creator) {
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
    int size = readSize(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    T value = reader.read(parcel);
    parcel.setDataPosition(start + size);
    return value;
  }
}
