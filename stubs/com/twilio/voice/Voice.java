/*
 * Stand-in for the voice-call service's SDK (a host service, not rebuilt): a call with a blank access
 * token fails to connect, any other connects. Callbacks come later on the main looper.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Voice {
    /**
     * Here any non-blank token connects unchecked, unlike Twilio, which validates it.
     */
    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        Call call = new Call(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null || accessToken.trim().isEmpty()) {
                listener.onConnectFailure(call, new CallException(20101, "Invalid Access Token"));
            } else {
                listener.onConnected(call);
            }
        });
        return call;
    }
}
