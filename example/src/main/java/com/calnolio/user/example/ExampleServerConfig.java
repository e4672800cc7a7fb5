/*
 * Supplies the server settings the user code looks up. Both send methods end in deliver, which
 * prints the recipient, subject and text; subclasses can override deliver to capture the mails
 * instead.
 */
package com.calnolio.user.example;

import com.calnolio.lisa.license.License;
import com.calnolio.lisa.mail.MediaDocumentMessage;
import com.calnolio.user.server.AbstractServerConfig;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.mail.DefaultMailRecipient;
import ln.mail.MailMessage;
import ln.mail.TextMailPart;

import org.jetbrains.annotations.NotNull;

/**
 * The host's server configuration: e-mail sending is on and prints each outgoing mail, external authentication is off,
 * and the licence is the host's licence without seats.
 */
public class ExampleServerConfig extends AbstractServerConfig {

    @Override
    public boolean isSendingEmailActivated() {
        return true;
    }

    @Override
    public String getServerName() {
        return "example-server";
    }

    @Override
    public void sendEmailWithResponseHandling(@NotNull String recipientEmail, @NotNull DataFormatContext sendingFormatContext,
            @NotNull MediaDocumentMessage message, Supplier<Data> responseContentBuilder) {
        // Delivers to the recipient address carried in the message, with its subject and the
        // document's text.
        deliver(message.getRecipient().getEmail(), message.getSubject().toString(), message.getDocument().getText());
    }

    @Override
    public void sendEmail(@NotNull MailMessage mailMessage) {
        // The text parts are joined with no separator into one body.
        StringBuilder text = new StringBuilder();
        for (TextMailPart part : mailMessage.getMailParts()) {
            text.append(part.getText());
        }
        // Each recipient gets its own deliver call with the same subject and text.
        for (DefaultMailRecipient recipient : mailMessage.getRecipients()) {
            deliver(recipient.getEmail(), mailMessage.getSubject(), text.toString());
        }
    }

    /**
     * Hands one mail on; this host prints it.
     */
    protected void deliver(String recipient, String subject, String text) {
        // Overriding this method changes where every outgoing mail goes, whichever send method
        // produced it.
        System.out.println("Mail to " + recipient + ": " + subject);
        System.out.println(text);
    }

    @Override
    public boolean isExternalAuthenticationActive() {
        return false;
    }

    @NotNull
    @Override
    public String getErrorTypeByExternalAuthentication(boolean allowForeignAuthenticationWithoutEmail) {
        // The same error type is returned whatever the flag says.
        return "INVALID_USER_OR_PASSWORD";
    }

    @Override
    public boolean isExternalAuthenticationRequiresEmail() {
        return false;
    }

    @NotNull
    @Override
    public License getLicense() {
        return License.NO_SEATS;
    }
}
