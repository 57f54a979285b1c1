/*
 * Rebuilds a FeedbackPayload from a safe-parcel by reading tagged fields until the object's end,
 * matching each id against the ids FeedbackPayload.writeToParcel uses. Any field the parcel lacks
 * keeps its default of null, false or 0, so a parcel holding only a package name yields a payload
 * with every other field empty. The values are then passed to the FeedbackPayload constructor in
 * its parameter order.
 */
package app.feedback;

import android.app.ApplicationErrorReport;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class FeedbackPayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String packageName = null;
        String category = null;
        boolean includeScreenshot;
        boolean anonymous;
        long timestamp;
        Bitmap screenshot = null;
        ReportFlags flags = null;
        Dimensions screenSize = null;
        boolean shouldIncludeSystemLogs = false;
        ArrayList attachments = null;
        String email = null;
        BitmapTeleporter screenshotTeleporter = null;
        String description = null;
        ApplicationErrorReport crashReport = null;
        String subject = null;
        Bundle extras = null;
        // Reads the object header and returns the data position where this object ends, which
        // bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        timestamp = 0;
        anonymous = false;
        includeScreenshot = false;
        while (parcel.dataPosition() < end) {
            // Each field starts with a header int whose low 16 bits hold the field id; the whole
            // header goes to the reader calls so they can find the field's size.
            int position = parcel.readInt();
            switch (0xffff & position) {
                case 2:
                    packageName = SafeParcelReader.createString(parcel, position);
                    break;
                case 3:
                    extras = SafeParcelReader.createBundle(parcel, position);
                    break;
                case 5:
                    subject = SafeParcelReader.createString(parcel, position);
                    break;
                case 6:
                    crashReport = SafeParcelReader.createParcelable(parcel, position, ApplicationErrorReport.CREATOR);
                    break;
                case 7:
                    description = SafeParcelReader.createString(parcel, position);
                    break;
                case 8:
                    screenshotTeleporter = SafeParcelReader.readAndEnforceSize(parcel, position, BitmapTeleporter.CREATOR);
                    break;
                case 9:
                    email = SafeParcelReader.createString(parcel, position);
                    break;
                case 10:
                    attachments = SafeParcelReader.createTypedList(parcel, position, Attachment.CREATOR);
                    break;
                case 11:
                    // The writer stores this as an int 1 or 0 under a 4-byte header, and
                    // readBoolean turns it back into a boolean.
                    shouldIncludeSystemLogs = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 12:
                    screenSize = SafeParcelReader.readAndEnforceSize(parcel, position, Dimensions.CREATOR);
                    break;
                case 13:
                    flags = SafeParcelReader.readAndEnforceSize(parcel, position, ReportFlags.CREATOR);
                    break;
                case 14:
                    includeScreenshot = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 15:
                    screenshot = SafeParcelReader.createParcelable(parcel, position, Bitmap.CREATOR);
                    break;
                case 16:
                    category = SafeParcelReader.createString(parcel, position);
                    break;
                case 17:
                    anonymous = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 18:
                    // Checks that the header declares exactly 8 bytes before reading the long, so
                    // a mis-sized field fails instead of misaligning later reads.
                    SafeParcelReader.readAndEnforceSize(parcel, position, 8);
                    timestamp = parcel.readLong();
                    break;
                default:
                    // Ids with no case, including 4, which the writer never uses, are skipped by
                    // their declared size, so parcels from a writer with extra fields still parse.
                    SafeParcelReader.skipUnknownField(parcel, position);
                    break;
            }
        }
        // Checks that the loop stopped exactly at the object's end, and fails if a field ran past
        // it.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FeedbackPayload(packageName, extras, subject, crashReport, description, screenshotTeleporter, email, attachments, shouldIncludeSystemLogs, screenSize, flags, includeScreenshot, screenshot, category, anonymous, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FeedbackPayload[size];
    }
}
