// Stand-in for Play services' com.google.android.gms.googlehelp.GoogleHelp (not served as a jar):
// a help request for one help context, carried by InProductHelp (in the tree).
package com.google.android.gms.googlehelp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleHelp implements Parcelable {
  public static final Parcelable.Creator<GoogleHelp> CREATOR =
      new Parcelable.Creator<GoogleHelp>() {
        @Override
        public GoogleHelp createFromParcel(Parcel in) {
          GoogleHelp help = new GoogleHelp(in.readString());
          help.sessionId = in.readString();
          return help;
        }

        @Override
        public GoogleHelp[] newArray(int size) {
          return new GoogleHelp[size];
        }
      };

  private final String appContext;
  /** Written directly by InProductHelp.setSessionId. */
  String sessionId;

  private GoogleHelp(String appContext) {
    this.appContext = appContext;
  }

  public static GoogleHelp newInstance(String appContext) {
    return new GoogleHelp(appContext);
  }

  /** The app sets no fallback address, so there is none. */
  public Uri getFallbackSupportUri() {
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(appContext);
    out.writeString(sessionId);
  }
}
