// Stand-in for the maker's com.calnolio.lisa.report.SimpleTableReport: a table of columns and rows, with a headline
// and an optional sum row, that a client shows.
package com.calnolio.lisa.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.Nullable;

public class SimpleTableReport implements Serializable {
    private static final byte ALIGN_LEFT = 1;

    private final List<Column> columns = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private Row sumRow;
    private UIText headLine = UIText.NIL;

    /**
     * @param alignment   1 left, 2 right
     * @param headerLines the header's lines, top first
     * @param wrapText    whether the column's texts may wrap
     */
    public void addColumn(byte alignment, Data[] headerLines, boolean wrapText) {
        addColumn(alignment, headerLines, null, wrapText, false);
    }

    public void addColumn(byte alignment, Data[] headerLines, boolean wrapText, boolean summed) {
        addColumn(alignment, headerLines, null, wrapText, summed);
    }

    public void addColumn(byte alignment, Data[] headerLines, @Nullable int[] headerSpans, boolean wrapText) {
        addColumn(alignment, headerLines, headerSpans, wrapText, false);
    }

    /**
     * @param headerSpans how many columns each header line spans (a group header over several columns); null: 1 each
     * @param summed      whether the sum row holds this column's total (numbers added, true values counted)
     */
    public void addColumn(byte alignment, Data[] headerLines, @Nullable int[] headerSpans, boolean wrapText,
            boolean summed) {
        columns.add(new Column(alignment, headerLines, headerSpans, wrapText, summed));
    }

    public void addLeftColumn(UIText header) {
        addColumn(ALIGN_LEFT, new Data[]{header}, false);
    }

    public void setColumnKey(int columnIndex, String key) {
        columns.get(columnIndex).key = key;
    }

    public Row addRow() {
        Row row = new Row();
        rows.add(row);
        return row;
    }

    /**
     * Adds (or renews) the sum row: the totals of the summed columns, "Summe" in the first column if it is not summed.
     */
    public void addSumRow() {
        Row row = new Row();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).summed) {
                row.addValue(total(i));
            } else {
                row.addValue(i == 0 ? UIText.DE("Summe") : null);
            }
        }
        sumRow = row;
    }

    private Object total(int columnIndex) {
        double total = 0;
        FormattedNumber format = new FormattedNumber(0, 0, true);
        for (Row row : rows) {
            Object value = columnIndex < row.cells.size() ? row.cells.get(columnIndex).value : null;
            if (Boolean.TRUE.equals(value)) {
                total++;
            } else if (value instanceof Number) {
                total += ((Number) value).doubleValue();
                if (value instanceof FormattedNumber) {
                    format = (FormattedNumber) value;
                }
            }
        }
        return format.withValue(total);
    }

    public void setHeadLine(UIText headLine) {
        this.headLine = headLine;
    }

    public List<Row> getRows() {
        return Collections.unmodifiableList(rows);
    }

    public static final class Column implements Serializable {
        private final byte alignment;
        private final Data[] headerLines;
        private final int[] headerSpans;
        private final boolean wrapText;
        private final boolean summed;
        private String key;

        private Column(byte alignment, Data[] headerLines, @Nullable int[] headerSpans, boolean wrapText,
                boolean summed) {
            this.alignment = alignment;
            this.headerLines = headerLines.clone();
            this.headerSpans = headerSpans == null ? null : headerSpans.clone();
            this.wrapText = wrapText;
            this.summed = summed;
        }

        @Nullable
        public String getKey() {
            return key;
        }
    }

    public static final class Row implements Serializable {
        private final List<Cell> cells = new ArrayList<>();
        private String key;

        public void addValue(@Nullable Object value) {
            cells.add(new Cell(value, Symbol.NIL, null));
        }

        /**
         * A value shown with a symbol and, if given, a link.
         */
        public void addValue(Data value, Symbol symbol, @Nullable InternalNavigationPoint navigationPoint) {
            cells.add(new Cell(value, symbol, navigationPoint));
        }

        public void setKey(String key) {
            this.key = key;
        }

        @Nullable
        public String getKey() {
            return key;
        }

        public List<Cell> getCells() {
            return Collections.unmodifiableList(cells);
        }
    }

    public static final class Cell implements Serializable {
        private final Object value;
        private final Symbol symbol;
        private final InternalNavigationPoint navigationPoint;

        private Cell(@Nullable Object value, Symbol symbol, @Nullable InternalNavigationPoint navigationPoint) {
            this.value = value;
            this.symbol = symbol;
            this.navigationPoint = navigationPoint;
        }

        @Nullable
        public Object getValue() {
            return value;
        }

        public Symbol getSymbol() {
            return symbol;
        }

        @Nullable
        public InternalNavigationPoint getNavigationPoint() {
            return navigationPoint;
        }
    }
}
