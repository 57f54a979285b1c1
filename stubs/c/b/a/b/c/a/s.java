// Stand-in for Play services' Status creator (under its obfuscated name c.b.a.b.c.a.s, not served
// as a jar): reads back what Status.writeToParcel writes.
package c.b.a.b.c.a;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.c.a.c_2;

import com.google.android.gms.common.api.Status;

public final class s implements Parcelable.Creator<Status> {
  @Override
  public Status createFromParcel(Parcel parcel) {
    int end = c_2.a(parcel);
    int versionCode = 0;
    int statusCode = 0;
    String message = null;
    PendingIntent resolution = null;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      switch (header & 0xffff) {
        case 1:
          c_2.a(parcel, header, 4);
          statusCode = parcel.readInt();
          break;
        case 2:
          message = c_2.g(parcel, header);
          break;
        case 3:
          resolution = c_2.a(parcel, header, PendingIntent.CREATOR);
          break;
        case 1000:
          c_2.a(parcel, header, 4);
          versionCode = parcel.readInt();
          break;
        default:
          c_2.e(parcel, header);
      }
    }
    c_2.d(parcel, end);
    return new Status(versionCode, statusCode, message, resolution);
  }

  @Override
  public Status[] newArray(int size) {
    return new Status[size];
  }
}
