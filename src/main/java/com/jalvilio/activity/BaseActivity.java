/*
 * Common base for the app's screens. onCreate creates the shared Prefs and PermissionHelper, and
 * the helpers show one progress dialog at a time, alerts and toasts. Subclasses must call
 * super.onCreate before touching prefs, qbUserStore or permissionHelper, because those fields are
 * null until then.
 */
package com.jalvilio.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalvilio.d.PermissionHelper;
import com.jalvilio.d.Prefs;

public abstract class BaseActivity extends AppCompatActivity {
    protected Prefs prefs;
    protected Prefs qbUserStore;
    protected PermissionHelper permissionHelper;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        // Both fields point to the same Prefs object, so login data and the saved video-chat user
        // end up in one preferences file.
        qbUserStore = prefs;
        permissionHelper = new PermissionHelper(this);
    }

    protected void showProgressDialog(int messageId) {
        // Dismissing any earlier dialog first keeps at most one on screen, so a single
        // hideProgressDialog call always clears it.
        hideProgressDialog();
        // The dialog is indeterminate and not cancelable, so the user can't back out of it; only
        // hideProgressDialog removes it.
        progressDialog = ProgressDialog.show(this, null, getString(messageId), true, false);
    }

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** A null negative label leaves the dialog with one button. */
    protected void showAlertDialog(String title, String message, String positive, String negative,
                                   DialogInterface.OnClickListener onPositive,
                                   DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onPositive);
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        builder.show();
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
