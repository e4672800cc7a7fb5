/*
 * Answers the user model import's questions during a restore: it always reports an empty database,
 * takes over no element, and keeps the import handlers and objects the import registers, one value
 * per key or earlier ID. The software version comes from the version ID it was built with.
 */
package com.calnolio.user.example;

import com.calnolio.identifiable.database.model.util.ImportHandlerKey;
import com.calnolio.lisa.util.SoftwareVersion;
import com.calnolio.user.database.model.UserModelXMLRestoreContext;

import java.util.HashMap;
import java.util.Map;

import ln.xml.LNElement;

/**
 * The host's context of one restore into an empty database: it keeps what the import hands on under a key or an
 * earlier object ID, and handles no element itself.
 */
final class ExampleRestoreContext implements UserModelXMLRestoreContext {
    private final Map<ImportHandlerKey, Object> importHandlers = new HashMap<>();
    private final Map<Long, Object> importObjects = new HashMap<>();
    private final String versionID;

    ExampleRestoreContext(String versionID) {
        this.versionID = versionID;
    }

    @Override
    public boolean isEmptyDatabase() {
        // Always true, whatever the database holds.
        return true;
    }

    @Override
    public boolean handleElement(long legacyID, LNElement elementToHandle) {
        // Always false: no element is handled here.
        return false;
    }

    @Override
    public Object doGetLegacyImportObject(long legacyID) {
        // Null for an ID that was never put.
        return importObjects.get(legacyID);
    }

    @Override
    public void doPutImportHandler(ImportHandlerKey key, Object legacyImportHandler) {
        importHandlers.put(key, legacyImportHandler);
    }

    @Override
    public void doPutImportObject(long legacyID, Object newObject) {
        // A second put under the same earlier ID replaces the first object.
        importObjects.put(legacyID, newObject);
    }

    @Override
    public Object doGetLegacyImportHandler(ImportHandlerKey key) {
        return importHandlers.get(key);
    }

    @Override
    public SoftwareVersion getSoftwareVersion() {
        // Parsed from the version attribute of the document being restored.
        return SoftwareVersion.valueOf(versionID);
    }
}
