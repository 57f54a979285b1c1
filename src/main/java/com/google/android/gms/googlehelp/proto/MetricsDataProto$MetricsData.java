/*
 * Message type holding metrics about a help session: app package and version, account, flow,
 * session ID, user action, timestamp, client version and feedback attachment counts. Within this
 * class, its private setters are called only from the nested Builder. Each setter records the
 * field in one of two bit masks before storing the value. dynamicMethod answers the base class's
 * operations: it creates instances and builders, supplies message info, returns the shared default
 * instance and hands out one lazily built parser.
 */
package com.google.android.gms.googlehelp.proto;

import com.google.android.gms.internal.zzily;
import com.google.android.gms.internal.zzinn;
import com.google.android.gms.internal.zzinw;
import com.google.android.gms.internal.zzirr;
import com.google.android.gms.internal.zziru;
import com.google.android.gms.internal.zzirx;
import com.google.android.gms.internal.zzisa;
import com.google.android.gms.internal.zzisd;

public final class MetricsDataProto$MetricsData
        extends zzily<MetricsDataProto$MetricsData, MetricsDataProto$MetricsData.Builder>
        implements zzinn {
    /**
     * Volatile, so the double-checked creation in GET_PARSER lets other threads see the parser
     * reference once it has been assigned.
     */
    private static volatile zzinw<MetricsDataProto$MetricsData> PARSER;
    /**
     * Assigned in the static block; newBuilder and the Builder constructor both read it.
     */
    private static final MetricsDataProto$MetricsData defaultInstance;
    private int clientVersion;
    private int feedbackPsdCount;
    private int feedbackPsbdCount;
    private boolean feedbackScreenshotPresent;
    private String appPackageName = "";
    private String userAccountId = "";
    private String field5 = "";
    private String flow = "";
    private String sessionId = "";
    private String field7 = "";
    private String field9 = "";
    private String field10 = "";
    private String field11 = "";
    private String field12 = "";
    /**
     * Several numeric fields default to -1 rather than 0. For example, getTimestampMillis returns
     * -1 until setTimestampMillis is called, while clientVersion, the feedback counts and
     * userActionType keep Java's default of 0.
     */
    private int field13 = -1;
    private String field14 = "";
    private long field15 = -1;
    private String field16 = "";
    private int field17 = -1;
    private int field18 = -1;
    private String field19 = "";
    private long timestampMillis = -1;
    private long field21 = -1;
    private int field23 = -1;
    private int field24 = -1;
    private String field25 = "";
    private String field30 = "";
    private String appVersion = "";
    private int userActionType;
    // Bit mask of the fields that have been set
    private int presenceFlags;
    /**
     * Second mask: values 1, 2, 4 and 8 mark appVersion, feedbackPsdCount, feedbackPsbdCount and
     * feedbackScreenshotPresent.
     */
    private int presenceFlags2;

    private MetricsDataProto$MetricsData() {
    }

    public final String getAppPackageName() {
        return this.appPackageName;
    }

    /**
     * String setters check for null before touching anything, so a null argument throws
     * NullPointerException and leaves both the mask and the field unchanged. For example,
     * setAppPackageName("x") ORs 2 into presenceFlags and then stores "x".
     */
    private final void setAppPackageName(String value) {
        if (value != null) {
            this.presenceFlags |= 2;
            this.appPackageName = value;
            return;
        }
        throw new NullPointerException();
    }

    private final void setUserAccountId(String value) {
        if (value != null) {
            this.presenceFlags |= 4;
            this.userAccountId = value;
            return;
        }
        throw new NullPointerException();
    }

    public final String getFlow() {
        return this.flow;
    }

    private final void setFlow(String value) {
        if (value != null) {
            this.presenceFlags |= 16;
            this.flow = value;
            return;
        }
        throw new NullPointerException();
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    private final void setSessionId(String value) {
        if (value != null) {
            this.presenceFlags |= 32;
            this.sessionId = value;
            return;
        }
        throw new NullPointerException();
    }

    /**
     * The stored number is mapped back through zzisd.zzyj. A number it does not recognize comes
     * back as UNKNOWN_USER_ACTION, so this getter never returns null.
     */
    public final zzisd getUserActionType() {
        zzisd result = zzisd.zzyj(this.userActionType);
        return result == null ? zzisd.UNKNOWN_USER_ACTION : result;
    }

    private final void setUserActionType(zzisd value) {
        if (value != null) {
            this.presenceFlags |= 128;
            // Stores the enum's number from zzab() rather than the enum itself, which is why the
            // getter has to map it back.
            this.userActionType = value.zzab();
            return;
        }
        throw new NullPointerException();
    }

    public final long getTimestampMillis() {
        return this.timestampMillis;
    }

    private final void setTimestampMillis(long value) {
        // Primitive setters have no null check and always set their bit, even for a
        // default-looking value; setTimestampMillis(-1) still marks the field present.
        this.presenceFlags |= 8388608;
        this.timestampMillis = value;
    }

    public final int getClientVersion() {
        return this.clientVersion;
    }

    private final void setClientVersion(int value) {
        this.presenceFlags |= 536870912;
        this.clientVersion = value;
    }

    private final void setAppVersion(String value) {
        if (value != null) {
            this.presenceFlags2 |= 1;
            this.appVersion = value;
            return;
        }
        throw new NullPointerException();
    }

    private final void setFeedbackPsdCount(int value) {
        this.presenceFlags2 |= 2;
        this.feedbackPsdCount = value;
    }

    private final void setFeedbackPsbdCount(int value) {
        this.presenceFlags2 |= 4;
        this.feedbackPsbdCount = value;
    }

    private final void setFeedbackScreenshotPresent(boolean value) {
        this.presenceFlags2 |= 8;
        this.feedbackScreenshotPresent = value;
    }

    /**
     * Calls zzeks on the default instance and casts the result to Builder; class initialization
     * guarantees the static block has run before this executes.
     */
    public static Builder newBuilder() {
        return (Builder) defaultInstance.zzeks();
    }

    @Override
    protected final Object dynamicMethod(zzily.zzg op, Object p1, Object p2) {
        switch (op) {
            case NEW_MUTABLE_INSTANCE:
                return new MetricsDataProto$MetricsData();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", zzisd.zzac(),
                        "", zzisa.zzac(), "", zzirr.zzac(), "", zzirx.zzac(), "", zziru.zzac(),
                        "", "", "", "", "", "", ""};
                return zzily.zza(defaultInstance, "", objects);
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                // Reads the volatile field once into a local, then re-checks it under the class
                // lock. Because PARSER is assigned only here, at most one zzily.zzb is ever
                // created.
                zzinw parser = PARSER;
                if (parser == null) {
                    synchronized (MetricsDataProto$MetricsData.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new zzily.zzb<>(defaultInstance);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always answers 1, and the SET case ignores its arguments, so no initialization
                // state is stored.
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                // Any operation not listed here throws.
                throw new UnsupportedOperationException();
        }
    }

    static {
        // Creates the shared default instance and registers it with zzily.zza under this class
        // during class initialization, before any builder or parser can use it.
        MetricsDataProto$MetricsData metricsDataProto$MetricsData = new MetricsDataProto$MetricsData();
        defaultInstance = metricsDataProto$MetricsData;
        zzily.zza(MetricsDataProto$MetricsData.class, metricsDataProto$MetricsData);
    }

    /**
     * Each setter calls zzeld() first, then forwards to the private setter on the instance held in
     * zzaakh and returns this for chaining. A null string passed to a setter propagates the
     * NullPointerException from the message.
     */
    public static final class Builder extends zzily.zza<MetricsDataProto$MetricsData, Builder> implements zzinn {
        private Builder() {
            super(MetricsDataProto$MetricsData.defaultInstance);
        }

        /**
         * Reads from the instance currently held in zzaakh, so it reflects values set earlier
         * through this builder.
         */
        public final String getAppPackageName() {
            return ((MetricsDataProto$MetricsData) this.zzaakh).getAppPackageName();
        }

        public final Builder setAppPackageName(String value) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setAppPackageName(value);
            return this;
        }

        public final Builder setUserAccountId(String value) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setUserAccountId(value);
            return this;
        }

        public final Builder setFlow(String value) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setFlow(value);
            return this;
        }

        public final Builder setSessionId(String value) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setSessionId(value);
            return this;
        }

        public final Builder setUserActionType(zzisd value) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setUserActionType(value);
            return this;
        }

        public final Builder setTimestampMillis(long value) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setTimestampMillis(value);
            return this;
        }

        public final Builder setClientVersion(int type) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setClientVersion(type);
            return this;
        }

        public final Builder setAppVersion(String value) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setAppVersion(value);
            return this;
        }

        public final Builder setFeedbackPsdCount(int bcsd) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setFeedbackPsdCount(bcsd);
            return this;
        }

        public final Builder setFeedbackPsbdCount(int bsbd) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setFeedbackPsbdCount(bsbd);
            return this;
        }

        public final Builder setFeedbackScreenshotPresent(boolean present) {
            zzeld();
            ((MetricsDataProto$MetricsData) this.zzaakh).setFeedbackScreenshotPresent(present);
            return this;
        }
    }
}
