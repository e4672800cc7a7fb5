// Stand-in for the maker's ln.base_data.other.RowFormat: how a row of a tree or table is drawn.
package ln.base_data.other;

public enum RowFormat {
    FORMAT_CONTENT_BLACK;

    public int getRowFormatID() {
        return ordinal();
    }
}
