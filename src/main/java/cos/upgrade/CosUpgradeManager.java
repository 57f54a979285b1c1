/*
 * Drives an upgrade of a secure element's operating image through a CosUpgradeManager2 held in
 * comm, which owns the media link, the notification listener and the APDU exchange. Setup comes
 * first: the setters store the media and access control, then initialize checks the working folder
 * and hands log, listener and access to comm. The initialized flag splits the calls: setMedia and
 * setAccessForUpgrade work only before it, while setProgressListener, upgrade, switchToPblMode and
 * endUpgrade work only after it. upgrade opens a session from the credential the chip returns,
 * downloads an image through httpsMedia, sends it as a command list and checks the loaded UUID.
 * switchToPblMode works on seMedia instead of comm, and endUpgrade unlocks access and releases
 * comm.
 */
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

public class CosUpgradeManager implements TrcDefinitions {
    public ProgressListener progressListener = null;
    public UpgradeLog log = null;
    /**
     * Used only by switchToPblMode; setMedia fills it only when the media is an SeMediaHcp, and
     * setSeMedia fills it at any time.
     */
    public SeMediaHcp seMedia = null;
    /**
     * Holds the downloaded image between download and the UUID check, so it stays set when upgrade
     * fails after the download.
     */
    public TrcMedia currentImage = null;
    public boolean initialized = false;
    public HttpsMedia httpsMedia = null;
    /**
     * Created eagerly, so setMedia and setProgressListener can always reach it.
     */
    public CosUpgradeManager2 comm = new CosUpgradeManager2();
    public SeLockControl access = null;

    /**
     * The map is copied, so a null map acts as an empty one, and the caller's map is never read
     * again. The levels passed to write (2, 3, 4, 6) become Android logcat priorities when the
     * default LogcatUpgradeLog is used.
     */
    public CosUpgradeManager(Map<String, Object> map) {
        Map parameters = new HashMap<>();
        if (map != null) {
            parameters.putAll(map);
        }
        if (parameters.containsKey("COS_UPGRADE_MANAGER_LOG")) {
            Object logParameter = parameters.get("COS_UPGRADE_MANAGER_LOG");
            // A value of the wrong type is ignored silently, and the logcat log below is used
            // instead.
            if (logParameter instanceof UpgradeLog) {
                this.log = (UpgradeLog) logParameter;
            }
        }
        if (this.log == null) {
            this.log = new LogcatUpgradeLog();
        }
        // This setting is only logged, at level 2, and is not stored anywhere.
        if (parameters.containsKey("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG")) {
            if (parameters.get("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG") instanceof Integer) {
                this.log.write(2, "Param[COS_UPGRADE_MANAGER_SECONTEXT_CONFIG]=" + ((Integer) parameters.get("COS_UPGRADE_MANAGER_SECONTEXT_CONFIG")));
            } else {
                this.log.write(2, "Param[COS_UPGRADE_MANAGER_SECONTEXT_CONFIG] is invalid");
            }
        }
        // If a supplied log throws while writing, the exception is caught and reported through the
        // same log, so construction still completes.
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
     * A null control is accepted here, but initialize rejects it later.
     */
    public void setAccessForUpgrade(Context context, SeLockControl pin) throws UpgradeException {
        if (this.initialized) {
            throw new UpgradeException("Invalid state : AccessForUpgradeManager cannot be set while COSUpgradeManager is initialized");
        }
        this.access = pin;
    }

    public void setMedia(Context context, SeMedia se_media) throws UpgradeException {
        if (this.initialized) {
            throw new UpgradeException("SEMedia cannot be set while COSUpgradeManager is initialized");
        }
        // comm receives any media, which is what initialize requires to be non-null, whatever its
        // type.
        this.comm.setMedia(se_media);
        if (se_media instanceof SeMediaHcp) {
            this.seMedia = (SeMediaHcp) se_media;
        }
    }

    /**
     * Unlike setMedia, this setter has no initialized check, so it can replace the media used by
     * switchToPblMode at any time.
     */
    public void setSeMedia(Context context, SeMediaHcp seMedia) throws UpgradeException {
        if (seMedia == null) {
            throw new UpgradeException("Invalid parameter : SEMedia is null");
        }
        this.seMedia = seMedia;
    }

    /**
     * The listener goes to comm.notification, which upgrade and loadImage read; the
     * progressListener field is left unchanged.
     */
    public void setProgressListener(ProgressListener progressListener) throws UpgradeException {
        if (this.initialized) {
            this.comm.setNotification(progressListener);
            return;
        }
        throw new UpgradeException("Invalid state : COSUpgradeManager is not initialized");
    }

    /**
     * The checks run in a fixed order: not already initialized, folder non-null, existing,
     * readable and writable, comm media set, access set. The folder is only checked, not stored.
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
                // The flag is set only after comm.init returns, so a failing init leaves the
                // manager uninitialized and the call can be retried.
                this.initialized = true;
            }
        } else {
            throw new UpgradeException("Working folder does not have read/write access");
        }
    }

    /**
     * codeM and certIdsEcka open the session, imageUrl is the download url, and ownerId,
     * partNumber and imageType identify the image. The connection is closed even on failure.
     * currentImage is cleared only on success.
     */
    public void upgrade(String codeM, String certIdsEcka, String imageUrl, String ownerId, String partNumber, String imageType) throws UpgradeException {
        if (!this.initialized) {
            throw new UpgradeException("Invalid State : COSUpgradeManager is not initialized ");
        }
        if (this.httpsMedia == null) {
            throw new UpgradeException("HTTPS Media is null");
        }
        try {
            this.comm.connect();
            // comm.notification is read again before each message, and the message is skipped when
            // no listener is set.
            ProgressListener listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).sendMessage("Create PBL Session");
            }
            PblSession session = createPblSession(codeM, certIdsEcka);
            listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).sendMessage("Get image from server");
            }
            this.currentImage = downloadImage(imageUrl, session, ownerId, partNumber, imageType);
            // The UUID is taken before loading so it can be compared with the value the chip
            // reports afterwards.
            String uuid = ((UpgradeImage) this.currentImage).uuid;
            listener = this.comm.notification;
            if (listener != null) {
                ((UpgradeProgressNotifier) listener).sendMessage("Load image started");
            }
            loadImage(this.currentImage, true);
            // The chip's image UUID is read back through a registry read; a mismatch throws, and
            // finally still disconnects.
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
            // Command "13" is sent before the context is released and access is unlocked, all
            // within one connection.
            this.comm.sendApdu("13");
            this.comm.releaseContext();
            this.comm.setAccessLocked(false);
        } catch (SeContextException e) {
            e.printStackTrace();
            throw new UpgradeException(e.getMessage());
        } finally {
            this.comm.disconnect();
            // release runs after disconnect, but initialized stays true.
            this.comm.release();
        }
    }

    public void switchToPblMode() throws UpgradeException {
        if (!this.initialized) {
            throw new UpgradeException("Invalid State : COSUpgradeManager is not initialized");
        }
        // The media is checked here rather than comm's, because this step talks to the chip's
        // running system instead of the upgrade channel.
        SeMedia media = this.seMedia;
        if (media == null) {
            throw new UpgradeException("Missing Media to communicate with OS of SE");
        }
        // what has to be undone when leaving, whatever the outcome
        boolean opened = false;
        boolean mediaInitialized = false;
        boolean resetNeeded = false;
        try {
            // The media is opened only when it is closed, so finally destroys only a media that
            // this call opened.
            if (!media.isOpen()) {
                this.seMedia.open();
                opened = true;
            }
            this.seMedia.initialize();
            mediaInitialized = true;
            this.log.write(4, "Switch to PBL mode");
            ((SeApduChannel) this.seMedia).selectApplet("A00000001850424C");
            // From here until the reset succeeds, finally resets the chip, so a failing transmit
            // still leaves the chip reset.
            resetNeeded = true;
            ((SeApduChannel) this.seMedia).transmit("80E29000028000");
            ((SeApduChannel) this.seMedia).reset();
            // Cleared after a successful reset so that finally does not reset a second time.
            resetNeeded = false;
            this.log.write(4, "Lock and reset chip for PBL communication");
            // Access is locked before the context is released, and endUpgrade undoes both.
            this.comm.setAccessLocked(true);
            this.comm.releaseContext();
        } catch (SeMediaException | SeContextException e) {
            this.log.write(6, e.getMessage());
            throw new UpgradeException(e.getMessage());
        } finally {
            // Cleanup undoes setup in reverse order, and its own errors are only logged, so an
            // exception already being thrown is not replaced.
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
     * certIdsEcka must be non-empty hex. A null codeM is replaced by 32 random uppercase hex
     * characters.
     */
    public final PblSession createPblSession(String codeM, String certIdsEcka) throws UpgradeException {
        if (certIdsEcka == null) {
            throw new UpgradeException("certIdsEcka is null");
        }
        // Any non-empty run of hex digits passes, including one of odd length.
        if (certIdsEcka.isEmpty() || !certIdsEcka.matches("[0-9a-fA-F]*")) {
            throw new UpgradeException("certIdsEcka value is invalid");
        }
        if (codeM == null) {
            // Integer.toHexString yields one to eight characters with no leading zeros, so chunks
            // are added until there are at least 32 and the rest is cut off; for example, four
            // 8-character chunks give exactly 32.
            SecureRandom random = new SecureRandom();
            StringBuilder randomHex = new StringBuilder();
            while (randomHex.length() < 32) {
                randomHex.append(Integer.toHexString(random.nextInt()));
            }
            randomHex.setLength(32);
            codeM = randomHex.toString().toUpperCase();
        }
        String eckaData = StringUtil.buildEckaData(codeM, certIdsEcka);
        // The ECKA data goes out behind "0107", and the credential is then read back through a
        // registry read of index "06".
        this.comm.sendApdu("0107" + eckaData);
        String response = sendCommand("06");
        PblSessionImpl pblSessionImpl = new PblSessionImpl(this.log);
        // The first 8 hex characters (4 bytes) of the response are skipped; the rest is the TLV
        // credential.
        String credential = response.substring(8);
        pblSessionImpl.log.write(4, "pblSessionCredential " + credential);
        boolean certPnEcdsaDone = false;
        int index = 0;
        boolean atkPblEcdsaDone = false;
        int offset = 0;
        // first pass: session data up to the end of the first signature (tag 5F37)
        while (index < credential.length() && !atkPblEcdsaDone) {
            TlvEntry entry = TlvEntry.parse(TlvUtil.toBytes(credential), index);
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getTag() = ").append(Integer.toHexString(entry.tag)).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueIndex() = ").append(entry.valueIndex).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueLength() = ").append(entry.valueLength).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValue() = ").append(TlvUtil.toHex(entry.getValue())).toString());
            // TLV positions are byte offsets into the decoded credential, so the next entry starts
            // where this value ends.
            index = entry.valueIndex + entry.valueLength;
            if (Integer.toHexString(entry.tag).equalsIgnoreCase("7F49") || Integer.toHexString(entry.tag).equalsIgnoreCase("7F21")) {
                // constructed tags: step into their content
                index = entry.valueIndex;
            } else if (Integer.toHexString(entry.tag).equalsIgnoreCase("93")) {
                pblSessionImpl.transactionId = TlvUtil.toHex(entry.getValue());
                StringUtil.logLine(StringUtil.newBuilder("Transaction Id : "), pblSessionImpl.transactionId, pblSessionImpl.log, 4);
            } else if (Integer.toHexString(entry.tag).equalsIgnoreCase("44")) {
                pblSessionImpl.codeM = TlvUtil.toHex(entry.getValue());
                StringUtil.logLine(StringUtil.newBuilder("code M : "), pblSessionImpl.codeM, pblSessionImpl.log, 4);
            } else if (Integer.toHexString(entry.tag).equalsIgnoreCase("94")) {
                pblSessionImpl.uuidl = TlvUtil.toHex(entry.getValue());
                StringUtil.logLine(StringUtil.newBuilder("UUIDL : "), pblSessionImpl.uuidl, pblSessionImpl.log, 4);
            }
            if (Integer.toHexString(entry.tag).equalsIgnoreCase("5F37")) {
                // A byte end becomes a hex-character offset by doubling; a signature value ending
                // at byte 100 gives offset 200, so atkPblEcdsa is the first 200 hex characters.
                offset = (entry.valueIndex + entry.valueLength) * 2;
                pblSessionImpl.atkPblEcdsa = credential.substring(0, offset);
                StringUtil.logLine(StringUtil.newBuilder("atkPblEcdsa "), pblSessionImpl.atkPblEcdsa, pblSessionImpl.log, 4);
                atkPblEcdsaDone = true;
            }
        }
        // second pass: the certificate up to the end of its signature (tag 5F37)
        while (index * 2 < credential.length() && !certPnEcdsaDone) {
            TlvEntry entry = TlvEntry.parse(TlvUtil.toBytes(credential), index);
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getTag() = ").append(Integer.toHexString(entry.tag)).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueIndex() = ").append(entry.valueIndex).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValueLength() = ").append(entry.valueLength).toString());
            pblSessionImpl.log.write(3, StringUtil.newBuilder("\ttemp.getValue() = ").append(TlvUtil.toHex(entry.getValue())).toString());
            index = entry.valueIndex + entry.valueLength;
            if (Integer.toHexString(entry.tag).equalsIgnoreCase("7F49") || Integer.toHexString(entry.tag).equalsIgnoreCase("7F21")) {
                index = entry.valueIndex;
            }
            if (Integer.toHexString(entry.tag).equalsIgnoreCase("5F37")) {
                // The certificate runs from the end of the first signature to the end of the
                // second one, and offset moves to that end.
                pblSessionImpl.certPnEcdsa = credential.substring(offset, (entry.valueIndex + entry.valueLength) * 2);
                offset = (entry.valueIndex + entry.valueLength) * 2;
                StringUtil.logLine(StringUtil.newBuilder("certPnEcdsa "), pblSessionImpl.certPnEcdsa, pblSessionImpl.log, 3);
                pblSessionImpl.log.write(3, "certPnEcdsaDone true");
                certPnEcdsaDone = true;
            }
        }
        // The last 32 hex characters (16 bytes) form the signature, and everything between offset
        // and them forms the certificates; if no signature tag was found, offset is still 0 and
        // the certificates start at the beginning.
        pblSessionImpl.certificates = credential.substring(offset, credential.length() - 32);
        pblSessionImpl.signature = credential.substring(credential.length() - 32);
        return pblSessionImpl;
    }

    /**
     * The arguments are checked in a fixed order, so the first null or empty one names the error.
     */
    public final TrcMedia downloadImage(String url, PblSession pblSession, String ownerId, String partNumber, String imageType) throws UpgradeException {
        if (ownerId == null) {
            throw new UpgradeException("ownerId is null");
        } else if (ownerId.isEmpty()) {
            throw new UpgradeException("ownerId is empty");
        } else if (partNumber == null) {
            throw new UpgradeException("partNumber is null");
        } else if (partNumber.isEmpty()) {
            throw new UpgradeException("partNumber is empty");
        } else if (imageType == null) {
            throw new UpgradeException("imageType is null");
        } else if (imageType.isEmpty()) {
            throw new UpgradeException("imageType is empty");
        } else if (url == null) {
            throw new UpgradeException("url is null");
        } else if (url.isEmpty()) {
            throw new UpgradeException("url is empty");
        } else {
            try {
                // httpsMedia must be an HttpsMediaAdapter and the session a PblSessionImpl,
                // otherwise the casts throw ClassCastException; the request body comes from the
                // session and the three identifiers.
                return new UpgradeImageImpl(((HttpsMediaAdapter) this.httpsMedia).fetch(url, ((PblSessionImpl) pblSession).buildImageRequest(ownerId, partNumber, imageType)), this.log);
            } catch (SeDownloadException e) {
                e.printStackTrace();
                throw new UpgradeException(e.getMessage());
            }
        }
    }

    /**
     * Rebuilds the command list from scratch, so repeated calls never accumulate. isFirstTime
     * selects an operate command ("10") or a retry ("1F") as the first command. Each segment then
     * adds a change command ("12") and a load command ("11").
     */
    public final void loadImage(TrcMedia trcMedia, boolean isFirstTime) throws UpgradeException {
        UpgradeImageImpl image = (UpgradeImageImpl) trcMedia;
        image.commands.clear();
        if (isFirstTime) {
            String operateData = image.operateData.toUpperCase();
            image.commands.add("10" + operateData);
            image.log.write(3, StringUtil.newBuilder("HCP PBL_OPERATE : ").append(operateData.length() / 2).append(" bytes ").toString());
            image.log.write(2, "10" + operateData);
        } else {
            image.commands.add("1F");
            image.log.write(3, "HCP PBL_RETRY");
        }
        int i = 0;
        // Each segment index uses a fixed 256-hex-character (128-byte) block of segmentData, while
        // its load data is cut by the length given in segmentLengths.
        while (i < image.segmentLengths.size()) {
            PrintStream out = System.out;
            StringBuilder newBuilder = StringUtil.newBuilder("128 index ");
            int segmentStart = i * 256;
            newBuilder.append(segmentStart);
            out.println(newBuilder.toString());
            out = System.out;
            newBuilder = StringUtil.newBuilder("128 index+1 ");
            int segmentEnd = (i + 1) * 256;
            newBuilder.append(segmentEnd);
            out.println(newBuilder.toString());
            String segmentData = image.segmentData.substring(segmentStart, segmentEnd).toUpperCase();
            image.commands.add("12" + segmentData);
            image.log.write(3, StringUtil.newBuilder("HCP PBL_CHANGE_SEGMENT : ").append(segmentData.length() / 2).append(" bytes ").toString());
            image.log.write(2, "12" + segmentData);
            // The load offset is the sum of the earlier segment lengths, doubled into hex
            // characters. With lengths [100, 50], segment 0 loads characters 0 to 200, and segment
            // 1 loads 200 to 300 with change data 256 to 512.
            int loadStart = 0;
            for (int j = 0; j < i; j++) {
                loadStart += image.segmentLengths.get(j).intValue() * 2;
            }
            String loadData = image.loadData.substring(loadStart, (image.segmentLengths.get(i).intValue() * 2) + loadStart).toUpperCase();
            image.commands.add("11" + loadData);
            image.log.write(3, StringUtil.newBuilder("HCP PBL_LOAD_SEGMENT : ").append(loadData.length() / 2).append(" bytes ").toString());
            image.log.write(2, "11" + loadData);
            i++;
        }
        image.log.write(3, "End extraction of loading command");
        // Progress is measured in hex characters including command prefixes; total is never zero,
        // because the first command is always present.
        int total = 0;
        for (String command : image.commands) {
            total += command.length();
        }
        int sent = 0;
        for (String command : image.commands) {
            // The percentage is reported before each command is sent, so with commands of 10 and
            // 30 characters the reports are 0, then 25, then 100 after the loop.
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

    public final String sendCommand(String registryIndex) throws UpgradeException {
        // Every registry read is command "02" followed by the index, and the result is comm's
        // response string.
        return this.comm.sendApdu("02" + registryIndex);
    }
}
