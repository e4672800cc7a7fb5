/*
 * Defines the server-side configuration contract: whether and how email is sent, the server name,
 * external authentication settings and the license. Subclasses supply all behavior, and callers
 * reach the active one through the static lookup, which reads the application component registry
 * under the general configuration id.
 */
package com.calnolio.user.server;

import com.calnolio.lisa.application.ApplicationConfig;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.mail.MediaDocumentMessage;

import java.util.function.Supplier;

import javax.mail.MessagingException;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.mail.MailMessage;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractServerConfig extends AbstractApplicationComponent
        implements ApplicationConfig {

    protected AbstractServerConfig() {
        super();
    }

    /**
     * Returns whatever component is registered under ApplicationConfig's id, cast to this class; a
     * registered ApplicationConfig of another type makes the cast throw ClassCastException.
     */
    public static AbstractServerConfig getInstance() {
        return (AbstractServerConfig)Application.getApplicationComponent(ApplicationConfig.APPLICATION_COMPONENT_ID);
    }

    public abstract boolean isSendingEmailActivated();

    public abstract String getServerName();

    public abstract void sendEmailWithResponseHandling(@NotNull final String recipientEmail,
            @NotNull final DataFormatContext sendingFormatContext,
            @NotNull final MediaDocumentMessage message,
            final Supplier<Data> responseContentBuilder);

    public abstract void sendEmail(@NotNull final MailMessage mailMessage)
            throws MessagingException;

    public abstract boolean isExternalAuthenticationActive();

    public abstract @NotNull
    String getErrorTypeByExternalAuthentication(boolean allowForeignAuthenticationWithoutEmail);

    public abstract boolean isExternalAuthenticationRequiresEmail();

    public abstract @NotNull
    License getLicense();
}
