/*
 * Carries an error or feedback report, covering the crash details, app and device state, logs,
 * screenshots, attachments and categories, as a flat set of public fields. It is sent in the
 * SafeParcel format. The full constructor copies its arguments into the fields by position.
 * writeToParcel writes each field under a fixed numeric id from 2 to 60, in the same order as the
 * fields are declared. Strings, arrays, bundles and nested parcelables that are null are left out
 * of the parcel. Ints and booleans are always written.
 */
package com.google.android.gms.feedback;

import android.annotation.SuppressLint;
import android.app.ApplicationErrorReport;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;

import app.feedback.c_2;
import app.feedback.d_2;
import app.feedback.e;
import app.feedback.f;

import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.internal.ReflectedParcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

/**
 * All fields are public and mutable, so callers may fill a report field by field after the
 * no-argument constructor instead of using the long constructor.
 */
public class ErrorReport extends AbstractSafeParcelable implements ReflectedParcelable {

    /**
     * Starts as an empty ApplicationErrorReport so a report built with the no-argument constructor
     * writes a non-null value under id 2; the full constructor replaces it, possibly with null.
     */
    @SuppressLint("NewApi")
    public ApplicationErrorReport applicationErrorReport = new ApplicationErrorReport();
    public String packageName;
    public int versionCode;
    public String processName;
    public String stackTrace;
    public String threadName;
    public String message;
    public String exceptionClass;
    public String exceptionMessage;
    public String userComment;
    public int processId;
    public String activityName;
    public String reportTitle;
    public String appLabel;
    public String appPackage;
    public String appVersion;
    /**
     * logLines, eventLines and breadcrumbs are written as string arrays under ids 18, 19 and 20; a
     * null array is omitted rather than written as empty.
     */
    public String[] logLines;
    public String[] eventLines;
    public String[] breadcrumbs;
    public String deviceModel;
    public String deviceBuild;
    /**
     * The screenshot can travel three ways: as raw bytes here (id 23), as a BitmapTeleporter (id
     * 46) or as a Bitmap (id 59); each is written independently, so setting more than one sends
     * the image more than once.
     */
    public byte[] screenshotBytes;
    public int displayWidth;
    public int displayHeight;
    public int densityDpi;
    public int orientation;
    public String locale;
    public String timezone;
    public String carrierName;
    /**
     * Written with writeBundle under id 31; diagnostics below uses the same encoding under id 56.
     */
    public Bundle extras;
    public boolean includeSystemLogs;
    public int batteryLevel;
    public int memoryUsage;
    public boolean charging;
    public String deviceId;
    public String networkType;
    public int uptime;
    public String sessionId;
    public String accountName;
    public String gaClientId;
    public String apiKey;
    public String buildFingerprint;
    /**
     * Deprecated, but writeToParcel still writes it under id 44, as it does legacyUrl under id 54.
     */
    @Deprecated
    public String legacyTag;
    public String referrer;
    public BitmapTeleporter screenshotTeleporter;
    public String pageUrl;
    public c_2[] attachments;
    public String[] categories;
    public boolean isPublic;
    public String category;
    public e dimensions;
    public d_2 reportFlags;
    @Deprecated
    public String legacyUrl;
    public boolean isCrashReport;
    public Bundle diagnostics;
    public List<RectF> highlightRects;
    public boolean annotated;
    public Bitmap screenshot;
    public String comment;

    /**
     * Parcel readers of ErrorReport go through this CREATOR.
     */
    public static final Creator<ErrorReport> CREATOR = new f();

    /**
     * Leaves every field at its Java default except applicationErrorReport, which its initializer
     * already set.
     */
    public ErrorReport() {
    }

    /**
     * Assigns every argument to its field; arrays, bundles, lists and the Bitmap are stored by
     * reference, so later changes by the caller show up in this report.
     */
    public ErrorReport(final ApplicationErrorReport applicationErrorReport, final String packageName, final int versionCode, final String processName, final String stackTrace,
                       final String threadName, final String message, final String exceptionClass, final String exceptionMessage, final String userComment, final int processId,
                       final String activityName, final String reportTitle, final String appLabel, final String appPackage, final String appVersion, final String[] logLines,
                       final String[] eventLines, final String[] breadcrumbs, final String deviceModel, final String deviceBuild, final byte[] screenshotBytes, final int displayWidth,
                       final int displayHeight, final int densityDpi, final int orientation, final String locale, final String timezone, final String carrierName, final Bundle extras,
                       final boolean includeSystemLogs, final int batteryLevel, final int memoryUiType, final boolean charging, final String deviceId, final String networkType, final int uptime,
                       final String sessionId, final String accountName, final String gaClientId, final String apiKey, final String securityToken, final String legacyTag,
                       final String referrer, final BitmapTeleporter screenshotTeleporter, final String pageUrl, final c_2[] attachments, final String[] categories,
                       final boolean isPublic, final String category, final e dimensions, final d_2 reportFlags, final String legacyUrl, final boolean isCrashReport,
                       final Bundle diagnostics, final List<RectF> highlightRects, final boolean annotated, final Bitmap screenshot, final String comment) {
        this.applicationErrorReport = applicationErrorReport;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.processName = processName;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.message = message;
        this.exceptionClass = exceptionClass;
        this.exceptionMessage = exceptionMessage;
        this.userComment = userComment;
        this.processId = processId;
        this.activityName = activityName;
        this.reportTitle = reportTitle;
        this.appLabel = appLabel;
        this.appPackage = appPackage;
        this.appVersion = appVersion;
        this.logLines = logLines;
        this.eventLines = eventLines;
        this.breadcrumbs = breadcrumbs;
        this.deviceModel = deviceModel;
        this.deviceBuild = deviceBuild;
        this.screenshotBytes = screenshotBytes;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.densityDpi = densityDpi;
        this.orientation = orientation;
        this.locale = locale;
        this.timezone = timezone;
        this.carrierName = carrierName;
        this.extras = extras;
        this.includeSystemLogs = includeSystemLogs;
        this.batteryLevel = batteryLevel;
        // The parameter memoryUiType is stored in the field memoryUsage and written under id 34.
        this.memoryUsage = memoryUiType;
        this.charging = charging;
        this.deviceId = deviceId;
        this.networkType = networkType;
        this.uptime = uptime;
        this.sessionId = sessionId;
        this.accountName = accountName;
        this.gaClientId = gaClientId;
        this.apiKey = apiKey;
        // The parameter securityToken is stored in the field buildFingerprint and written under id
        // 43.
        this.buildFingerprint = securityToken;
        this.legacyTag = legacyTag;
        this.referrer = referrer;
        this.screenshotTeleporter = screenshotTeleporter;
        this.pageUrl = pageUrl;
        this.attachments = attachments;
        this.categories = categories;
        this.isPublic = isPublic;
        this.category = category;
        this.dimensions = dimensions;
        this.reportFlags = reportFlags;
        this.legacyUrl = legacyUrl;
        this.isCrashReport = isCrashReport;
        this.diagnostics = diagnostics;
        this.highlightRects = highlightRects;
        this.annotated = annotated;
        this.screenshot = screenshot;
        this.comment = comment;
    }

    /**
     * Writes the fields in declared order, each under its own id. writeString and similar calls
     * with a final false argument skip a null value entirely, so a reader sees that field as
     * absent. Primitive fields are always present. The flags are passed through to nested
     * parcelables.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The returned position marks the object header that finishObjectHeader fills in with the
        // total length once all fields are written.
        int dataPosition = SafeParcelWriter.beginObjectHeader(out, 20293);
        // Passing flags on lets the nested ApplicationErrorReport apply the same write mode as
        // this report.
        SafeParcelWriter.writeParcelable(out, 2, applicationErrorReport, flags, false);
        SafeParcelWriter.writeString(out, 3, this.packageName, false);
        // An int field is a header with its id and a size of 4 bytes, then the value; for example
        // versionCode 7 is written as the header for id 4 followed by the int 7.
        SafeParcelWriter.writeHeader(out, 4, 4);
        out.writeInt(this.versionCode);
        SafeParcelWriter.writeString(out, 5, this.processName, false);
        SafeParcelWriter.writeString(out, 6, this.stackTrace, false);
        SafeParcelWriter.writeString(out, 7, this.threadName, false);
        SafeParcelWriter.writeString(out, 8, this.message, false);
        SafeParcelWriter.writeString(out, 9, this.exceptionClass, false);
        SafeParcelWriter.writeString(out, 10, this.exceptionMessage, false);
        SafeParcelWriter.writeString(out, 11, this.userComment, false);
        SafeParcelWriter.writeHeader(out, 12, 4);
        out.writeInt(this.processId);
        SafeParcelWriter.writeString(out, 13, this.activityName, false);
        SafeParcelWriter.writeString(out, 14, this.reportTitle, false);
        SafeParcelWriter.writeString(out, 15, this.appLabel, false);
        SafeParcelWriter.writeString(out, 16, this.appPackage, false);
        SafeParcelWriter.writeString(out, 17, this.appVersion, false);
        // Each string array keeps its element order; null elements are handled by Parcel's own
        // string array encoding.
        SafeParcelWriter.writeStringArray(out, 18, this.logLines, false);
        SafeParcelWriter.writeStringArray(out, 19, this.eventLines, false);
        SafeParcelWriter.writeStringArray(out, 20, this.breadcrumbs, false);
        SafeParcelWriter.writeString(out, 21, this.deviceModel, false);
        SafeParcelWriter.writeString(out, 22, this.deviceBuild, false);
        // Written as a length-prefixed byte block; an empty array is still written, only null is
        // skipped.
        SafeParcelWriter.writeByteArray(out, 23, this.screenshotBytes, false);
        SafeParcelWriter.writeHeader(out, 24, 4);
        out.writeInt(this.displayWidth);
        SafeParcelWriter.writeHeader(out, 25, 4);
        out.writeInt(this.displayHeight);
        SafeParcelWriter.writeHeader(out, 26, 4);
        out.writeInt(this.densityDpi);
        SafeParcelWriter.writeHeader(out, 27, 4);
        out.writeInt(this.orientation);
        SafeParcelWriter.writeString(out, 28, this.locale, false);
        SafeParcelWriter.writeString(out, 29, this.timezone, false);
        SafeParcelWriter.writeString(out, 30, this.carrierName, false);
        SafeParcelWriter.writeBundle(out, 31, this.extras, false);
        SafeParcelWriter.writeHeader(out, 32, 4);
        // Booleans go out as a 4-byte int, 1 for true and 0 for false; the same encoding is used
        // for ids 35, 50, 55 and 58.
        out.writeInt(this.includeSystemLogs ? 1 : 0);
        SafeParcelWriter.writeHeader(out, 33, 4);
        out.writeInt(this.batteryLevel);
        SafeParcelWriter.writeHeader(out, 34, 4);
        out.writeInt(this.memoryUsage);
        SafeParcelWriter.writeHeader(out, 35, 4);
        out.writeInt(this.charging ? 1 : 0);
        SafeParcelWriter.writeString(out, 36, this.deviceId, false);
        SafeParcelWriter.writeString(out, 37, this.networkType, false);
        SafeParcelWriter.writeHeader(out, 38, 4);
        out.writeInt(this.uptime);
        SafeParcelWriter.writeString(out, 39, this.sessionId, false);
        SafeParcelWriter.writeString(out, 40, this.accountName, false);
        SafeParcelWriter.writeString(out, 41, this.gaClientId, false);
        SafeParcelWriter.writeString(out, 42, this.apiKey, false);
        SafeParcelWriter.writeString(out, 43, this.buildFingerprint, false);
        SafeParcelWriter.writeString(out, 44, this.legacyTag, false);
        SafeParcelWriter.writeString(out, 45, this.referrer, false);
        // Nested parcelables are written inside their own length header, so a reader can skip the
        // whole block by its size.
        SafeParcelWriter.writeParcelable(out, 46, this.screenshotTeleporter, flags, false);
        SafeParcelWriter.writeString(out, 47, this.pageUrl, false);
        // Writes each element of attachments with its own parcelable encoding under one id; a null
        // array is omitted.
        SafeParcelWriter.writeTypedArray(out, 48, this.attachments, flags, false);
        SafeParcelWriter.writeStringArray(out, 49, this.categories, false);
        SafeParcelWriter.writeHeader(out, 50, 4);
        out.writeInt(this.isPublic ? 1 : 0);
        SafeParcelWriter.writeString(out, 51, this.category, false);
        SafeParcelWriter.writeParcelable(out, 52, this.dimensions, flags, false);
        SafeParcelWriter.writeParcelable(out, 53, this.reportFlags, flags, false);
        SafeParcelWriter.writeString(out, 54, this.legacyUrl, false);
        SafeParcelWriter.writeHeader(out, 55, 4);
        out.writeInt(this.isCrashReport ? 1 : 0);
        SafeParcelWriter.writeBundle(out, 56, this.diagnostics, false);
        // The RectF list is written as a typed list, with each rectangle flattened by RectF's own
        // parcel code.
        SafeParcelWriter.writeTypedList(out, 57, this.highlightRects, false);
        SafeParcelWriter.writeHeader(out, 58, 4);
        out.writeInt(this.annotated ? 1 : 0);
        // The Bitmap is flattened in full into this parcel, so a large screenshot can make the
        // whole report large.
        SafeParcelWriter.writeParcelable(out, 59, this.screenshot, flags, false);
        SafeParcelWriter.writeString(out, 60, this.comment, false);
        // Back-fills the total length into the header begun at the start of writeToParcel; a write
        // added after this line would fall outside the object.
        SafeParcelWriter.finishObjectHeader(out, dataPosition);
    }

}
