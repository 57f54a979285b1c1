package ota.ui;

/**
 * Forwards OTA progress updates to an {@link OtaUpdateSidecar}.
 */
public class OtaProgressForwarder implements OtaUpdateSidecar.OtaProgressUpdater {
    public final OtaUpdateSidecar sidecar;

  /**
   * Creates a forwarder for the given sidecar.
   *
   * @param sidecar the parent task whose progress is updated.
   */
  public OtaProgressForwarder(OtaUpdateSidecar sidecar) {
    this.sidecar = sidecar;
  }

    /**
     * Stores the new progress and posts a progress state on the main thread if it has changed.
     *
     * @param progressUpdater the new progress value.
     */
    public void onProgressUpdate(int progressUpdater) {
        // The state is posted only when the value changes, so repeated equal values cause no UI
        // update. For example, 40 then 40 posts once.
        if (progressUpdater != OtaUpdateSidecar.getProgress(sidecar)) {
            OtaUpdateSidecar.setProgress(sidecar, progressUpdater);
            // Progress is stored on the calling thread, but the state change runs on the main
            // thread through the sidecar's handler.
            OtaUpdateSidecar.getHandler(sidecar)
                    .post(() -> OtaUpdateSidecar.notifyState(sidecar, 1, 0));
        }
    }
}
