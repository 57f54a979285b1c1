// Stand-in for Play services' com.google.android.gms.tasks.Tasks (not served as a jar): waits for a
// Task stand-in.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
  private Tasks() {}

  /**
   * Blocks until the task completes, and returns its result. A failed task throws
   * ExecutionException with the failure as its cause; one still running at the timeout throws
   * TimeoutException.
   */
  public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    if (!task.await(timeout, unit)) {
      throw new TimeoutException("Timed out waiting for Task");
    }
    if (task.getException() != null) {
      throw new ExecutionException(task.getException());
    }
    return task.getResult();
  }
}
