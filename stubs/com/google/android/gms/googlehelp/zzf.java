// Stand-in for Play services' obfuscated com.google.android.gms.googlehelp.zzf (not served as a
// jar): the creator of InProductHelp (in the tree), reading the ids its writeToParcel writes.
package com.google.android.gms.googlehelp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

final class zzf implements Parcelable.Creator<InProductHelp> {
  @Override
  public InProductHelp createFromParcel(Parcel in) {
    int end = SafeParcelReader.validateObjectHeader(in);
    GoogleHelp googleHelp = null;
    String extra = null;
    String contentUrl = null;
    while (in.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(in);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          googleHelp = SafeParcelReader.createParcelable(in, header, GoogleHelp.CREATOR);
          break;
        case 2:
          extra = SafeParcelReader.createString(in, header);
          break;
        case 3:
          contentUrl = SafeParcelReader.createString(in, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(in, header);
          break;
      }
    }
    return new InProductHelp(googleHelp, extra, contentUrl);
  }

  @Override
  public InProductHelp[] newArray(int size) {
    return new InProductHelp[size];
  }
}
