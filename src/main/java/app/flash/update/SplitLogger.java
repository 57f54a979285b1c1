/*
 * Writes log messages to the Android log under one fixed tag, truncating very long messages and
 * splitting mid-size ones into numbered chunks. A message longer than MAX_LOG_SIZE is cut and
 * marked with trailing dots. If the result still exceeds MAX_LOG_SIZE_DEFAULT, it is written in
 * chunks, and each chunk is retried until Log.println reports bytes written. The chunks are then
 * rejoined and compared with the message to detect a short write.
 */
package app.flash.update;

import android.util.Log;

import cos.upgrade.LogSink;

public class SplitLogger implements LogSink {
    public static boolean SPLIT_ENABLED = true;
    public int MAX_LOG_SIZE = 2048;
    public static int MAX_LOG_SIZE_DEFAULT = 512;
    public static int MAX_RETRY_PER_CHUNK = 100;

    @Override
    public void printLog(int logLevel, String rawMessage) {
        if (rawMessage == null) {
            Log.println(logLevel, "EuiccSupportPixel", "log message is null!");
            return;
        }

        String message = rawMessage;

        // Example: a 3000-character message is cut to 2048 characters plus six dots, 2054 in all.
        // A non-positive MAX_LOG_SIZE turns truncation off.
        if (MAX_LOG_SIZE > 0 && rawMessage.length() > MAX_LOG_SIZE) {
            message = rawMessage.substring(0, MAX_LOG_SIZE) + "......";
            message.trim();
        }

        // Locking on the class keeps the chunks of one message from interleaving with those of
        // another message logged through any SplitLogger at the same time.
        synchronized (SplitLogger.class) {
            if (!SPLIT_ENABLED || message.length() <= MAX_LOG_SIZE_DEFAULT) {

                Log.println(logLevel, "EuiccSupportPixel", message);

            } else {
                try {

                    final int messageLen = message.length();
                    int loopCount = 0;
                    // Ceiling division: 2054 characters give 4 full blocks, and since 4 × 512 =
                    // 2048 is short of 2054, a fifth block is added.
                    int bloc = messageLen / MAX_LOG_SIZE_DEFAULT;

                    if (MAX_LOG_SIZE_DEFAULT * bloc < messageLen) {
                        bloc += 1;
                    }
                    Log.println(logLevel, "EuiccSupportPixel", String.format(" ------ Splitting message ( size: %d - number of bloc: %d)", messageLen, bloc));

                    int posStart = 0;
                    int posEnd = 0;
                    int size;
                    int msgRemaining = messageLen;
                    StringBuilder sb = new StringBuilder();
                    int retryCycles = 0;
                    int totalRetries = 0;

                    // retryCycles counts only consecutive failures on the current chunk. After
                    // MAX_RETRY_PER_CHUNK of them the loop gives up, leaving part of the message
                    // unwritten.
                    while (msgRemaining > 0 && retryCycles < MAX_RETRY_PER_CHUNK) {
                        posStart = MAX_LOG_SIZE_DEFAULT * loopCount;

                        if (msgRemaining >= MAX_LOG_SIZE_DEFAULT) {
                            size = MAX_LOG_SIZE_DEFAULT;
                        } else {
                            size = msgRemaining;
                        }
                        posEnd = posStart + size;

                        String sub = message.substring(posStart, posEnd);

                        // Log.println returns the number of bytes written, so a positive value
                        // means the chunk was accepted. The first chunk's header reads like B[1/5]
                        // R[0] O[0-511].
                        if (Log.println(logLevel, "EuiccSupportPixel", String.format(" B[%d/%d] R[%d] O[%d-%d] %s", loopCount + 1, bloc, retryCycles, posStart, posEnd - 1, sub)) > 0) {
                            loopCount++;
                            msgRemaining = msgRemaining - sub.length();
                            sb.append(sub);
                            retryCycles = 0; // reset cycles
                        } else {
                            // Logger error, wait and retry later, up to MAX_RETRY_PER_CHUNK times
                            Thread.sleep(1);
                            retryCycles++;
                            totalRetries++;
                        }
                    }

                    String result = sb.toString();
                    Log.println(logLevel, "EuiccSupportPixel", String.format(" ------ Split terminated (size:%d-bloc:%d-retry:%d) ------", result.length(), loopCount, totalRetries));
                    // The rebuilt text differs from the message only when the loop stopped early
                    // after exhausting its retries.
                    if (!result.contentEquals(message)) {
                        Log.println(Log.ERROR, "EuiccSupportPixel", "Incorrect Split ! ");
                    }
                } catch (Exception e) {
                    Log.println(Log.ERROR, "EuiccSupportPixel", "Exception detected during split of message : " + e.getMessage());
                    e.printStackTrace();
                    // Restores the interrupt flag that was cleared when Thread.sleep threw, so
                    // code further up the stack can still see it.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
