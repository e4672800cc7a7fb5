// Stand-in for the maker's com.calnolio.identifiable.server.model.PanelDataCapable: takes the values a client's panel
// edited, by name.
package com.calnolio.identifiable.server.model;

import java.util.Map;

public interface PanelDataCapable {

    void setPanelData(Map<String, Object> data);
}
