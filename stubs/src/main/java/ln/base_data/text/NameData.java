// Stand-in for the maker's ln.base_data.text.NameData: the type of every name value.
package ln.base_data.text;

import ln.base_data.Data;

public interface NameData extends Data {

    /**
     * @return the name as a plain Name, the same in every language
     */
    Name getGlobalName();

    /**
     * @return the name encoded by its data type
     */
    String encode();
}
