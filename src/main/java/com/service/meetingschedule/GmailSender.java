package com.service.meetingschedule;

import android.accounts.Account;
import android.app.Activity;

import app.drive.DriveBackup;

import codec.Base64Codec;

import com.google.api.services.gmail.model.Message;

import gmailapi.GmailClient;

import json.JsonParserFactory;

import mail.MailException;
import mail.MailMessage;
import mail.MailMultipart;
import mail.MailSession;

import mime.MailAddress;
import mime.MailBodyPart;
import mime.MimeMailMessage;
import mime.MimeMailMultipart;

import transport.AndroidTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

public abstract class GmailSender {

    public static class Attachment {
        public File file;
        public String fileName;

        Attachment(File file, String fileName) {
            this.file = file;
            this.fileName = fileName;
        }

    }

    /**
     * Sends an already encoded message through the Gmail API as the signed-in account; the scope
     * only allows sending.
     */
    private static void sendRawMessage(Activity activity, String managerAccount, String rawEmailMessage) throws IOException {

        // The account given here is the one whose credential sends the message, so it must be an
        // account on the device.
        Account recipient = new Account(managerAccount, "com.google");

        GmailClient service = new GmailClient.Builder(AndroidTransport.newTransport(), new JsonParserFactory(),
                DriveBackup.createCredential(activity, recipient, "https://www.googleapis.com/auth/gmail.send"))
                .setApplicationName(activity.getString(activity.getApplicationInfo().labelRes)).build();

        Message message = new Message();
        message.setRaw(rawEmailMessage);
        // "me" means the account the credential belongs to.
        service.users().messages().send("me", message).execute();
    }

    /**
     * Builds a MIME message with one text part and one part per attachment, then sends it through
     * Gmail rather than SMTP.
     */
    public static void sendMail(Activity activity, String sender, String receiver, String copy, String topic, String txtMessage, final Attachment... attachments) throws IOException, MailException {
        // Get a Session object with the default properties.
        MailSession session = MailSession.getInstance(new Properties(), null);

        // Create a new MimeMessage object.
        MimeMailMessage mailMessage = new MimeMailMessage(session);
        mailMessage.setFrom(new MailAddress(sender));

        mailMessage.addRecipient(MailMessage.RecipientKind.TO, new MailAddress(receiver));
        // CC is added only for a non-empty copy address; a single address is expected.
        if (copy!=null && copy.length() > 0)
            mailMessage.addRecipient(MailMessage.RecipientKind.CC, new MailAddress(copy));
        mailMessage.setSubject(topic);

        MailBodyPart mailBody = new MailBodyPart();
        mailBody.setText(txtMessage);

        MailMultipart multipart = new MimeMailMultipart();
        multipart.addBodyPart(mailBody);

        for (final Attachment item : attachments) {
            MailBodyPart messageAttach  = new MailBodyPart();
            messageAttach.attachFile(item.file);
            messageAttach.setFileName(item.fileName);
            multipart.addBodyPart(messageAttach);
        }

        mailMessage.setContent(multipart);
        ByteArrayOutputStream mailBuffer = new ByteArrayOutputStream();
        mailMessage.writeTo(mailBuffer);

        // The whole serialized message is Base64 encoded because the Gmail raw field takes an
        // encoded message.
        String encodedEmail = Base64Codec.encode(mailBuffer.toByteArray());
        // Send the email.
        sendRawMessage(activity, sender, encodedEmail);
    }
}
