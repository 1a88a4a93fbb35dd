/*
 * Drives the calling features of MainActivity against the servers from AppTestBase: an audio call
 * connecting and ending, its error alerts, the speaker toggle, and video calls entered by room id,
 * including the hand-off to CallActivity. Each test logs in through the real login screen, then
 * clicks views and waits on the main looper until the visible state or the backend's records
 * change.
 */
package com.jalvilio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilio.activity.MainActivity;
import com.jalvilio.d.Prefs;
import com.quickblocks.activity.CallActivity;
import com.quickblocks.e.WebRtcSessionManager;
import com.quickblox.videochat.webrtc.s;
import com.quickblox.videochat.webrtc.x;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class CallsTest extends AppTestBase {
    @Before
    public void grant() {
        // With both permissions already granted, PermissionHelper.request runs its callback at
        // once, so no permission dialog interrupts the calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static MainActivity connected(String mobileNo, String password) throws InterruptedException {
        MainActivity main = mainAs(mobileNo, password);
        main.findViewById(R.id.ivAudioCall).performClick();
        // The speaker control appearing marks the call as connected.
        waitFor(() -> shown(main, R.id.ivSpeaker));
        return main;
    }

    @Test
    public void audioCallConnectsAndEnds() throws Exception {
        MainActivity main = connected("5550101", "secret1");
        assertEquals("call established", text(main, R.id.tvCallStatus));
        assertEquals("end call", text(main, R.id.tvCall));
        assertTrue(shown(main, R.id.llVideo));
        assertFalse(shown(main, R.id.llReportClaims));

        // Clears any earlier status for user id 11, the id the login stores, so the wait below
        // sees only the state from this hang-up.
        backend.getCallStatus().remove("11");
        // A second tap on the same control ends the call.
        main.findViewById(R.id.ivAudioCall).performClick();
        waitFor(() -> "DISCONNECTED".equals(backend.getCallStatus().get("11")));
        assertEquals("connect", text(main, R.id.tvCall));
        assertFalse(shown(main, R.id.llVideo));
        assertFalse(shown(main, R.id.ivSpeaker));
        assertTrue(shown(main, R.id.llReportClaims));
    }

    @Test
    public void audioCallErrorsShowTheirAlerts() throws Exception {
        // With no one logged in, the tap brings up a dialog; the test only requires that it goes
        // away without any action from the test.
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.ivAudioCall).performClick();
        Dialog unauthorized = latestDialog();
        waitFor(() -> !unauthorized.isShowing());

        MainActivity refused = mainAs("5550101", "secret1");
        // Overwrites the token saved at login so the server refuses the request.
        new Prefs(refused).putString("auth_token", "stale");
        refused.findViewById(R.id.ivAudioCall).performClick();
        Dialog initializing = latestDialog();
        assertEquals("Invalid auth token", alertMessage());
        // The dialog shown right after the tap must be dismissed once the alert appears.
        assertFalse(initializing.isShowing());

        MainActivity failing = mainAs("5550102", "secret2");
        // Hiding the video control first lets its reappearance mark the end of the attempt, which
        // the test expects to fail with Connect failure for this account.
        failing.findViewById(R.id.tvVideoCall).setVisibility(View.GONE);
        failing.findViewById(R.id.ivAudioCall).performClick();
        waitFor(() -> shown(failing, R.id.tvVideoCall));
        assertEquals("Connect failure", alertMessage());
        assertFalse(shown(failing, R.id.ivSpeaker));
    }

    @Test
    public void speakerToggles() throws Exception {
        MainActivity main = connected("5550101", "secret1");
        AudioManager audio = main.getSystemService(AudioManager.class);
        ImageView speaker = main.findViewById(R.id.ivSpeaker);

        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("speaker on", text(main, R.id.tvSpeaker));
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals(R.drawable.speaker_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("speaker off", text(main, R.id.tvSpeaker));
        assertEquals(R.drawable.speaker_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
    }

    private static Dialog enterRoomId(MainActivity main, int button, String roomId) {
        // The click opens the room id dialog, which stays the latest dialog until something else
        // is shown.
        main.findViewById(button).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edtRoomId)).setText(roomId);
        dialog.findViewById(R.id.btnOk).performClick();
        return dialog;
    }

    @Test
    public void videoCallStartsWithTheVerifiedDoctor() throws Exception {
        MainActivity main = mainAs("5550101", "secret1");
        enterRoomId(main, R.id.ivVideoCall, "1001");
        // On this path the room id entry is followed by an alert that must be confirmed before the
        // call goes on.
        answer(DialogInterface.BUTTON_POSITIVE);
        // A started activity means the call screen was launched.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // The verified room id is kept in preferences under doctor_id.
        assertEquals("1001", new Prefs(main).getString("doctor_id"));
        assertTrue(shown(main, R.id.tvVideoCallStatus));
        assertTrue(main.findViewById(R.id.tvVideoCallStatus).getAnimation() != null);
        assertTrue(shown(main, R.id.btnBack));
        x session = WebRtcSessionManager.getInstance(main).getCurrentSession();
        assertEquals(Collections.singletonList(1001), session.getOpponents());
        // The pushed text names the number used to log in as the caller.
        assertTrue(s.a(main).getPushes().contains("1001: 5550101 is calling you"));

        // Building CallActivity from the intent MainActivity started runs onCreate against the
        // current session, which must be active afterwards and inactive once hung up.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(session.isActive());
        call.findViewById(R.id.ivHangUp).performClick();
        assertFalse(session.isActive());
        assertTrue(call.isFinishing());
    }

    @Test
    public void backHidesTheBanner() throws Exception {
        MainActivity main = mainAs("5550101", "secret1");
        // Entering a room id from the text control shows the banner without any confirmation
        // alert.
        enterRoomId(main, R.id.tvVideoCall, "1002");
        waitFor(() -> shown(main, R.id.btnBack));

        main.findViewById(R.id.btnBack).performClick();
        assertFalse(shown(main, R.id.tvVideoCallStatus));
        assertFalse(shown(main, R.id.btnBack));
    }

    @Test
    public void roomIdErrors() throws Exception {
        MainActivity main = connected("5550101", "secret1");
        // A blank room id, here a single space, is refused in the dialog itself, which stays open
        // with an error on the field.
        Dialog dialog = enterRoomId(main, R.id.ivVideoCall, " ");
        assertEquals("Please Enter Room Id", ((EditText) dialog.findViewById(R.id.edtRoomId)).getError().toString());
        assertTrue(dialog.isShowing());

        // An unknown id gets the server's refusal after confirming; the banner stays hidden, and
        // the audio call already running keeps its speaker control.
        enterRoomId(main, R.id.ivVideoCall, "999");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid room id", alertMessage());
        assertFalse(shown(main, R.id.tvVideoCallStatus));
        assertTrue(shown(main, R.id.ivSpeaker));
    }
}
