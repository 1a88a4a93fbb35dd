/*
 * Serves as a manual entry point run through JUnit: it starts the backend and mail servers on the
 * ports given by the backend.port and jalvilio.smtp.port system properties (8080 and 3025 by
 * default), builds the login screen and prints its title. It then walks the view tree depth-first
 * and prints each text view's text and hint.
 */
package com.jalvilio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvilio.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppTestBase.startServers(Integer.getInteger("backend.port", 8080), Integer.getInteger("jalvilio.smtp.port", 3025));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        System.out.println("== " + login.getTitle() + " ==");
        print(login.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            // Any TextView prints, including EditText and Button; a null hint prints as "null".
            System.out.println("[" + ((TextView) view).getText() + "] " + ((TextView) view).getHint());
        }
        // The instanceof test in the loop condition makes a plain View end the recursion without a
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
