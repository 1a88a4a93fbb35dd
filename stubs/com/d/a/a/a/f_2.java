/* Stand-in for the picture picker's result (an outside library): the activity, picture and result code. */
package com.d.a.a.a;

import android.app.Activity;

public class f_2 {
    private final Activity activity;
    private final b_2 picture;
    private final int resultCode;

    public f_2(Activity activity, b_2 picture, int resultCode) {
        this.activity = activity;
        this.picture = picture;
        this.resultCode = resultCode;
    }

    public Activity a() {
        return activity;
    }

    public b_2 b() {
        return picture;
    }

    public int c() {
        return resultCode;
    }
}
