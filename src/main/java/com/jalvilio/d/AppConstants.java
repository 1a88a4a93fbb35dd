/*
 * The values are static finals read once, when the class is first loaded, so setting a system
 * property afterwards has no effect. A port property that isn't a number falls back to 3025.
 */
package com.jalvilio.d;

import android.os.Environment;

/**
 * The settings: each may be overridden by the Java system property named beside it, and defaults to
 * this machine.
 */
public class AppConstants {
    public static final String IMAGE_DIRECTORY = Environment.DIRECTORY_PICTURES;
    public static final String BASE_URL = System.getProperty("jalvilio.api", "http://127.0.0.1:8080/");
    public static final String SMTP_HOST = System.getProperty("jalvilio.smtp.host", "127.0.0.1");
    public static final int SMTP_PORT = Integer.getInteger("jalvilio.smtp.port", 3025);
    public static final String PHOTO_MAIL = "photo@mail.example";
}
