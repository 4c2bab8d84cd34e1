/*
 * Adds a new headless fragment, asks for the permissions from it, and on the answer removes the
 * fragment and reports a single boolean. That boolean is true only when at least one result came
 * back and every result is granted. commitNow attaches the fragment before requestPermissions is
 * called on it. The listener is cleared before it is called, so a second result reaching the same
 * fragment is ignored.
 */
package com.brivotro.uniapp.plugin.Utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

/**
 * Asks for run-time permissions through a headless fragment, so the result comes back here
 * without the activity overriding onRequestPermissionsResult.
 */
public class PermissionProvider {
    private static final String TAG = "PermissionProvider";
    /**
     * The fragment checks this code so that results for any other request code are passed over.
     */
    private static final int REQUEST_CODE = 0x5e;

    public static void askPermission(Activity activity, String[] permissions, OnPermissionListener listener) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.listener = listener;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    public interface OnPermissionListener {
        void onResult(boolean granted, String[] permissions);
    }

    public static class PermissionFragment extends Fragment {
        OnPermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || listener == null) return;
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as refused.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            OnPermissionListener callback = listener;
            listener = null;
            // commitAllowingStateLoss lets the removal go through even if the result arrives after
            // the activity has saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(granted, permissions);
        }
    }
}
