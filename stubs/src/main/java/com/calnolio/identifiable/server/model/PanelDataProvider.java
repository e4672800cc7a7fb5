// Stand-in for the maker's com.calnolio.identifiable.server.model.PanelDataProvider: gives the values a client's panel
// shows, by name.
package com.calnolio.identifiable.server.model;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface PanelDataProvider {

    @NotNull
    Map<String, Object> getPanelData();
}
