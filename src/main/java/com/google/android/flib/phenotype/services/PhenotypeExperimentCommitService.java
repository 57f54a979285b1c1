/*
 * Schedules and runs a persisted one-off GCM task that fetches experiment flag configurations
 * through the Phenotype API and commits them in this process and in every registered secondary
 * process. start packs the package name and a full-commit flag into the task extras, and onRunTask
 * reads them back. onCreate builds the GoogleApiClient, onRunTask connects it, and onDestroy
 * disconnects it. Committer writes the configs locally, then blocks until each
 * SecondaryProcessCommitterConnection has pushed them to its process. Only after that does
 * onAllFlagsCommitted broadcast the change; most failures return RESULT_RESCHEDULE so the
 * scheduler retries.
 */
package com.google.android.flib.phenotype.services;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.flib.log.Blog;
import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.android.flib.phenotype.IFlagCommitter;
import com.google.android.flib.taskscheduler.GcmTaskScheduler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.phenotype.Phenotype;
import com.google.android.gms.phenotype.PhenotypeApi;
import com.google.android.gms.phenotype.PhenotypeFlagCommitter;

import app.config.Configurations;
import app.phenotype.flags2.PhenotypeFlags;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhenotypeExperimentCommitService extends GcmTaskService {

  private GoogleApiClient mClient;

  /**
   * Schedules a normal commit by passing false for forceFullUpdate.
   */
  public static void start(Context context, String packageName) {
    start(context, packageName, false);
  }

  /**
   * The extra keys written here must match the keys onRunTask reads; a task built without
   * force_full_commit is treated as a full commit, because onRunTask reads it with a default of
   * true.
   */
  public static void start(Context context, String packageName, boolean forceFullUpdate) {
    Bundle extras = new Bundle();
    extras.putString("mendel_package", packageName);
    extras.putBoolean("force_full_commit", forceFullUpdate);

    OneoffTask.Builder task = new OneoffTask.Builder();
    task.setService(PhenotypeExperimentCommitService.class);
    task.setTag("PhenotypeExpCommitSvc");
    task.setExecutionWindow(PhenotypeFlags.executionWindowStartSecs.get(),
        PhenotypeFlags.executionWindowEndSecs.get());
    task.setRequiredNetwork(Task.NETWORK_STATE_ANY);
    task.setRequiresCharging(false);
    // The fixed tag combined with setUpdateCurrent(true) makes a new start call replace a pending
    // task with the same tag rather than queue a second one.
    task.setUpdateCurrent(true);
    task.setPersisted(true);  // Survive reboots
    task.setExtras(extras);
    GcmTaskScheduler.schedule(context, task.build());
  }

  @Override
  public void onCreate() {
    super.onCreate();

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
    builder.addApi(Phenotype.API);
    // The client is only built here and not connected; onRunTask connects it synchronously on the
    // task's worker thread.
    mClient = builder.build();
  }

  @Override
  public void onDestroy() {
    mClient.disconnect();
    super.onDestroy();
  }

  @Override
  public int onRunTask(TaskParams params) {
    // An empty string stands for "no account" and is passed on unchanged to the snapshot and
    // commit calls.
    String account = "";

    ClientExperimentManager expMgr = ClientExperimentManager.get();
    // Returns RESULT_FAILURE rather than RESULT_RESCHEDULE, so the scheduler does not retry until
    // the manager has been initialised.
    if (expMgr == null) {
      Blog.e("PhenotypeExpCommitSvc", "Can't update experiments - call" +
             " ClientExperimentManager.initForPhenotype in your Application#onCreate().");
      return GcmNetworkManager.RESULT_FAILURE;
    }
    Account accountObject = expMgr.getAccount();
    if (accountObject != null) {
      account = accountObject.name;
    }

    long googleApiClientTimeout = PhenotypeFlags.googleApiClientTimeoutMillis.get();

    // Blocks for at most the flag-configured timeout; the same timeout also bounds the snapshot
    // await below.
    ConnectionResult connectionResult =
        mClient.blockingConnect(googleApiClientTimeout, TimeUnit.MILLISECONDS);

    // Besides logging, this catch turns any RuntimeException into a reschedule, including the
    // IllegalStateException thrown when a secondary committer service cannot be bound.
    try {
      if (!connectionResult.isSuccess()) {
        Blog.e("PhenotypeExpCommitSvc",
            "Failed to connect to GmsCore, connect result = %s", connectionResult);
        return GcmNetworkManager.RESULT_RESCHEDULE;
      }

      String packageName = params.getExtras().getString("mendel_package");

      // When requested, fetch a full configuration snapshot before committing.
      if (params.getExtras().getBoolean("force_full_commit", true)) {
        Blog.i("PhenotypeExpCommitSvc", "Forcing full experiment update");

        // Only the status of the snapshot call is checked here; a failed status reschedules the
        // task before any commit is attempted.
        PendingResult<PhenotypeApi.ConfigurationsResult> getSnapshotResult =
            Phenotype.PhenotypeApi.getConfigurationSnapshot(mClient, packageName, account);
        Status getSnapshotStatus =
            getSnapshotResult.await(googleApiClientTimeout, TimeUnit.MILLISECONDS).getStatus();
        if (!getSnapshotStatus.isSuccess()) {
          Blog.w("PhenotypeExpCommitSvc",
              "getSnapshotResult call failed, status = %s", getSnapshotStatus);
          return GcmNetworkManager.RESULT_RESCHEDULE;
        }
      }

      // Returns false either when the base commit reports failure or when any secondary process
      // failed to commit.
      if (!Committer.commitForUserInAllProcesses(
          this, mClient, packageName, expMgr.getBaseSharedPreferences(), account)) {
        Blog.e("PhenotypeExpCommitSvc", "commitForUser returned false");
        return GcmNetworkManager.RESULT_RESCHEDULE;
      }
      Blog.i("PhenotypeExpCommitSvc",
          "Successfully committed experiments for user %s",
          Blog.pii(account, PhenotypeFlags.enableSensitiveLogging.get()));

      // Runs only after local and secondary commits have all succeeded, so listeners are never
      // told about a partial commit.
      onAllFlagsCommitted();
    } catch (RuntimeException e) {
      Blog.e("PhenotypeExpCommitSvc", e, "Exception while committing experiments");
      return GcmNetworkManager.RESULT_RESCHEDULE;
    }

    return GcmNetworkManager.RESULT_SUCCESS;
  }

  /**
   * Sends the experiments-changed broadcast, then binds each secondary committer service just long
   * enough to call onAllProcessesCommitted. It does not wait for these calls to finish.
   */
  private void onAllFlagsCommitted() {
    ClientExperimentManager.get().sendExperimentsChangedBroadcast();

    // Notify committer services in this app who are listening for commit
    // events.
    ClientExperimentManager.SecondaryProcessInfo[] secondaryProcesses =
        ClientExperimentManager.get().getSecondaryProcesses();
    // If we run in a single process, we're done.
    if (secondaryProcesses.length <= 0) {
      return;
    }

    // Notify secondary processes, unbinding once each has been notified
    for (ClientExperimentManager.SecondaryProcessInfo process : secondaryProcesses) {
      Intent bindIntent = new Intent(this, process.committerClazz);
      // Each anonymous connection unbinds itself in finally, so every binding lasts for a single
      // notification call whether or not it succeeds.
      if (!bindService(bindIntent, new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          try {
            IFlagCommitter.Stub.asInterface(service).onAllProcessesCommitted();
          } catch (RemoteException e) {
            Blog.e("PhenotypeExpCommitSvc",
                "Failed to notify secondary process in: %s", name);
          } finally {
            unbindService(this);
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Do nothing
        }
      }, Context.BIND_AUTO_CREATE)) {
        // This propagates to onRunTask's catch and reschedules the task, even though the flags are
        // already committed at this point.
        throw new IllegalStateException(process.committerClazz + " is not a valid service.");
      }
    }
  }

  /**
   * Hooks into the base class's commit flow by overriding handleConfigurations to also fan the
   * configs out to secondary processes.
   */
  private static class Committer extends PhenotypeFlagCommitter {
    static boolean commitForUserInAllProcesses(
        Context context, GoogleApiClient client,
        String packageName, SharedPreferences prefs, String account) {
      try {
        // SecondaryProcessCommitFailedException is unchecked, so it can pass out through the base
        // class's commitForUser; here it becomes a false result.
        return new Committer(context, client, packageName, prefs).commitForUser(account);
      } catch (SecondaryProcessCommitFailedException e) {
        return false;
      }
    }

    private static class SecondaryProcessCommitFailedException extends RuntimeException {
    }

    private final Context mContext;
    private final SharedPreferences mPrefs;

    Committer(Context context, GoogleApiClient client,
        String packageName, SharedPreferences prefs) {
      super(client, packageName);
      mContext = context;
      mPrefs = prefs;
    }

    @Override
    protected void handleConfigurations(Configurations configurations)
        throws SecondaryProcessCommitFailedException {
      // A null payload is logged and ignored, so nothing is written in any process.
      if (configurations == null || configurations.configs == null) {
        Blog.e("PhenotypeExpCommitSvc", "Received null config in handleConfigurations, " +
            "doing nothing");
        return;
      }

      // Commit in this process
      writeToSharedPrefs(mPrefs, configurations.configs);
      // The configuration label is stored as the server token alongside the written flags.
      ClientExperimentManager.get().setServerToken(configurations.label);

      ClientExperimentManager.SecondaryProcessInfo[] secondaryProcesses =
          ClientExperimentManager.get().getSecondaryProcesses();
      // If we run in a single process, we're done.
      if (secondaryProcesses.length <= 0) {
        return;
      }

      // The count equals the number of secondary processes, and each connection counts down
      // exactly once. For example, three processes give a count of 3, and await returns only after
      // all three have attempted their commit.
      CountDownLatch latch = new CountDownLatch(secondaryProcesses.length);
      AtomicBoolean hasFailure = new AtomicBoolean(false);
      // The remote commit calls run on this dedicated thread. The callbacks from bindService
      // arrive on the main thread, while the current thread sits blocked in latch.await.
      HandlerThread thread = new HandlerThread("phenotype-updater");
      thread.start();
      Handler h = new Handler(thread.getLooper());

      // Bind to each secondary process and commit there
      for (ClientExperimentManager.SecondaryProcessInfo process : secondaryProcesses) {
        Intent bindIntent = new Intent(mContext, process.committerClazz);
        SecondaryProcessCommitterConnection conn =
            new SecondaryProcessCommitterConnection(mContext, h, configurations,
                latch, hasFailure);
        if (!mContext.bindService(bindIntent, conn, Context.BIND_AUTO_CREATE)) {
          // Quits the handler thread before throwing, so the exception path does not leave it
          // running.
          thread.quit();
          throw new IllegalStateException(process.committerClazz + " is not a valid service.");
        }
      }

      try {
        latch.await();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before converting the interruption into a commit failure.
        Thread.currentThread().interrupt();
        Blog.w("PhenotypeExpCommitSvc", "Interrupted while waiting for secondary processes");
        throw new SecondaryProcessCommitFailedException();
      } finally {
        // Don't leak the thread used for updating secondary processes.
        thread.quit();
      }

      // A single failed process fails the whole commit, which makes onRunTask reschedule.
      if (hasFailure.get()) {
        Blog.e("PhenotypeExpCommitSvc", "Could not commit to all secondary processes");
        throw new SecondaryProcessCommitFailedException();
      }
    }
  }

  /**
   * Pushes one Configurations object to one bound secondary committer, and reports the outcome
   * through the shared failure flag and latch.
   */
  private static class SecondaryProcessCommitterConnection implements ServiceConnection {
    private final Context mContext;
    private final Handler mHandler;
    private final Configurations mConfigs;
    private final CountDownLatch mLatch;
    private final AtomicBoolean mHasFailure;

    SecondaryProcessCommitterConnection(Context context, Handler handler,
        Configurations configs, CountDownLatch latch, AtomicBoolean hasFailure) {
      mContext = context;
      mHandler = handler;
      mConfigs = configs;
      mLatch = latch;
      mHasFailure = hasFailure;
    }
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // The commit is posted to the handler thread instead of being run in the callback.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            IFlagCommitter.Stub.asInterface(service).commit(mConfigs);
          } catch (RemoteException e) {
            Blog.e("PhenotypeExpCommitSvc",
                "Failed to commit to secondary process in: %s", name);
            mHasFailure.set(true);
          } finally {
            // Unbinding and counting down happen in finally, so the latch still reaches zero when
            // the remote call fails.
            mContext.unbindService(SecondaryProcessCommitterConnection.this);
            mLatch.countDown();
          }
        }
      });
    }

    /**
     * A disconnect neither counts down the latch nor marks a failure.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Do nothing
    }
  }
}
