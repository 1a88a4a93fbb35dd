/*
 * Reads the value held in WebRtcSessionManager and closes at once if there is none. The
 * is_incoming extra, which is false when missing, decides whether start() is called, so only an
 * outgoing call is started here. Hang-up calls hangUp(), clears the holder so later screens find
 * nothing, and finishes.
 */
package com.quickblocks.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalvilio.R;
import com.quickblocks.e.WebRtcSessionManager;
import com.quickblox.videochat.webrtc.x;

/** Shows the current video session; an outgoing one is started here. Hang-up ends it. */
public class CallActivity extends AppCompatActivity {
    public static void start(Context context, boolean isIncoming) {
        context.startActivity(new Intent(context, CallActivity.class).putExtra("is_incoming", isIncoming));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        WebRtcSessionManager sessionManager = WebRtcSessionManager.getInstance(this);
        x session = sessionManager.getCurrentSession();
        if (session == null) {
            finish();
            return;
        }
        if (!getIntent().getBooleanExtra("is_incoming", false)) {
            session.start();
        }
        ((TextView) findViewById(R.id.tvOpponent)).setText("Video call with doctor " + session.getOpponents());
        findViewById(R.id.ivHangUp).setOnClickListener(v -> {
            session.hangUp();
            // Because the holder is cleared, a CallActivity opened again after this one finishes
            // right away.
            sessionManager.setCurrentSession(null);
            finish();
        });
    }
}
