/*
 * Holds one asynchronous result that is set once and consumed once. setResult, zzu and cancel
 * store a result under the zzjrk lock through zzb, which opens the latch, records the status,
 * hands the result to any waiting callback through CallbackHandler and runs queued status
 * listeners. await, a setResultCallback made when the result is ready, or then() take the result
 * through get, which marks it consumed, drops the stored reference and fires the zzdl hook once.
 * Releasable results that are dropped, replaced or never delivered are released through zzc.
 * Callbacks and await are refused after then(), and every consumer is refused after consumption.
 */
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultStore;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.TransformedResult;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.zzdwb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@KeepName
public abstract class BasePendingResult<R extends Result> extends PendingResult<R> {
    /**
     * Per-thread flag, false by default; zzbfo folds it into zzjrv for the thread that calls it.
     */
    static final ThreadLocal<Boolean> zzjrj = ThreadLocal.withInitial(() -> Boolean.FALSE);
    @KeepName
    private zza mResultGuardian;
    private Status mStatus;
    private boolean zzaw;
    private R zzjqa;
    private ResultCallback<? super R> zzjro;
    /**
     * Volatile because await and then read it before taking the zzjrk lock; only get sets it.
     */
    private volatile boolean zzjrq;
    /**
     * Set by zzu after it stores a failed result, so a later real result reaching setResult is
     * released instead of stored.
     */
    private boolean zzjrr;
    private ICancelToken zzjrs;
    private Integer zzjrt;
    /**
     * Set once by then(); while it is non-null, await and setResultCallback throw.
     */
    private volatile zzdd<R> zzjru;

    public static class CallbackHandler<R extends Result> extends Handler {
        public CallbackHandler(Looper looper) {
            super(looper);
        }

        public final void zzb(ResultCallback<? super R> callback, R result) {
            ResultCallback wrappedCallback = BasePendingResult.zza(callback);
            sendMessage(obtainMessage(1, new Pair(wrappedCallback, result)));
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Pair pair = (Pair) msg.obj;
                    // If the callback throws, the result is released before the exception is
                    // rethrown.
                    try {
                        ((ResultCallback) pair.first).onResult((Result) pair.second);
                        return;
                    } catch (RuntimeException e) {
                        BasePendingResult.zzc((Result) pair.second);
                        throw e;
                    }
                // Posted by the timed setResultCallback; zzu does nothing if a result arrived
                // first, and zzb removes these messages when it delivers.
                case 2:
                    ((BasePendingResult) msg.obj).zzu(Status.RESULT_TIMEOUT);
                    return;
                default:
                    int i = msg.what;
                    Log.wtf("BasePendingResult", new StringBuilder(45).append("Don't know how to handle message: ").append(i).toString(), new Exception());
                    return;
            }
        }
    }

    // Releases the result on finalization if it was never handed to a callback.
    final class zza {
        private zza() {
        }

        @Override
        protected final void finalize() throws Throwable {
            BasePendingResult.zzc(BasePendingResult.this.zzjqa);
            super.finalize();
        }
    }

    /**
     * Lock for the result, callback, listener and cancel state.
     */
    private final Object zzjrk;
    /**
     * Count 1 until zzb runs; a count of 0 is what isReady reports as ready.
     */
    private final CountDownLatch zzctp;
    private final ArrayList<PendingResult.StatusListener> zzjrn;
    private final AtomicReference<zzdl> zzjrp;
    /**
     * Runs callbacks on the client's looper, or on the main looper when there is no client.
     */
    private final CallbackHandler<R> zzjrl;
    private final WeakReference<GoogleApiClient> zzjrm;
    /**
     * Set by then() or zzbfo; zzbfn cancels the result while it is false.
     */
    private boolean zzjrv;
    protected abstract R createFailedResult(Status status);

    /**
     * The client reference is empty here, so zzbfn always calls cancel for results built this way.
     */
    @Deprecated
    BasePendingResult() {
        this.zzjrk = new Object();
        this.zzctp = new CountDownLatch(1);
        this.zzjrn = new ArrayList();
        this.zzjrp = new AtomicReference();
        this.zzjrv = false;
        this.zzjrl = new CallbackHandler(Looper.getMainLooper());
        this.zzjrm = new WeakReference(null);
    }

    protected BasePendingResult(GoogleApiClient client) {
        this.zzjrk = new Object();
        this.zzctp = new CountDownLatch(1);
        this.zzjrn = new ArrayList();
        this.zzjrp = new AtomicReference();
        this.zzjrv = false;
        this.zzjrl = new CallbackHandler(client != null ? client.getLooper() : Looper.getMainLooper());
        this.zzjrm = new WeakReference(client);
    }

    public final boolean isReady() {
        return this.zzctp.getCount() == 0;
    }

    /**
     * Blocks off the UI thread until a result is set; an interrupt stores a RESULT_INTERRUPTED
     * failed result instead, and either way get consumes what is stored.
     */
    public final R await() {
        Preconditions.checkNotMainThread("await must not be called on the UI thread");
        Preconditions.checkState(!this.zzjrq, "Result has already been consumed");
        Preconditions.checkState(this.zzjru == null, "Cannot await if then() has been called.");
        try {
            this.zzctp.await();
        } catch (InterruptedException e) {
            zzu(Status.RESULT_INTERRUPTED);
        }
        Preconditions.checkState(this.isReady(), "Result is not ready.");
        return this.get();
    }

    @Override
    public final R await(long time, TimeUnit timeUnit) {
        if (time > 0) {
            Preconditions.checkNotMainThread("await must not be called on the UI thread when time is greater than zero.");
        }
        Preconditions.checkState(!this.zzjrq, "Result has already been consumed.");
        Preconditions.checkState(this.zzjru == null, "Cannot await if then() has been called.");
        try {
            if (!this.zzctp.await(time, timeUnit)) {
                this.zzu(Status.RESULT_TIMEOUT);
            }
        } catch (InterruptedException e) {
            this.zzu(Status.RESULT_INTERRUPTED);
        }
        Preconditions.checkState(this.isReady(), "Result is not ready.");
        return this.get();
    }

    @Override
    public final void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this.zzjrk) {
            if (callback == null) {
                this.zzjro = null;
                return;
            }
            Preconditions.checkState(!this.zzjrq, "Result has already been consumed.");
            Preconditions.checkState(this.zzjru == null, "Cannot set callbacks if then() has been called.");
            if (this.isCanceled()) {
                return;
            }
            if (this.isReady()) {
                this.zzjrl.zzb(callback, this.get());
            } else {
                this.zzjro = BasePendingResult.zza(callback);
            }
        }
    }

    @Override
    public final void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit timeUnit) {
        synchronized (this.zzjrk) {
            if (callback == null) {
                this.zzjro = null;
                return;
            }
            Preconditions.checkState(!this.zzjrq, "Result has already been consumed.");
            Preconditions.checkState(this.zzjru == null, "Cannot set callbacks if then() has been called.");
            if (this.isCanceled()) {
                return;
            }
            if (this.isReady()) {
                this.zzjrl.zzb(callback, this.get());
            } else {
                this.zzjro = BasePendingResult.zza(callback);
                // Message 2 later calls zzu with RESULT_TIMEOUT, which delivers a failed result to
                // the stored callback if no result has arrived by then.
                Handler handler = this.zzjrl;
                long toMillis = timeUnit.toMillis(time);
                handler.sendMessageDelayed(handler.obtainMessage(2, this), toMillis);
            }
        }
    }

    // Wraps the callback so that each result is passed on through zzdwb's dispatcher.
    private static <R extends Result> ResultCallback<R> zza(ResultCallback<R> callback) {
        // A null callback passes through unwrapped.
        if (callback == null) {
            return callback;
        }
        Executor executor = zzdwb.zzbxv().zzbxu();
        return result -> executor.execute(() -> callback.onResult(result));
    }

    @Override
    public final void addStatusListener(PendingResult.StatusListener listener) {
        Preconditions.checkArgument(listener != null, "Callback cannot be null.");
        synchronized (this.zzjrk) {
            // When ready, the listener runs at once on the calling thread with the stored status;
            // otherwise it is wrapped to run on the executor and queued until zzb.
            if (this.isReady()) {
                listener.onComplete(this.mStatus);
            } else {
                Executor executor = zzdwb.zzbxv().zzbxu();
                this.zzjrn.add(status -> executor.execute(() -> listener.onComplete(status)));
            }
        }
    }

    /**
     * Does nothing once canceled or consumed. Otherwise it asks the remote token to cancel,
     * ignoring RemoteException, releases any held result and stores a RESULT_CANCELED failed
     * result. Because zzaw is set first, zzb drops the pending callback instead of delivering it.
     */
    @Override
    public void cancel() {
        synchronized (this.zzjrk) {
            if (this.zzaw) {
                return;
            } else if (this.zzjrq) {
                return;
            } else {
                if (this.zzjrs != null) {
                    try {
                        this.zzjrs.cancel();
                    } catch (RemoteException e) {
                    }
                }
                BasePendingResult.zzc(this.zzjqa);
                this.zzaw = true;
                this.zzb(this.createFailedResult(Status.RESULT_CANCELED));
            }
        }
    }

    /**
     * Cancels when the client is gone or nothing has marked this result through then() or zzbfo,
     * and reports whether it ended up canceled. A consumed result is not canceled, so it returns
     * false unless it was canceled earlier.
     */
    public final boolean zzbfn() {
        synchronized (this.zzjrk) {
            if (this.zzjrm.get() == null || !this.zzjrv) {
                this.cancel();
            }
            return this.isCanceled();
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (this.zzjrk) {
            return this.zzaw;
        }
    }

    /**
     * The zzdd chain becomes the only consumer: it is posted the result at once if ready, or
     * stored as the callback so that zzb delivers it.
     */
    public <S extends Result> TransformedResult<S> then(ResultTransform<? super R, ? extends S> transform) {
        TransformedResult transformed;
        Preconditions.checkState(!this.zzjrq, "Result has already been consumed.");
        synchronized (this.zzjrk) {
            Preconditions.checkState(this.zzjru == null, "Cannot call then() twice.");
            Preconditions.checkState(this.zzjro == null, "Cannot call then() if callbacks are set.");
            Preconditions.checkState(!this.zzaw, "Cannot call then() if result was canceled.");
            // Marks the result as chained so that zzbfn does not cancel it.
            this.zzjrv = true;
            this.zzjru = new zzdd(this.zzjrm);
            transformed = this.zzjru.then(transform);
            if (this.isReady()) {
                this.zzjrl.zzb(this.zzjru, this.get());
            } else {
                this.zzjro = BasePendingResult.zza(this.zzjru);
            }
        }
        return transformed;
    }

    public final void setResult(R result) {
        synchronized (this.zzjrk) {
            // A result arriving after a timeout, interrupt or cancel is released and dropped;
            // otherwise a second result, or one arriving after consumption, throws.
            if (!this.zzjrr && !this.zzaw) {
                this.isReady();
                Preconditions.checkState(!this.isReady(), "Results have already been set");
                Preconditions.checkState(!this.zzjrq, "Result has already been consumed");
                this.zzb(result);
                return;
            }
            BasePendingResult.zzc(result);
        }
    }

    public final void zzu(Status status) {
        synchronized (this.zzjrk) {
            if (!isReady()) {
                // setResult runs before zzjrr is set, because with zzjrr already true, setResult
                // would release the failed result instead of storing it.
                this.setResult(this.createFailedResult(status));
                this.zzjrr = true;
            }
        }
    }

    public final void zza(zzdl callback) {
        zzjrp.set(callback);
    }

    @Override
    public final Integer zzbfe() {
        return zzjrt;
    }

    public final void zzht(int i) {
        Preconditions.checkArgument(zzjrt == null, "PendingResult should only be stored once.");
        zzjrt = Integer.valueOf(i);
    }

    protected final void setCancelToken(ICancelToken cancelToken) {
        synchronized (this.zzjrk) {
            this.zzjrs = cancelToken;
        }
    }

    public final void zzbfo() {
        // Only turns zzjrv on, never off.
        this.zzjrv = this.zzjrv || zzjrj.get().booleanValue();
    }

    /**
     * Consumes the result under the lock, then hands this object to the zzdl hook outside it;
     * getAndSet makes the hook run at most once.
     */
    private final R get() {
        Result result;
        synchronized (this.zzjrk) {
            Preconditions.checkState(!this.zzjrq, "Result has already been consumed.");
            Preconditions.checkState(isReady(), "Result is not ready.");
            result = this.zzjqa;
            this.zzjqa = null;
            this.zzjro = null;
            this.zzjrq = true;
        }
        zzdl clientCallback = this.zzjrp.getAndSet(null);
        if (clientCallback != null) {
            clientCallback.zzc(this);
        }
        return (R) result;
    }

    public void store(ResultStore resultStore, int resultId) {
        Preconditions.checkNotNull(resultStore, "ResultStore must not be null.");
        synchronized (this.zzjrk) {
            Preconditions.checkState(!this.zzjrq, "Result has already been consumed.");
            resultStore.zza(resultId, this);
        }
    }

    /**
     * Callers hold zzjrk. The latch opens before any delivery because get checks isReady. mStatus
     * is read before get nulls zzjqa, so listeners still get the status after a callback consumes
     * the result.
     */
    private final void zzb(R result) {
        this.zzjqa = result;
        this.zzjrs = null;
        this.zzctp.countDown();
        this.mStatus = this.zzjqa.getStatus();
        if (this.zzaw) {
            this.zzjro = null;
        } else if (this.zzjro == null) {
            if (this.zzjqa instanceof Releasable) {
                this.mResultGuardian = new zza();
            }
        } else {
            // Drops any pending timeout message before delivering.
            this.zzjrl.removeMessages(2);
            this.zzjrl.zzb(this.zzjro, this.get());
        }
        ArrayList listeners = this.zzjrn;
        int size = listeners.size();
        int i = 0;
        // Listeners run with the lock held and are cleared afterwards, so each one runs once.
        while (i < size) {
            Object obj = listeners.get(i);
            i++;
            ((PendingResult.StatusListener) obj).onComplete(this.mStatus);
        }
        this.zzjrn.clear();
    }

    /**
     * Releases Releasable results and logs a RuntimeException from release rather than throwing;
     * null and non-Releasable results are ignored.
     */
    public static void zzc(Result result) {
        if (result instanceof Releasable) {
            try {
                ((Releasable) result).release();
            } catch (RuntimeException e) {
                String valueOf = String.valueOf(result);
                Log.w("BasePendingResult", new StringBuilder(String.valueOf(valueOf).length() + 18).append("Unable to release ").append(valueOf).toString(), e);
            }
        }
    }
}
