/*
 * Single-instance message manager that forwards each veto-message request to
 * UserModelRoot.killingVetoerMessage, which returns null for any input.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.listener.KillingVetoerMessageManager;
import com.calnolio.lisa.doc.html.MediaContent;

import ln.base_data.uri.URI;
import ln.imdb.veto.KillingVetoable;

public enum UserModelRootKillingVetoerMessageManager implements KillingVetoerMessageManager {
	INSTANCE;

	public MediaContent getVetoerMessageOrNull(KillingVetoable killingVetoable, URI kernelComponentID) {
		return UserModelRoot.killingVetoerMessage(killingVetoable, kernelComponentID);
	}
}
