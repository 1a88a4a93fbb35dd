/* Stand-in for a voice call (a host service, not rebuilt); see Voice. */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {
    private final Listener listener;

    Call(Listener listener) {
        this.listener = listener;
    }

    public void disconnect() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDisconnected(this, null));
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException error);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException error);
    }
}
