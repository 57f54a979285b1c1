package com.google.euiccpixel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.euiccpixel.R;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.ImageParameters;
import com.google.euiccpixel.ota.OtaNotificationManager;

/**
 * Runs the OTA flow for one image type: consent, then update, then a complete or error screen. The
 * finish result is 0 for done or back, 1 for rejected and 2 from the error screen.
 */
public class OtaActivity extends BaseActivity
    implements BaseFragment.FlowController {
  private String mImageType;
  private String mOwnerId;
  private String mPartNumber;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_single_fragment);

    Intent intent = getIntent();
    // May be null when the extra is absent; the fragments then fall back to the default chip-1
    // image.
    mImageType = intent.getStringExtra("IMAGE_TYPE");
    // Set only by the debug menu; null otherwise.
    mOwnerId = intent.getStringExtra("OWNER_ID");
    mPartNumber = intent.getStringExtra("PART_NUMBER");
    OtaLog.get().i("Starting User confirmation for imageType: " + mImageType);

    // Add the consent screen only on a fresh start. After recreation the fragment manager restores
    // the current screen, and adding it again would restart the flow.
    if (getFragmentManager().findFragmentById(R.id.fragment_container) == null) {
      showUserConsentFragment();
    }
    // Keep the screen on while this activity is showing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onBackPressed() {
    BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
    // Back is ignored while the update screen is showing.
    if (fragment instanceof OtaUpdateFragment) {
        // Don't allow to quit during the update process.
    } else {
        // If the back button is pressed during user confirmation, we consider it to be
        // equivalent to rejection.
        finishWithResult(1);
    }
  }

  @Override
  public void onNext(int requestCode, Bundle output) {
    // A missing "result" reads as 0 and is treated as success.
    int result = output.getInt("result");
    OtaLog.get().i("OTA flow: requestCode = %d, result = %d", requestCode, result);

    switch (result) {
      case 0:
        // Request codes are 1 consent, 2 update, 3 complete, 4 error and 5 or 6 the manual reboot
        // error; each fragment gets its code in showXxx below.
        switch (requestCode) {
          case 1:
            handleOtaUpdateUserConsent(output.getInt("user_choice"));
            break;
          case 2:
            showOtaUpdateCompleteFragment();
            break;
          case 3:
            // go back to previous activity.
            finishWithResult(0);
            break;
          case 4:
          case 5:
          case 6:
            finishWithResult(2);
            break;
        }
        break;
      case 1:
        if (requestCode == 1) {
          finishWithResult(1);
        } else {
          finishWithResult(0);
        }
        break;
      case 2:
        finishWithResult(1);
        break;
      case 3:
        // Only a failure from the update screen (code 2) leads to the error screen.
        if (requestCode == 2) {
          showOtaUpdateErrorFragment();
        } else {
          finishWithResult(0);
        }
        break;
      case 5:
      case 6:
        // The update needs a reboot (5), or a reboot and a retry (6).
        if (requestCode == 2) {
          showOtaUpdateErrorForManualRebootFragment(result);
        } else {
          finishWithResult(0);
        }
        break;
      default:
        finishWithResult(0);
        break;
    }
  }

  private void showUserConsentFragment() {
    replaceFragment(UserConsentFragment.newInstance(1, getImageType()));
  }

  private void showOtaUpdateFragment() {
    replaceFragment(OtaUpdateFragment.newInstance(2,
        new ImageParameters(getImageType(), mOwnerId, mPartNumber)));
  }

  private void showOtaUpdateCompleteFragment() {
    // Dismiss the OTA notification before showing the completion screen.
    OtaNotificationManager.get().cancelOtaNotification();
    replaceFragment(UpdateCompleteFragment.newInstance(3, getImageType()));
  }

  private void showOtaUpdateErrorFragment() {
    // Alongside the error UI will come up, we should also dismiss the notification.
    OtaNotificationManager.get().cancelOtaNotification();
    replaceFragment(OtaUpdateErrorFragment.newInstance(4));
  }

  private void showOtaUpdateErrorForManualRebootFragment(int requestCode) {
    OtaNotificationManager.get().cancelOtaNotification();
    replaceFragment(OtaUpdateErrorForManualRebootFragment.newInstance(requestCode));
  }

  private void handleOtaUpdateUserConsent(int userChoice) {
    // 0 means the user accepted. Any other choice finishes as rejected, like a back press.
    if (userChoice == 0) {
      // We show the notification to indicate OTA is ongoing.
      OtaNotificationManager.get().showOtaNotification();
      showOtaUpdateFragment();
    } else {
      finishWithResult(1);
    }
  }

  private void finishWithResult(int result) {
    setResult(result);

    // Do not show transition.
    finish();
    // Must follow finish() to suppress the exit animation.
    overridePendingTransition(0, 0);
  }

  private String getImageType() {
    return mImageType;
  }
}
