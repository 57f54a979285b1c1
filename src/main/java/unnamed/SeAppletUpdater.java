/*
 * Keeps the secure-element DKA and KeyMint applets at the versions named in AppletConfig. It reads
 * each applet's installed version over an OMAPI logical channel on reader eSE1, and when a version
 * differs it runs an update script through the SEMS agent. install() checks DKA first and then
 * KeyMint; for a stale applet it builds a script path from the SE OS version property, and
 * executeScript reads and flattens that script and hands it to the shared SemsExecutor on a
 * ScriptThread. The outcome arrives later through whatever OtaUpdateJob is in apduHandler at that
 * moment. One instance is shared process-wide through getInstance.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.euiccpixel.OtaApplication;

import java.nio.file.Files;
import java.nio.file.Path;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SeAppletUpdater extends AppletInstaller{

    /**
     * Nothing in this class assigns it; executeScript reads it on each run and passes it to the
     * executor as its apduHandler, so callers set it before install().
     */
    public OtaUpdateJob apduHandler ;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile SeAppletUpdater instance;
    private Context appContext;
    /**
     * Source of the script location prefix and of the expected DKA and KeyMint versions that
     * isAppletCurrent compares against.
     */
    private AppletConfig appletIds;
    /**
     * Left null when the constructor could not obtain the SEMS agent.
     */
    private SemsAgent semsAgent;

    /**
     * Creates the process-wide SemsAgent under its class lock when needed. A null OtaApplication
     * becomes a SemsAgentException that is caught here, so construction still succeeds with no
     * agent.
     */
    protected SeAppletUpdater(Context context){
        this.appContext = context.getApplicationContext();
        this.appletIds = new AppletConfig();
        try {
            OtaApplication application = OtaApplication.sContext;
            if (application != null) {
                SemsAgent agent;
                synchronized (SemsAgent.class) {
                    if (SemsAgent.instance == null) {
                        SemsAgent.instance = new SemsAgent();
                    }
                    // Rebinds the agent's static context only when the application object changed,
                    // so later reads of SemsAgent.context see the current application.
                    if (application != SemsAgent.context) {
                        SemsAgent.context = application;
                    }
                    Log.d("SEMS-SemsAgent", "Sems Agent version 1.4");
                    agent = SemsAgent.instance;
                }
                this.semsAgent = agent;
            } else {
                throw new SemsAgentException("Context information invalid/null");
            }
        } catch (SemsAgentException e2) {
            EuiccUtils.getInstance();
            EuiccUtils.error("Fail to get instance of SEMS agent");
            this.semsAgent = null;
        }
    }

    /**
     * Lazy singleton with a double check under the class lock. The first caller's context, reduced
     * to its application context, is kept, and contexts passed in later calls are ignored.
     */
    public static SeAppletUpdater getInstance(Context context) {
        if (instance == null) {
            synchronized (SeAppletUpdater.class) {
                if (instance == null) {
                    instance = new SeAppletUpdater(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Builds appLocation + last six characters of the OS version + "_" + prefix + version + ".up".
     * Example: property "XY0102030405", prefix "KM", version "0100" gives appLocation +
     * "030405_KM0100.up".
     */
    private final String buildUpdateFilePath(String prefix, String version) {
        String osVersion = EuiccUtils.getSystemProperty("persist.vendor.se.osversion", "");
        // A value of six characters or fewer also yields "", which executeScript then rejects as
        // an empty path.
        if (osVersion.isEmpty() || osVersion.length() <= 6) {
            return "";
        }
        return String.format("%s%s_%s%s.up", new Object[]{this.appletIds.getAppLocation(), osVersion.substring(osVersion.length() - 6), prefix, version});
    }

    /**
     * Returns true only when the script has been handed to a background ScriptThread; the update
     * result is not awaited here. An empty path, open or read errors, an empty file, a failed
     * package lookup or a SemsAgentException all return false.
     */
    private final boolean executeScript(String file) {
        InputStream inputStream;
        if (!StringUtils.isNullOrEmpty(file)) {
            String scriptPath = String.valueOf(file);
            EuiccUtils.getInstance();
            EuiccUtils.debug(scriptPath.length() != 0 ? "Executing ".concat(scriptPath) : new String("Executing "));
            try {
                inputStream = new FileInputStream(file);
            } catch (IOException unused) {
                EuiccUtils.getInstance();
                EuiccUtils.error("Fail to open input stream");
                return false;
            }
            StringBuilder sb = new StringBuilder();
            // read is reused after the loop as the run status: 0 started, 1 package lookup failed,
            // -2 SEMS exception.
            int read = 0;
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    read = inputStream.read(buffer);
                    // The loop ends at end of stream (-1); a zero-length read would end it too.
                    if (read <= 0) {
                        break;
                    }
                    sb.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                EuiccUtils.getInstance();
                EuiccUtils.error("I/O exception during read of file ", e);
                return false;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    EuiccUtils.getInstance();
                    EuiccUtils.error("I/O exception during close of file", e2);
                }
            }
            String scriptText = sb.toString();
            if (!scriptText.isEmpty()) {
                // Drop "%%%" comment lines, then all line breaks
                String withoutComments = scriptText.replaceAll("%%%.+[\r\n]", "");
                // The result is one continuous string; for example "AB\r\nCD\n" becomes "ABCD".
                String script = withoutComments.replaceAll("\r", "").replaceAll("\n", "");
                try {
                    EuiccUtils.getInstance();
                    EuiccUtils.debug("Starting execution of SEMS script...");
                    SemsAgent agent = this.semsAgent;
                    if (agent == null) {
                        throw new SemsAgentException("SEMS agent unavailable");
                    }
                    OtaUpdateJob updateJob = this.apduHandler;
                    if (script != null) {
                        Context applicationContext = SemsAgent.context;
                        // Channel state is static and shared. The first run binds reader "eSE1"
                        // and keeps an existing SemsApduChannel only if its service is connected,
                        // its session is open and its channel is open; otherwise it builds a new
                        // one. Later runs reuse the cached factory channel without checking it
                        // again.
                        synchronized (SemsApduChannelFactory.class) {
                            if (SemsApduChannelFactory.apduChannel == null) {
                                Log.d("SEMS-SemsApduChannelFactory", "SemsApduChannelFactory Initialization");
                                SemsApduChannel.readerName = "eSE1";
                                SemsApduChannel.context = applicationContext;
                                if (SemsApduChannel.instance == null || SemsApduChannel.seService == null || SemsApduChannel.session == null || SemsApduChannel.channel == null || !SemsApduChannel.seService.isConnected() || SemsApduChannel.session.isClosed() || !SemsApduChannel.channel.isOpen()) {
                                    SemsApduChannel.session = null;
                                    SemsApduChannel.instance = new SemsApduChannel();
                                } else {
                                    Log.d("SEMS-SemsApduChannel", "Already Initialized");
                                }
                                SemsApduChannelFactory.apduChannel = SemsApduChannel.instance;
                            }
                            agent.apduChannel = SemsApduChannelFactory.apduChannel;
                        }
                        SemsApduChannel semsApduChannel = agent.apduChannel;
                        Context context = SemsAgent.context;
                        // SemsExecutor keeps its channel and context in statics, so every run
                        // overwrites them before the shared executor is configured with this
                        // script, output path and handler.
                        SemsExecutor.apduChannel = semsApduChannel;
                        SemsExecutor.context = context;
                        if (SemsExecutor.instance == null) {
                            SemsExecutor.instance = new SemsExecutor();
                        }
                        agent.executor = SemsExecutor.instance;
                        SemsExecutor semsExecutor = agent.executor;
                        String outputPath = Messages.concat(file, "output_");
                        semsExecutor.script = script;
                        semsExecutor.outputPath = outputPath;
                        semsExecutor.apduHandler = updateJob;
                        SemsFileOperation fileOperation = semsExecutor.fileOperation;
                        Context executorContext = SemsExecutor.context;
                        PackageManager packageManager = executorContext.getPackageManager();
                        String packageName = executorContext.getPackageName();
                        int packageResult;
                        // Resolve the app's data directory for the script files
                        synchronized (SemsFileOperation.class) {
                            try {
                                // If the lookup throws, packageResult becomes 2, which maps to
                                // status 1 below, so no script file is written and no thread is
                                // started.
                                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                                String dataDir = packageInfo.applicationInfo.dataDir;
                                fileOperation.packageName = packageInfo.packageName;
                                fileOperation.dataDir = dataDir;
                                packageResult = 1;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                packageResult = 2;
                            }
                        }
                        // Turns the lookup result into the status code: 0 when the data directory
                        // was set, 1 otherwise.
                        int i = 1;
                        if (packageResult == 1) {
                            i = 0;
                        }
                        if (i != 1) {
                            // The flattened script goes to encrypted_script.txt under the app data
                            // directory. A write error is only logged, and the thread is still
                            // started.
                            Path scriptFile = SemsFileOperation.getFilePath((String) semsExecutor.fileOperation.dataDir, "encrypted_script.txt");
                            try {
                                Files.write(scriptFile, script.getBytes());
                            } catch (IOException unused2) {
                                Log.e("SEMS-SemsFileOperation", "IOException during writeScriptInputfile: ");
                            }
                            script.getBytes();
                            // Execution continues on its own thread; this method returns right
                            // after starting it.
                            new ScriptThread(semsExecutor).start();
                        } else {
                            Log.e("SEMS-SemsExecutor", "Setting SEMS script path failed, package not found");
                        }
                        EuiccUtils.getInstance();
                        EuiccUtils.debug("SEMS execution started with status ".concat(Integer.toString(i)));
                        read = i;
                    } else {
                        throw new SemsAgentException("Invalid/Null Input script");
                    }
                } catch (SemsAgentException e3) {
                    EuiccUtils.getInstance();
                    EuiccUtils.error("SEMS exception during execution of script", e3);
                    read = -2;
                }
                if (read == 0) {
                    EuiccUtils.getInstance();
                    EuiccUtils.debug("Execution is started, waiting callback");
                    return true;
                }
                EuiccUtils.getInstance();
                // Maps the status to a log message: -2 exception, -1 no status, 1 failed. Any
                // other nonzero value logs an empty message.
                EuiccUtils.error(read != -2 ? read != -1 ? read != 1 ? "" : "SEMS execution failed" : "SEMS execution no status" : "SEMS exception during execution");
                return false;
            }
            EuiccUtils.getInstance();
            EuiccUtils.error("script is empty");
            return false;
        }
        EuiccUtils.getInstance();
        EuiccUtils.error("Script path is null or empty");
        return false;
    }

    /**
     * Starts at most one update per call. If DKA is stale and its script starts, it returns true
     * without checking KeyMint. If DKA is current or its script fails to start, the KeyMint check
     * runs, and the call returns false when KeyMint is current or its script fails to start.
     */
    @Override
    public final boolean install() {
        if (isAppletCurrent("A000000809434343444B417631")) {
            EuiccUtils.getInstance();
            EuiccUtils.debug("The latest DKA applet is installed");
        } else if (executeScript(buildUpdateFilePath("", appletIds.getWearDkaVersion()))) {
            EuiccUtils.getInstance();
            EuiccUtils.debug("DKA applet update script is executed");
            return true;
        }
        if (isAppletCurrent("A0000000625453000000010022")) {
            EuiccUtils.getInstance();
            EuiccUtils.debug("The latest KeyMint applet is installed");
            return false;
        } else if (!executeScript(buildUpdateFilePath("KM", appletIds.getWearKeymintVersion()))) {
            return false;
        } else {
            EuiccUtils.getInstance();
            EuiccUtils.debug("KeyMint applet update script is executed");
            return true;
        }
    }

    /**
     * Opens a logical channel to the DKA applet on eSE1, calls getResponse(0x40) and keeps the
     * last six characters of the reply as the version. It also stores that version in
     * persist.vendor.se.dkaversion. A short reply or an ApduException returns "".
     */
    public final String getDkaVersion() {
        OmapiSession session = new OmapiSession(this.appContext, "eSE1");
        // try-with-resources closes the logical channel on every return path, including the error
        // returns.
        try (UiccLogicalChannel channel = UiccLogicalChannel.open(session, "A000000809434343444B417631")) {
            String response = channel.getResponse(0x40);
            // A reply of exactly six characters passes and is used whole.
            if (response.isEmpty() || response.length() < 6) {
                return "";
            }
            String version = response.substring(response.length() - 6);
            EuiccUtils.getInstance();
            EuiccUtils.debug("DKA version %s", version);
            EuiccUtils.setSystemProperty("persist.vendor.se.dkaversion", version);
            return version;
        } catch (ApduException e) {
            EuiccUtils.getInstance();
            EuiccUtils.error("Failed to get DCK applet version", e);
            return "";
        }
    }

    /**
     * Same flow as getDkaVersion, but for the KeyMint applet: it calls getResponse(0xde), keeps
     * the last eight characters, and stores them in persist.vendor.se.keymintversion.
     */
    public final String getKeyMintVersion() {
        OmapiSession session = new OmapiSession(this.appContext, "eSE1");
        try (UiccLogicalChannel channel = UiccLogicalChannel.open(session, "A0000000625453000000010022")) {
            String response = channel.getResponse(0xde);
            if (response.isEmpty() || response.length() < 8) {
                return "";
            }
            String version = response.substring(response.length() - 8);
            EuiccUtils.getInstance();
            EuiccUtils.debug("KeyMint version %s", version);
            EuiccUtils.setSystemProperty("persist.vendor.se.keymintversion", version);
            return version;
        } catch (ApduException e) {
            EuiccUtils.getInstance();
            EuiccUtils.error("Failed to get KeyMint applet version", e);
            return "";
        }
    }

    /**
     * Compares a fresh read from the card with the expected version in AppletConfig, opening a new
     * channel on each call. Identifiers other than the DKA and KeyMint ones return false without
     * touching the card.
     */
    public final boolean isAppletCurrent(String aid) {
        if ("A000000809434343444B417631".equals(aid)) {
            String dkaVersion = getDkaVersion();
            return this.appletIds.getWearDkaVersion().equals(dkaVersion);
        } else if (!"A0000000625453000000010022".equals(aid)) {
            return false;
        } else {
            String keyMintVersion = getKeyMintVersion();
            return this.appletIds.getWearKeymintVersion().equals(keyMintVersion);
        }
    }
}
