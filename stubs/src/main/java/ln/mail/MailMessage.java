// Stand-in for the maker's ln.mail.MailMessage: a mail to send, with its subject, recipients and text parts.
package ln.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MailMessage {
    private String subject;
    private final List<DefaultMailRecipient> recipients = new ArrayList<>();
    private final List<TextMailPart> mailParts = new ArrayList<>();

    public MailMessage(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void addRecipient(DefaultMailRecipient recipient) {
        recipients.add(recipient);
    }

    public List<DefaultMailRecipient> getRecipients() {
        return Collections.unmodifiableList(recipients);
    }

    public void addMailPart(TextMailPart mailPart) {
        mailParts.add(mailPart);
    }

    public List<TextMailPart> getMailParts() {
        return Collections.unmodifiableList(mailParts);
    }
}
