// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.KillingVetoerMessageManager: explains why
// an object refuses another object's deletion.
package com.calnolio.identifiable.database.model.listener;

import com.calnolio.lisa.doc.html.MediaContent;

import ln.base_data.uri.URI;
import ln.imdb.veto.KillingVetoable;

import org.jetbrains.annotations.Nullable;

public interface KillingVetoerMessageManager {

    @Nullable
    MediaContent getVetoerMessageOrNull(KillingVetoable killingVetoable, URI kernelComponentID);
}
