// Stand-in for the maker's ln.base_data.text.TextData: the type of every text value.
package ln.base_data.text;

import ln.base_data.Data;

public interface TextData extends Data {
}
