package euicc.util;

import android.content.Context;
import android.widget.Toast;

/** Shows the OTA progress message to the user. */
public class ProgressNotifier {
  public static void show(Context context, String msg) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
  }
}
