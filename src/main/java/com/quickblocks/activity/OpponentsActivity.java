/*
 * A plain class, not an Android activity; its one static method passes the user to signOut.
 */
package com.quickblocks.activity;

import android.content.Context;

import com.quickblox.videochat.webrtc.User;
import com.quickblox.videochat.webrtc.s;

public class OpponentsActivity {
    /** Signs the user out of the video-chat service. */
    public static void logOut(Context context, User user) {
        s.a(context).signOut(user);
    }
}
