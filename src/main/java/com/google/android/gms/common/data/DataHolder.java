/*
 * Holds column names and one or more CursorWindow blocks of row data, with a status code and a
 * metadata Bundle, and writes them to a Parcel in the SafeParcel format. The windows hold
 * resources that must be released: close releases each of them once under the object's lock.
 * finalize does the same and logs an error if the holder is collected while still open.
 * writeToParcel also closes the windows after writing when the parcel is a return value.
 */
package com.google.android.gms.common.data;

import android.database.CursorWindow;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import c.b.a.b.c.b.c_2;
import c.b.a.b.c.c.p;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;

@KeepName
public final class DataHolder extends AbstractSafeParcelable implements Closeable {

    // 版本号
    public final int versionCode;
    // 字段名
    public final String[] columns;
    // mCursorWindow
    public final CursorWindow[] windows;
    // 成功或失败状态值
    public final int statusCode;
    // 数据
    public final Bundle metadata;
    public Bundle bundle;
    // 行索引
    public int[] rowStarts;
    // buffer是否已经被释放
    public boolean closed = false;
    // buffer泄露时是否报错
    public boolean warnOnLeak = true;

    public static final Creator<DataHolder> CREATOR = new c_2();

    /**
     * 自定义构造函数
     */
    public DataHolder(int version, String[] columns, CursorWindow[] mCursorWindow, int result, Bundle metadata) {
        this.versionCode = version;
        this.columns = columns;
        this.windows = mCursorWindow;
        this.statusCode = result;
        this.metadata = metadata;
    }

    public static class Builder {
        public Builder(String[] columns, String uniqueKeyColumnName, c.b.a.b.c.b.b_2 dataHolderBuilder) {
            p.a(columns);
            ArrayList<String> arraylist = new ArrayList<>();
            HashMap<Object, Integer> hashmap = new HashMap<Object, Integer>();
        }
    }

    @Override
    public final void close() {
        synchronized (this) {
            // The flag makes close idempotent: a second call finds closed already true and touches
            // no window.
            if (!closed) {
                closed = true;
                for (int win_index = 0; win_index < windows.length; win_index++) {
                    windows[win_index].close();
                }
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        try {
            // An empty windows array has nothing to leak, so no warning is logged for it; isClosed
            // takes the lock, so this check agrees with a concurrent close.
            if (warnOnLeak && windows.length > 0 && !isClosed()) {
                this.close();
                String loggableToString = toString();
                // The initial capacity is only a sizing hint for the fixed text plus the object's
                // string; a wrong value changes allocation, not the logged message.
                StringBuilder builder = new StringBuilder(178 + String.valueOf(loggableToString).length());
                builder.append("Internal data leak within a DataBuffer object detected!  Be sure to explicitly call release() on all DataBuffer extending objects when you are done with them. (internal object: ");
                builder.append(loggableToString).append(")");
                Log.e("DataBuffer", builder.toString());
            }
        } finally {
            // In finally so the superclass finalizer still runs when close or logging throws.
            super.finalize();
        }
    }

    public final boolean isClosed() {
        synchronized (this) {
            return this.closed;
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Returns the position of the object header; finishObjectHeader at the end uses it to
        // record the total length, so both calls must stay paired around all field writes.
        int dataPosition = SafeParcelWriter.beginObjectHeader(out, 20293);
        SafeParcelWriter.writeStringArray(out, 1, this.columns, false);
        SafeParcelWriter.writeTypedArray(out, 2, this.windows, flags, false);
        // Primitive fields get a header with field id 3 and a byte size of 4, followed by the raw
        // int; a reader finds each value by its id, so ids and sizes must not change.
        SafeParcelWriter.writeHeader(out, 3, 4);
        out.writeInt(this.statusCode);
        SafeParcelWriter.writeBundle(out, 4, this.metadata, false);
        // The version is written under field id 1000, apart from the data fields 1 to 4.
        SafeParcelWriter.writeHeader(out, 1000, 4);
        out.writeInt(this.versionCode);
        SafeParcelWriter.finishObjectHeader(out, dataPosition);
        // Bit 1 of flags is Parcelable.PARCELABLE_WRITE_RETURN_VALUE; when set, the holder closes
        // its windows right after writing them.
        if ((flags & 1) != 0) {
            close();
        }
    }

    static {
        new c.b.a.b.c.b.b_2(new String[0], null);
    }
}
