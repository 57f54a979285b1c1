/*
 * Timer task that holds the channel's lock, runs notifyChannel, and then wakes every thread
 * waiting on that lock.
 */
package unnamed;

import java.util.TimerTask;

final class ChannelNotifyTask extends TimerTask {
    final OsuApduChannel channel;

    public ChannelNotifyTask(OsuApduChannel channel) {
        this.channel = channel;
    }

    public final void run() {
        OsuApduChannel channel = this.channel;
        synchronized (channel.lock) {
            OsuApduChannel.notifyChannel(channel);
            channel.lock.notifyAll();
        }
    }
}
