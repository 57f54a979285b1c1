/*
 * Base for screens that host fragments in one container and listen for alert dialog dismissals,
 * with an empty handler. On each start it finishes the activity unless the build is a debug build.
 * Otherwise it checks the notification posting permission and requests it when it is not granted.
 */
package ota.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;

import b.a.a.m;

import b.e.b.a_2;

import app.device.DeviceSupport;
import app.ota.dialog.AlertDialogFragment;
import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.R;

public abstract class BaseActivity extends m implements AlertDialogFragment.OnDismissListener {
    @Override
    public void onDismissed(int alertType) {
    }

    /**
     * Replaces whatever fragment sits in the container with the given one, tagged with its simple
     * class name; commit schedules the change rather than running it at once.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
        ft.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This check runs before the permission step, and the return keeps a non-debug launch from
        // requesting anything.
        if (!DeviceSupport.isDebugBuild()) {
            EuiccPixelLogger.getInstance().error("The activity can only be launched in dev or eng build");
            finish();
            return;
        }

        int postPermission = a_2.a(this, Manifest.permission.POST_NOTIFICATIONS);
        if (postPermission != PackageManager.PERMISSION_GRANTED) {
            EuiccPixelLogger.getInstance().debug("notification permission is not granted");
            // Requesting notification permission
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        } else {
            EuiccPixelLogger.getInstance().debug("notification permission is granted");
        }
    }
}
