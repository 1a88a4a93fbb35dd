/*
 * Runs the patient's home screen, which offers four actions: a direct phone call, a Twilio voice
 * call, a QuickBlox video call reached through a verified room id, and a photo flow that sends a
 * picked or captured image to a doctor or by email. Clicks go through onClick, which asks
 * permissionHelper for permissions and then calls the matching flow. The Twilio call lives in
 * activeCall, so the audio button either starts a call or ends the current one. The chosen image
 * lives in photoFile, which the upload, email and mail-task paths all read. A verified room id
 * comes back as a VisibilityEvent, which is only delivered between onStart and onStop.
 */
package com.jalvilio.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.c_2;
import com.d.a.a.a.d_2;
import com.d.a.a.a.f_2;
import com.quickblocks.activity.CallActivity;
import com.quickblocks.activity.OpponentsActivity;
import com.quickblocks.e.PushNotificationSender;
import com.quickblocks.e.WebRtcSessionManager;
import com.quickblox.videochat.webrtc.s;
import com.quickblox.videochat.webrtc.x;
import com.quickblox.videochat.webrtc.z;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.Voice;
import com.jalvilio.R;
import com.jalvilio.a.SendMailTask;
import com.jalvilio.b.BaseResponse;
import com.jalvilio.b.TokenResponse;
import com.jalvilio.d.AppConstants;
import com.jalvilio.d.Logger;
import com.jalvilio.d.PermissionHelper;
import com.jalvilio.d.SessionStore;
import com.jalvilio.d.VisibilityEvent;
import com.jalvilio.webservice.ApiClient;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Implements View.OnClickListener itself, so bindViews registers this activity as the listener for
 * every clickable view and onClick tells them apart by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These view fields stay null until bindViews runs in onCreate, so no click handler or call
     * callback may touch them before then.
     */
    private LinearLayout videoContainer, reportClaimsContainer;
    private TextView callStatusView, callButtonView, videoStatusView;
    private ImageView videoCallView, audioCallView, speakerButton;
    private AudioManager audioManager;
    private TextView speakerLabel, videoCallLabel, medicalImageLabel;
    /**
     * Built in bindViews, then shown each time the user picks a medical image.
     */
    private c_2 imageSourceDialog;
    /**
     * Stays null until bindViews fills in the three theme colours, and both image requests pass it
     * to the picker chain.
     */
    private d_2 styleConfig = null;
    private ImageView takePictureView;
    /**
     * Holds a value from the moment Voice.call returns until endCall or onConnectFailure clears
     * it, so its nullness tells onClick whether to start or end a call.
     */
    private Call activeCall;
    /**
     * Reused for every call, so each new call overwrites the "To" and "callerName" keys and stale
     * values never mix with new ones.
     */
    private HashMap<String, String> callParams = new HashMap<>();
    /**
     * Picked apart from the camera's request code 1, so onActivityResult can tell the doctor-code
     * reply from a capture result.
     */
    private static final int DOCTOR_CODE_REQUEST = 140;

    private ImageView backButton;
    /**
     * Created during field initialisation, before onCreate, but it only reaches the view fields
     * when Twilio calls it, and by then bindViews has run.
     */
    private Call.Listener callListener = createCallListener();
    /**
     * Set only by onPhotoReady, so the upload, email and SendMailTask paths all need a photo to
     * have been chosen first.
     */
    private File photoFile;
    private SessionStore sessionStore;
    /**
     * Filled in onCreate from sessionStore, and createImageFile builds its directory from this
     * value.
     */
    private String imageDirPath;


    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * that row's content URI. If a row has id 42, the result is EXTERNAL_CONTENT_URI with "/42"
     * appended. With no matching row, it inserts a new row for the file, but only if the file
     * exists, and returns null otherwise.
     */
    public static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        // The cursor is closed on both branches before returning, so no query leaves it open.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id + "");
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // The insert only records the path in DATA, and the URI it returns becomes the email
            // attachment.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    // true while the image picker handles its own permission results
    boolean permissionHandledLocally = false;

    /**
     * Checks the room id with the server in the patient role, using the stored auth token, and
     * shows a progress dialog until a reply comes. On success it ends any voice call and posts a
     * VisibilityEvent, and onVisibilityEvent then starts the video call. The dialog passed in is
     * the disconnect confirmation, or null when there was none.
     */
    private void verifyRoomId(final DialogInterface dialog, String roomId) {
        retrofit2.Call<BaseResponse> call = ApiClient.getService().verifyRoomId(roomId, "patient", prefs.getString("auth_token"));
        showProgressDialog(R.string.dlg_verfy_roomid);
        call.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                // Skips all UI work once the activity is closing, since showing a dialog on a
                // finishing activity is not wanted.
                if (isFinishing()) {
                    return;
                }
                t.printStackTrace();
                // endCall returns at once when activeCall is null, so this is harmless when no
                // voice call is running.
                endCall();
                hideProgressDialog();
                showAlertDialog(null,
                        getString(R.string.msg_server_error),
                        getString(R.string.msg_ok), null, null, null);
            }

            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                hideProgressDialog();
                // A non-2xx reply or a null response just hides the progress dialog, and the
                // confirmation dialog stays open with no message.
                if (response == null || !response.isSuccessful()) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (response.body() != null && response.body().getStatus() == 1) {
                    // The voice call is torn down before the event is posted, so the audio call
                    // and the video session are never active together.
                    endCall();
                    Logger.log("Response Status:" + response.body().getStatus());
                    Logger.log("Response BOdy:" + response.body().toString());
                    // The subclass carries the view changes to the subscriber, which calls
                    // onVisibilityChanged(true) to show the blinking status and the back button
                    // before the session starts. Retrofit calls back on the main thread, so
                    // EventBus delivers this MAIN-mode event right away while the activity is
                    // registered.
                    EventBus.getDefault().post(new VisibilityEvent(1, roomId) {
                        @Override
                        public void onVisibilityChanged(boolean isShow) {
                            videoStatusView.setVisibility((isShow) ? View.VISIBLE : View.GONE);
                            if (isShow) {
                                videoStatusView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink));
                            }
                            backButton.setVisibility((isShow) ? View.VISIBLE : View.GONE);
                        }
                    });
                } else {
                    // Any status other than 1 shows the server's own message.
                    showAlertDialog(null,
                            response.body().getMessage(),
                            getString(R.string.msg_ok), null, null, null);
                }
            }
        });
    }

    /**
     * Its signature fits the click-listener lambda in showRoomIdDialog and just closes the room-id
     * dialog.
     */
    private static void dismissDialog(final AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Trims the typed room id. Blank input puts an error on the field and keeps the dialog open.
     * Otherwise the id is saved under "doctor_id" and the dialog closes. For the video icon
     * (isVideoCall true) the user must confirm the disconnect warning first. The label path
     * (false) verifies right away.
     */
    private void onRoomIdEntered(EditText input, final AlertDialog dialog, Boolean isVideoCall, View v) {
        if (TextUtils.isEmpty(input.getText().toString().trim())) {
            input.setError("Please Enter Room Id");
            return;
        }
        final String doctorId = input.getText().toString().trim();
        prefs.putString("doctor_id", doctorId);
        dialog.dismiss();
        // Unboxes the Boolean, and every caller in this class passes a literal true or false.
        if (isVideoCall) {
            showAlertDialog(null,
                    getString(R.string.lbl_disconnect_msg),
                    "Ok",
                    "no", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface mydialog, int id) {
                            // Passes the confirmation dialog on, so verifyRoomId can dismiss it
                            // only after a successful HTTP reply.
                            verifyRoomId(mydialog, doctorId);
                        }
                    },
                    null);
        } else {
            verifyRoomId(null, doctorId);
        }

    }

    /**
     * Keeps the result's file as photoFile, then asks whether to send it to a doctor. The second
     * argument is 1 from the capture path and 2 from the pick path.
     */
    private void onPhotoReady(com.d.a.a.a.b_2 result, int requestCode) {
        photoFile = result.b();
        promptSendPhotoToDoctor();
    }

    /**
     * Static, so it casts result.a() back to MainActivity to reach instance methods. When c() is
     * not RESULT_OK it goes to onNoImageSelected, otherwise to onPhotoReady.
     */
    private static void onCaptureActivityResult(f_2 result) throws Exception {
        if (result.c() != Activity.RESULT_OK) {
            ((MainActivity) result.a()).onNoImageSelected();
            return;
        }
        ((MainActivity) result.a()).onPhotoReady(result.b(), 1);
    }

    /**
     * Clears permissionHandledLocally so that onRequestPermissionsResult passes the result on to
     * permissionHelper. Both camera and microphone must be granted before the room-id dialog
     * appears, and a denial is only logged.
     */
    private void checkVideoPermissionsAndCall(final Boolean isVideoCall) {
        permissionHandledLocally = false;
        permissionHelper.request(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Logger.log("==>Video calling permissionGranted");
                        showRoomIdDialog(isVideoCall);
                    }

                    @Override
                    public void onDenied() {
                        Logger.log("==>Video Calling permissionDenied");
                    }
                });
    }

    /**
     * Builds a video session with a single opponent, the numeric room id. It stores the session
     * with WebRtcSessionManager before CallActivity.start, so the session is in place when that
     * screen opens. It also sends a push to the same opponent list, carrying the stored mobile
     * number.
     */
    private void startQuickbloxCall(final int userId) {
        Logger.log("==>startCall()");
        ArrayList<Integer> opponentsList = new ArrayList<Integer>();
        opponentsList.add(userId);

        x newQbRtcSession = s.a(getApplicationContext()).a(opponentsList, z.a_2.QB_CONFERENCE_TYPE_VIDEO);

        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        PushNotificationSender.sendPushMessage(opponentsList, String.valueOf(prefs.getString("mobile_no")));
        // start call activity
        CallActivity.start(MainActivity.this, false);
        System.out.println("==>call start");

    }

    /**
     * Same as onCaptureActivityResult for the gallery path, passing 2 to onPhotoReady.
     */
    private static void onPickActivityResult(f_2 result) throws Exception {
        if (result.c() != Activity.RESULT_OK) {
            ((MainActivity) result.a()).onNoImageSelected();
            return;
        }
        ((MainActivity) result.a()).onPhotoReady(result.b(), 2);
    }

    /**
     * The AlertDialog is created before its buttons are wired, so both lambdas can capture it to
     * dismiss it. Cancel only closes the dialog, and OK goes through onRoomIdEntered, which may
     * keep it open on blank input.
     */
    private void showRoomIdDialog(final Boolean isVideoCall) {
        final AlertDialog roomIdDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.alert_videocall_dialog, null);
        EditText input = dialogView.findViewById(R.id.edtRoomId);
        Button btnOK = dialogView.findViewById(R.id.btnOk);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> dismissDialog(roomIdDialog, v));
        btnOK.setOnClickListener(v -> {
            onRoomIdEntered(input, roomIdDialog, isVideoCall, v);
        });
        roomIdDialog.setView(dialogView);
        roomIdDialog.show();
    }

    /**
     * setContentView must already have run, because every findViewById here reads the inflated
     * activity_main layout.
     */
    private void bindViews() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Starts every session on the earpiece. The speaker toggle in onClick and endCall both go
        // back to this state.
        audioManager.setSpeakerphoneOn(false);
        // Makes the hardware volume keys control the voice-call stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        videoContainer = findViewById(R.id.llVideo);
        callStatusView = findViewById(R.id.tvCallStatus);
        callButtonView = findViewById(R.id.tvCall);
        videoStatusView = findViewById(R.id.tvVideoCallStatus);
        backButton = findViewById(R.id.btnBack);

        audioCallView = findViewById(R.id.ivAudioCall);
        videoCallLabel = findViewById(R.id.tvVideoCall);
        medicalImageLabel = findViewById(R.id.tvMedicalImage);
        ImageView reportInjuryView = findViewById(R.id.ivReportInjury);
        ImageView callView = findViewById(R.id.ivCall);
        takePictureView = findViewById(R.id.ivTakePicture);
        videoCallView = findViewById(R.id.ivVideoCall);
        speakerButton = findViewById(R.id.ivSpeaker);
        speakerLabel = findViewById(R.id.tvSpeaker);
        reportClaimsContainer = findViewById(R.id.llReportClaims);

        callView.setOnClickListener(this);
        takePictureView.setOnClickListener(this);
        reportInjuryView.setOnClickListener(this);
        videoCallView.setOnClickListener(this);
        audioCallView.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        videoCallLabel.setOnClickListener(this);
        medicalImageLabel.setOnClickListener(this);
        backButton.setOnClickListener(this);

        TextView logoutTextView = findViewById(R.id.tvLogout);
        logoutTextView.setOnClickListener(this);

        // Built once and reused, so each showImageSourceDialog call uses this same instance.
        imageSourceDialog = new c_2.b_2(this).b(false).l();
        styleConfig = new d_2();
        styleConfig.k(ContextCompat.getColor(this, R.color.colorPrimary));
        styleConfig.l(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        styleConfig.m(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // ORing the flag adds the underline and keeps the label's other paint flags.
        videoCallLabel.setPaintFlags(videoCallLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        medicalImageLabel.setPaintFlags(medicalImageLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


    }

    /**
     * Needs photoFile to be set. Without a network it alerts and sends nothing. Otherwise it sends
     * mobile_no, auth_token and doctor_code as text/plain parts, with the photo as the "image"
     * part under its own file name. It uses sessionStore's progress indicator, not
     * showProgressDialog, and status 1 shows the server message and then also opens the email
     * chooser.
     */
    private void uploadPhotoToDoctor(String doctorCode) {

        if (!sessionStore.isNetworkAvailable()) {
            showAlertDialog(null,
                    getString(R.string.msg_no_internet),
                    getString(R.string.msg_ok), null, null, null);
            return;
        }

        sessionStore.showProgress();
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("mobile_no", RequestBody.create(MediaType.parse("text/plain"),
                prefs.getString("mobile_no")));
        map.put("auth_token", RequestBody.create(MediaType.parse("text/plain"),
                prefs.getString("auth_token")));
        map.put("doctor_code", RequestBody.create(MediaType.parse("text/plain"),
                doctorCode));

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), photoFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", photoFile.getName(), requestFile);
        retrofit2.Call<BaseResponse> call = ApiClient.getService().workcompUploadPhoto(map, body);
        call.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                if (isFinishing()) {
                    return;
                }
                t.printStackTrace();
                sessionStore.hideProgress();
                showAlertDialog(null,
                        getString(R.string.msg_server_error),
                        getString(R.string.msg_ok), null, null, null);
            }

            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                if (isFinishing()) {
                    return;
                }
                sessionStore.hideProgress();
                // Failed HTTP replies get the generic server-error alert, unlike verifyRoomId,
                // which stays silent in that case.
                if (response == null || !response.isSuccessful()) {
                    showAlertDialog(null,
                            getString(R.string.msg_server_error),
                            getString(R.string.msg_ok), null, null, null);
                    return;
                }
                if (response.body() != null && response.body().getStatus() == 1) {
                    showMessage(response.body().getMessage());
                    sendPhotoByEmail();
                } else {
                    showAlertDialog(null,
                            response.body().getMessage(),
                            getString(R.string.msg_ok), null, null, null);
                }
            }
        });
    }

    /**
     * Logs the QuickBlox user out only if one is stored, then clears all prefs, so the auth token
     * and mobile number are gone before LoginActivity starts.
     */
    private void logout() {
        if (qbUserStore.hasUser()) {
            Logger.log("QBUserID: " + qbUserStore.getUser().getId());
            OpponentsActivity.logOut(this, qbUserStore.getUser());
        }
        prefs.clear();
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login screen cannot
        // return to this activity.
        Intent loginIntent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Sets permissionHandledLocally so onRequestPermissionsResult stops forwarding to
     * permissionHelper while the image flow runs. The a() callback starts a camera capture, b()
     * opens the gallery, and c() does nothing.
     */
    private void showImageSourceDialog() {
        permissionHandledLocally = true;
        imageSourceDialog.b(new c_2.a_2() {
            @Override
            public void a() {
                captureImageFromCamera();
            }

            @Override
            public void b() {
                pickImageFromGallery();
            }

            @Override
            public void c() { /* Do nothing */ }
        });
    }

    /**
     * The request runs on the io scheduler, and the result is observed on the main thread because
     * onPhotoReady goes on to build and show a dialog.
     */
    private void pickImageFromGallery() {
        com.d.a.a.a_2.a(this).a(styleConfig)
                .h()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    onPickActivityResult(result);
                });
    }

    /**
     * Same chain as the gallery request, but it calls i() instead of h() and adds an error
     * consumer that prints the throwable.
     */
    private void captureImageFromCamera() {
        com.d.a.a.a_2.a(this).a(styleConfig)
                .i()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    onCaptureActivityResult(result);
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Does nothing, so cancelling leaves any earlier photoFile in place.
     */
    private void onNoImageSelected() {
    }

    /**
     * Asks a camera app to write into a fresh file from createCameraOutputUri. Request code 1
     * sends the result to promptSendPhotoToDoctor in onActivityResult.
     */
    private void dispatchCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraOutputUri());
        cameraIntent.putExtra("return-data", true);
        startActivityForResult(cameraIntent, 1);
    }



    /**
     * Creates the directory on demand, then names the file IMG_ followed by the time in
     * yyyyMMdd_HHmmss and .jpg. Two calls in the same second get the same name, and the existing
     * file is returned as it is. If createNewFile fails, the error is only printed and the path is
     * still returned.
     */
    private File createImageFile() {
        File dir = new File(imageDirPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File imagePath = new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        if (!imagePath.exists()) {
            try {
                imagePath.createNewFile();
            } catch (IOException err) {
                err.printStackTrace();
            }
        }
        return imagePath;
    }


    /**
     * Yes starts DoctorCodeActivity and, in the same click, runs sendPhotoToServer without waiting
     * for the doctor code. The code that comes back later goes through onActivityResult to the
     * upload or email path. No goes straight to the email chooser.
     */
    private void promptSendPhotoToDoctor() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("Do you want to send picture to doctor?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivityForResult(new Intent(MainActivity.this, DoctorCodeActivity.class), DOCTOR_CODE_REQUEST);
                sendPhotoToServer();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendPhotoByEmail();
            }
        });
        builder.show();
    }

    /**
     * Attaches the photo by its MediaStore URI from getMediaStoreUri, which is null if photoFile
     * no longer exists on disk. The recipient, subject and body are fixed, and the chooser lets
     * the user pick the mail app.
     */
    private void sendPhotoByEmail() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"photo@mail.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "JalviLio");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "PFA");
        sendIntent.putExtra(Intent.EXTRA_STREAM, getMediaStoreUri(this, photoFile));
        startActivity(Intent.createChooser(sendIntent, "Pick an Email provider"));
    }

    /**
     * Builds a new task each time, bound to the stored mobile number, and hands it photoFile. The
     * result string is shown as a toast when it arrives. Any exception thrown while building or
     * starting the task is logged under "SendMail", not shown to the user.
     */
    private void sendPhotoToServer() {
        try {
            SendMailTask sm = new SendMailTask(prefs.getString("mobile_no")) {
                @Override
                protected void onPostExecute(String result) {
                    Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            };
            sm.execute(photoFile);
        } catch (Exception ex) {
            Log.e("SendMail", ex.getMessage(), ex);
        }
    }


    /**
     * Its three callbacks drive the call screen. A failed connect restores the idle labels, a
     * successful connect hides them and shows the in-call controls, and a disconnect goes through
     * endCall.
     */
    private Call.Listener createCallListener() {
        return new Call.Listener() {

            @Override
            public void onConnectFailure(Call call, CallException error) {
                hideProgressDialog();
                // Clears activeCall directly instead of calling endCall, so no DISCONNECTED report
                // goes to the server for a call that never connected, and the next audio tap
                // starts a new call.
                activeCall = null;
                videoCallLabel.setVisibility(View.VISIBLE);
                medicalImageLabel.setVisibility(View.VISIBLE);

                Log.d("JalviLio", "Connect failure");
                showAlertDialog(null, "Connect failure", getString(R.string.msg_ok), null, null, null);

                String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e("JalviLio", message);
            }

            @Override
            public void onConnected(Call call) {
                // The progress dialog shown while the token was fetched stays up until this point
                // or onConnectFailure.
                hideProgressDialog();
                Log.d("JalviLio", "Connected");

                reportClaimsContainer.setVisibility(View.GONE);
                videoCallLabel.setVisibility(View.GONE);
                medicalImageLabel.setVisibility(View.GONE);

                audioCallView.setImageDrawable(getResources().getDrawable(R.drawable.call_end));

                // Slides the call icon 250 px up over 500 ms. No fillAfter is set, so the icon
                // returns to its place when the animation ends.
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -250);
                animate.setDuration(500);
                audioCallView.startAnimation(animate);

                // Waits 510 ms, just past the 500 ms slide, so the in-call controls appear after
                // the animation finishes.
                new Handler().postDelayed(() -> showConnectedUi(), 510);
            }


            private void showConnectedUi() {
                videoContainer.setVisibility(View.VISIBLE);
                speakerButton.setVisibility(View.VISIBLE);
                speakerLabel.setVisibility(View.VISIBLE);

                // One Animation instance drives both views, so they zoom in together.
                Animation zoom_in_animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
                takePictureView.startAnimation(zoom_in_animation);
                videoCallView.startAnimation(zoom_in_animation);

                callStatusView.setVisibility(View.VISIBLE);
                callStatusView.setText(getResources().getText(R.string.lbl_call_established));
                callButtonView.setText(getString(R.string.lbl_end_call));

            }


            @Override
            public void onDisconnected(Call call, CallException exception) {
                // Also called after the user's own hang-up, but endCall has already cleared
                // activeCall by then, so this second endCall returns at once.
                hideProgressDialog();
                endCall();
                Log.d("JalviLio", "Disconnected");
                // A null exception means a normal disconnect. Otherwise the error code and message
                // are logged.
                if (exception != null) {
                    String message = String.format("Call Error: %d, %s", exception.getErrorCode(), exception.getMessage());
                    Log.e("JalviLio", message);
                    System.out.println("==>" + exception.getMessage());

                }
            }

        };
    }

    /**
     * Returns at once when no call is active, which makes repeated calls from verifyRoomId,
     * onClick and onDisconnected harmless. It reports the disconnect to the server, resets the UI
     * to idle, turns the speaker off and then disconnects the Twilio call. activeCall is cleared
     * last, after disconnect().
     */
    private void endCall() {
        if (activeCall == null) {
            return;
        }
        disconnectFromServer();
        reportClaimsContainer.setVisibility(View.VISIBLE);
        callStatusView.setVisibility(View.GONE);
        videoCallLabel.setVisibility(View.VISIBLE);
        medicalImageLabel.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.GONE);
        speakerButton.setVisibility(View.GONE);
        speakerLabel.setVisibility(View.GONE);
        speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
        speakerLabel.setText(getString(R.string.lbl_speaker_off));

        audioManager.setSpeakerphoneOn(false);

        audioCallView.setImageDrawable(getResources().getDrawable(R.drawable.big_call));
        callButtonView.setText(getString(R.string.lbl_connect));
        activeCall.disconnect();
        activeCall = null;
    }

    /**
     * Reports the DISCONNECTED state for the stored userId. Without a network it alerts and
     * returns, but endCall still goes on to reset the UI and disconnect locally. A status-1 reply
     * needs no further action.
     */
    private void disconnectFromServer() {

        if (!sessionStore.isNetworkAvailable()) {
            hideProgressDialog();
            showAlertDialog(null,
                    getString(R.string.msg_no_internet),
                    getString(R.string.msg_ok), null, null, null);
            return;
        }

        showProgressDialog(R.string.lbl_disconnecting);

        retrofit2.Call<BaseResponse> call = ApiClient.getService().dissconnect(prefs.getString("userId"), "DISCONNECTED");
        call.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                if (isFinishing()) {
                    return;
                }
                t.printStackTrace();
                hideProgressDialog();
                showAlertDialog(null,
                        getString(R.string.msg_server_error),
                        getString(R.string.msg_ok), null, null, null);
            }

            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call, Response<BaseResponse> response) {
                if (isFinishing()) {
                    return;
                }
                hideProgressDialog();
                if (response == null || !response.isSuccessful()) {
                    showAlertDialog(null,
                            getString(R.string.msg_server_error),
                            getString(R.string.msg_ok), null, null, null);
                    return;
                }
                if (response.body() != null && response.body().getStatus() == 1) {
                } else {
                    showAlertDialog(null,
                            response.body().getMessage(),
                            getString(R.string.msg_ok), null, null, null);
                }
            }
        });
    }


    /**
     * Returns a Uri of a new image file for the camera app to write to
     */
    public Uri createCameraOutputUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", createImageFile());
        } else {
            return Uri.fromFile(createImageFile());
        }
    }

    /**
     * A cancelled result is dropped for both request codes. Code 1 goes to the send prompt. Code
     * 140 needs RESULT_OK and a "doctor_code" extra, and an empty or null code falls back to email
     * while any other code is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == 1) {
            promptSendPhotoToDoctor();
        } else if (requestCode == DOCTOR_CODE_REQUEST && resultCode == Activity.RESULT_OK && data.hasExtra("doctor_code")) {
            String doctorcode = data.getStringExtra("doctor_code");
            if (TextUtils.isEmpty(doctorcode)) {
                sendPhotoByEmail();
            } else {
                uploadPhotoToDoctor(doctorcode);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both ids use the same path. CALL_PHONE is required because ACTION_CALL dials straight
        // away without the dialer's confirmation.
        if (view.getId() == R.id.ivCall || view.getId() == R.id.ivReportInjury) {
            permissionHandledLocally = false;
            permissionHelper.request(new String[]{Manifest.permission.CALL_PHONE},
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + "+1 555 555 0100"));
                            startActivity(intent);
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
        } else if (view.getId() == R.id.ivTakePicture) {
            // showImageSourceDialog sets the same flag again.
            permissionHandledLocally = true;
            showImageSourceDialog();
        } else if (view.getId() == R.id.tvLogout) {
            logout();
        } else if (view.getId() == R.id.ivVideoCall) {
            checkVideoPermissionsAndCall(true);
        } else if (view.getId() == R.id.ivAudioCall) {
            // Clears the flag so the microphone permission result reaches permissionHelper. Once
            // it is granted, a null activeCall fetches a Twilio token and places a call, and a set
            // activeCall is ended instead.
            permissionHandledLocally = false;

            permissionHelper.request(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (activeCall == null) {
                        retrofit2.Call<TokenResponse> call = ApiClient.getService().getTwillioAccessToken("patient", prefs.getString("auth_token"));
                        showProgressDialog(R.string.dlg_call_initializing);
                        call.enqueue(new retrofit2.Callback<TokenResponse>() {
                            @Override
                            public void onFailure(retrofit2.Call<TokenResponse> call, Throwable t) {
                                if (isFinishing()) {
                                    return;
                                }
                                t.printStackTrace();
                                hideProgressDialog();
                                showAlertDialog(null,
                                        getString(R.string.msg_server_error),
                                        getString(R.string.msg_ok), null, null, null);
                            }

                            @Override
                            public void onResponse(retrofit2.Call<TokenResponse> call, Response<TokenResponse> response) {
                                // Only the progress dialog is hidden here. A failed HTTP reply
                                // shows no message.
                                if (response == null || !response.isSuccessful()) {
                                    hideProgressDialog();
                                    return;
                                }
                                if (response.body() != null && response.body().getStatus() == 1) {
                                    Logger.log("Response Status:" + response.body().getStatus());
                                    Logger.log("access_token received");
                                    callParams.put("To", "+15555550100");
                                    // Joins the stored names and number. A first name F, last name
                                    // L and mobile M give "F L - M".
                                    callParams.put("callerName", prefs.getString("first_name") + " " + prefs.getString("last_name") + " - " + prefs.getString("mobile_no"));
                                    // activeCall is set before the connection completes, so a
                                    // second tap while connecting ends this call instead of
                                    // placing another.
                                    activeCall = Voice.call(MainActivity.this, response.body().getAccessToken(), callParams, callListener);
                                } else {
                                    hideProgressDialog();
                                    showAlertDialog(null,
                                            response.body().getMessage(),
                                            getString(R.string.msg_ok), null, null, null);
                                }
                            }
                        });

                    } else {
                        endCall();
                    }
                }

                @Override
                public void onDenied() {

                }
            });

        } else if (view.getId() == R.id.ivSpeaker) {
            // Flips the audio route and keeps the icon and label in step with it.
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
                speakerLabel.setText(getString(R.string.lbl_speaker_off));
            } else {
                audioManager.setSpeakerphoneOn(true);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_on));
                speakerLabel.setText(getString(R.string.lbl_speaker_on));
            }
        } else if (view.getId() == R.id.tvVideoCall) {
            // The label passes false, so its room id is verified without the disconnect
            // confirmation.
            checkVideoPermissionsAndCall(false);
        } else if (view.getId() == R.id.tvMedicalImage) {
            showImageSourceDialog();
        } else if (view.getId() == R.id.btnBack) {
            // Stops the blink and hides the status and the back button, undoing what the
            // VisibilityEvent showed.
            videoStatusView.setVisibility(View.GONE);
            videoStatusView.clearAnimation();
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // sessionStore must exist before any click, because the upload and disconnect paths use it
        // to check the network.
        sessionStore = new SessionStore(this);
        imageDirPath = sessionStore.getStoragePath(this, AppConstants.IMAGE_DIRECTORY);

        bindViews();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here pairs with the unregister in onStop, so room-verification events arrive
        // only while the screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // The verified room id is the doctor's video-chat id.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVisibilityEvent(VisibilityEvent event) {
        // Integer.parseInt throws NumberFormatException for a room id that is not a plain integer.
        // "1234" gives opponent 1234.
        event.onVisibilityChanged(true);
        startQuickbloxCall(Integer.parseInt(event.getRoomId()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // While the image flow owns the request, the result is not forwarded and permissionHelper
        // never sees it.
        if (!permissionHandledLocally) {
            Log.e("permissionCrash", "crash");
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Log.e("permissionCrash", "crash1");

        }
    }
}
