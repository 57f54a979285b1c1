/*
 * Opens the private SharedPreferences file named "ota", so every caller shares one store.
 */
package c.a.b.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class OtaPreferences {

  public static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("ota", Context.MODE_PRIVATE);
  }
}
