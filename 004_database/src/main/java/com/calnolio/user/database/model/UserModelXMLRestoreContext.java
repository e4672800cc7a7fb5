/*
 * Carries the per-thread state of an XML restore, tracking legacy IDs, imported objects and import
 * handlers. The static helpers read the thread-local slot and do nothing, or return null, when no
 * context is set.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.util.ImportHandlerKey;
import com.calnolio.lisa.util.SoftwareVersion;

import java.util.Optional;

import ln.xml.LNElement;

public interface UserModelXMLRestoreContext {

	boolean isEmptyDatabase();

	boolean handleElement(long legacyID, LNElement elementToHandle);

	Object doGetLegacyImportObject(long legacyID);

	void doPutImportHandler(ImportHandlerKey key, Object legacyImportHandler);

	void doPutImportObject(long legacyID, Object newObject);

	Object doGetLegacyImportHandler(ImportHandlerKey key);

	SoftwareVersion getSoftwareVersion();

	ThreadLocal<UserModelXMLRestoreContext> XML_RESTORE_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();


	static Optional<UserModelXMLRestoreContext> current() {
		return Optional.ofNullable(XML_RESTORE_CONTEXT_THREAD_LOCAL.get());
	}

	static void set(UserModelXMLRestoreContext xmlRestoreContext) {
		// With assertions enabled, set fails while a context is already present, even when passing
		// null, so clearing has to go through the public ThreadLocal field.
		assert XML_RESTORE_CONTEXT_THREAD_LOCAL.get() == null : "snh: XMLRestoreContext already set!";
		XML_RESTORE_CONTEXT_THREAD_LOCAL.set(xmlRestoreContext);
	}

	static void putImportHandler(ImportHandlerKey key, Object legacyImportHandler) {
		UserModelXMLRestoreContext xmlRestoreContext = XML_RESTORE_CONTEXT_THREAD_LOCAL.get();
		if (xmlRestoreContext != null) {
			xmlRestoreContext.doPutImportHandler(key, legacyImportHandler);
		}
	}

	static Object getImportHandlerFor(ImportHandlerKey key) {
		UserModelXMLRestoreContext xmlRestoreContext = XML_RESTORE_CONTEXT_THREAD_LOCAL.get();
		if (xmlRestoreContext != null) {
			return xmlRestoreContext.doGetLegacyImportHandler(key);
		}
		return null;
	}

}
