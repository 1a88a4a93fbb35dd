/*
 * Shared setup for the Robolectric tests. Once per run it starts the backend server and a
 * GreenMail SMTP server, then points the app's settings at them through system properties. Its
 * helpers pump the main looper, read the latest dialog, and log in through the real LoginActivity.
 * Tests use logIn or mainAs to reach MainActivity with the server's data, then drive the views by
 * clicking.
 */
package com.jalvilio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvilio.activity.LoginActivity;
import com.jalvilio.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static Backend backend;
    protected static GreenMail mail;

    /** Starts the stand-in backend and GreenMail (port 0: a free one) and points the app's settings at them. */
    public static void startServers(int backendPort, int smtpPort) throws Exception {
        // Only the first call starts anything; later calls, whatever ports they pass, reuse the
        // servers already running.
        if (backend != null) {
            return;
        }
        if (smtpPort == 0) {
            // Binding port 0 lets the system pick a free port; the socket is closed at once so
            // GreenMail can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                smtpPort = socket.getLocalPort();
            }
        }
        backend = new Backend(backendPort, Paths.get("stubs/backend/data.txt"));
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.setProperty("jalvilio.api", "http://127.0.0.1:" + backend.getPort() + "/");
        System.setProperty("jalvilio.smtp.port", String.valueOf(smtpPort));
    }

    @BeforeClass
    public static void servers() throws Exception {
        startServers(0, 0);
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds. Each round moves the looper's clock 20 ms and sleeps 10 ms of
        // real time so network threads can finish. That bounds the wait at about 10 s of looper
        // time, after which the assertion fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert of the app's (not a progress dialog) and returns its message. */
    protected static String alertMessage() throws InterruptedException {
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void answer(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through LoginActivity; returns the login screen, which started MainActivity. */
    protected static LoginActivity logIn(String mobileNo, String password) throws InterruptedException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtMobile)).setText(mobileNo);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Success finishes the screen and failure shows an alert, so either one ends the wait.
        waitFor(() -> login.isFinishing() || latestDialog() != null);
        return login;
    }

    protected static MainActivity mainAs(String mobileNo, String password) throws InterruptedException {
        ShadowActivity login = shadowOf(logIn(mobileNo, password));
        // Takes the MainActivity intent the login started and clears the queue, so a later check
        // sees only new starts.
        Intent started = login.getNextStartedActivity();
        login.clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }
}
