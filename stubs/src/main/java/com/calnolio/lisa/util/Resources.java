// Stand-in for the maker's com.calnolio.lisa.util.Resources: the row formats of tree and table rows.
package com.calnolio.lisa.util;

public final class Resources {
    public static final int FORMAT_CONTENT_BLACK = 1;
    public static final int FORMAT_CONTENT_GRAY = 2;
    public static final int FORMAT_FOLDER_1_BLUE = 3;
    public static final int FORMAT_FOLDER_4_STANDARD_BOLD = 4;

    private Resources() {
    }
}
