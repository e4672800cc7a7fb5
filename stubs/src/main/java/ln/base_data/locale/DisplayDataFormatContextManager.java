// Stand-in for the maker's ln.base_data.locale.DisplayDataFormatContextManager: formats a value for display.
package ln.base_data.locale;

import ln.base_data.Data;

public final class DisplayDataFormatContextManager {

    private DisplayDataFormatContextManager() {
    }

    public static String toDisplayString(Data data) {
        return String.valueOf(data);
    }
}
