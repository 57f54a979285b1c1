/*
 * Proto message with no declared fields: readFrom keeps every tag it reads as an unknown field,
 * and CREATOR lets instances travel through an Android Parcel.
 */
package proto.message;

import android.os.Parcelable;

import app.proto.runtime.core.ExperimentConfig;
import app.proto.runtime.core.ProtoReader;
import proto.parcel.ProtoBase;
import proto.parcel.ProtoParcelCreator;

public final class ImageProto extends ProtoBase<ImageProto> {

    public static final Parcelable.Creator<ImageProto> CREATOR =
            new ProtoParcelCreator<ImageProto>(ImageProto.class);

    public ImageProto() {
        this.unknownFields = null;
        this.cachedSize = -1;
    }

    @Override
    public ExperimentConfig readFrom(ProtoReader reader) {
        int tag;
        // read until end of input or until a field cannot be stored
        do {
            // A tag of 0 marks the end of input; the loop also stops when storeUnknownField
            // returns false.
            tag = reader.readTag();
            if (tag == 0) {
                break;
            }
        }
        while (storeUnknownField(reader, tag));
        return this;
    }
}
