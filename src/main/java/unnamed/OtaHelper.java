/*
 * A holder of two untyped fields, context and manager, whose meaning depends on which constructor
 * built the instance. Each instance method casts them back to the types its matching constructor
 * stored, so calling it on an instance built another way throws ClassCastException. Uses include
 * OTA status notifications, color and fraction arrays, pending-result completion, service
 * unbinding, a block counter, font callbacks, task posting and EditText wiring. The static SQL
 * helpers each prepare a statement, bind and step it, and close it in a finally block.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.SparseIntArray;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class OtaHelper {
    public static volatile OtaHelper instance;
    /**
     * Its runtime type and role are fixed by the constructor that set it; every method below
     * relies on that pairing.
     */
    public final Object context;
    public final Object manager;

    public OtaHelper(Object context, Object manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * Unboxes the two lists into parallel int[] and float[] arrays of the first list's length.
     * fractions must be at least that long, and elements that are not Integer or Float throw
     * ClassCastException.
     */
    public OtaHelper(List colors, List fractions) {
        int size = colors.size();
        int[] colorValues = new int[size];
        float[] fractionValues = new float[size];
        for (int i = 0; i < size; i++) {
            colorValues[i] = ((Integer) colors.get(i)).intValue();
            fractionValues[i] = ((Float) fractions.get(i)).floatValue();
        }
        this.context = colorValues;
        this.manager = fractionValues;
    }

    /**
     * True for any listener that is not a NumberKeyListener, including null.
     */
    public static final boolean shouldWrapKeyListener(KeyListener keyListener) {
        return !(keyListener instanceof NumberKeyListener);
    }

    /**
     * Returns null, number listeners and already wrapped listeners unchanged, so calling it again
     * on its own result never wraps twice.
     */
    public static final KeyListener wrapKeyListener(KeyListener keyListener) {
        return (!shouldWrapKeyListener(keyListener) || (keyListener instanceof KeyListenerWrapper) || keyListener == null || (keyListener instanceof NumberKeyListener)) ? keyListener : new KeyListenerWrapper(keyListener);
    }

    /**
     * Binds workScheduleUUID to the first placeholder and collects column 0 of every row; no rows
     * gives an empty list. db.getClass() throws NullPointerException at once for a null db.
     */
    public static List queryStringColumn(String query, String workScheduleUUID, SqlDatabase db) {
        db.getClass();
        SqlStatement stmt = db.prepare(query);
        try {
            stmt.bindString(1, workScheduleUUID);
            List list = new ArrayList();
            while (stmt.step()) {
                list.add(stmt.getString(0));
            }
            return list;
        } finally {
            stmt.close();
        }
    }

    /**
     * Steps once, which is enough for a statement that returns no rows, then returns the shared
     * Unit value.
     */
    public static Unit executeUpdate(String query, String workScheduleUUID, SqlDatabase db) {
        db.getClass();
        SqlStatement stmt = db.prepare(query);
        try {
            stmt.bindString(1, workScheduleUUID);
            stmt.step();
        } finally {
            stmt.close();
        }
        return Unit.instance;
    }

    /**
     * Reads the change count from the database after the single step, while the statement is still
     * open.
     */
    public static int executeUpdateCount(String query, String workScheduleUUID, SqlDatabase db) {
        db.getClass();
        SqlStatement stmt = db.prepare(query);
        try {
            stmt.bindString(1, workScheduleUUID);
            stmt.step();
            return DbUtils.getChanges(db);
        } finally {
            stmt.close();
        }
    }

    /**
     * Resolves every column index by name once, before the row loop, and then builds one WorkSpec
     * per row. Integer columns come back as long and are narrowed with (int) casts, and flag
     * columns become booleans by comparing with 0.
     */
    public static List getWorkSpecs(String query, SqlDatabase db) {
        db.getClass();
        SqlStatement stmt = db.prepare(query);
        try {
            int idIndex = DbUtils.getColumnIndex(stmt, "id");
            int stateIndex = DbUtils.getColumnIndex(stmt, "state");
            int workerClassNameIndex = DbUtils.getColumnIndex(stmt, "worker_class_name");
            int inputMergerClassNameIndex = DbUtils.getColumnIndex(stmt, "input_merger_class_name");
            int inputIndex = DbUtils.getColumnIndex(stmt, "input");
            int outputIndex = DbUtils.getColumnIndex(stmt, "output");
            int initialDelayIndex = DbUtils.getColumnIndex(stmt, "initial_delay");
            int intervalDurationIndex = DbUtils.getColumnIndex(stmt, "interval_duration");
            int flexDurationIndex = DbUtils.getColumnIndex(stmt, "flex_duration");
            int runAttemptCountIndex = DbUtils.getColumnIndex(stmt, "run_attempt_count");
            int backoffPolicyIndex = DbUtils.getColumnIndex(stmt, "backoff_policy");
            int backoffDelayDurationIndex = DbUtils.getColumnIndex(stmt, "backoff_delay_duration");
            int lastEnqueueTimeIndex = DbUtils.getColumnIndex(stmt, "last_enqueue_time");
            int minimumRetentionDurationIndex = DbUtils.getColumnIndex(stmt, "minimum_retention_duration");
            int scheduleRequestedAtIndex = DbUtils.getColumnIndex(stmt, "schedule_requested_at");
            int runInForegroundIndex = DbUtils.getColumnIndex(stmt, "run_in_foreground");
            int outOfQuotaPolicyIndex = DbUtils.getColumnIndex(stmt, "out_of_quota_policy");
            int periodCountIndex = DbUtils.getColumnIndex(stmt, "period_count");
            int generationIndex = DbUtils.getColumnIndex(stmt, "generation");
            int nextScheduleTimeOverrideIndex = DbUtils.getColumnIndex(stmt, "next_schedule_time_override");
            int nextScheduleTimeOverrideGenerationIndex = DbUtils.getColumnIndex(stmt, "next_schedule_time_override_generation");
            int stopReasonIndex = DbUtils.getColumnIndex(stmt, "stop_reason");
            int traceTagIndex = DbUtils.getColumnIndex(stmt, "trace_tag");
            int backoffOnSystemInterruptionsIndex = DbUtils.getColumnIndex(stmt, "backoff_on_system_interruptions");
            int requiredNetworkTypeIndex = DbUtils.getColumnIndex(stmt, "required_network_type");
            int requiredNetworkRequestIndex = DbUtils.getColumnIndex(stmt, "required_network_request");
            int requiresChargingIndex = DbUtils.getColumnIndex(stmt, "requires_charging");
            int requiresDeviceIdleIndex = DbUtils.getColumnIndex(stmt, "requires_device_idle");
            int requiresBatteryNotLowIndex = DbUtils.getColumnIndex(stmt, "requires_battery_not_low");
            int requiresStorageNotLowIndex = DbUtils.getColumnIndex(stmt, "requires_storage_not_low");
            int triggerContentUpdateDelayIndex = DbUtils.getColumnIndex(stmt, "trigger_content_update_delay");
            int triggerMaxContentDelayIndex = DbUtils.getColumnIndex(stmt, "trigger_max_content_delay");
            int contentUriTriggersIndex = DbUtils.getColumnIndex(stmt, "content_uri_triggers");
            ArrayList workSpecs = new ArrayList();
            while (stmt.step()) {
                String id = stmt.getString(idIndex);
                State state = WorkTypeConverters.toState((int) stmt.getLong(stateIndex));
                String workerClassName = stmt.getString(workerClassNameIndex);
                String inputMergerClassName = stmt.getString(inputMergerClassNameIndex);
                byte[] inputBytes = stmt.getBlob(inputIndex);
                Data empty = Data.EMPTY;
                Data input = ByteConverters.toData(inputBytes);
                Data output = ByteConverters.toData(stmt.getBlob(outputIndex));
                long initialDelay = stmt.getLong(initialDelayIndex);
                long intervalDuration = stmt.getLong(intervalDurationIndex);
                long flexDuration = stmt.getLong(flexDurationIndex);
                int runAttemptCount = (int) stmt.getLong(runAttemptCountIndex);
                int backoffPolicy = WorkTypeConverters.toBackoffPolicy((int) stmt.getLong(backoffPolicyIndex));
                long backoffDelayDuration = stmt.getLong(backoffDelayDurationIndex);
                long lastEnqueueTime = stmt.getLong(lastEnqueueTimeIndex);
                long minimumRetentionDuration = stmt.getLong(minimumRetentionDurationIndex);
                long scheduleRequestedAt = stmt.getLong(scheduleRequestedAtIndex);
                boolean runInForeground = ((int) stmt.getLong(runInForegroundIndex)) != 0;
                int outOfQuotaPolicy = WorkTypeConverters.toOutOfQuotaPolicy((int) stmt.getLong(outOfQuotaPolicyIndex));
                int periodCount = (int) stmt.getLong(periodCountIndex);
                int generation = (int) stmt.getLong(generationIndex);
                long nextScheduleTimeOverride = stmt.getLong(nextScheduleTimeOverrideIndex);
                int nextScheduleTimeOverrideGeneration = (int) stmt.getLong(nextScheduleTimeOverrideGenerationIndex);
                int stopReason = (int) stmt.getLong(stopReasonIndex);
                Boolean backoffOnSystemInterruptions = null;
                // trace_tag and backoff_on_system_interruptions are the only columns checked for
                // NULL. A NULL flag stays a null Boolean rather than becoming false.
                String traceTag = stmt.isNull(traceTagIndex) ? null : stmt.getString(traceTagIndex);
                Integer backoffOnSystemInterruptionsValue = stmt.isNull(backoffOnSystemInterruptionsIndex) ? null : Integer.valueOf((int) stmt.getLong(backoffOnSystemInterruptionsIndex));
                if (backoffOnSystemInterruptionsValue != null) {
                    backoffOnSystemInterruptions = Boolean.valueOf(backoffOnSystemInterruptionsValue.intValue() != 0);
                }
                int networkType = WorkTypeConverters.toNetworkType((int) stmt.getLong(requiredNetworkTypeIndex));
                // The network request and the content URI triggers are stored as blobs and decoded
                // by WorkTypeConverters; both feed the Constraints built for each row.
                NetworkRequestCompat networkRequest = WorkTypeConverters.toNetworkRequest(stmt.getBlob(requiredNetworkRequestIndex));
                boolean requiresCharging = ((int) stmt.getLong(requiresChargingIndex)) != 0;
                boolean requiresDeviceIdle = ((int) stmt.getLong(requiresDeviceIdleIndex)) != 0;
                boolean requiresBatteryNotLow = ((int) stmt.getLong(requiresBatteryNotLowIndex)) != 0;
                boolean requiresStorageNotLow = ((int) stmt.getLong(requiresStorageNotLowIndex)) != 0;
                long triggerContentUpdateDelay = stmt.getLong(triggerContentUpdateDelayIndex);
                long triggerMaxContentDelay = stmt.getLong(triggerMaxContentDelayIndex);
                Set contentUriTriggers = WorkTypeConverters.toContentUriTriggers(stmt.getBlob(contentUriTriggersIndex));
                Constraints constraints = new Constraints(networkRequest, networkType, requiresCharging, requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow, triggerContentUpdateDelay, triggerMaxContentDelay, contentUriTriggers);
                workSpecs.add(new WorkSpec(id, state, workerClassName, inputMergerClassName, input, output, initialDelay, intervalDuration, flexDuration, constraints, runAttemptCount, backoffPolicy, backoffDelayDuration, lastEnqueueTime, minimumRetentionDuration, scheduleRequestedAt, runInForeground, outOfQuotaPolicy, periodCount, generation, nextScheduleTimeOverride, nextScheduleTimeOverrideGeneration, stopReason, traceTag, backoffOnSystemInterruptions));
            }
            return workSpecs;
        } finally {
            stmt.close();
        }
    }

    /**
     * Passes an empty error message, so no error suffix is added to the failure text.
     */
    public final void notifyStatus(int message) {
        notifyStatusWithMessage(message, "");
    }

    /**
     * Needs the no-argument constructor's layout: a Context in context and a NotificationManager
     * in manager. Message 1 shows the install text, 2 the success text, and any other value the
     * failure text. The post reuses id 3 on channel "ota_update" after cancelling it, so only the
     * latest status stays visible.
     */
    public final void notifyStatusWithMessage(int message, String errMsg) {
        String title;
        String content;
        NotificationManager mNotificationManager = (NotificationManager) this.manager;
        mNotificationManager.cancel(3);
        if (message == 1) {
            title = ((Context)this.context).getString(R.string.install_opl_title);
            content = ((Context)this.context).getString(R.string.install_opl_msg);
        } else if (message == 2) {
            title = ((Context)this.context).getString(R.string.succeed_opl_title);
            content = ((Context)this.context).getString(R.string.succeed_opl_msg);
        } else {
            title = ((Context)this.context).getString(R.string.fail_opl_title);
            content = ((Context)this.context).getString(R.string.fail_opl_msg);
            if ((errMsg != null) && !errMsg.isEmpty()) {
                // Example: errMsg "timeout" turns the failure text into content + "\n Error
                // Message: timeout". A null or empty errMsg adds nothing.
                content += String.format("\n Error Message: %s", errMsg);
            }
        }

        NotificationBuilder builder = new NotificationBuilder((Context)this.context, "ota_update");
        builder.setTitle(title);
        builder.setText(content);
        builder.setSmallIcon(R.drawable.ic_sim_card_24dp);
        builder.setFlag(2, false);
        BigTextNotificationStyle style = new BigTextNotificationStyle();
        style.bigText(content);
        style.bigContentTitle = NotificationBuilder.safeString(title);
        builder.setStyle(style);
        mNotificationManager.notify(3, builder.build());
    }

    /**
     * For the Component constructor, where manager is a SparseIntArray; the clear runs under the
     * array's own lock.
     */
    public final void clearCache() {
        Object cache = this.manager;
        synchronized (cache) {
            ((SparseIntArray) cache).clear();
        }
    }

    /**
     * For the byte[] constructor's two weak maps. Each map is copied under its own lock, and the
     * copies are then walked without locks, so completing results never touches the live maps
     * mid-iteration. An entry is completed when cancel is true or its Boolean value is true;
     * callbacks in the second map get a StatusResult carrying the given status.
     */
    public final void completeAllPending(boolean cancel, Status status) {
        Map pendingResults;
        Map pendingCallbacks;
        Object resultMap = this.context;
        synchronized (resultMap) {
            pendingResults = new HashMap((Map) resultMap);
        }
        Object callbackMap = this.manager;
        synchronized (callbackMap) {
            pendingCallbacks = new HashMap((Map) callbackMap);
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingResults.entrySet()) {
            if (cancel || ((Boolean) entry.getValue()).booleanValue()) {
                ((BasePendingResult) entry.getKey()).B();
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingCallbacks.entrySet()) {
            if (cancel || ((Boolean) entry.getValue()).booleanValue()) {
                ((PendingCallback) entry.getKey()).deliver(new StatusResult(status));
            }
        }
    }

    /**
     * For the Context constructor. It unbinds every connection held in the ConnectionMap from the
     * stored Context, then empties the map. Because it is synchronized on this, two unbind passes
     * never overlap.
     */
    public final synchronized void unbindAllServices() {
        Iterator it = new ConnectionIterator((ConnectionMap) this.context);
        while (it.hasNext()) {
            ((Context) this.manager).unbindService((ServiceConnection) it.next());
        }
        ((Set) this.context).clear();
    }

    /**
     * Undoes one successful tryBlock. Going below zero throws IllegalStateException, and the
     * counter stays negative after the throw.
     */
    public final void unblock() {
        synchronized (this) {
            AtomicInteger counter = (AtomicInteger) this.context;
            counter.decrementAndGet();
            if (counter.get() < 0) {
                throw new IllegalStateException("Unbalanced call to unblock() detected.");
            }
        }
    }

    /**
     * Refuses with false while the AtomicBoolean is set; otherwise it counts one more holder. It
     * locks on this, as unblock does, so the check and the increment happen together.
     */
    public final synchronized boolean tryBlock() {
        if (((AtomicBoolean) this.manager).get()) {
            return false;
        }
        ((AtomicInteger) this.context).incrementAndGet();
        return true;
    }

    /**
     * Result code 0 sends the typeface to the stored PendingCallback on the executor; any other
     * code posts a FailureRunnable with that callback and the code there instead.
     */
    public final void onFontRetrieved(TypefaceResult typefaceResult) {
        if (typefaceResult.resultCode == 0) {
            Typeface typeface = typefaceResult.typeface;
            ((Executor) this.manager).execute(new TypefaceCallbackRunnable((PendingCallback) this.context, typeface, 0));
            return;
        }
        ((Executor) this.manager).execute(new FailureRunnable((PendingCallback) this.context, typefaceResult.resultCode));
    }

    public final void register(PendingCallback callback) {
        registerWith(callback, null);
    }

    /**
     * Needs the CallbackRegistry and TaskExecutor constructor. The task runs later on the
     * executor, not on the calling thread.
     */
    public final void postResult(PendingCallback itemListener, int resultCode) {
        ResultTask task = new ResultTask((CallbackRegistry) this.context, itemListener, false, resultCode);
        ((TaskExecutor) this.manager).execute(task);
    }

    /**
     * Same layout requirement as postResult. A null callback, as register passes, is forwarded
     * unchanged inside the RegisterTask.
     */
    public final void registerWith(PendingCallback itemListener, Listener callback) {
        RegisterTask task = new RegisterTask(this, itemListener, callback, 4);
        ((TaskExecutor) this.manager).execute(task);
    }

    /**
     * Pairs the three colors with the fractions 0, 0.5 and 1 in two parallel arrays.
     */
    public OtaHelper(int startColor, int centerColor, int endColor) {
        this.context = new int[]{startColor, centerColor, endColor};
        this.manager = new float[]{0.0f, 0.5f, 1.0f};
    }

    public OtaHelper(Context context) {
        this.context = new ConnectionMap();
        this.manager = context;
    }

    public OtaHelper(TextView textView) {
        this.manager = textView;
        this.context = new PendingCallback(textView);
    }

    public OtaHelper(CallbackTarget target) {
        this.context = target;
        this.manager = new PendingCallback((Object) target, (char[]) null);
    }

    public OtaHelper(String key, Object value) {
        this.manager = key;
        this.context = value;
    }


    /**
     * Takes the application from OtaApplication.sContext, so that must be set before construction.
     * It creates the "ota_update" channel with importance 4, NotificationManager.IMPORTANCE_HIGH,
     * which notifyStatusWithMessage posts to.
     */
    public OtaHelper() {
        this.context = OtaApplication.sContext;
        Context appContext = (Context) this.context;
        this.manager = (NotificationManager) appContext.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("ota_update", appContext.getString(R.string.notification_channel_ota_update), 4);
        NotificationManager notificationManager = (NotificationManager) this.manager;
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Two-entry form of the color constructor: the colors are paired with the fractions 0 and 1.
     */
    public OtaHelper(int startColor, int endColor) {
        this.context = new int[]{startColor, endColor};
        this.manager = new float[]{0.0f, 1.0f};
    }

    /**
     * The getClass() calls reject null arguments with NullPointerException before either field is
     * set.
     */
    public OtaHelper(CallbackRegistry callbackRegistry, TaskExecutor taskExecutor) {
        callbackRegistry.getClass();
        taskExecutor.getClass();
        this.context = callbackRegistry;
        this.manager = taskExecutor;
    }

    /**
     * Weak-keyed synchronized maps let an entry drop out once its key is no longer referenced
     * elsewhere; completeAllPending reads both.
     */
    public OtaHelper(byte[] b) {
        this.context = Collections.synchronizedMap(new WeakHashMap());
        this.manager = Collections.synchronizedMap(new WeakHashMap());
    }

    public OtaHelper(byte[] severity, byte[] cause, byte[] text) {
        this.manager = new ArrayList();
        this.context = new HashMap();
        new HashMap();
    }

    /**
     * Only text is null-checked; workSpecId goes into manager as given and may be null.
     */
    public OtaHelper(String workSpecId, String text, byte[] b) {
        text.getClass();
        this.manager = workSpecId;
        this.context = text;
    }

    public OtaHelper(String name, String text) {
        name.getClass();
        this.manager = name;
        this.context = text;
    }

    /**
     * Nests a second OtaHelper built by the EditText constructor, which attaches the watcher and
     * the editable factory to the same view.
     */
    public OtaHelper(EditText textView, byte[] b) {
        this.manager = textView;
        this.context = new OtaHelper(textView);
    }

    public OtaHelper(Component component) {
        this.manager = new SparseIntArray();
        Preconditions.checkNotNull(component);
        this.context = component;
    }

    /**
     * Registers the watcher and replaces the editable factory right away; building a second
     * instance for the same EditText adds another watcher.
     */
    public OtaHelper(EditText textView) {
        this.context = textView;
        this.manager = new EditTextWatcher(textView);
        textView.addTextChangedListener((TextWatcher) this.manager);
        Editable.Factory factory = EditableFactories.getInstance();
        textView.setEditableFactory(factory);
    }

    /**
     * The counter starts at 0 and the flag at false, so tryBlock succeeds until something sets the
     * flag.
     */
    public OtaHelper(byte[] b, byte[] b2) {
        this.context = new AtomicInteger(0);
        this.manager = new AtomicBoolean(false);
    }
}
