// Stand-in for the maker's ln.mail.MailMessage: a mail to send.
package ln.mail;

public class MailMessage {
}
