/*
 * Abstract contract for one update handler. runUpdate performs the update, given a progress
 * updater and a Triplet of firmware images, a string and an integer. The other members expose
 * state, step, readiness, support and retry limits keyed by a fallTimes count, plus prepare, reset
 * and release hooks.
 */
package app.ese.apdu;

import android.content.Context;

import app.ese.model.FirmwareImage;
import app.ese.model.Triplet;

import java.util.List;

import ota.ui.OtaUpdateFragment;
import ota.ui.OtaUpdateSidecar;

public abstract class OtaHandler {

    public abstract OtaUpdateFragment.ExecuteResult runUpdate(
            OtaUpdateSidecar.OtaProgressUpdater progressUpdater,
            Context context,
            Triplet<List<FirmwareImage>, String, Integer> extraInfo
    );

    public abstract String getDescription();

    public abstract String getVersionName();

    public abstract int getState();

    public abstract void setState(int state);

    public abstract void reset();

    public abstract void setStep(int step);

    public abstract boolean isReadyFor(Context context, int fallTimes);

    public abstract void prepare();

    public abstract int getRetryLimit(int fallTimes);

    public abstract boolean isSupported(Context context, int fallTimes);

    public abstract FirmwareImage getStepInfo(int fallTimes);

    public abstract void release();
}
