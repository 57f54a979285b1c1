/*
 * Runs each submitted task at once on the calling thread, and passes debug messages before and
 * after it through SeMediaApdu.logThrough with the stored apduClient.
 */
package app.flash.update;

import android.util.Log;

import java.util.concurrent.Executor;

public class ApduExecutor implements Executor {

  public final SeMediaApdu apduClient;

  public ApduExecutor(SeMediaApdu apduClient) {
    this.apduClient = apduClient;
  }

  // Executor interface implementation

  @Override
  public void execute(Runnable r) {
    SeMediaApdu.logThrough(apduClient, Log.DEBUG,
        "SEMediaApdu => Executor - execute started()");
    // Runs synchronously; if the task throws, the exception propagates to the caller and the
    // second log message is skipped.
    r.run();
    SeMediaApdu.logThrough(apduClient, Log.DEBUG,
        "SEMediaApdu => Executor - execute terminated()");
  }
}
