// Stand-in for the maker's com.calnolio.changeevent.database.model.parameter.AuthenticationMethodParameter: whether a
// user now logs in with an external authentication or with the password.
package com.calnolio.changeevent.database.model.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class AuthenticationMethodParameter extends ChangeEventParameter {
    private final boolean externalAuthentication;

    public AuthenticationMethodParameter(boolean externalAuthentication) {
        super(3);
        this.externalAuthentication = externalAuthentication;
    }

    @NotNull
    @Override
    public UIText getColumnHeader() {
        return UIText.DE("Authentifizierung");
    }

    @Override
    public Object getColumnKey() {
        return "authenticationMethodKey";
    }

    @Override
    protected String getPersistentValue() {
        return String.valueOf(externalAuthentication);
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    public Boolean getValue() {
        return externalAuthentication;
    }
}
