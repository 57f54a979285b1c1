/*
 * Base for the app's activities: on each start it asks for the notification permission if it is
 * missing, lets subclasses swap the fragment shown in one container, and ignores alert dialog
 * dismissals unless a subclass overrides the hook.
 */
package com.google.euiccpixel.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.euiccpixel.R;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ui.dialog.AlertDialogFragment;

public abstract class BaseActivity extends Activity implements AlertDialogFragment.OnDismissListener {
    @Override
    public void onStart() {
        super.onStart();
        // This runs on every onStart, so the permission request is made again each time the
        // activity becomes visible while the permission is still denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            OtaLog.get().d("notification permission is not granted");
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        } else {
            OtaLog.get().d("notification permission is granted");
        }
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is tagged with its simple class name so it can be found by tag later; the
        // transaction is not added to the back stack.
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    /**
     * Empty by default, so subclasses override it only when they need dialog dismissals.
     */
    @Override
    public void onDismiss(int requestCode) {}
}
