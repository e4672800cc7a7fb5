// Stand-in for the maker's com.calnolio.identifiable.database.model.util.UploadManagerDelegate: takes files uploaded
// into a model.
package com.calnolio.identifiable.database.model.util;

public interface UploadManagerDelegate {
}
