// Stand-in for Play services' safe-parcel base class (AbstractSafeParcelable under its obfuscated
// name c.b.a.b.c.c.a.b_2, not served as a jar): the parcelables of the tree extend it.
package c.b.a.b.c.c.a;

import android.os.Parcelable;

public abstract class b_2 implements Parcelable {
  @Override
  public int describeContents() {
    return 0;
  }
}
