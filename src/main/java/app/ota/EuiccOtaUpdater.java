/*
 * Drives the eSIM OS update through the OSU agent. runUpdate calls runOtaAttempt, which checks
 * that it is off the main thread and reads the OS version pattern once. It then copies the newest
 * DER file whose name starts with that pattern into app storage, asks the agent whether an update
 * is required, and starts it. The agent reports the final result asynchronously to the
 * OtaJobCallback in callback, while failures arrive as OtaException and lead either to another
 * attempt or to FAILED. Each step's progress value goes to shared preferences and to an
 * append-only log file.
 */
package app.ota;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.google.euiccpixel.OtaApplication;

import app.device.OtaConfig;
import app.files.LogFileHelper;
import app.log.Logger;
import app.osu.OsuAgent;
import app.osu.OsuException;
import app.osu.finder.FileFinder;
import app.osu.finder.FileSearchResult;
import app.prefs.PreferenceUtils;
import app.props.PropertyUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class EuiccOtaUpdater extends OtaUpdater{
    public int progress;
    /**
     * Path of the DER file chosen by prepareDerFile. isUpdateRequired and startOsu both read it,
     * so it must be assigned before either runs.
     */
    public String derFilePath;
    public Context context;
    public OsuAgent osuClient;
    public OtaConfig settings;
    /**
     * Set by the OtaJobCallback constructor and passed to the agent in startOsu; it stays null
     * until such a job is created.
     */
    public OtaJobCallback callback;
    /**
     * Cached FileFinder result from fetchOsVersion; prepareDerFile uses its pattern as the DER
     * file name prefix.
     */
    public FileSearchResult osuInfo;
    public boolean osuChecked;
    public static final Object lock = new Object();
    public static volatile EuiccOtaUpdater instance = null;
    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check under the class lock keeps two threads from both constructing
     * one. The context of the first caller is kept for the life of the process.
     */
    public static EuiccOtaUpdater getInstance(Context context) {
        if (instance == null) {
            synchronized (EuiccOtaUpdater.class) {
                if (instance == null) {
                    instance = new EuiccOtaUpdater(context);
                }
            }
        }
        return instance;
    }

    public EuiccOtaUpdater(Context context) {
        this.context = context;
        this.settings = OtaApplication.instance.getOtaConfig();
        // Construction resets the stored progress to 4, the same value setProgress stores when no
        // update is needed. It is written straight to preferences, without the log-file line that
        // setProgress adds.
        progress = 4;
        derFilePath = "";
        PreferenceUtils.getPreferences(
                this.context).edit().putInt(
                "os_update_progress", progress).apply();
    }

    @Override
    public String fetchOsVersion() throws OtaException {
        osuInfo = FileFinder.findFile(context);
        // Any missing part of the finder result is treated as a failed version read. On success
        // the pattern is also published as a system property.
        if (osuInfo == null || osuInfo.info == null || osuInfo.pattern == null) {
            Logger.getInstance().error("Failed to get OSU Info");
            throw new OtaException(
                    false, 6, "Error reading Euicc version number");
        } else {
            Logger.getInstance().info(osuInfo.info.toString());
            PropertyUtils.setProperty("persist.vendor.se.osversion", osuInfo.pattern);
        }
        return osuInfo.pattern;
    }


    /**
     * Copies the DerFile to the der file folder under the app's files directory
     * returns the filepath
     * @return DerfilePath
     * @throws  OtaException;
     */
    public final String prepareDerFile() throws OtaException, FileNotFoundException{
        try {
            // Needs osuInfo from an earlier fetchOsVersion. This OtaException, like every failure
            // below other than FileNotFoundException, is caught at the end and rewrapped with code
            // 11.
            if (osuInfo == null || osuInfo.info == null || osuInfo.pattern == null) {
                Logger.getInstance().error("Failed to get OSU Info");
                throw new OtaException(
                        false, 6, "Error reading Euicc version number");
            }
            String derFileFolderPath = context.getFilesDir().getAbsolutePath()
                    + "/" + settings.getDerFilesFolderName();

            // check to see if the folder exists
            File targetFolderPointer = new File (derFileFolderPath);

            if (!targetFolderPointer.exists()) {
                //The file folder does not exist, we will create one for it.
                if (!targetFolderPointer.mkdirs()) {
                    String msg = "Failed to create a folder under data partition";
                    Logger.getInstance().error(msg);
                    throw new OtaException(
                            false, 11,msg);
                }
            }

            //We check for the der files under the app location
            String derFileLocation = settings.getAppLocation() + settings.getDerFilesFolderName();

            // The source path joins the app location and the folder name with no separator, so the
            // configured app location must end with one.
            File derFileLocationPointer = new File(derFileLocation);
            if(!derFileLocationPointer.exists()){
                String msg = "Der File Folder not found";
                Logger.getInstance().error(msg);
                throw new FileNotFoundException(msg);
            }

            String[] derFileList = derFileLocationPointer.list();
            // File.list returns null when the path is not a directory or cannot be read. An empty
            // directory instead yields an empty array and ends in the no-match return below.
            if(derFileList ==null){
                String msg = "Der File Folder is empty";
                Logger.getInstance().error(msg);
                throw new FileNotFoundException(msg);

            }
            String pattern = osuInfo.pattern;

            List<String> matchedFiles = new ArrayList<>();

            for (int i = 0; i < derFileList.length; i++) {
                Logger.getInstance().debug("FileName:" +derFileList[i]);
                if(derFileList[i].startsWith(pattern)){
                    Logger.getInstance().debug("Matched  FileName:" +derFileList[i]);
                    matchedFiles.add(derFileList[i]);

                }
            }
            Logger.getInstance().debug("Matched files count  : "+matchedFiles.size());
            // An empty result tells runOtaAttempt there is nothing to apply. Otherwise the reverse
            // string sort picks the lexicographically greatest name: from AB_01.der and AB_02.der,
            // AB_02.der is used.
            if(matchedFiles.size()==0){
                Logger.getInstance().info("No File matched for "+pattern);
                return "";
            }
            //sort in non-ascending order and take the first
            Collections.sort(matchedFiles, Collections.reverseOrder());

            //take first file as der file
            String derFilePathFromSource = derFileLocation + "/" + matchedFiles.get(0);
            Logger.getInstance().info("Found File at : "+derFilePathFromSource);
            String derFilePathFromTargetFolder =  derFileFolderPath + "/" + matchedFiles.get(0);
            File targetFile = new File(derFilePathFromTargetFolder);
            // An existing copy in the target folder is reused as is, with no comparison to the
            // source. Copying only when the target is absent also keeps Files.copy from failing on
            // an existing file.
            if(!targetFile.exists()){
                Logger.getInstance().info(String.format("Copy the der file from %s to %s",
                        derFilePathFromSource,
                        derFilePathFromTargetFolder));
                Files.copy(Paths.get(derFilePathFromSource), Paths.get(derFilePathFromTargetFolder));
                return derFilePathFromTargetFolder;

            }else{
                Logger.getInstance().info("Found File at : "+derFilePathFromTargetFolder);
                return derFilePathFromTargetFolder;
            }

        } catch (FileNotFoundException fe) {
            // Passed through unchanged so that runOtaAttempt can treat a missing DER folder as
            // NOT_NEEDED rather than as an error.
            throw fe;
        }catch(Exception e) {
            throw new OtaException(false, 11, e.getMessage(), e);
        }
    }

    /**
     * Function to query the OsClient for status of the Update
     *
     * @return Status of the update; if true OTA update is needed
     *
     * Do not call this function from Main thread.
     */
    public final boolean isUpdateRequired() throws OtaException {
        // Must run after derFilePath is set. The invalid-DER status throws code 5; any other
        // status apart from the update-required value yields false.
        try {
            // initialize the osu agent.
            osuClient = OsuAgent.getInstance(this.context, null);

            // Call the osuClient with path for the DerFile
            String status = osuClient.getStatus(derFilePath).status;

            Logger.getInstance().info("OSU Status: %s", status);

            if (FileSearchResult.OSU_STATUS.INVALID_DER_FILE.value.equals(status)) {
                throw new OtaException(false, 5,
                        "OSU SecGetOsuStatus: Invalid DER File");
            }

            return FileSearchResult.OSU_STATUS.UPDATE_REQUIRED.value.equals(status);
        } catch (OtaException otaException) {
            // Rethrown as is so the generic handler below does not rewrap it with code 1. Agent
            // errors become code 23.
            throw otaException;
        } catch (OsuException otaException) {
            throw new OtaException(false, 23,
                    "Failed to call OSU API", otaException);
        } catch (Exception e) {
            throw new OtaException(false, 1, e.getMessage(), e);
        }
    }


    public final OtaUpdater.OtaResult runOtaAttempt(final int attempt, long id) {
        Logger.getInstance().info("OTA attempt #: " + attempt);

        int otaAttemptState = 1; // 0 for success, 1 as default, otherwise the error code.
        boolean rebootRequired = false;

        // Retries recurse with attempt + 1. With a maximum retry count of 3, attempts 1 to 3 run,
        // and the call for attempt 4 returns FAILED before the try, so it logs nothing.
        if (attempt > settings.getOtaMaxRetryCount()) {
            return OtaUpdater.OtaResult.FAILED;
        }

        final long startTime = SystemClock.elapsedRealtime();
        long finishTimeMs = -1;

        try {
            // Only FileNotFoundException and OtaException are caught, so this
            // IllegalStateException leaves runOtaAttempt after the finally block logs state 2.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                otaAttemptState = 2;
                rebootRequired = true;
                setProgress(2);
                throw new IllegalStateException("Cannot update eSIM OS in main thread");
            }

            // The order matters: the version pattern selects the DER file, and both the agent
            // status check and the start read derFilePath.
            initOsuInfo();
            derFilePath = prepareDerFile();
            if (derFilePath.isEmpty()) {
                Logger.getInstance().info("Update not needed (no matched DER file)");
                setProgress(4);
                return OtaUpdater.OtaResult.NOT_NEEDED;

            } else if (!isUpdateRequired()) {
                Logger.getInstance().info("Update not needed (result of OSU get status)");
                setProgress(4);
                return OtaUpdater.OtaResult.NOT_NEEDED;
            } else {
                // SUCCESS here only means the OSU run has started. startOsu returns once the agent
                // accepts it, and the outcome comes to the callback.
                setProgress(1);
                startOsu();

                // OSU handling is finished.
                osuChecked = false;
                otaAttemptState = 0;

            }
        } catch (FileNotFoundException filenotfoundException) {
            // File not found exception during prepareDerFile from the der file folder, exit.
            return OtaUpdater.OtaResult.NOT_NEEDED;
        } catch (OtaException e) {
            // An exception with retryable set ends the run with FAILED, and any other error leads
            // to another full attempt. Unless the version read itself failed, osuChecked stays
            // set, so the retry reuses the cached osuInfo.
            Logger.getInstance()
                    .errorWithThrowable(e, "Error code: %d, rebootRequired = %b", e.errorCode,
                            e.retryable);
            otaAttemptState = e.errorCode;
            rebootRequired = e.retryable;

            if (e.retryable) {
                return OtaUpdater.OtaResult.FAILED;
            }

            // try the next attempt; the logged duration excludes it
            finishTimeMs = SystemClock.elapsedRealtime();
            return runOtaAttempt(attempt + 1, id);
        } finally {
            // Every attempt logs one line. Nested attempts log before the outer ones, and the id
            // passed down from runUpdate ties them together.
            if (finishTimeMs < 0) {
                finishTimeMs = SystemClock.elapsedRealtime();
            }
            final long durationMillis = finishTimeMs - startTime;
            Logger.getInstance()
                    .info("result: %d, durationMillis: %d, id: %d, rebootRequired: %s",
                            otaAttemptState, durationMillis, id, rebootRequired);
        }

        return OtaUpdater.OtaResult.SUCCESS;
    }

    /**
     * Each call writes the value to preferences, then appends a line such as threadId - GMT time -
     * status: 1 to the configured progress log. A failed log write is only reported, since the
     * preference write has already happened.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        // Setting the progress in shared preference.
        PreferenceUtils
                .getPreferences(context)
                .edit()
                .putInt("os_update_progress", this.progress)
                .apply();

        // write the progress to log file.
        String configOtaProgressLogPath = OtaApplication.instance.getOtaConfig().getOtaProgressLogPath();
        String toLog = new StringBuilder("status: ").append(this.progress).toString();
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(LogFileHelper.getLogFile(configOtaProgressLogPath), true))) {
            bw.append(Long.toString(Thread.currentThread().getId()));
            bw.append(" - ");
            bw.append(Calendar.getInstance().getTime().toGMTString());
            bw.append(" - ");
            bw.append(toLog);
            bw.newLine();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.getInstance().error("Failed to log: " + toLog);
        }
    }

    @Override
    public OtaUpdater.OtaResult runUpdate() {
        // The start time doubles as an id shared by every attempt's log line.
        final long id = SystemClock.elapsedRealtime();
        OtaUpdater.OtaResult result = runOtaAttempt(1, id);
        return result;
    }

    public void startOsu() throws OtaException {
        int osuStatus;
        // Uses the osuClient created in isUpdateRequired. Any exception from the call becomes an
        // OtaException with code 1.
        try {
            Logger.getInstance().info("Start executing OSU");
            // Filepath of the DerFile is sent from here,
            // the callback receives the OSU result.
            osuStatus = osuClient.execute(derFilePath, callback);
        } catch (Exception e) {
            throw new OtaException(false, 1, e.getMessage(), e);
        }

        // Only status 0, where the agent accepted the run, returns normally. Every other status
        // becomes an OtaException with code 5, which runOtaAttempt handles.
        switch (osuStatus) {
            case 0:
                Logger.getInstance().info("OSU SecOsuExecute Status: OSU is on going");
                break;
            case 2:
                throw new OtaException(false, 5,
                        "OSU SecOsuExecute Status: Busy");
            case 1:
                throw new OtaException(false, 5,
                        "OSU SecOsuExecute Status: Failed");
            case 3:
                throw new OtaException(false, 5,
                        "OSU SecOsuExecute Status: File not Found");
            case 4:
                throw new OtaException(false, 5,
                        "OSU SecOsuExecute Status: Invalid File");
            default:
                throw new OtaException(false, 5,
                        "OSU SecOsuExecute Status: Unknown Error");
        }
    }

    public void initOsuInfo() throws OtaException {
        // The static lock serializes version reads across threads. A failed read clears osuChecked
        // so the next call tries again; a successful one stops further reads until runOtaAttempt
        // clears the flag after starting OSU.
        synchronized (lock) {
            try {
                if (!osuChecked) {
                    fetchOsVersion();
                }
                osuChecked = true;
            } catch (OtaException e) {
                osuChecked = false;
                throw e;
            }
        }
    }
}
