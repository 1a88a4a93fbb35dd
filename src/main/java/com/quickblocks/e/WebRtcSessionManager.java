/*
 * There is one instance per process, created on first use, and the context argument is ignored.
 * The held value is null until it is set, and it is set back to null when CallActivity hangs up.
 */
package com.quickblocks.e;

import android.content.Context;

import com.quickblox.videochat.webrtc.x;

/** Holds the video session that CallActivity shows. */
public class WebRtcSessionManager {
    private static WebRtcSessionManager instance;
    private x currentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager();
        }
        return instance;
    }

    public x getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(x session) {
        currentSession = session;
    }
}
