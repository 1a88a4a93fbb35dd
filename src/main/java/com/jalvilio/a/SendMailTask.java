/*
 * Builds and sends one mail per run on AsyncTask's background thread: a plain-text body naming the
 * worker's mobile number, plus the first given file as an attachment, sent from and to
 * AppConstants.PHOTO_MAIL over SMTP at the configured host and port. The result is a confirmation
 * string on success or the exception's message on any failure, so the caller never receives an
 * exception.
 */
package com.jalvilio.a;

import android.os.AsyncTask;

import com.jalvilio.d.AppConstants;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** Mails the photo as an attachment through the SMTP server of the settings. */
public class SendMailTask extends AsyncTask<File, Void, String> {
    private final String mobileNo;

    public SendMailTask(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    @Override
    protected String doInBackground(File... files) {
        // No authentication or TLS properties are set, so the session speaks plain SMTP to
        // whatever server the settings name.
        Properties properties = new Properties();
        properties.put("mail.smtp.host", AppConstants.SMTP_HOST);
        properties.put("mail.smtp.port", String.valueOf(AppConstants.SMTP_PORT));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(AppConstants.PHOTO_MAIL));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(AppConstants.PHOTO_MAIL));
            message.setSubject("Medical image from " + mobileNo);
            MimeBodyPart text = new MimeBodyPart();
            text.setText("Picture of the injury of the worker " + mobileNo);
            MimeBodyPart attachment = new MimeBodyPart();
            // Only files[0] is sent; running the task with no file throws
            // ArrayIndexOutOfBoundsException here, and the catch below turns that into its
            // message.
            attachment.attachFile(files[0]);
            message.setContent(new MimeMultipart(text, attachment));
            Transport.send(message);
            return "Picture sent to doctor";
        } catch (Exception e) {
            // This can be null for exceptions created without a message.
            return e.getMessage();
        }
    }
}
