/*
 * Serializes MessageNano subclasses through an Android Parcel as a class name followed by the
 * message's encoded bytes. The static writeToParcel writes that pair. createFromParcel reads it
 * back in the same order, loads the named class, builds it with its no-argument constructor and
 * merges the bytes into it. newArray gives typed arrays of the class passed to the constructor.
 */
package app.proto.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

/**
 * Utility class for implementing {@link android.os.Parcelable.Creator} for a
 * subclass of {@link MessageNano}. For a field
 *
 * <pre class="prettyprint">
 * public static final Parcelable.Creator&lt;V&gt; CREATOR = new ProtoParcelCreator&lt;&gt;(V.class);
 * </pre>
 */
public final class ProtoParcelCreator<T extends MessageNano>
        implements Parcelable.Creator {
    public final Class<T> messageClass;

    public ProtoParcelCreator(Class<T> messageClass) {
        this.messageClass = messageClass;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        // The class comes from the parcel rather than from messageClass, so any MessageNano
        // subclass named there is built. The two reads must stay in the order writeToParcel writes
        // them.
        final String name = in.readString();
        final byte[] source = in.createByteArray();

        MessageNano message = null;
        try {
            // The class is loaded without being initialized, through this creator's class loader.
            // A name that is not a MessageNano subclass makes asSubclass throw
            // ClassCastException, which is not among the caught exceptions.
            Class<? extends MessageNano> cls =
                    Class.forName(name, false, getClass().getClassLoader())
                            .asSubclass(MessageNano.class);
            message = cls.getConstructor().newInstance();
            // This runs after the instance exists, so an InvalidProtocolBufferNanoException here
            // still returns the constructed instance. The other caught exceptions leave the result
            // null.
            MessageNano.mergeFrom(message, source);
        } catch (ClassNotFoundException | NoSuchMethodException
                | InvocationTargetException | IllegalAccessException
                | InstantiationException | InvalidProtocolBufferNanoException e) {
            Log.e("PMNCreator", "Exception trying to create proto from parcel", e);
        }
        return message;
    }

    @Override
    public Object[] newArray(int size) {
        // The array's element type is messageClass, not MessageNano.
        return (MessageNano[]) Array.newInstance(messageClass, size);
    }

    /**
     * Helper method for implementors of {@link android.os.Parcelable}.
     * Implementors can call this method from
     * {@link android.os.Parcelable#writeToParcel(Parcel, int)} to save a
     * serialized representation of a {@link MessageNano}.
     */
    public static <T extends MessageNano> void writeToParcel(Class<T> messageClass,
            MessageNano message, Parcel out) {
        out.writeString(messageClass.getName());
        out.writeByteArray(MessageNano.toByteArray(message));
    }
}
