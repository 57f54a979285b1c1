/*
 * Creates the OMAPI SEService on a background thread and stores it in the static
 * ApduInitState.seService. It uses the context, executor and connection listener held by the given
 * ApduInitState.
 */
package unnamed;

import android.se.omapi.SEService;

final class SeServiceBinder extends Thread {
    final ApduInitState seState;

    public SeServiceBinder(ApduInitState apduInitState) {
        this.seState = apduInitState;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        // i counts failed attempts, so there are at most four tries. Each try that leaves
        // seService null sleeps 500 ms, then logs the attempt count.
        int i = 0;
        while (true) {
            ApduInitState seState = this.seState;
            // SEService binds asynchronously, so a non-null object only means creation succeeded.
            // The connection is reported later to connectionListener on executor.
            ApduInitState.seService = new SEService(seState.context, seState.executor, seState.connectionListener);
            if (ApduInitState.seService == null) {
                try {
                    Thread.sleep(500L);
                    EuiccUtils.getInstance().error(Messages.withRetry(i, "Bind to SE service fails"));
                } catch (Exception e) {
                    EuiccUtils.getInstance().error("BindToSEService Thread interruption exception received");
                }
            }
            if (ApduInitState.seService != null) {
                break;
            }
            i++;
            if (i > 3) {
                break;
            }
        }
        if (ApduInitState.seService != null) {
            EuiccUtils.getInstance().debug("Bind to SE service Success");
        }
    }
}
