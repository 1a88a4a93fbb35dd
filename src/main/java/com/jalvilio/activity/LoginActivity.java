/*
 * Signs a worker in. The form is checked locally, then the mobile number and password go to the
 * login endpoint through ApiClient. On status 1, the token, id, names and number are saved to
 * Prefs, the id is saved as the video-chat user and passed to signIn, and MainActivity replaces
 * this screen. Any other status shows the server's message in an alert. Callbacks arrive on the
 * main thread through ApiClient's executor, so they can update views directly.
 */
package com.jalvilio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalvilio.R;
import com.jalvilio.b.LoginResponse;
import com.jalvilio.webservice.ApiClient;
import com.quickblox.videochat.webrtc.User;
import com.quickblox.videochat.webrtc.s;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    private EditText mobileInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mobileInput = findViewById(R.id.edtMobile);
        passwordInput = findViewById(R.id.edtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
    }

    private void login() {
        String mobileNo = mobileInput.getText().toString().trim();
        // The mobile number is trimmed, but the password is sent exactly as typed, spaces
        // included.
        String password = passwordInput.getText().toString();
        // Checks run in order and stop at the first gap, so an empty mobile field hides any
        // password error; neither case sends a request.
        if (TextUtils.isEmpty(mobileNo)) {
            mobileInput.setError("Please Enter Mobile No");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError("Please Enter Password");
            return;
        }
        ApiClient.getService().login(mobileNo, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                showAlertDialog(null, getString(R.string.msg_server_error), getString(R.string.msg_ok), null, null, null);
            }

            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse body = response.body();
                // An HTTP error or an empty body ends here, with no alert and nothing saved.
                if (!response.isSuccessful() || body == null) {
                    return;
                }
                if (body.getStatus() != 1) {
                    showAlertDialog(null, body.getMessage(), getString(R.string.msg_ok), null, null, null);
                    return;
                }
                prefs.putString("auth_token", body.getAuthToken());
                prefs.putString("userId", String.valueOf(body.getUserId()));
                prefs.putString("first_name", body.getFirstName());
                prefs.putString("last_name", body.getLastName());
                prefs.putString("mobile_no", body.getMobileNo());
                User user = new User(body.getUserId());
                qbUserStore.saveUser(user);
                s.a(getApplicationContext()).signIn(user);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
