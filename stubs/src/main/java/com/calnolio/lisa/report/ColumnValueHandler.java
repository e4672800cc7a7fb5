// Stand-in for the maker's com.calnolio.lisa.report.ColumnValueHandler: collects report rows given as column values
// and fills a report with them.
package com.calnolio.lisa.report;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.Data;

public final class ColumnValueHandler {
    private final List<ColumnValue[]> rows = new ArrayList<>();

    public void addColumnValues(ColumnValue[] values) {
        rows.add(values.clone());
    }

    /**
     * The first row's values give the columns (alignment, header; columns of numbers are summed), then each row is
     * added.
     */
    public void fill(SimpleTableReport report, boolean wrapText) {
        if (rows.isEmpty()) {
            return;
        }
        for (ColumnValue column : rows.get(0)) {
            report.addColumn(column.alignment, new Data[]{column.header}, wrapText,
                    column.value instanceof FormattedNumber);
        }
        for (ColumnValue[] values : rows) {
            SimpleTableReport.Row row = report.addRow();
            for (ColumnValue value : values) {
                row.addValue(value.value, value.symbol, value.navigationPoint);
            }
        }
    }
}
