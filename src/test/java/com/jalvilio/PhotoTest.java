/*
 * Drives MainActivity's picture flow under Robolectric: it opens the picture-source chooser from
 * the medical-image view, presses a button, hands back a camera or gallery result, then checks the
 * dialogs, toasts and intents that follow. The helpers chain together. pickFromGallery signs in,
 * picks a gallery file and leaves the "send to doctor?" question open. askForDoctorCode answers
 * yes and returns the doctor-code request, so each test can feed that request's result back
 * itself. The inherited backend and mail fields let the tests check what the app actually uploaded
 * and mailed.
 */
package com.jalvilio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.jalvilio.activity.DoctorCodeActivity;
import com.jalvilio.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.mail.internet.MimeMultipart;

public class PhotoTest extends AppTestBase {
    /**
     * Arbitrary bytes that are compared after every hop: the stored copy, the mailed attachment
     * and the upload.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4};

    /** Taps a button of the picture-source chooser; returns the intent it started for a result. */
    private static Intent choose(MainActivity main, int button) {
        // The chooser comes back as a platform dialog, so the cast on the next line uses
        // android.app.AlertDialog and not the support class.
        main.findViewById(R.id.tvMedicalImage).performClick();
        ((android.app.AlertDialog) latestDialog()).getButton(button).performClick();
        // The dialog delivers button clicks through a handler message, so the main looper must run
        // before the listener can start anything.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Gives null when the button started nothing, as Cancel does; cancellingGivesNothing
        // relies on this.
        return started == null ? null : started.intent;
    }

    private static MainActivity pickFromGallery() throws Exception {
        MainActivity main = mainAs("5550101", "secret1");
        Intent pick = choose(main, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery result carries a file: Uri to bytes the test controls, so later checks can
        // compare against PHOTO.
        File picked = new File(main.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), PHOTO);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("Do you want to send picture to doctor?", alertMessage());
        return main;
    }

    /** Answers "Yes"; returns the request for a doctor code. */
    private static Intent askForDoctorCode(MainActivity main) {
        // Yes on the send question leads to a started-for-result request for a doctor code.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing the queue makes later getNextStartedActivity calls see only what happens after
        // this request.
        shadowOf(main).clearNextStartedActivities();
        return request;
    }

    @Before
    public void setUp() {
        // FileProvider keeps its path strategies in a static cache keyed by authority; clearing it
        // stops a strategy resolved against an earlier test's directories from being reused.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void cameraPictureAsksToSendIt() throws Exception {
        MainActivity main = mainAs("5550101", "secret1");
        // The Camera button must start a capture whose EXTRA_OUTPUT Uri belongs to the
        // com.jalvilio.provider authority.
        Intent capture = choose(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.jalvilio.provider", output.getAuthority());
        // A camera result has no data intent because the picture goes to the EXTRA_OUTPUT Uri, so
        // null is passed here.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Do you want to send picture to doctor?", alertMessage());
    }

    @Test
    public void noSendsThePictureByEmail() throws Exception {
        MainActivity main = pickFromGallery();
        // No still sends the picture by email: a chooser wraps a send intent that must carry
        // EXTRA_STREAM.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // The first insert into the content resolver names a file in its DATA column; that file
        // must hold exactly the picked bytes.
        assertArrayEquals(PHOTO, Files.readAllBytes(Paths.get(shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA))));
    }

    @Test
    public void yesMailsThePictureAndUploadsItForTheDoctorCode() throws Exception {
        MainActivity main = pickFromGallery();
        // The mailbox and the image map are emptied so that message 0 and the "DRA" entry can only
        // come from this test.
        mail.purgeEmailFromAllMailboxes();
        backend.getImages().clear();
        Intent request = askForDoctorCode(main);
        // No toast appears right after Yes; the "sent" toast only arrives once the background mail
        // send finishes, which waitFor polls for.
        assertNull(ShadowToast.getLatestToast());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Picture sent to doctor", ShadowToast.getTextOfLatestToast());
        MimeMultipart mailed = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
        // The picture is the second body part of the mailed multipart.
        assertArrayEquals(PHOTO, mailed.getBodyPart(1).getInputStream().readAllBytes());

        // The code is typed with surrounding spaces; the upload stored under "DRA" shows they are
        // dropped before the backend sees it.
        DoctorCodeActivity code = Robolectric.buildActivity(DoctorCodeActivity.class, request).setup().get();
        ((EditText) code.findViewById(R.id.edtDoctorCode)).setText(" DRA ");
        code.findViewById(R.id.btnSubmit).performClick();
        // Robolectric does not pass results between activities, so DoctorCodeActivity's result
        // code and intent are handed to MainActivity by hand.
        shadowOf(main).receiveResult(request, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());

        // The wait ends when MainActivity starts something, which is the email chooser after the
        // upload answer.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertArrayEquals(PHOTO, backend.getImages().get("DRA"));
        assertEquals("Photo sent to Dr. Adams", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void doctorCodeErrors() throws Exception {
        MainActivity main = pickFromGallery();
        Intent request = askForDoctorCode(main);

        // A code the backend does not know comes back as a dialog and not as an upload.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("doctor_code", "ZZZ"));
        assertEquals("Invalid doctor code", alertMessage());
        // Dismissing it keeps the invalid-code dialog from staying up under the next cases.
        latestDialog().dismiss();

        // An empty code skips the upload and goes straight to the email chooser.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("doctor_code", ""));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        // A null active network makes the app report no connection before any upload is tried.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("doctor_code", "DRA"));
        assertEquals("No internet connection", alertMessage());
    }

    @Test
    public void cancellingGivesNothing() throws Exception {
        MainActivity main = mainAs("5550101", "secret1");
        assertNull(choose(main, DialogInterface.BUTTON_NEGATIVE));

        // Camera is started and then cancelled; the latest dialog must stay the platform chooser,
        // with no support-library send question shown.
        shadowOf(main).receiveResult(choose(main, DialogInterface.BUTTON_POSITIVE), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(latestDialog() instanceof AlertDialog);
    }

    @Test
    public void callButtonsPhoneTheClinic() {
        // The permission is granted before the activity exists, so a click places the call at once
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Both the call view and the report-injury view must dial the same clinic number.
        for (int button : new int[]{R.id.ivCall, R.id.ivReportInjury}) {
            main.findViewById(button).performClick();
            Intent call = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:+1 555 555 0100", call.getDataString());
        }
    }

    @Test
    public void deniedCallPermissionPhonesNobody() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ivCall).performClick();
        // Without a grant, the click asks for CALL_PHONE instead of calling.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        shadowOf(main).clearNextStartedActivities();
        // Denial must leave nothing started, so the queue was cleared first to make the null check
        // meaningful.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
