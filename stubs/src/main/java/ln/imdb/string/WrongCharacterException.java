// Stand-in for the maker's ln.imdb.string.WrongCharacterException: a text, such as a password, that breaks a rule.
package ln.imdb.string;

import ln.base_data.Data;

public class WrongCharacterException extends Exception {

    public WrongCharacterException(Data message) {
        super(String.valueOf(message));
    }
}
