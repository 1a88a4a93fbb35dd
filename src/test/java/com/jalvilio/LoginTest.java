/*
 * Checks login and logout end to end against the servers from AppTestBase: what a successful login
 * saves and opens, that a refused login saves nothing, that blank fields are caught before any
 * request, and what logout clears and restarts.
 */
package com.jalvilio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.jalvilio.activity.LoginActivity;
import com.jalvilio.activity.MainActivity;
import com.jalvilio.d.Prefs;
import com.quickblox.videochat.webrtc.s;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {
    /**
     * Built on the application context, this reads the same preferences file the activities write.
     */
    private final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    @Test
    public void loginStoresTheWorkerAndOpensMain() throws Exception {
        LoginActivity login = logIn("5550101", "secret1");

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Only the token's length is checked, because its value comes from the server.
        assertEquals(36, prefs.getString("auth_token").length());
        // The id is stored as text, so 11 becomes "11", while getUser reads it back as a number.
        assertEquals("11", prefs.getString("userId"));
        assertEquals("Ann", prefs.getString("first_name"));
        assertEquals("Lee", prefs.getString("last_name"));
        assertEquals("5550101", prefs.getString("mobile_no"));
        assertEquals(11, prefs.getUser().getId());
        assertEquals(11, s.a(login).getCurrentUser().getId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        LoginActivity login = logIn("5550101", "wrong");

        assertEquals("Invalid mobile number or password", alertMessage());
        assertFalse(login.isFinishing());
        // A status other than 1 returns before any value is written.
        assertNull(prefs.getString("auth_token"));
        assertFalse(prefs.hasUser());
    }

    @Test
    public void blankFieldsAreRejectedInPlace() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText mobile = login.findViewById(R.id.edtMobile);
        EditText password = login.findViewById(R.id.edtPassword);
        login.findViewById(R.id.btnLogin).performClick();
        // The password check is never reached while the mobile field is empty.
        assertEquals("Please Enter Mobile No", mobile.getError().toString());

        mobile.setText("5550101");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please Enter Password", password.getError().toString());
        // No dialog appears, because both checks return before any request is made.
        assertNull(latestDialog());
    }

    @Test
    public void logoutSignsOutClearsPrefsAndRestartsLogin() throws Exception {
        MainActivity main = mainAs("5550101", "secret1");

        main.findViewById(R.id.tvLogout).performClick();

        assertNull(s.a(main).getCurrentUser());
        assertNull(prefs.getString("auth_token"));
        assertFalse(prefs.hasUser());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Only these two flags are compared, with any others the intent carries masked out;
        // together they open login in a fresh task with the old screens removed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(main.isFinishing());
    }
}
