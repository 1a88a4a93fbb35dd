/*
 * Stand-in for the picture picker (an outside library): it starts the camera or the gallery for a
 * result through a headless fragment and emits the picture's file, in the app's pictures folder, with
 * the result code.
 */
package com.d.a.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.d.a.a.a.b_2;
import com.d.a.a.a.f_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class a_2 {
    private final FragmentActivity activity;

    private a_2(Activity activity) {
        this.activity = (FragmentActivity) activity;
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    public d_2 a(com.d.a.a.a.d_2 options) {
        return new d_2(activity);
    }

    public static class d_2 {
        private final FragmentActivity activity;

        d_2(FragmentActivity activity) {
            this.activity = activity;
        }

        /** Picks from the gallery. */
        public Observable<f_2> h() {
            return start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null);
        }

        /** Takes a camera picture into a new file. */
        public Observable<f_2> i() {
            File file = newFile(activity);
            Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return start(intent, file);
        }

        private Observable<f_2> start(Intent intent, File file) {
            PickerFragment fragment = new PickerFragment();
            fragment.file = file;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, "picker").commitNow();
            fragment.startActivityForResult(intent, 1);
            return fragment.result;
        }
    }

    static File newFile(Activity activity) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.nanoTime() + ".jpg");
    }

    public static class PickerFragment extends Fragment {
        final AsyncSubject<f_2> result = AsyncSubject.create();
        File file;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Activity activity = getActivity();
            try {
                if (file == null && resultCode == Activity.RESULT_OK) {
                    file = newFile(activity);
                    try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                result.onNext(new f_2(activity, new b_2(file), resultCode));
                result.onComplete();
            } catch (Exception e) {
                result.onError(e);
            }
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
