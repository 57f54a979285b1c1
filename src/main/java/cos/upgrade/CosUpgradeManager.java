package cos.upgrade;

import android.content.Context;

import java.io.File;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import app.cos.upgrade.manager.exception.SeContextException;
import app.cos.upgrade.manager.exception.SeDownloadException;
import app.cos.upgrade.manager.exception.SeMediaException;
import app.cos.upgrade.manager.tlv.TlvEntry;
import app.cos.upgrade.manager.tlv.TlvUtil;
import app.se.upgrade.HttpsMediaAdapter;
import app.se.upgrade.SeApduChannel;
import app.se.upgrade.SeLockControl;
import app.se.upgrade.UpgradeProgressNotifier;
import util.StringUtil;

/**
 * Drives a whole upgrade through comm. The media and access setters are refused once initialize
 * has succeeded, while setProgressListener is refused until it has.
 */
public class CosUpgradeManager implements TrcDefinitions {
    public ProgressListener progressListener = null;
    public UpgradeLog log = null;
    public SeMediaHcp seMedia = null;
    public TrcMedia currentImage = null;
    public boolean initialized = false;
    public HttpsMedia httpsMedia = null;
    public CosUpgradeManager2 comm = new CosUpgradeManager2();
    public SeLockControl access = null;

    /**
     * A null map is allowed. Entries are copied into a local map, so the caller's map is only
     * read.
     */
    public CosUpgradeManager(Map<String, Object> map) {
        Map linkedHashMap = new HashMap<>();
        if (map != null) {
            linkedHashMap.putAll(map);
        }
        // The supplied log is used only when it really is an UpgradeLog; any other value falls
        // through to the Logcat default.
        if (linkedHashMap.containsKey("COS_UPGRADE_MANAGER_LOG")) {
            Object obj = linkedHashMap.get("COS_UPGRADE_MANAGER_LOG");
            if (obj instanceof UpgradeLog) {
                this.log = (UpgradeLog) obj;
            }
        }
        if (this.log == null) {
            this.log = new LogcatUpgradeLog();
        }
        // This entry is only logged, never stored.
        if (linkedHashMap.containsKey("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG")) {
            if (linkedHashMap.get("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG") instanceof Integer) {
                this.log.write(2, "Param[COS_UPGRADE_MANAGER_SECONTEXT_CONFIG]=" + ((Integer) linkedHashMap.get("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG")));
            } else {
                this.log.write(2, "Param[COS_UPGRADE_MANAGER_SECONTEXT_CONFIG] is invalid");
            }
        }
        // A custom log may throw; that is caught here so construction still completes.
        try {
            this.log.write(4, "COSUpgradeManager Library information : ");
            this.log.write(4, "* Version : 1.0.0");
            this.log.write(4, "* Version code : 2");
            this.log.write(4, "* Build type : debug");
            this.log.write(4, "* API Version : 1.0");
        } catch (Exception e) {
            this.log.write(6, StringUtil.newBuilder("Exception : ").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }

    /**
     * Null is accepted here, but initialize will then refuse to start.
     */
    public void setAccessForUpgrade(Context context, SeLockControl pin) throws UpgradeException {
        if (this.initialized) {
            throw new UpgradeException("Invalid state : AccessForUpgradeManager cannot be set while COSUpgradeManager is initialized");
        }
        this.access = pin;
    }

    /**
     * The media always goes to comm. seMedia is replaced only for a SeMediaHcp, so any other kind
     * leaves the previous seMedia in place.
     */
    public void setMedia(Context context, SeMedia se_media) throws UpgradeException {
        if (this.initialized) {
            throw new UpgradeException("SEMedia cannot be set while COSUpgradeManager is initialized");
        }
        this.comm.setMedia(se_media);
        if (se_media instanceof SeMediaHcp) {
            this.seMedia = (SeMediaHcp) se_media;
        }
    }

    /**
     * Unlike the other setters, this one is accepted in any state; only null is refused.
     */
    public void setSeMedia(Context context, SeMediaHcp seMedia) throws UpgradeException {
        if (seMedia == null) {
            throw new UpgradeException("Invalid parameter : SEMedia is null");
        }
        this.seMedia = seMedia;
    }

    /**
     * The listener is handed to comm, so it takes effect only after initialize has created comm's
     * state.
     */
    public void setProgressListener(ProgressListener progressListener) throws UpgradeException {
        if (this.initialized) {
            this.comm.setNotification(progressListener);
            return;
        }
        throw new UpgradeException("Invalid state : COSUpgradeManager is not initialized");
    }

    /**
     * The checks run in this order: state, then folder, then media and access. initialized turns
     * true only after comm.init returns, so a failing init leaves the manager uninitialised.
     */
    public void initialize(Context context, File workingDir) throws UpgradeException {
        if (this.initialized) {
            throw new UpgradeException("COSUpgradeManager is already initialized");
        } else if (workingDir == null) {
            throw new UpgradeException("Working folder is not set");
        } else if (!workingDir.exists()) {
            throw new UpgradeException("Working folder does not exist");
        } else if (workingDir.canWrite() && workingDir.canRead()) {
            CosUpgradeManager2 cosUpgradeManager = this.comm;
            if (cosUpgradeManager.media == null) {
                throw new UpgradeException("ISEMedia for TRC communication is not set");
            } else if (this.access == null) {
                throw new UpgradeException("Invalid parameter : AccessForUpgrade is null");
            } else {
                cosUpgradeManager.init(this.log, this.progressListener, this.access);
                this.initialized = true;
            }
        } else {
            throw new UpgradeException("Working folder does not have read/write access");
        }
    }

    /**
     * str and str2 open the session, str3 is the download url, and str4 to str6 identify the
     * image. The connection is closed even on failure. currentImage is cleared only on success.
     */
    public void upgrade(String str, String str2, String str3, String str4, String str5, String str6) throws UpgradeException {
        if (!this.initialized) {
            throw new UpgradeException("Invalid State : COSUpgradeManager is not initialized ");
        }
        if (this.httpsMedia == null) {
            throw new UpgradeException("HTTPS Media is null");
        }
        try {
            this.comm.connect();
            // The listener is optional; every progress message is skipped while it is null.
            ProgressListener listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).sendMessage("Create PBL Session");
            }
            PblSession createPblSession = createPblSession(str, str2);
            listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).sendMessage("Get image from server");
            }
            this.currentImage = downloadImage(str3, createPblSession, str4, str5, str6);
            String uuid = ((UpgradeImage) this.currentImage).uuid;
            listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).sendMessage("Load image started");
            }
            loadImage(this.currentImage, true);
            // Success is confirmed by reading UUID_IMAGE back from the chip and matching it to the
            // downloaded image's uuid.
            if (!uuid.equals(sendCommand(TrcRegistry.UUID_IMAGE.code))) {
                throw new UpgradeException("Loading failed!");
            }
            listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).sendMessage("Load image done");
            }
            this.currentImage = null;
        } finally {
            this.comm.disconnect();
        }
    }

    /**
     * A SeContextException here is rethrown as an UpgradeException. Disconnect and release run in
     * every case.
     */
    public void endUpgrade() throws UpgradeException {
        if (!this.initialized) {
            throw new UpgradeException("Invalid State : COSUpgradeManager is not initialized");
        }
        try {
            this.comm.connect();
            this.comm.sendApdu("13");
            this.comm.releaseContext();
            this.comm.setAccessLocked(false);
        } catch (SeContextException e) {
            e.printStackTrace();
            throw new UpgradeException(e.getMessage());
        } finally {
            this.comm.disconnect();
            this.comm.release();
        }
    }

    /**
     * Talks to seMedia directly rather than through comm, so it needs setSeMedia or an HCP media
     * from setMedia.
     */
    public void switchToPblMode() throws UpgradeException {
        if (!this.initialized) {
            throw new UpgradeException("Invalid State : COSUpgradeManager is not initialized");
        }
        SeMedia media = this.seMedia;
        if (media == null) {
            throw new UpgradeException("Missing Media to communicate with OS of SE");
        }
        // what has to be undone when leaving, whatever the outcome
        boolean opened = false;
        boolean mediaInitialized = false;
        boolean resetNeeded = false;
        try {
            // Open only media that is closed, so media the caller opened is left open afterwards.
            if (!media.isOpen()) {
                this.seMedia.open();
                opened = true;
            }
            this.seMedia.initialize();
            mediaInitialized = true;
            this.log.write(4, "Switch to PBL mode");
            ((SeApduChannel) this.seMedia).selectApplet("A00000001850424C");
            // Set once the applet is selected: if the transmit or the first reset fails, the
            // finally block resets again. Clearing it after a good reset avoids a second reset.
            resetNeeded = true;
            ((SeApduChannel) this.seMedia).transmit("80E29000028000");
            ((SeApduChannel) this.seMedia).reset();
            resetNeeded = false;
            this.log.write(4, "Lock and reset chip for PBL communication");
            this.comm.setAccessLocked(true);
            this.comm.releaseContext();
        } catch (SeMediaException | SeContextException e) {
            this.log.write(6, e.getMessage());
            throw new UpgradeException(e.getMessage());
        } finally {
            // Cleanup errors are only logged, so they never replace an exception already in
            // flight.
            try {
                if (resetNeeded) {
                    ((SeApduChannel) this.seMedia).reset();
                }
                if (mediaInitialized) {
                    this.seMedia.deinitialize();
                }
                if (opened) {
                    this.seMedia.destroy();
                }
            } catch (SeMediaException e) {
                this.log.write(6, StringUtil.newBuilder("Error while terminating switch to pbl function").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * str2 must be non-empty hex. A null str is replaced by 32 random uppercase hex characters.
     */
    public final PblSession createPblSession(String str, String str2) throws UpgradeException {
        if (str2 == null) {
            throw new UpgradeException("certIdsEcka is null");
        }
        if (str2.isEmpty() || !str2.matches("[0-9a-fA-F]*")) {
            throw new UpgradeException("certIdsEcka value is invalid");
        }
        if (str == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder stringBuilder2 = new StringBuilder();
            // toHexString drops leading zeros and gives 1 to 8 digits per value. Keep appending
            // until there are at least 32, then truncate. Four 8-digit values give exactly 32.
            while (stringBuilder2.length() < 32) {
                stringBuilder2.append(Integer.toHexString(random.nextInt()));
            }
            stringBuilder2.setLength(32);
            str = stringBuilder2.toString().toUpperCase();
        }
        String eckaData = StringUtil.buildEckaData(str, str2);
        this.comm.sendApdu("0107" + eckaData);
        String response = sendCommand("06");
        PblSessionImpl pblSessionImpl = new PblSessionImpl(this.log);
        // The first 8 hex characters (4 bytes) of the response come before the TLV credential.
        String credential = response.substring(8);
        pblSessionImpl.log.write(4, "pblSessionCredential " + credential);
        boolean certPnEcdsaDone = false;
        int index = 0;
        boolean atkPblEcdsaDone = false;
        int offset = 0;
        // first pass: session data up to the end of the first signature (tag 5F37)
        while (index < credential.length() && !atkPblEcdsaDone) {
            TlvEntry parse = TlvEntry.parse(TlvUtil.toBytes(credential), index);
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getTag() = ").append(Integer.toHexString(parse.tag)).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueIndex() = ").append(parse.valueIndex).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueLength() = ").append(parse.valueLength).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValue() = ").append(TlvUtil.toHex(parse.getValue())).toString());
            // TlvEntry positions are byte offsets into the decoded credential. This moves to the
            // entry after the current value.
            index = parse.valueIndex + parse.valueLength;
            if (Integer.toHexString(parse.tag).equalsIgnoreCase("7F49") || Integer.toHexString(parse.tag).equalsIgnoreCase("7F21")) {
                // constructed tags: step into their content
                index = parse.valueIndex;
            } else if (Integer.toHexString(parse.tag).equalsIgnoreCase("93")) {
                pblSessionImpl.transactionId = TlvUtil.toHex(parse.getValue());
                StringUtil.logLine(StringUtil.newBuilder("Transaction Id : "), pblSessionImpl.transactionId, pblSessionImpl.log, 4);
            } else if (Integer.toHexString(parse.tag).equalsIgnoreCase("44")) {
                pblSessionImpl.codeM = TlvUtil.toHex(parse.getValue());
                StringUtil.logLine(StringUtil.newBuilder("code M : "), pblSessionImpl.codeM, pblSessionImpl.log, 4);
            } else if (Integer.toHexString(parse.tag).equalsIgnoreCase("94")) {
                pblSessionImpl.uuidl = TlvUtil.toHex(parse.getValue());
                StringUtil.logLine(StringUtil.newBuilder("UUIDL : "), pblSessionImpl.uuidl, pblSessionImpl.log, 4);
            }
            if (Integer.toHexString(parse.tag).equalsIgnoreCase("5F37")) {
                // Byte end converted to a hex-character position: a value ending at byte 100 gives
                // offset 200.
                offset = (parse.valueIndex + parse.valueLength) * 2;
                pblSessionImpl.atkPblEcdsa = credential.substring(0, offset);
                StringUtil.logLine(StringUtil.newBuilder("atkPblEcdsa "), pblSessionImpl.atkPblEcdsa, pblSessionImpl.log, 4);
                atkPblEcdsaDone = true;
            }
        }
        // second pass: the certificate up to the end of its signature (tag 5F37)
        while (index * 2 < credential.length() && !certPnEcdsaDone) {
            TlvEntry parse2 = TlvEntry.parse(TlvUtil.toBytes(credential), index);
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getTag() = ").append(Integer.toHexString(parse2.tag)).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueIndex() = ").append(parse2.valueIndex).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueLength() = ").append(parse2.valueLength).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValue() = ").append(TlvUtil.toHex(parse2.getValue())).toString());
            index = parse2.valueIndex + parse2.valueLength;
            // Same stepping into constructed tags as in the first pass.
            if (Integer.toHexString(parse2.tag).equalsIgnoreCase("7F49") || Integer.toHexString(parse2.tag).equalsIgnoreCase("7F21")) {
                index = parse2.valueIndex;
            }
            if (Integer.toHexString(parse2.tag).equalsIgnoreCase("5F37")) {
                // The certificate runs from the end of the first signature to the end of this one.
                pblSessionImpl.certPnEcdsa = credential.substring(offset, (parse2.valueIndex + parse2.valueLength) * 2);
                offset = (parse2.valueIndex + parse2.valueLength) * 2;
                StringUtil.logLine(StringUtil.newBuilder("certPnEcdsa "), pblSessionImpl.certPnEcdsa, pblSessionImpl.log, 3);
                pblSessionImpl.log.write(3, "certPnEcdsaDone true");
                certPnEcdsaDone = true;
            }
        }
        // The last 32 hex characters (16 bytes) are the signature; everything between the second
        // signature and them is certificates.
        pblSessionImpl.certificates = credential.substring(offset, credential.length() - 32);
        pblSessionImpl.signature = credential.substring(credential.length() - 32);
        return pblSessionImpl;
    }

    /**
     * Checks run in this order: ownerId, partNumber, imageType, url. Null and empty are both
     * refused. Download errors are rethrown keeping their message.
     */
    public final TrcMedia downloadImage(String str, PblSession pblSession, String str2, String str3, String str4) throws UpgradeException {
        if (str2 == null) {
            throw new UpgradeException("ownerId is null");
        } else if (str2.isEmpty()) {
            throw new UpgradeException("ownerId is empty");
        } else if (str3 == null) {
            throw new UpgradeException("partNumber is null");
        } else if (str3.isEmpty()) {
            throw new UpgradeException("partNumber is empty");
        } else if (str4 == null) {
            throw new UpgradeException("imageType is null");
        } else if (str4.isEmpty()) {
            throw new UpgradeException("imageType is empty");
        } else if (str == null) {
            throw new UpgradeException("url is null");
        } else if (str.isEmpty()) {
            throw new UpgradeException("url is empty");
        } else {
            try {
                return new UpgradeImageImpl(((HttpsMediaAdapter) this.httpsMedia).fetch(str, ((PblSessionImpl) pblSession).buildImageRequest(str2, str3, str4)), this.log);
            } catch (SeDownloadException e) {
                e.printStackTrace();
                throw new UpgradeException(e.getMessage());
            }
        }
    }

    /**
     * Rebuilds the command list from scratch, so repeated calls never accumulate. z selects an
     * operate command ("10") or a retry ("1F") as the first command. Each segment then adds a
     * change command ("12") and a load command ("11").
     */
    public final void loadImage(TrcMedia trcMedia, boolean z) throws UpgradeException {
        UpgradeImageImpl image = (UpgradeImageImpl) trcMedia;
        image.commands.clear();
        if (z) {
            String toUpperCase = image.operateData.toUpperCase();
            image.commands.add("10" + toUpperCase);
            image.log.write(3, StringUtil.newBuilder("HCP PBL_OPERATE : ").append(toUpperCase.length() / 2).append(" bytes ").toString());
            image.log.write(2, "10" + toUpperCase);
        } else {
            image.commands.add("1F");
            image.log.write(3, "HCP PBL_RETRY");
        }
        int i = 0;
        while (i < image.segmentLengths.size()) {
            PrintStream out = System.out;
            StringBuilder newBuilder = StringUtil.newBuilder("128 index ");
            // Each segment descriptor is a fixed 128 bytes, i.e. 256 hex characters; segment 2
            // uses characters 512 to 768.
            int i4 = i * 256;
            newBuilder.append(i4);
            out.println(newBuilder.toString());
            out = System.out;
            newBuilder = StringUtil.newBuilder("128 index+1 ");
            int i5 = (i + 1) * 256;
            newBuilder.append(i5);
            out.println(newBuilder.toString());
            String toUpperCase2 = image.segmentData.substring(i4, i5).toUpperCase();
            image.commands.add("12" + toUpperCase2);
            image.log.write(3, StringUtil.newBuilder("HCP PBL_CHANGE_SEGMENT : ").append(toUpperCase2.length() / 2).append(" bytes ").toString());
            image.log.write(2, "12" + toUpperCase2);
            int i6 = 0;
            // The load data start is the sum of the earlier segment lengths, in bytes, times two.
            // Lengths 10 and 20 put segment 1 at characters 20 to 60.
            for (int j = 0; j < i; j++) {
                i6 += image.segmentLengths.get(j).intValue() * 2;
            }
            String toUpperCase3 = image.loadData.substring(i6, (image.segmentLengths.get(i).intValue() * 2) + i6).toUpperCase();
            image.commands.add("11" + toUpperCase3);
            image.log.write(3, StringUtil.newBuilder("HCP PBL_LOAD_SEGMENT : ").append(toUpperCase3.length() / 2).append(" bytes ").toString());
            image.log.write(2, "11" + toUpperCase3);
            i++;
        }
        image.log.write(3, "End extraction of loading command");
        // Progress is weighted by command length in hex characters, not by command count.
        int total = 0;
        for (String command : image.commands) {
            total += command.length();
        }
        int sent = 0;
        for (String command : image.commands) {
            // Reported before each send, so it counts data already sent and starts at 0. Commands
            // of 200 and 600 characters report 0, then 25, then 100 after the loop.
            int percent = (sent * 100) / total;
            ProgressListener listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).notifyProgress("Load image in progress", percent);
            }
            sent += command.length();
            this.comm.sendApdu(command);
        }
        int percent = (sent * 100) / total;
        ProgressListener listener = this.comm.notification;
        if (listener != null) {
            ((UpgradeProgressNotifier) listener).notifyProgress("Load image in progress", percent);
        }
    }

    /**
     * Every query is prefixed with "02"; the result is comm's response to it.
     */
    public final String sendCommand(String str) throws UpgradeException {
        return this.comm.sendApdu("02" + str);
    }
}
