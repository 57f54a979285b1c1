package proto.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.proto.runtime.core.ExperimentConfig;
import app.proto.runtime.core.ProtoException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Implementation of {@link android.os.Parcelable.Creator} for proto objects.
 *
 * @param <T>  The type of the proto associated with this creator.
 */
public final class ProtoParcelCreator<T extends ExperimentConfig> implements Parcelable.Creator {
    /**
     * Array component type for newArray; every element of the arrays it creates must be a T.
     */
    public final Class<T> protoClass;

    public ProtoParcelCreator(Class<T> protoClass) {
        this.protoClass = protoClass;
    }

    /**
     * Reads the proto class name and its serialized data from a {@link Parcel}
     * and creates the corresponding object using reflection.
     *
     * @param parcel  The parcel data containing the serialized proto.
     * @return An instance of the class associated with the data, or null if it
     *         could not be created.
     */
    @Override
    public Object createFromParcel(Parcel parcel) {
        // Reads in the same order writeProto writes: class name first, then serialized bytes.
        String className = parcel.readString();
        byte[] protoData = parcel.createByteArray();
        ExperimentConfig proto = null;
        try {
            // Loaded without running static initializers; the class needs a public no-argument
            // constructor.
            Class<? extends ExperimentConfig> clazz = Class.forName(className, false,
                    getClass().getClassLoader())
                    .asSubclass(ExperimentConfig.class);
            Constructor<? extends ExperimentConfig> c = clazz.getConstructor();
            proto = (ExperimentConfig) c.newInstance();
            ExperimentConfig.mergeFrom(proto, protoData);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InstantiationException | InvocationTargetException | ProtoException e) {
            // Any of these failures is logged and null is returned instead of throwing.
            Log.e("PMNCreator", "Exception trying to create proto from parcel", e);
        }
        return proto;
    }

    @Override
    public Object[] newArray(int size) {
        // Creates a T[] at runtime, typed as the base class.
        return (ExperimentConfig[]) Array.newInstance(this.protoClass, size);
    }

    /**
     * Writes the proto class name followed by the serialized proto.
     */
    public static <T extends ExperimentConfig>
    void writeProto(Class<T> protoClass, ExperimentConfig proto, Parcel parcel) {
        // Readers depend on this order; createFromParcel reads the name before the byte array.
        parcel.writeString(protoClass.getName());
        parcel.writeByteArray(ExperimentConfig.toByteArray(proto));
    }

}
