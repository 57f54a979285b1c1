package app.feedback;

import android.app.ApplicationErrorReport;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.BitmapTeleporter;

import java.util.ArrayList;

import c.b.a.b.c.c.a.c_2;

public final class FeedbackPayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields absent from the parcel stay null, false or 0; the three primitives declared
        // without a value are set just before the loop.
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
        int end = c_2.a(parcel);
        timestamp = 0;
        anonymous = false;
        includeScreenshot = false;
        // A repeated field number keeps the last value read.
        while (parcel.dataPosition() < end) {
            int position = parcel.readInt();
            switch (0xffff & position) {
                case 2:
                    packageName = c_2.g(parcel, position);
                    break;
                case 3:
                    extras = c_2.i(parcel, position);
                    break;
                // There is no case 4, as FeedbackPayload never writes field 4; one arriving would
                // reach default.
                case 5:
                    subject = c_2.g(parcel, position);
                    break;
                case 6:
                    crashReport = c_2.a(parcel, position, ApplicationErrorReport.CREATOR);
                    break;
                case 7:
                    description = c_2.g(parcel, position);
                    break;
                case 8:
                    screenshotTeleporter = c_2.a(parcel, position, BitmapTeleporter.CREATOR);
                    break;
                case 9:
                    email = c_2.g(parcel, position);
                    break;
                case 10:
                    // The raw ArrayList goes into FeedbackPayload's List<Attachment> parameter
                    // unchecked.
                    attachments = c_2.c(parcel, position, Attachment.CREATOR);
                    break;
                case 11:
                    shouldIncludeSystemLogs = c_2.f(parcel, position);
                    break;
                case 12:
                    screenSize = c_2.a(parcel, position, Dimensions.CREATOR);
                    break;
                case 13:
                    flags = c_2.a(parcel, position, ReportFlags.CREATOR);
                    break;
                case 14:
                    includeScreenshot = c_2.f(parcel, position);
                    break;
                case 15:
                    screenshot = c_2.a(parcel, position, Bitmap.CREATOR);
                    break;
                case 16:
                    category = c_2.g(parcel, position);
                    break;
                case 17:
                    anonymous = c_2.f(parcel, position);
                    break;
                case 18:
                    // The 8 matches the 8 FeedbackPayload passes before writeLong for field 18.
                    c_2.a(parcel, position, 8);
                    timestamp = parcel.readLong();
                    break;
                default:
                    c_2.e(parcel, position);
                    break;
            }
        }
        c_2.d(parcel, end);
        // shouldIncludeSystemLogs becomes includeSystemLogs. Argument order must track the
        // constructor, where several neighbours are Strings or booleans.
        return new FeedbackPayload(packageName, extras, subject, crashReport, description, screenshotTeleporter, email, attachments, shouldIncludeSystemLogs, screenSize, flags, includeScreenshot, screenshot, category, anonymous, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FeedbackPayload[size];
    }
}
