/*
 * Builds a MIME mail with a text body and optional file attachments, serializes it, encodes it as
 * URL-safe Base64, and sends it through the Gmail API. The sender's Google account provides the
 * credential, scoped to gmail.send. Nothing is caught, so MIME and network errors reach the
 * caller.
 */
package com.service.meetingschedule;

import android.accounts.Account;
import android.app.Activity;

import app.drive.DriveBackup;

import com.google.api.client.util.Base64;

import com.google.api.services.gmail.model.Message;

import com.google.api.services.gmail.Gmail;

import com.google.api.client.json.gson.GsonFactory;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

public abstract class GmailSender {

    /**
     * A file to attach, plus the name shown to the recipient, which replaces the file's own name.
     */
    public static class Attachment {
        public File file;
        public String fileName;

        Attachment(File file, String fileName) {
            this.file = file;
            this.fileName = fileName;
        }

    }

    /**
     * The Account is built from the address passed in, and sendMail passes the sender, so mail is
     * sent as that user. "me" is the Gmail API alias for the authenticated user. The API root URL
     * comes from DriveBackup.getApiRootUrl with Gmail's default as the fallback.
     */
    private static void sendRawMessage(Activity activity, String managerAccount, String rawEmailMessage) throws IOException {

        Account recipient = new Account(managerAccount, "com.google");

        Gmail service = new Gmail.Builder(new NetHttpTransport(), new GsonFactory(),
                DriveBackup.createCredential(activity, recipient, "https://www.googleapis.com/auth/gmail.send"))
                .setApplicationName(activity.getString(activity.getApplicationInfo().labelRes))
                .setRootUrl(DriveBackup.getApiRootUrl(activity, Gmail.DEFAULT_ROOT_URL)).build();

        Message message = new Message();
        message.setRaw(rawEmailMessage);
        service.users().messages().send("me", message).execute();
    }

    public static void sendMail(Activity activity, String sender, String receiver, String copy, String topic, String txtMessage, final Attachment... attachments) throws IOException, MessagingException {
        // Get a Session object with the default properties.
        Session session = Session.getInstance(new Properties(), null);

        // Create a new MimeMessage object.
        MimeMessage mailMessage = new MimeMessage(session);
        mailMessage.setFrom(new InternetAddress(sender));

        mailMessage.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(receiver));
        // The CC header is added only for a non-null, non-empty copy address.
        if (copy!=null && copy.length() > 0)
            mailMessage.addRecipient(MimeMessage.RecipientType.CC, new InternetAddress(copy));
        mailMessage.setSubject(topic);

        MimeBodyPart mailBody = new MimeBodyPart();
        mailBody.setText(txtMessage);

        // The text body is the first part, and attachments follow in argument order.
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(mailBody);

        for (final Attachment item : attachments) {
            MimeBodyPart messageAttach  = new MimeBodyPart();
            messageAttach.attachFile(item.file);
            messageAttach.setFileName(item.fileName);
            multipart.addBodyPart(messageAttach);
        }

        mailMessage.setContent(multipart);
        ByteArrayOutputStream mailBuffer = new ByteArrayOutputStream();
        mailMessage.writeTo(mailBuffer);

        // The Gmail API's raw field takes the whole serialized message in URL-safe Base64.
        String encodedEmail = Base64.encodeBase64URLSafeString(mailBuffer.toByteArray());
        // Send the email.
        sendRawMessage(activity, sender, encodedEmail);
    }
}
