/*
 * Creates, renews or removes a per-user two-factor secret and mails the result to the recipient.
 * Each public entry point follows the same order: it first checks that the server may send email,
 * and throws with a user-facing message if not. It then generates a fresh secret where one is
 * needed, builds a German body that differs for the server administrator and for ordinary users,
 * and hands everything to sendMail. Mails for the server administrator are sent at once through
 * SecretMailSender. Mails for other users are wrapped in a MailSendRunner that is registered on
 * the current DatabaseAccess and runs only after that access.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.mail.CalnoLioMetaDataMailHelper;
import com.calnolio.user.database.util.TwoFactorAuthenticationUtil;
import com.calnolio.user.server.AbstractServerConfig;

import javax.mail.MessagingException;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Password;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;
import ln.mail.DefaultMailRecipient;
import ln.mail.MailMessage;
import ln.mail.TextMailPart;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class to create or update a secret for two factor autherntification for a user and send the secret to the
 * users email adress.
 */
final class TwoFactorMailer {

    /**
     * Only the static methods are meant to be called; no instance is ever created.
     */
    private TwoFactorMailer() {
        // hide utiltiy class constructor
    }

    /**
     * Activate two factor authentification for a user and send a mail to given recipient containing the secret.
     *
     * @param recipient             mail recipient to which the secret has to be send.
     * @param mailContext           context used for formatting the mail.
     * @param forServerAdministrator sign if the mail is sent to the ServerAdministrator or other users.
     * @return the secret.
     */
    @NotNull
    public static Password activateWithNewSecretAndSendEMail(@NotNull DefaultMailRecipient recipient,
                                                             @NotNull DataFormatContext mailContext, final boolean forServerAdministrator) {
        // The email check runs before the secret is created, so no secret is generated or returned
        // when the server cannot send mail.
        if (!forServerAdministrator) {
            requireEmailEnabled(UIText.textDE(
                    "Die 2-Faktor-Authentifizierung kann für den Benutzer '%1' nicht aktiviert werden, da das " +
                            "Versenden von E-Mails auf dem Server nicht aktiviert ist.")
                    .param("%1", Text.safeValueOf(recipient.getPersonalName()))
                    .build());
        } else {
            requireEmailEnabled(UIText.DE(
                    "Die 2-Faktor-Authentifizierung kann für den Kontavo.Server Administrator nicht aktiviert werden,"
                            + " da das Versenden von E-Mails auf dem Server nicht aktiviert ist."));
        }

        // A new secret is generated on every call, so calling this method twice replaces the first
        // key the user was given.
        Password secret = TwoFactorAuthenticationUtil.createSecret();

        UITextBlock mailText;
        // The ordinary-user body includes the account's personal name, while the administrator
        // body adds advice to keep the mail as a backup of the key.
        if (!forServerAdministrator) {
            mailText = UITextBlock.textDE(
                    "Guten Tag,\n\nfür Ihr Kontavo-Benutzerkonto '%1' wurde die 2-Faktor-Authentifizierung aktiviert. "
                            + "Bitte hinterlegen Sie in Ihrem Authenticator (Einmalkennwort-Generator) den folgenden Schlüssel: %2"
                            + "\n\n\nHinweis: Basierend auf diesem Schlüssel werden die Einmalkennwörter für die "
                            + "Anmeldung bei Kontavo erzeugt.\n\n\nWie Sie den Authenticator bedienen, entnehmen Sie "
                            + "bitte der Anleitung Ihres Authenticators.")
                    .param("%1", Text.safeValueOf(recipient.getPersonalName()))
                    .param("%2", TextBlock.safeValueOf(secret.stringValue()))
                    .build();
        } else {
            mailText = UITextBlock.textDE(
                    "Guten Tag,\n\nfür den Kontavo.Server Administrator wurde die 2-Faktor-Authentifizierung aktiviert. "
                            + "Bitte hinterlegen Sie in Ihrem Authenticator (Einmalkennwort-Generator) den folgenden Schlüssel: %1"
                            + "\n\n\nHinweis: Basierend auf diesem Schlüssel werden die Einmalkennwörter für die Anmeldung "
                            + "am Kontavo.Server Administrator erzeugt. Bitte bewahren Sie diese E-Mail sorgfältig auf, "
                            + "um den Schlüssel bei Verlust oder Beschädigung Ihres Authenticators mit einem neuen "
                            + "Authenticator verwenden zu können.\n\n\nWie Sie den Authenticator bedienen, entnehmen "
                            + "Sie bitte der Anleitung Ihres Authenticators.")
                    .param("%1", TextBlock.safeValueOf(secret.stringValue()))
                    .build();
        }

        // ignoreFailure is false here, so a delivery error throws with a message naming the
        // recipient's address. The last argument picks immediate sending for the server
        // administrator and deferred sending for everyone else.
        sendMail(recipient,
                mailContext,
                mailText,
                UIText.DE("2-Faktor-Authentifizierung aktiviert"),
                false,
                UIText.textDE("Es ist ein Fehler bei der Übermittlung des Schlüssels an '%1' "
                        + "aufgetreten. Die 2-Faktor-Authentifizierung wird nicht aktiviert!")
                        .param("%1", Text.safeValueOf(recipient.getEmail()))
                        .build(), forServerAdministrator);

        // For ordinary users the mail is only scheduled at this point, so the secret is returned
        // before it is sent. A send failure then surfaces when the runner executes, not from this
        // method.
        return secret;
    }

    /**
     * Deactivate 2 factor authentification and sends a message to the specified {@link DefaultMailRecipient}.
     *
     * @param recipient             The recipient who should receive the deactivation mail.
     * @param mailContext           Context which contains information for {@link CalnoLioMetaDataMailHelper}.
     * @param forServerAdministrator Signals if the user is a ServerAdministrator.
     */
    public static void deactivateAndSendEMail(@NotNull DefaultMailRecipient recipient,
                                     @NotNull DataFormatContext mailContext, final boolean forServerAdministrator) {
        // Deactivation also requires mail to be enabled, so two-factor authentication cannot be
        // switched off on a server that cannot send mail.
        if (!forServerAdministrator) {
            requireEmailEnabled(UIText.textDE(
                    "Die 2-Faktor-Authentifizierung kann für den Benutzer '%1' nicht deaktiviert werden, da das "
                            + "Versenden von E-Mails auf dem Server nicht aktiviert ist.")
                    .param("%1", Text.safeValueOf(recipient.getPersonalName()))
                    .build());
        } else {
            requireEmailEnabled(UIText.DE(
                    "Die 2-Faktor-Authentifizierung kann für den Kontavo.Server Administrator nicht deaktiviert werden,"
                            + " da das Versenden von E-Mails auf dem Server nicht aktiviert ist."));
        }

        UITextBlock text;
        // The body carries no secret; it only informs the recipient that the feature was turned
        // off.
        if (!forServerAdministrator) {
            text = UITextBlock.textDE("Guten Tag,\n\nfür Ihr Kontavo-Benutzerkonto '%1'"
                    + " wurde die 2-Faktor-Authentifizierung deaktiviert.")
                    .param("%1", Text.safeValueOf(recipient.getPersonalName()))
                    .build();
        } else {
            text = UITextBlock.DE("Guten Tag,\n\nfür den Kontavo.Server Administrator wurde die "
                    + "2-Faktor-Authentifizierung deaktiviert.");
        }

        // ignoreFailure is true, so a failed deactivation mail is silently dropped and the NIL
        // failure text is never shown.
        sendMail(recipient,
                 mailContext,
                 text,
                 UIText.DE("2-Faktor-Authentifizierung deaktiviert"),
                 true,
                 UIText.NIL, forServerAdministrator);
    }

    /**
     * Create a new secret and send a mail with it to the given {@link DefaultMailRecipient}.
     *
     * @param recipient             The recipient who should receive the new secret.
     * @param mailContext           Context which contains information for {@link CalnoLioMetaDataMailHelper}.
     * @param forServerAdministrator Signals if the user is a ServerAdministrator.
     * @return the secret.
     */
    @NotNull
    public static Password renewSecretAndSendEMail(@NotNull DefaultMailRecipient recipient,
                                                   @NotNull DataFormatContext mailContext, final boolean forServerAdministrator) {
        // Unlike activation and deactivation, the same error text is used for ordinary users and
        // for the administrator.
        requireEmailEnabled(UIText.DE("Für die Erneuerung des Schlüssels der "
                + "2-Faktor-Authentifizierung muss der E-Mail Versand für den Server konfiguriert sein!"));
        // The new key is created only after the mail check passes, just as in activation.
        Password secret = TwoFactorAuthenticationUtil.createSecret();

        UITextBlock mailText;
        if (!forServerAdministrator) {
            mailText = UITextBlock.textDE(
                    "Guten Tag,\n\nfür Ihr Kontavo-Benutzerkonto '%1' wurde ein neuer Schlüssel für die 2-Faktor-Authentifizierung generiert. "
                            + "Bitte hinterlegen Sie in Ihrem Authenticator (Einmalkennwort-Generator) den folgenden Schlüssel: %2"
                            + "\n\n\nHinweis: Basierend auf diesem Schlüssel werden die Einmalkennwörter für die Anmeldung bei "
                            + "Kontavo erzeugt.\n\n\nWie Sie den Authenticator bedienen, entnehmen Sie bitte der Anleitung Ihres "
                            + "Authenticators.")
                    .param("%1", Text.safeValueOf(recipient.getPersonalName()))
                    .param("%2", Text.safeValueOf(secret.stringValue()))
                    .build();
        } else {
            final String template = "Guten Tag,\n\nfür den Kontavo.Server Administrator wurde ein neuer Schlüssel für "
                    + "die 2-Faktor-Authentifizierung generiert. Bitte hinterlegen Sie in Ihrem Authenticator "
                    + "(Einmalkennwort-Generator) den folgenden Schlüssel: %1"
                    + "\n\n\nHinweis: Basierend auf diesem Schlüssel werden die Einmalkennwörter für die Anmeldung bei "
                    + "Kontavo erzeugt.\n\n\nWie Sie den Authenticator bedienen, entnehmen Sie bitte der Anleitung "
                    + "Ihres Authenticators.";
            // The administrator variant fills a single placeholder, %1, with the secret, because
            // it names no personal account.
            mailText = UITextBlock.textDE(template).param("%1", Text.safeValueOf(secret.stringValue())).build();
        }

        // The failure behaviour matches activation: a delivery error throws, and the last argument
        // again chooses between immediate and deferred sending.
        sendMail(recipient,
                 mailContext,
                 mailText,
                 UIText.DE("Schlüssel der 2-Faktor-Authentifizierung erneueren"),
                 false,
                 UIText.textDE("Es ist ein Fehler bei der Übermittlung des Schlüssels an '%1' aufgetreten. "
                         + " Der neue Schlüssel für die 2-Faktor-Authentifizierung konnte nicht generiert werden!")
                         .param("%1", Text.safeValueOf(recipient.getEmail()))
                         .build(), forServerAdministrator);

        return secret;
    }

    /**
     * sendEmailImmediately receives the callers' forServerAdministrator flag. It is the only thing
     * that decides between synchronous sending and sending after the database access.
     */
    private static void sendMail(@NotNull DefaultMailRecipient recipient,
                                 @NotNull DataFormatContext context,
                                 @NotNull UITextBlock body,
                                 @NotNull UIText subject,
                                 final boolean ignoreFailure,
                                 @NotNull UIText failureText,
                                 boolean sendEmailImmediately) {
        if (sendEmailImmediately) {
            //send immediately for Server Administrator.
            new SecretMailSender(recipient, context, body, subject, ignoreFailure, failureText).send();
        } else {
            // The mail is deferred until the current database access has finished, so it is sent
            // only once that access has run its course.
            MailSendRunner.scheduleSend(recipient, context, body, subject, ignoreFailure, failureText);
        }
    }
    
    /**
     * Every public entry point calls this first; it returns normally only when sending email is
     * activated in the server configuration.
     */
    private static void requireEmailEnabled(@NotNull UIText text) {
        // don't do anything if send email is activated. Otherwise throw an exception with the given text
        if (!AbstractServerConfig.getInstance().isSendingEmailActivated()) {
            // The exception carries the caller-specific UIText, so the user sees why the requested
            // change was refused.
            throw new IllegalUserActionException(text);
        }
    }

    /**
     * A runner that is stored in the databaseAccess to send the mail after the database access.
     */
    private static class MailSendRunner implements PostDatabaseAccessRunner {

        /**
         * The fully prepared sender; the runner only delays the moment send() is called.
         */
        private final SecretMailSender sender;

        private MailSendRunner(final SecretMailSender sender) {
            this.sender = sender;
        }

        private static void scheduleSend(final DefaultMailRecipient recipient,
                                         @NotNull final DataFormatContext context,
                                         final UITextBlock body,
                                         final UIText subject,
                                         final boolean ignoreFailure,
                                         final UIText failureText) {
            // The runner name joins the recipient address, a fixed marker and the subject,
            // formatted in the UI locale rather than the mail context. This gives activation and
            // renewal mails to the same address different names.
            String runnerName = recipient.getEmail() + "2FA" + subject.format(UILocaleManager.getInstance().getDataFormatContext());
            DatabaseAccess.current().addPostDatabaseAccessRunner(runnerName,
                                                                 new MailSendRunner(new SecretMailSender(recipient,
                                                                                                         context,
                                                                                                         body,
                                                                                                         subject,
                                                                                                         ignoreFailure,
                                                                                                         failureText)));
        }

        @Override
        public void run() {
            // Any IllegalUserActionException from a failed send propagates out of the runner,
            // after the database access has run.
            sender.send();
        }
    }

    /**
     * Helper to parse components of mail into mail message and send the mail.
     */
    private static class SecretMailSender {

        private final DefaultMailRecipient recipient;
        private final UITextBlock body;
        private final UIText subject;
        private final boolean ignoreFailure;
        private final UIText failureText;
        private final DataFormatContext context;

        private SecretMailSender(final DefaultMailRecipient recipient,
                                 @NotNull final DataFormatContext context,
                                 final UITextBlock body,
                                 final UIText subject,
                                 final boolean ignoreFailure,
                                 final UIText failureText) {
            this.recipient = recipient;
            this.body = body;
            this.subject = subject;
            this.ignoreFailure = ignoreFailure;
            this.failureText = failureText;
            this.context = context;
        }

        /**
         * Builds a single-part message: the subject is translated with the mail context and then
         * extended with metadata, and the body gets a metadata footer that includes the server
         * name.
         */
        public void send() {
            final MailMessage message = new MailMessage(subject.translate(context).stringValue());
            CalnoLioMetaDataMailHelper.addSubjectWithCalnoLioMetaData(message);
            message.addRecipient(recipient);
            final String footerWithMetaData = CalnoLioMetaDataMailHelper.addFooterWithCalnoLioMetaData(body, context,
                                                                                   AbstractServerConfig
                                                                                           .getInstance()
                                                                                           .getServerName());
            message.addMailPart(new TextMailPart(footerWithMetaData));
            try {
                // Only MessagingException is handled; any other exception from sending passes
                // through unchanged.
                AbstractServerConfig.getInstance().sendEmail(message);
            } catch (final MessagingException e) {
                // When ignoreFailure is set, the error is neither logged nor reported.
                if (ignoreFailure) {
                    return;
                } else {
                    // The failure is logged as fatal with its cause before the user-facing
                    // exception is thrown.
                    Logger.fatal(failureText, e);
                    throw new IllegalUserActionException(failureText);
                }
            }
        }
    }
}
