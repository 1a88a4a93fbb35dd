/*
 * Returns the trimmed text of the code field under the extra "doctor_code" with RESULT_OK when
 * Submit is tapped, then closes. Leaving by Back instead gives RESULT_CANCELED and no data.
 */
package com.jalvilio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.jalvilio.R;

/** Asks for the doctor's code; an empty one means the photo goes by email only. */
public class DoctorCodeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_code);
        EditText codeInput = findViewById(R.id.edtDoctorCode);
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("doctor_code", codeInput.getText().toString().trim()));
            finish();
        });
    }
}
