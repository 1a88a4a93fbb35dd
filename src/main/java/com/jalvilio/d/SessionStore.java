/*
 * Holds a context for two helpers: a connectivity check, and a single "Please wait…" progress
 * dialog that is shown and dismissed through the progress field.
 */
package com.jalvilio.d;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SessionStore {
    private final Context context;
    private ProgressDialog progress;

    public SessionStore(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // When there is no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public void showProgress() {
        // The dialog is not cancelable; only hideProgress removes it.
        progress = ProgressDialog.show(context, null, "Please wait…", true, false);
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /** The app's own folder of that name on external storage. */
    public String getStoragePath(Context context, String directory) {
        // This uses the context passed in, not the stored one.
        return context.getExternalFilesDir(directory).getAbsolutePath();
    }
}
