// Stand-in for Play services' com.google.android.gms.tasks.Task (not served as a jar): the result
// or the failure of an asynchronous call, completed once by the stand-in that made it.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Task<TResult> {
  private final CountDownLatch done = new CountDownLatch(1);
  private TResult result;
  private Exception exception;

  /** Completes the task with a result; a task completes only once. */
  public synchronized void setResult(TResult value) {
    if (done.getCount() > 0) {
      result = value;
      done.countDown();
    }
  }

  /** Completes the task with a failure; a task completes only once. */
  public synchronized void setException(Exception e) {
    if (done.getCount() > 0) {
      exception = e;
      done.countDown();
    }
  }

  /** The failure, or null while the task runs or when it succeeded. */
  public synchronized Exception getException() {
    return exception;
  }

  synchronized TResult getResult() {
    return result;
  }

  boolean await(long timeout, TimeUnit unit) throws InterruptedException {
    return done.await(timeout, unit);
  }
}
