// Stand-in for the maker's com.calnolio.identifiable.database.model.util.modelfile.ModelFileHandler: the files stored
// with a model.
package com.calnolio.identifiable.database.model.util.modelfile;

public interface ModelFileHandler {
}
