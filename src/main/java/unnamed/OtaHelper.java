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

    public OtaHelper(Object obj, Object obj2) {
        this.context = obj;
        this.manager = obj2;
    }

    /**
     * Unboxes the two lists into parallel int[] and float[] arrays of the first list's length.
     * list2 must be at least that long, and elements that are not Integer or Float throw
     * ClassCastException.
     */
    public OtaHelper(List list, List list2) {
        int size = list.size();
        int[] iArr = new int[size];
        float[] fArr = new float[size];
        for (int i = 0; i < size; i++) {
            iArr[i] = ((Integer) list.get(i)).intValue();
            fArr[i] = ((Float) list2.get(i)).floatValue();
        }
        this.context = iArr;
        this.manager = fArr;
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
            int columnIndex1 = DbUtils.getColumnIndex(stmt, "id");
            int columnIndex2 = DbUtils.getColumnIndex(stmt, "state");
            int columnIndex3 = DbUtils.getColumnIndex(stmt, "worker_class_name");
            int columnIndex4 = DbUtils.getColumnIndex(stmt, "input_merger_class_name");
            int columnIndex5 = DbUtils.getColumnIndex(stmt, "input");
            int columnIndex6 = DbUtils.getColumnIndex(stmt, "output");
            int columnIndex7 = DbUtils.getColumnIndex(stmt, "initial_delay");
            int columnIndex8 = DbUtils.getColumnIndex(stmt, "interval_duration");
            int columnIndex9 = DbUtils.getColumnIndex(stmt, "flex_duration");
            int columnIndex10 = DbUtils.getColumnIndex(stmt, "run_attempt_count");
            int columnIndex11 = DbUtils.getColumnIndex(stmt, "backoff_policy");
            int columnIndex12 = DbUtils.getColumnIndex(stmt, "backoff_delay_duration");
            int columnIndex13 = DbUtils.getColumnIndex(stmt, "last_enqueue_time");
            int columnIndex14 = DbUtils.getColumnIndex(stmt, "minimum_retention_duration");
            int columnIndex15 = DbUtils.getColumnIndex(stmt, "schedule_requested_at");
            int columnIndex16 = DbUtils.getColumnIndex(stmt, "run_in_foreground");
            int columnIndex17 = DbUtils.getColumnIndex(stmt, "out_of_quota_policy");
            int columnIndex18 = DbUtils.getColumnIndex(stmt, "period_count");
            int columnIndex19 = DbUtils.getColumnIndex(stmt, "generation");
            int columnIndex20 = DbUtils.getColumnIndex(stmt, "next_schedule_time_override");
            int columnIndex21 = DbUtils.getColumnIndex(stmt, "next_schedule_time_override_generation");
            int columnIndex22 = DbUtils.getColumnIndex(stmt, "stop_reason");
            int columnIndex23 = DbUtils.getColumnIndex(stmt, "trace_tag");
            int columnIndex24 = DbUtils.getColumnIndex(stmt, "backoff_on_system_interruptions");
            int columnIndex25 = DbUtils.getColumnIndex(stmt, "required_network_type");
            int columnIndex26 = DbUtils.getColumnIndex(stmt, "required_network_request");
            int columnIndex27 = DbUtils.getColumnIndex(stmt, "requires_charging");
            int columnIndex28 = DbUtils.getColumnIndex(stmt, "requires_device_idle");
            int columnIndex29 = DbUtils.getColumnIndex(stmt, "requires_battery_not_low");
            int columnIndex30 = DbUtils.getColumnIndex(stmt, "requires_storage_not_low");
            int columnIndex31 = DbUtils.getColumnIndex(stmt, "trigger_content_update_delay");
            int columnIndex32 = DbUtils.getColumnIndex(stmt, "trigger_max_content_delay");
            int columnIndex33 = DbUtils.getColumnIndex(stmt, "content_uri_triggers");
            ArrayList arrayList = new ArrayList();
            while (stmt.step()) {
                String string = stmt.getString(columnIndex1);
                State state = WorkTypeConverters.toState((int) stmt.getLong(columnIndex2));
                String string2 = stmt.getString(columnIndex3);
                String string3 = stmt.getString(columnIndex4);
                byte[] inputBytes = stmt.getBlob(columnIndex5);
                Data empty = Data.EMPTY;
                Data blob = ByteConverters.toData(inputBytes);
                Data blob2 = ByteConverters.toData(stmt.getBlob(columnIndex6));
                long j = stmt.getLong(columnIndex7);
                long j2 = stmt.getLong(columnIndex8);
                long j3 = stmt.getLong(columnIndex9);
                int i = (int) stmt.getLong(columnIndex10);
                int backoffPolicy = WorkTypeConverters.toBackoffPolicy((int) stmt.getLong(columnIndex11));
                long j4 = stmt.getLong(columnIndex12);
                long j5 = stmt.getLong(columnIndex13);
                long j6 = stmt.getLong(columnIndex14);
                long j7 = stmt.getLong(columnIndex15);
                boolean z = ((int) stmt.getLong(columnIndex16)) != 0;
                int outOfQuotaPolicy = WorkTypeConverters.toOutOfQuotaPolicy((int) stmt.getLong(columnIndex17));
                int i2 = (int) stmt.getLong(columnIndex18);
                int i3 = (int) stmt.getLong(columnIndex19);
                long j8 = stmt.getLong(columnIndex20);
                int i4 = (int) stmt.getLong(columnIndex21);
                int i5 = (int) stmt.getLong(columnIndex22);
                Boolean backoffOnSystemInterruptions = null;
                // trace_tag and backoff_on_system_interruptions are the only columns checked for
                // NULL. A NULL flag stays a null Boolean rather than becoming false.
                String string4 = stmt.isNull(columnIndex23) ? null : stmt.getString(columnIndex23);
                Integer valueOf = stmt.isNull(columnIndex24) ? null : Integer.valueOf((int) stmt.getLong(columnIndex24));
                if (valueOf != null) {
                    backoffOnSystemInterruptions = Boolean.valueOf(valueOf.intValue() != 0);
                }
                int networkType = WorkTypeConverters.toNetworkType((int) stmt.getLong(columnIndex25));
                // The network request and the content URI triggers are stored as blobs and decoded
                // by WorkTypeConverters; both feed the Constraints built for each row.
                NetworkRequestCompat networkRequest = WorkTypeConverters.toNetworkRequest(stmt.getBlob(columnIndex26));
                boolean requiresCharging = ((int) stmt.getLong(columnIndex27)) != 0;
                boolean requiresDeviceIdle = ((int) stmt.getLong(columnIndex28)) != 0;
                boolean requiresBatteryNotLow = ((int) stmt.getLong(columnIndex29)) != 0;
                boolean requiresStorageNotLow = ((int) stmt.getLong(columnIndex30)) != 0;
                long triggerContentUpdateDelay = stmt.getLong(columnIndex31);
                long triggerMaxContentDelay = stmt.getLong(columnIndex32);
                Set contentUriTriggers = WorkTypeConverters.toContentUriTriggers(stmt.getBlob(columnIndex33));
                Constraints constraints = new Constraints(networkRequest, networkType, requiresCharging, requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow, triggerContentUpdateDelay, triggerMaxContentDelay, contentUriTriggers);
                arrayList.add(new WorkSpec(string, state, string2, string3, blob, blob2, j, j2, j3, constraints, i, backoffPolicy, j4, j5, j6, j7, z, outOfQuotaPolicy, i2, i3, j8, i4, i5, string4, backoffOnSystemInterruptions));
            }
            return arrayList;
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
        Object obj = this.manager;
        synchronized (obj) {
            ((SparseIntArray) obj).clear();
        }
    }

    /**
     * For the byte[] constructor's two weak maps. Each map is copied under its own lock, and the
     * copies are then walked without locks, so completing results never touches the live maps
     * mid-iteration. An entry is completed when cancel is true or its Boolean value is true;
     * callbacks in the second map get a StatusResult carrying the given status.
     */
    public final void completeAllPending(boolean cancel, Status status) {
        Map hashMap;
        Map hashMap2;
        Object obj = this.context;
        synchronized (obj) {
            hashMap = new HashMap((Map) obj);
        }
        Object obj2 = this.manager;
        synchronized (obj2) {
            hashMap2 = new HashMap((Map) obj2);
        }
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            if (cancel || ((Boolean) entry.getValue()).booleanValue()) {
                ((BasePendingResult) entry.getKey()).B();
            }
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) hashMap2.entrySet()) {
            if (cancel || ((Boolean) entry2.getValue()).booleanValue()) {
                ((PendingCallback) entry2.getKey()).deliver(new StatusResult(status));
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
     * code posts a FailureRunnable there instead.
     */
    public final void onFontRetrieved(TypefaceResult typefaceResult) {
        if (typefaceResult.resultCode == 0) {
            Typeface typeface = typefaceResult.typeface;
            ((Executor) this.manager).execute(new TypefaceCallbackRunnable((PendingCallback) this.context, typeface, 0));
            return;
        }
        ((Executor) this.manager).execute(new FailureRunnable(0));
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

    public OtaHelper(Context context2) {
        this.context = new ConnectionMap();
        this.manager = context2;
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
