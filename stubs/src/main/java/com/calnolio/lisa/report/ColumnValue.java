// Stand-in for the maker's com.calnolio.lisa.report.ColumnValue: one value of a report row, with its column's
// alignment and header.
package com.calnolio.lisa.report;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.Nullable;

public final class ColumnValue {
    final byte alignment;
    final UIText header;
    final Data value;
    final Symbol symbol;
    final InternalNavigationPoint navigationPoint;

    public ColumnValue(byte alignment, UIText header, Data value, Symbol symbol,
            @Nullable InternalNavigationPoint navigationPoint) {
        this.alignment = alignment;
        this.header = header;
        this.value = value;
        this.symbol = symbol;
        this.navigationPoint = navigationPoint;
    }
}
