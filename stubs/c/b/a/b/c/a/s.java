// Stand-in for Play services' Status creator (under its obfuscated name c.b.a.b.c.a.s, not served
// as a jar): reads back what Status.writeToParcel writes.
package c.b.a.b.c.a;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class s implements Parcelable.Creator<Status> {
  @Override
  public Status createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    int statusCode = 0;
    String message = null;
    PendingIntent resolution = null;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      switch (header & 0xffff) {
        case 1:
          SafeParcelReader.readAndEnforceSize(parcel, header, 4);
          statusCode = parcel.readInt();
          break;
        case 2:
          message = SafeParcelReader.createString(parcel, header);
          break;
        case 3:
          resolution = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
          break;
        case 1000:
          SafeParcelReader.readAndEnforceSize(parcel, header, 4);
          versionCode = parcel.readInt();
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new Status(versionCode, statusCode, message, resolution);
  }

  @Override
  public Status[] newArray(int size) {
    return new Status[size];
  }
}
