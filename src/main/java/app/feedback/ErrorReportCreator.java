/*
 * Rebuilds an ErrorReport from a safe-parcel. It reads tagged fields one by one until the object's
 * end, stores each by its id (2 through 60) into a local, and passes all 59 locals to the
 * ErrorReport constructor in id order. Nested values such as Dimensions, ReportFlags, Attachment
 * arrays, RectF lists and bitmaps are read through their own creators. Any id the parcel lacks
 * leaves its local at the default, and ids without a case are skipped, so the decoder tolerates
 * both older and newer writers.
 */
package app.feedback;

import android.app.ApplicationErrorReport;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.feedback.ErrorReport;

import java.util.ArrayList;

/**
 * Implemented as a raw Parcelable.Creator, so createFromParcel returns Object and callers must
 * cast the result to ErrorReport.
 */
public final class ErrorReportCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Validates the object header and returns the data position where this object's fields
        // end; the loop below reads until it reaches that position.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Each local starts at its type's default and keeps it if the parcel has no field with its
        // id; for example, a parcel holding only field 3 yields a report whose intField4 is 0 and
        // whose ApplicationErrorReport is null.
        ApplicationErrorReport report = null;
        String stringField3 = null;
        int intField4 = 0;
        String stringField5 = null;
        String stringField6 = null;
        String stringField7 = null;
        String stringField8 = null;
        String stringField9 = null;
        String stringField10 = null;
        String stringField11 = null;
        int intField12 = 0;
        String stringField13 = null;
        String stringField14 = null;
        String stringField15 = null;
        String stringField16 = null;
        String stringField17 = null;
        String[] stringArray = null;
        String[] stringArrayField19 = null;
        String[] stringArrayField20 = null;
        String stringField21 = null;
        String stringField22 = null;
        byte[] byteArray = null;
        int intField24 = 0;
        int intField25 = 0;
        int intField26 = 0;
        int intField27 = 0;
        String stringField28 = null;
        String stringField29 = null;
        String stringField30 = null;
        Bundle bundle = null;
        boolean boolField32 = false;
        int intField33 = 0;
        int intField34 = 0;
        boolean boolField35 = false;
        String stringField36 = null;
        String stringField37 = null;
        int intField38 = 0;
        String stringField39 = null;
        String stringField40 = null;
        String stringField41 = null;
        String stringField42 = null;
        String stringField43 = null;
        String stringField44 = null;
        String stringField45 = null;
        BitmapTeleporter screenshot = null;
        String stringField47 = null;
        Attachment[] attachments = null;
        String[] strings = null;
        boolean shouldUploadScreenshot = false;
        String stringField51 = null;
        // Dimensions and ReportFlags are this package's own safe-parcel types, so their field
        // layouts come from their writeToParcel methods.
        Dimensions dimensions = null;
        ReportFlags reportFlags = null;
        String stringField54 = null;
        boolean hasAgreedToSystemLogs = false;
        Bundle bundleField56 = null;
        ArrayList<RectF> rectFS = null;
        boolean hasRecognitionServiceEnabled = false;
        Bitmap emailDefaultBitmap = null;
        String stringField60 = null;
        // One iteration per field; every read call advances the data position past its field,
        // which is what lets the loop reach end.
        while (parcel.dataPosition() < end) {
            // The header int holds the field id in its low 16 bits, and the rest of the header
            // lets the reader calls find the field's size.
            int position = parcel.readInt();
            // Masking with 0xffff keeps only the field id, so the switch selects on the id
            // regardless of the size bits.
            switch (0xffff & position) {
                case 2:
                    // createParcelable reads the nested ApplicationErrorReport through its
                    // CREATOR, bounded by the field size in the header.
                    report = SafeParcelReader.createParcelable(parcel, position, ApplicationErrorReport.CREATOR);
                    break;
                case 3:
                    // Every string field is read the same way, and one that is absent from the
                    // parcel stays null.
                    stringField3 = SafeParcelReader.createString(parcel, position);
                    break;
                case 4:
                    // Int fields must declare exactly 4 bytes, and readAndEnforceSize throws
                    // otherwise, so a mis-sized int cannot shift every later read. The same check
                    // guards ids 12, 24 to 27, 33, 34 and 38.
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField4 = parcel.readInt();
                    break;
                case 5:
                    stringField5 = SafeParcelReader.createString(parcel, position);
                    break;
                case 6:
                    stringField6 = SafeParcelReader.createString(parcel, position);
                    break;
                case 7:
                    stringField7 = SafeParcelReader.createString(parcel, position);
                    break;
                case 8:
                    stringField8 = SafeParcelReader.createString(parcel, position);
                    break;
                case 9:
                    stringField9 = SafeParcelReader.createString(parcel, position);
                    break;
                case 10:
                    stringField10 = SafeParcelReader.createString(parcel, position);
                    break;
                case 11:
                    stringField11 = SafeParcelReader.createString(parcel, position);
                    break;
                case 12:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField12 = parcel.readInt();
                    break;
                case 13:
                    stringField13 = SafeParcelReader.createString(parcel, position);
                    break;
                case 14:
                    stringField14 = SafeParcelReader.createString(parcel, position);
                    break;
                case 15:
                    stringField15 = SafeParcelReader.createString(parcel, position);
                    break;
                case 16:
                    stringField16 = SafeParcelReader.createString(parcel, position);
                    break;
                case 17:
                    stringField17 = SafeParcelReader.createString(parcel, position);
                    break;
                case 18:
                    // String arrays at ids 18, 19, 20 and 49 are read whole; an absent field
                    // leaves the array null rather than empty.
                    stringArray = SafeParcelReader.createStringArray(parcel, position);
                    break;
                case 19:
                    stringArrayField19 = SafeParcelReader.createStringArray(parcel, position);
                    break;
                case 20:
                    stringArrayField20 = SafeParcelReader.createStringArray(parcel, position);
                    break;
                case 21:
                    stringField21 = SafeParcelReader.createString(parcel, position);
                    break;
                case 22:
                    stringField22 = SafeParcelReader.createString(parcel, position);
                    break;
                case 23:
                    // Reads the field as a single byte array; if the field is absent, the local
                    // stays null.
                    byteArray = SafeParcelReader.createByteArray(parcel, position);
                    break;
                case 24:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField24 = parcel.readInt();
                    break;
                case 25:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField25 = parcel.readInt();
                    break;
                case 26:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField26 = parcel.readInt();
                    break;
                case 27:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField27 = parcel.readInt();
                    break;
                case 28:
                    stringField28 = SafeParcelReader.createString(parcel, position);
                    break;
                case 29:
                    stringField29 = SafeParcelReader.createString(parcel, position);
                    break;
                case 30:
                    stringField30 = SafeParcelReader.createString(parcel, position);
                    break;
                case 31:
                    // Bundles at ids 31 and 56 are read whole through createBundle; a missing
                    // field leaves the local null.
                    bundle = SafeParcelReader.createBundle(parcel, position);
                    break;
                case 32:
                    // Booleans arrive as a 4-byte int and readBoolean maps nonzero to true; ids
                    // 35, 50, 55 and 58 are read the same way.
                    boolField32 = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 33:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField33 = parcel.readInt();
                    break;
                case 34:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField34 = parcel.readInt();
                    break;
                case 35:
                    boolField35 = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 36:
                    stringField36 = SafeParcelReader.createString(parcel, position);
                    break;
                case 37:
                    stringField37 = SafeParcelReader.createString(parcel, position);
                    break;
                case 38:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    intField38 = parcel.readInt();
                    break;
                case 39:
                    stringField39 = SafeParcelReader.createString(parcel, position);
                    break;
                case 40:
                    stringField40 = SafeParcelReader.createString(parcel, position);
                    break;
                case 41:
                    stringField41 = SafeParcelReader.createString(parcel, position);
                    break;
                case 42:
                    stringField42 = SafeParcelReader.createString(parcel, position);
                    break;
                case 43:
                    stringField43 = SafeParcelReader.createString(parcel, position);
                    break;
                case 44:
                    stringField44 = SafeParcelReader.createString(parcel, position);
                    break;
                case 45:
                    stringField45 = SafeParcelReader.createString(parcel, position);
                    break;
                case 46:
                    screenshot = SafeParcelReader.readAndEnforceSize(parcel, position, BitmapTeleporter.CREATOR);
                    break;
                case 47:
                    stringField47 = SafeParcelReader.createString(parcel, position);
                    break;
                case 48:
                    attachments = SafeParcelReader.createTypedArray(parcel, position, Attachment.CREATOR);
                    break;
                case 49:
                    strings = SafeParcelReader.createStringArray(parcel, position);
                    break;
                case 50:
                    shouldUploadScreenshot = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 51:
                    stringField51 = SafeParcelReader.createString(parcel, position);
                    break;
                case 52:
                    dimensions = SafeParcelReader.readAndEnforceSize(parcel, position, Dimensions.CREATOR);
                    break;
                case 53:
                    reportFlags = SafeParcelReader.readAndEnforceSize(parcel, position, ReportFlags.CREATOR);
                    break;
                case 54:
                    stringField54 = SafeParcelReader.createString(parcel, position);
                    break;
                case 55:
                    hasAgreedToSystemLogs = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 56:
                    bundleField56 = SafeParcelReader.createBundle(parcel, position);
                    break;
                case 57:
                    // Yields an ArrayList, so this value stays a list, while the Attachment
                    // entries at id 48 come as an array.
                    rectFS = SafeParcelReader.createTypedList(parcel, position, RectF.CREATOR);
                    break;
                case 58:
                    hasRecognitionServiceEnabled = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 59:
                    // The bitmap is read as a plain Parcelable through Bitmap.CREATOR, separate
                    // from the BitmapTeleporter read at id 46.
                    emailDefaultBitmap = SafeParcelReader.createParcelable(parcel, position, Bitmap.CREATOR);
                    break;
                case 60:
                    stringField60 = SafeParcelReader.createString(parcel, position);
                    break;
                default:
                    // Ids without a case are skipped using the size in their header, so a parcel
                    // from a writer with more fields still decodes.
                    SafeParcelReader.skipUnknownField(parcel, position);
                    break;
            }
        }
        // Fails if the loop stopped anywhere but exactly at end, which catches a field whose
        // declared size ran past the object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field id order from 2 to 60, so adding a field means adding its local,
        // its case and its argument at the matching position.
        return new ErrorReport(report, stringField3, intField4, stringField5, stringField6, stringField7, stringField8, stringField9, stringField10, stringField11, intField12, stringField13, stringField14, stringField15, stringField16, stringField17, stringArray, stringArrayField19, stringArrayField20, stringField21, stringField22, byteArray, intField24, intField25, intField26, intField27, stringField28, stringField29, stringField30, bundle, boolField32, intField33, intField34, boolField35, stringField36, stringField37, intField38, stringField39, stringField40, stringField41, stringField42, stringField43, stringField44, stringField45, screenshot, stringField47, attachments, strings, shouldUploadScreenshot, stringField51, dimensions, reportFlags, stringField54, hasAgreedToSystemLogs, bundleField56, rectFS, hasRecognitionServiceEnabled, emailDefaultBitmap, stringField60);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a typed ErrorReport array even though the interface is raw, so arrays made by
        // this creator can be cast to ErrorReport[].
        return new ErrorReport[size];
    }
}
