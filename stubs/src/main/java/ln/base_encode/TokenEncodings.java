// Stand-in for the maker's ln.base_encode.TokenEncodings: packs several strings into one and back.
package ln.base_encode;

import java.util.ArrayList;
import java.util.List;

/**
 * Each token is written with '\' and ';' escaped by a '\' and ends with ';', so "" is no token and ";" one empty token.
 */
public final class TokenEncodings {

    private TokenEncodings() {
    }

    public static String encodeTokens(String... tokens) {
        StringBuilder result = new StringBuilder();
        for (String token : tokens) {
            result.append(token.replace("\\", "\\\\").replace(";", "\\;")).append(';');
        }
        return result.toString();
    }

    public static String[] decodeTokens(String encoded) throws DecodingException {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        for (int index = 0; index < encoded.length(); index++) {
            char c = encoded.charAt(index);
            if (c == '\\') {
                if (++index == encoded.length()) {
                    throw new DecodingException("Escape character at the end of '" + encoded + "'");
                }
                token.append(encoded.charAt(index));
            } else if (c == ';') {
                tokens.add(token.toString());
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        if (token.length() > 0) {
            throw new DecodingException("Unterminated token in '" + encoded + "'");
        }
        return tokens.toArray(new String[0]);
    }
}
