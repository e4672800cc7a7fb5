// Stand-in for the maker's ln.mail.TextMailPart: a plain-text part of a mail.
package ln.mail;

public final class TextMailPart {
    private final String text;

    public TextMailPart(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
