// Stand-in for the maker's ln.mail.DefaultMailRecipient: a mail's recipient, an address and a personal name.
package ln.mail;

import java.util.Objects;

public final class DefaultMailRecipient {
    private final String email;
    private final String personalName;

    public DefaultMailRecipient(String email, String personalName) {
        this.email = email;
        this.personalName = personalName;
    }

    public String getEmail() {
        return email;
    }

    public String getPersonalName() {
        return personalName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DefaultMailRecipient && Objects.equals(email, ((DefaultMailRecipient) other).email)
                && Objects.equals(personalName, ((DefaultMailRecipient) other).personalName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(email, personalName);
    }

    @Override
    public String toString() {
        return personalName + " <" + email + ">";
    }
}
