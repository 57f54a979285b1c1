package app.se.upgrade;

import android.util.Log;

import cos.upgrade.UpgradeLog;

/**
 * Customized logger that avoids truncated logs in logcat.
 */
public class SplittingLogger implements UpgradeLog {

    /**
     * If true, incoming messages are split into blocks of {@link #maxChunkSize} characters.
     */
    public static boolean splitEnabled = true;
    /**
     * Static, so the switch and the chunk size are shared by every instance and apply to all of
     * them.
     */
    public static int maxChunkSize = 512;
    /** Failed writes of one chunk after which the rest of the message is dropped. */
    public static int maxChunkRetries = 100;

    /** Log message maximum length. */
    public int maxLength = 2048;

    /**
     * Logs a message.
     *
     * @param logLevel The log priority
     * @param aMessage The message to log
     */
    @Override
    public void log(int logLevel, String aMessage) {

        if(aMessage == null) {
            Log.println(logLevel, "EuiccSupportPixel", "log message is null!");
            return;
        }

        // Truncates long logs
        String message = aMessage;
        // A message over maxLength keeps its first 2048 characters plus "......", 2054 in total.
        // Zero or a negative value disables truncation.
        if(maxLength > 0 && message.length() > maxLength) {
            message = aMessage.substring(0, maxLength) + "......";
            message.trim();
        }

        // Thread safety
        synchronized(SplittingLogger.class) {
            // The lock is the class, so chunks from concurrent calls on any instance are not
            // interleaved with each other.
            if(splitEnabled && (message.length() > maxChunkSize)) {
                try {
                    // Initialization
                    int currentChunk = 0;
                    int retryNbTotal = 0;
                    int retryNb = 0;
                    int maxChunks;
                    int messageLength = message.length();
                    // Ceiling division. For 2054 characters, 2054 / 512 = 4, and 4 * 512 = 2048 <
                    // 2054, which gives 5 chunks.
                    if((maxChunks = messageLength / maxChunkSize) * maxChunkSize < messageLength) {
                        maxChunks++;
                    }
                    Log.println(logLevel, "EuiccSupportPixel", String.format(
                            " ------ Splitting message ( size: %d - "
                                    + "number of bloc: %d)",
                            messageLength,
                            maxChunks));

                    // Loop
                    StringBuilder reconstructedMessageSb = new StringBuilder();
                    int chunkBegin;
                    int chunkEnd;
                    while(messageLength > 0 && retryNb < maxChunkRetries) {
                        chunkBegin = currentChunk * maxChunkSize;
                        // messageLength is the count still to send, so the last chunk ends exactly
                        // at the message end. For 2054, the fifth chunk is 2048–2054.
                        chunkEnd = chunkBegin + ((messageLength < maxChunkSize) ? messageLength
                                : maxChunkSize);
                        String logBlocToSend = message.substring(chunkBegin, chunkEnd);
                        // A chunk counts as sent only when println reports a positive count.
                        // Otherwise the same chunk is retried 1 ms later, up to maxChunkRetries
                        // times. The header shows the 1-based chunk number, the retries for this
                        // chunk, and the inclusive offsets.
                        if(Log.println(logLevel, "EuiccSupportPixel", String.format(
                                " B[%d/%d] R[%d] O[%d-%d] %s", currentChunk + 1, maxChunks, retryNb,
                                chunkBegin, chunkEnd - 1, logBlocToSend)) > 0) {
                            int logSize = logBlocToSend.length();
                            reconstructedMessageSb.append(logBlocToSend);
                            messageLength -= logSize;
                            retryNb = 0;
                            currentChunk++;
                        }
                        else {
                            Thread.sleep(1);
                            retryNb++;
                            retryNbTotal++;
                        }
                    }

                    // Safety check
                    String reconstructedMessage = reconstructedMessageSb.toString();
                    Log.println(logLevel, "EuiccSupportPixel", String.format(
                            " ------ Split terminated (size:%d"
                                    + "-bloc:%d-retry:%d) ------",
                            reconstructedMessage.length(),
                            currentChunk,
                            retryNbTotal));
                    // Compares the concatenated chunks with the message that was split, truncation
                    // included.
                    if(!reconstructedMessage.contentEquals(message)) {
                        Log.println(Log.ERROR, "EuiccSupportPixel",
                                "Incorrect Split ! ");
                    }
                } catch(Exception e) {
                    // Should not happen.
                    Log.println(Log.ERROR, "EuiccSupportPixel",
                            "Exception detected during split of message : " + e.getMessage());
                    e.printStackTrace();
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            else {
                Log.println(logLevel, "EuiccSupportPixel", message);
            }
        }
    }
}
