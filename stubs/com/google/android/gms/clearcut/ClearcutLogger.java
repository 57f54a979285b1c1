// Stand-in for Play services' com.google.android.gms.clearcut.ClearcutLogger (not served as a
// jar), which queues events for upload to Google's Clearcut servers. Here each logged event is
// written, as its bytes, to its own file files/clearcut/<log source>/<n>.pb in the app's data
// directory (n counts from 1), and a log line (tag "ClearcutLogger") names the file.
package com.google.android.gms.clearcut;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClearcutLogger {
  private static final String TAG = "ClearcutLogger";
  private final File dir;

  public ClearcutLogger(Context context, String logSource, String accountName, Object odaClient) {
    dir = new File(new File(context.getFilesDir(), "clearcut"), logSource);
  }

  public LogEventBuilder newEvent(byte[] event) {
    return new LogEventBuilder(event);
  }

  /** One event, sent once by log(). */
  public class LogEventBuilder {
    private final byte[] event;
    private boolean logged;

    LogEventBuilder(byte[] event) {
      this.event = event.clone();
    }

    public void log() {
      if (logged) {
        throw new IllegalStateException("do not reuse LogEventBuilder");
      }
      logged = true;
      synchronized (ClearcutLogger.class) {
        dir.mkdirs();
        String[] names = dir.list();
        File file = new File(dir, (names == null ? 1 : names.length + 1) + ".pb");
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(event);
          Log.i(TAG, "Logged " + event.length + " bytes to " + file);
        } catch (IOException e) {
          Log.e(TAG, "Failed to write " + file, e);
        }
      }
    }
  }
}
