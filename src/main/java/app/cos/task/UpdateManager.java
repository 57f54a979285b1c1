/*
 * Drives a script-based update of a secure element's COS through a COSTask held in shared fields.
 * The constructor picks a logger and an optional context configuration from a parameter map.
 * initialize builds the task, loads the script file, binds the channel and reads the platform id.
 * isUpdateAvailable then reads the COS version into version, which doUpdate needs before it will
 * run scripts one version at a time. release drops the task and resets the state. Each of these
 * steps that starts the SE media stops it again in a finally block, so media is only active during
 * a call.
 */
package app.cos.task;

import android.content.Context;

import app.common.VersionParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UpdateManager {
    /**
     * Set by the constructor to the Logger passed in params, or to a new LogcatLogger otherwise.
     */
    public Logger log = null;
    public UpdateTask task = null;
    /**
     * -1 means the COS version is not known yet; doUpdate returns -1 without touching the SE while
     * it holds this value.
     */
    public int version = -1;
    public String currentVersion = null;
    public boolean updateAvailable = false;
    /**
     * Holds a copy of the constructor map, so later changes to the caller's map are not seen here.
     */
    public Map<String, Object> params = new HashMap<>();
    /**
     * Null unless the constructor received an Integer under COS_UPDATE_MANAGER_SECONTEXT_CONFIG;
     * it is passed to the task only when set.
     */
    public Integer seContextConfig = null;

    /**
     * Needs all three arguments and no existing task; to initialize again, call release first. On
     * any failure the task is released and cleared, and the exception is rethrown as an
     * UpdateException.
     */
    public void initialize(Context context, File script, SeChannel channel) throws UpdateException {
        ((LogcatLogger) this.log).log(4, "TalvaToManager::initialize()");
        if (context == null || script == null || channel == null) {
            throw new UpdateException("Invalid parameter !");
        } else if (this.task != null) {
            throw new UpdateException("TalvaToManagerTask already initialized !");
        } else {
            // Clears results of any earlier run, so a failed initialize leaves no stale version or
            // platform id behind.
            this.version = -1;
            this.currentVersion = null;
            boolean mediaStarted = false;
            this.updateAvailable = false;
            try {
                this.task = new COSTask(this.log);
                if (this.seContextConfig != null) {
                    COSTask cosTask = (COSTask) this.task;
                    ((LogcatLogger) cosTask.log).log(4, "COSTask::setSEContextConfiguration()");
                    cosTask.seContextConfig = this.seContextConfig.intValue();
                }
                ((COSTask) this.task).loadFenbezaFile(script);
                ((COSTask) this.task).initSEContext(channel);
                // The media must be running to read the platform id; a false result is turned into
                // an exception so the catch block below cleans up.
                mediaStarted = ((COSTask) this.task).startSEMedia();
                if (!mediaStarted) {
                    throw new UpdateException("startSEMedia() return false => unable to communicate with SE");
                }
                // isUpdateAvailable uses this id to choose scripts, and it reports no update while
                // the id is null.
                this.currentVersion = ((COSTask) this.task).readCOSPlatformId();
            } catch (Exception e) {
                if (this.task != null) {
                    if (mediaStarted) {
                        ((COSTask) this.task).stopSEMedia();
                        // Clearing the flag keeps the finally block from stopping the media a
                        // second time.
                        mediaStarted = false;
                    }
                    try {
                        ((COSTask) this.task).releaseSEContext();
                    } catch (Exception e2) {
                        ((LogcatLogger) this.log).log(5, "Exception detected : " + e2.getMessage());
                    }
                }
                // Clearing the task lets a later initialize go ahead instead of failing with
                // "already initialized".
                this.task = null;
                // UpdateExceptions raised above are rethrown unchanged; anything else is wrapped,
                // with the original kept as the cause.
                if (e instanceof UpdateException) {
                    throw ((UpdateException) e);
                }
                throw new UpdateException("Unable to initialize TalvaTo component", e);
            } finally {
                // On success the media is stopped but the task is kept for the later calls.
                if (mediaStarted && this.task != null) {
                    ((COSTask) this.task).stopSEMedia();
                }
            }
        }
    }

    /**
     * Returns 1 when scripts ran until none was left for the reached version, 0 when no script
     * exists for the starting version, and -1 when the manager is not ready, a step fails or a
     * version check fails. Example: version 3 with scripts for 3 and 4 runs both, reaches 5, finds
     * no script and returns 1.
     */
    public int doUpdate() {
        ((LogcatLogger) this.log).log(4, "TalvaToManager::doUpdate()");
        boolean mediaStarted = false;
        int ret = -1;
        try {
            // Without a successful isUpdateAvailable call, version is still -1 and nothing runs.
            if (this.task != null && this.version != -1) {
                if (!((COSTask) this.task).isScriptAvailableForCOSVersion(this.version)) {
                    ret = 0;
                } else {
                    mediaStarted = ((COSTask) this.task).startSEMedia();
                    if (!mediaStarted) {
                        throw new UpdateException("startSEMedia() return false => unable to communicate with SE");
                    }
                    // Each script moves the COS one version up; stop when no script is left for the reached version.
                    while (true) {
                        ((COSTask) this.task).executeScript(this.version);
                        ((LogcatLogger) this.log).log(4, "Read COSVersion (after script execution) ...");
                        String COSVersion = ((COSTask) this.task).readCOSVersion();
                        ((LogcatLogger) this.log).log(4, "COSVersion : " + COSVersion);
                        // If the script for 3 leaves the card reporting anything but 4, the loop
                        // stops with ret still -1. Versions reached by earlier scripts stay in
                        // this.version.
                        if (VersionParser.parse(COSVersion) != this.version + 1) {
                            ((LogcatLogger) this.log).log(5, "Incorrect COSVersion after script execution !");
                            break;
                        }
                        this.version++;
                        if (!((COSTask) this.task).isScriptAvailableForCOSVersion(this.version)) {
                            ret = 1;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged; the caller sees them as a return of -1.
            if (e instanceof UpdateException) {
                ((LogcatLogger) this.log).log(5, "TalvaToManagerException detected : " + e.getMessage());
            } else {
                ((LogcatLogger) this.log).log(5, "Exception detected : " + e.getMessage());
            }
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike; the flag is true only if startSEMedia succeeded.
            if (mediaStarted && this.task != null) {
                ((COSTask) this.task).stopSEMedia();
            }
        }
        ((LogcatLogger) this.log).log(4, "TalvaToManager::doUpdate() return " + ret);
        return ret;
    }

    /**
     * Throws only when no task exists. Other failures are logged and give false. On success it
     * stores the parsed COS version that doUpdate starts from.
     */
    public boolean isUpdateAvailable() throws UpdateException {
        ((LogcatLogger) this.log).log(4, "TalvaToManager::isUpdateAvailable()");
        boolean mediaStarted = false;
        // Reset first, so any failure below returns false rather than an earlier result.
        this.updateAvailable = false;
        UpdateTask currentTask = this.task;
        if (currentTask == null) {
            throw new UpdateException("TalvaToManagerTask not initialized !");
        }
        try {
            // The SE is only accessed when the loaded file has scripts for the platform id read
            // during initialize.
            if (this.currentVersion != null && ((COSTask) currentTask).generateScriptListForPlatformId(this.currentVersion)) {
                ((LogcatLogger) this.log).log(4, "TalvaTo file contains one or more script(s) for this platform");
                mediaStarted = ((COSTask) this.task).startSEMedia();
                if (!mediaStarted) {
                    throw new UpdateException("startSEMedia() return false => unable to communicate with SE");
                }
                ((LogcatLogger) this.log).log(4, "Read COSVersion ...");
                String COSVersion = ((COSTask) this.task).readCOSVersion();
                ((LogcatLogger) this.log).log(4, "COSVersion : " + COSVersion);
                // Stored even when no script matches; doUpdate then returns 0 for this version.
                this.version = VersionParser.parse(COSVersion);
                if (((COSTask) this.task).isScriptAvailableForCOSVersion(this.version)) {
                    this.updateAvailable = true;
                }
            }
        } catch (Exception e) {
            if (e instanceof UpdateException) {
                ((LogcatLogger) this.log).log(5, "TalvaToManagerException detected : " + e.getMessage());
            } else {
                ((LogcatLogger) this.log).log(5, "Exception detected : " + e.getMessage());
            }
            e.printStackTrace();
        } finally {
            if (mediaStarted && this.task != null) {
                ((COSTask) this.task).stopSEMedia();
            }
        }
        ((LogcatLogger) this.log).log(4, "TalvaToManager::isUpdateAvailable() return " + this.updateAvailable);
        return this.updateAvailable;
    }

    /**
     * It can be called when no task exists; it then only resets the fields.
     */
    public void release() {
        ((LogcatLogger) this.log).log(4, "TalvaToManager::release()");
        if (this.task != null) {
            try {
                ((COSTask) this.task).releaseSEContext();
            } catch (Exception e) {
                e.printStackTrace();
                ((LogcatLogger) this.log).log(5, "Exception detected : " + e.getMessage());
            } finally {
                // The task is cleared even if releasing the context throws, so initialize can run
                // again.
                this.task = null;
            }
        }
        this.version = -1;
        this.currentVersion = null;
        this.updateAvailable = false;
    }

    /**
     * A null map is accepted and behaves like an empty one.
     */
    public UpdateManager(Map<String, Object> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        if (this.params != null && this.params.containsKey("COS_UPDATE_MANAGER_LOG")) {
            Object param = this.params.get("COS_UPDATE_MANAGER_LOG");
            // A missing, null or non-Logger value is ignored and the LogcatLogger fallback below
            // is used.
            if (!(param == null || !(param instanceof Logger))) {
                this.log = (Logger) param;
            }
        }
        if (this.log == null) {
            this.log = new LogcatLogger();
        }
        if (this.log == null) {
            throw new NullPointerException("TalvaToManager -> Unable to initialize Log component");
        }
        ((LogcatLogger) this.log).log(2, "TalvaToManager::TalvaToManager(...)");
        if (this.params != null && this.params.containsKey("COS_UPDATE_MANAGER_SECONTEXT_CONFIG")) {
            // A value of any other type is logged as invalid, and seContextConfig stays null.
            if (this.params.get("COS_UPDATE_MANAGER_SECONTEXT_CONFIG") instanceof Integer) {
                this.seContextConfig = (Integer) this.params.get("COS_UPDATE_MANAGER_SECONTEXT_CONFIG");
                ((LogcatLogger) this.log).log(2, "Param[COS_UPDATE_MANAGER_SECONTEXT_CONFIG]=" + this.seContextConfig);
            } else {
                ((LogcatLogger) this.log).log(2, "Param[COS_UPDATE_MANAGER_SECONTEXT_CONFIG] is invalid");
            }
        }
        // These lines only write fixed library details to the log, and any exception from logging
        // them is caught here.
        try {
            ((LogcatLogger) this.log).log(4, "TalvaToManager Library information : ");
            ((LogcatLogger) this.log).log(4, "* Version : 0.7.1");
            ((LogcatLogger) this.log).log(4, "* Version code : 1");
            ((LogcatLogger) this.log).log(4, "* API Version : 1.3");
        } catch (Exception e) {
            ((LogcatLogger) this.log).log(6, "Exception : " + e.getMessage());
            e.printStackTrace();
        }
        try {
            ((LogcatLogger) this.log).log(2, "Component information : ");
            ((LogcatLogger) this.log).log(2, "  * 'GTOSECore' version: 2.1.1.2");
            ((LogcatLogger) this.log).log(2, "  * 'GTOSECoreMedia' version: 2.1.1.2");
            ((LogcatLogger) this.log).log(2, "  * 'GTOSEFenbeza' version: 2.1.1.2");
            ((LogcatLogger) this.log).log(2, "  * 'GTOSEScript' version: 2.1.1.2");
            ((LogcatLogger) this.log).log(2, "  * 'GTOSEScriptExtension' version: 2.1.1.2");
            ((LogcatLogger) this.log).log(2, "  * 'GTOHDLib' version: 1.1.0.6");
        } catch (Exception e2) {
            ((LogcatLogger) this.log).log(6, "Exception : " + e2.getMessage());
            e2.printStackTrace();
        }
    }
}
