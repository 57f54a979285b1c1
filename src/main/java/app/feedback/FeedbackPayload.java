/*
 * Holds one feedback submission and writes it as a safe-parcel object, each field tagged with its
 * own id from 2 to 18, with id 4 unused. FeedbackPayloadCreator reads the same ids back, so an id
 * changed here must change there too. The constructor stores each argument as given.
 */
package app.feedback;

import android.app.ApplicationErrorReport;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

/**
 * Defines the payload for a feedback submission.
 *
 */
public class FeedbackPayload extends AbstractSafeParcelable {
    public String packageName;

    public Bundle extras;

    public String subject;

    public ApplicationErrorReport crashReport;

    public String description;

    public BitmapTeleporter screenshotTeleporter;

    public String email;

    public List<Attachment> attachments;

    public boolean includeSystemLogs;

    public Dimensions screenSize;

    public ReportFlags flags;

    public boolean includeScreenshot;

    public Bitmap screenshot;

    public String category;

    public boolean anonymous;

    /**
     * Written as an 8-byte long under field id 18.
     */
    public long timestamp;

    public FeedbackPayload(String packageName, Bundle extras, String subject,
                              ApplicationErrorReport crashReport, String description,
                              BitmapTeleporter screenshotTeleporter, String email, List<Attachment> attachments,
                              boolean includeSystemLogs, Dimensions screenSize, ReportFlags flags, boolean includeScreenshot,
                              Bitmap screenshot, String category, boolean anonymous, long timestamp) {
        this.packageName = packageName;
        this.extras = extras;
        this.subject = subject;
        this.crashReport = crashReport;
        this.description = description;
        this.screenshotTeleporter = screenshotTeleporter;
        this.email = email;
        this.attachments = attachments;
        this.includeSystemLogs = includeSystemLogs;
        this.screenSize = screenSize;
        this.flags = flags;
        this.includeScreenshot = includeScreenshot;
        this.screenshot = screenshot;
        this.category = category;
        this.anonymous = anonymous;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int  flags) {
        int _id = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        // Passing false as the last argument omits a null value entirely instead of writing a null
        // marker, so the reader leaves that field at its default null.
        SafeParcelWriter.writeString(parcel, 2, this.packageName, false);
        SafeParcelWriter.writeBundle(parcel, 3, this.extras, false);
        SafeParcelWriter.writeString(parcel, 5, this.subject, false);
        SafeParcelWriter.writeParcelable(parcel, 6, this.crashReport, flags, false);
        SafeParcelWriter.writeString(parcel, 7, this.description, false);
        SafeParcelWriter.writeParcelable(parcel, 8, this.screenshotTeleporter, flags, false);
        SafeParcelWriter.writeString(parcel, 9, this.email, false);
        SafeParcelWriter.writeTypedList(parcel, 10, this.attachments, false);
        // Booleans have no dedicated call here: each is written as a header sized 4 followed by an
        // int, 1 for true and 0 for false, which readBoolean on the reading side accepts.
        SafeParcelWriter.writeHeader(parcel, 11, 4);
        parcel.writeInt(this.includeSystemLogs ? 1 : 0);
        SafeParcelWriter.writeParcelable(parcel, 12, this.screenSize, flags, false);
        // this.flags is the ReportFlags field, while the bare flags is the int parcel-writing
        // argument, which shadows the field name inside this method.
        SafeParcelWriter.writeParcelable(parcel, 13, this.flags, flags, false);
        SafeParcelWriter.writeHeader(parcel, 14, 4);
        parcel.writeInt(this.includeScreenshot ? 1 : 0);
        SafeParcelWriter.writeParcelable(parcel, 15, this.screenshot, flags, false);
        SafeParcelWriter.writeString(parcel, 16, this.category, false);
        SafeParcelWriter.writeHeader(parcel, 17, 4);
        parcel.writeInt(this.anonymous ? 1 : 0);
        // The header declares 8 bytes for the long, and the creator enforces that size before
        // reading it.
        SafeParcelWriter.writeHeader(parcel, 18, 8);
        parcel.writeLong(this.timestamp);
        // finishObjectHeader uses the position from beginObjectHeader to record the object's total
        // length, which the reader's validateObjectHeader turns into its end position.
        SafeParcelWriter.finishObjectHeader(parcel, _id);
    }

    public static final Parcelable.Creator<FeedbackPayload> CREATOR = new FeedbackPayloadCreator();
}
