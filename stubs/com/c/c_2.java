/*
 * Stand-in for the picture-source chooser dialog (an outside library): Camera, Gallery and Cancel
 * buttons, each handed to the listener.
 */
package com.c;

import android.app.AlertDialog;
import android.content.Context;

public class c_2 {
    private final Context context;
    private final boolean cancelable;

    private c_2(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    public void b(a_2 listener) {
        new AlertDialog.Builder(context)
                .setTitle("Medical image")
                .setPositiveButton("Camera", (dialog, which) -> listener.a())
                .setNeutralButton("Gallery", (dialog, which) -> listener.b())
                .setNegativeButton("Cancel", (dialog, which) -> listener.c())
                .setCancelable(cancelable)
                .show();
    }

    public interface a_2 {
        void a();

        void b();

        void c();
    }

    public static class b_2 {
        private final Context context;
        private boolean cancelable = true;

        public b_2(Context context) {
            this.context = context;
        }

        public b_2 b(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public c_2 l() {
            return new c_2(context, cancelable);
        }
    }
}
