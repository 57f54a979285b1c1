/*
 * Appends lines of text to files under the device data directory. log gets its file from
 * openLogFile, which makes missing folders and the file first; log reports its failures to the
 * metrics logger instead of throwing.
 */
package com.google.euiccpixel.util;

import android.os.Environment;

import app.text.StringHelper;

import euicc.metrics.EuiccPixelLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Logs text output to files under the data directory.
 */
public class LogUtil {
    public static File openLogFile(String logFileRelativePath) throws IOException {
        File baseDir = Environment.getDataDirectory();
        File logFile = new File(baseDir, logFileRelativePath);
        // A failed mkdirs stops here, before any file is created under a missing folder.
        if (!logFile.getParentFile().exists() && !logFile.getParentFile().mkdirs()) {
            throw new IOException("Failed to create parent folders for the log file");
        }

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                EuiccPixelLogger.getInstance()
                        .error(StringHelper.concat2("Failed to find or create a new log file with path ",
                                logFileRelativePath));
                // Rethrown after reporting, so log's catch skips the write.
                throw e;
            }
        }

        return logFile;
    }

    public static void log(String logFileName, String text) {
        // Opened in append mode, so earlier lines stay; try-with-resources closes the writer even
        // when a write fails.
        try (BufferedWriter buffWriter = new BufferedWriter(new FileWriter(openLogFile(logFileName), true))) {

            buffWriter.append(Long.toString(Thread.currentThread().getId())).append(" - ");
            buffWriter.append(Calendar.getInstance().getTime().toGMTString()).append(" - ");

            buffWriter.append(text);
            buffWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
            EuiccPixelLogger.getInstance()
                    .error(StringHelper.concat2("Failed to log: ", text));
        }
    }
}
