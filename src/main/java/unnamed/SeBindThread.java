/*
 * Binds the OMAPI SEService on a separate thread, using the channel's executor and listener. The
 * service is stored in the static OsuApduChannel.seService.
 */
package unnamed;

import android.se.omapi.SEService;
import android.util.Log;

final class SeBindThread extends Thread {
    final OsuApduChannel channel;

    public SeBindThread(OsuApduChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void run() {
        int retry = 0;

        // The do-while with retry++ < 3 allows up to four attempts, with a 500 ms sleep after each
        // failed one. An interruption is logged, not rethrown.
        do {
            OsuApduChannel channel = this.channel;
            OsuApduChannel.seService = new SEService(OsuApduChannel.context, channel.executor, channel.listener);
            if (OsuApduChannel.seService == null) {
                try {
                    new Thread();
                    Thread.sleep(500L);
                    Log.e("OSU-OsuApduChannel", Messages.format(retry, "Bind to SE service fails"));
                } catch (Exception e) {
                    Log.e("OSU-OsuApduChannel", "BindToSEService Thread interruption exception received");
                }
            }
        } while (OsuApduChannel.seService == null && retry++ < 3);

        if (OsuApduChannel.seService != null) {
            Log.d("OSU-OsuApduChannel", "Bind to SE service Success");
        }
    }
}
