/*
 * Decodes the nano protobuf metrics record from a coded stream. mergeFrom reads tag after tag
 * until the input ends, merging single messages into the objects already held, appending repeated
 * messages to the arrays already held, and setting a presence bit for each scalar it reads. The
 * constructor leaves every field empty, so an instance can be merged into directly or more than
 * once.
 */
package app.settings;

import com.google.common.logging.nano.Euiccpixel$PsimVoltageSupportNotification;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The metrics record that EuiccMetricsRecorder keeps and dumps. Fields 1 to 6 are laid out as in
 * Euiccpixel$EuiccPixelMetrics; field 7 holds the recovery records. Presence bits: 1 appVersion,
 * 2 setupWizardStatus.
 */
public final class EuiccMetrics extends ExtendableMessageNano<EuiccMetrics> {

    public NameRecord hwStage;
    public ProfileConfig euiccVersion;
    public TrackInfo[] updateEvents;
    public Euiccpixel$PsimVoltageSupportNotification[] psimVoltageSupport;
    public String appVersion;
    public boolean setupWizardStatus;
    public Playback[] recoveryInfos;

    /**
     * Cleared only by the constructor; mergeFrom only ORs bits in, so a field once read stays
     * marked present across later merges.
     */
    public int bits;

    public EuiccMetrics() {
        bits = 0;
        hwStage = null;
        euiccVersion = null;
        updateEvents = TrackInfo.getInstances();
        psimVoltageSupport = Euiccpixel$PsimVoltageSupportNotification.emptyArray();
        appVersion = "";
        setupWizardStatus = false;
        recoveryInfos = Playback.getInstances();

        unknownFieldData = null;
        // -1 marks the serialized size as not yet computed.
        cachedSize = -1;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // Each tag is field number times 8 plus wire type: 10 is field 1 length-delimited, 48
            // is field 6 varint. A tag of 0 means the input has ended.
            int tag = input.readTag();
            int length;
            int i;

            switch (tag) {
                case 0:
                    return this;

                default:
                    // An unrecognized field is kept in unknownFieldData; a false result ends the
                    // read of this message.
                    if (!storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;

                case 10:
                    // A repeated occurrence of field 1 merges into the message already held
                    // instead of replacing it.
                    if (hwStage == null) {
                        hwStage = new NameRecord();
                    }
                    input.readMessage(hwStage);
                    break;

                case 18:
                    if (euiccVersion == null) {
                        euiccVersion = new ProfileConfig();
                    }
                    input.readMessage(euiccVersion);
                    break;

                // Repeated messages: the run of equal tags is appended after the elements held.
                case 26:
                    // The count covers the run of consecutive tag-26 entries, and the input is
                    // left at the first value. With 2 events held and a run of 3, the new array
                    // has 5 slots: 0 and 1 are copied, 2 to 4 are read.
                    length = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    i = updateEvents == null ? 0 : updateEvents.length;
                    TrackInfo[] events = new TrackInfo[i + length];
                    if (i != 0) {
                        System.arraycopy(updateEvents, 0, events, 0, i);
                    }
                    for (; i < events.length; i++) {
                        events[i] = new TrackInfo();
                        input.readMessage(events[i]);
                        // The tag before each later element is consumed here; after the last
                        // element the next tag is left for the readTag at the top of the loop.
                        if (i < events.length - 1) {
                            input.readTag();
                        }
                    }
                    updateEvents = events;
                    break;

                case 34:
                    // Same append scheme as updateEvents, for field 4.
                    length = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    i = psimVoltageSupport == null ? 0 : psimVoltageSupport.length;
                    Euiccpixel$PsimVoltageSupportNotification[] notifications =
                            new Euiccpixel$PsimVoltageSupportNotification[i + length];
                    if (i != 0) {
                        System.arraycopy(psimVoltageSupport, 0, notifications, 0, i);
                    }
                    for (; i < notifications.length; i++) {
                        notifications[i] = new Euiccpixel$PsimVoltageSupportNotification();
                        input.readMessage(notifications[i]);
                        if (i < notifications.length - 1) {
                            input.readTag();
                        }
                    }
                    psimVoltageSupport = notifications;
                    break;

                case 42:
                    // A later field 5 or 6 overwrites the earlier value.
                    appVersion = input.readString();
                    bits |= 1;
                    break;

                case 48:
                    setupWizardStatus = input.readBool();
                    bits |= 2;
                    break;

                case 58:
                    // Same append scheme, for field 7.
                    length = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                    i = recoveryInfos == null ? 0 : recoveryInfos.length;
                    Playback[] infos = new Playback[i + length];
                    if (i != 0) {
                        System.arraycopy(recoveryInfos, 0, infos, 0, i);
                    }
                    for (; i < infos.length; i++) {
                        infos[i] = new Playback();
                        input.readMessage(infos[i]);
                        if (i < infos.length - 1) {
                            input.readTag();
                        }
                    }
                    recoveryInfos = infos;
                    break;
            }
        }
    }
}
