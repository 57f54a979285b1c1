package com.google.euiccpixel.ota.thales;

import android.util.Log;

import com.valravel.device.cosupgrademanager.ICOSUpgradeManagerLog;

/**
 * Log sink for the Thales manager. Messages above 2048 characters are cut, and messages above 512
 * characters are written as numbered 512-character blocks.
 */
public class UpgradeManagerLog implements ICOSUpgradeManagerLog {

    private int mMaxLogMessageSize = 2048;

    /**
     * The split settings are static and shared by all instances.
     */
    private static boolean mDoSplitLogMessage = true;
    private static int mSplitMessageSize = 512;
    private static int mMaxWritingRetryPerBloc = 100;

    //********************************************************************************
    // ICOSUpgradeManagerLog Interface implementation
    //********************************************************************************

    @Override
    public void writeLogMessage(int logLevel, String message) {

        // This interface is called by the Thales COSAdmin to send log messages
        // 'logLevel' is the normal level of the log that may be used to
        // process message by level OR to discard message according to a specific level


        if (message == null) {
            // A null message logs only this fixed notice, at the requested level.
            Log.println(logLevel, "EuiccSupportPixel", "log message is null!");
            return ;
        }

        // A size of 0 or less disables truncation. A 3000-character message becomes 2048
        // characters plus "......", 2054 in all.
        if ((mMaxLogMessageSize > 0) && (message.length() > mMaxLogMessageSize))
        {

            // If the length of the message is greater than mMaxLogMessageSize
            // the message is truncated
            message = message.substring(0, mMaxLogMessageSize) + "......";
            message.trim();
        }


        // Locked on the class so blocks from concurrent calls through this class are not
        // interleaved.
        synchronized (UpgradeManagerLog.class) {
            // A message of exactly 512 characters is written whole.
            if (mDoSplitLogMessage && (message.length() > mSplitMessageSize)) {
                try {
                    int fullSize = message.length();
                    // Ceiling division: 2054 characters give 4 full blocks plus 6 left over, so 5
                    // blocks.
                    int totalBlocNumber = (fullSize / mSplitMessageSize) ;
                    if (((totalBlocNumber* mSplitMessageSize) < fullSize)) {
                        totalBlocNumber++;
                    }

                    int totalWritingRetry = 0;
                    int writingRetryPerBlocCount = 0 ;
                    int writtenBlocCount = 0 ;
                    StringBuilder resultStringBuilder = new StringBuilder();

                    // Log the message size and the max numbers of the blocs to be logged
                    // in order to help the devellopper
                    Log.println(logLevel,
                                "EuiccSupportPixel",
                                String.format(" ------ Splitting message ( size: %d - number of bloc: %d)",
                                            message.length(), totalBlocNumber)
                                );

                    int currentSubStringBeginIndex  = 0;
                    int currentSubStringEndIndex    = 0;
                    int remainingSize               =  fullSize;
                    while ((remainingSize > 0) && (writingRetryPerBlocCount < mMaxWritingRetryPerBloc))
                    {
                        // Write one bloc of the message
                        currentSubStringBeginIndex = writtenBlocCount * mSplitMessageSize ;
                        currentSubStringEndIndex =
                            currentSubStringBeginIndex  +
                            ((remainingSize >= mSplitMessageSize) ? mSplitMessageSize : remainingSize)
                            ;

                        String subMessage = message.substring(currentSubStringBeginIndex , currentSubStringEndIndex);

                        // Offsets are inclusive. For 2054 characters the second block shows
                        // O[512-1023] and the last shows O[2048-2053]. R is the retry count for
                        // this block.
                        String logMessage = String.format(" B[%d/%d] R[%d] O[%d-%d] %s",
                                writtenBlocCount+1,
                                totalBlocNumber,
                                writingRetryPerBlocCount,
                                currentSubStringBeginIndex,currentSubStringEndIndex-1,
                                subMessage);


                        // Log.println returns the number of bytes written. A result of 0 or less
                        // is taken as a failed write, and the same block is retried after 1 ms,
                        // up to mMaxWritingRetryPerBloc times; then the rest of the message is
                        // dropped and reported as an incorrect split.
                        if (Log.println(logLevel, "EuiccSupportPixel", logMessage) > 0) {

                            // Write successfull, we have to continue the sending with
                            // another bloc if needed.
                            int blocSize = subMessage.length();
                            resultStringBuilder.append(subMessage);
                            writtenBlocCount ++;
                            writingRetryPerBlocCount = 0 ; // reset the retry flag
                            remainingSize -= blocSize;
                        } else {
                            // Writing unsuccessfull, so we just wait 1 ms
                            // and retry the same bloc.
                            Thread.sleep(1);
                            totalWritingRetry ++;
                            writingRetryPerBlocCount++;
                        }
                    }

                    String strMessageWritten = resultStringBuilder.toString();
                    Log.println(logLevel,
                        "EuiccSupportPixel",
                         String.format(" ------ Split terminated (size:%d-bloc:%d-retry:%d) ------",
                            strMessageWritten.length() ,writtenBlocCount, totalWritingRetry ));

                    // Compares the reassembled blocks with the message to report a split that lost
                    // or changed text.
                    if (!strMessageWritten.contentEquals(message)) {
                        Log.println(Log.ERROR,"EuiccSupportPixel","Incorrect Split ! ");
                    }

                } catch (Exception e) {
                    // An exception, including an interrupted sleep, stops the split; blocks not
                    // yet written are dropped.
                    Log.println(Log.ERROR,"EuiccSupportPixel",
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

    } // writeLogMessage()
}
