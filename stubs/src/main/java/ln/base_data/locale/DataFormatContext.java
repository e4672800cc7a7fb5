// Stand-in for the maker's ln.base_data.locale.DataFormatContext: the language and formats values are shown in.
package ln.base_data.locale;

public class DataFormatContext {
}
