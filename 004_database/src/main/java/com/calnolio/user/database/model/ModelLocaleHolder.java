/*
 * Contract for persistent notification keys that expose a string key, an object ID, a non-null
 * AttributeNode view and a model-locale flag, whose property name is given by the constant.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.shared.datamodel.AttributeNode;

import org.jetbrains.annotations.NotNull;

public interface ModelLocaleHolder extends PersistentNotificationKey {

    public static String PROP_IS_MODEL_LOCALE_CHANGED = "isModelLocale";

    public String getKey();

    public long getObjectID();

    @NotNull
    public AttributeNode createIdentifiableView();

    public boolean isModelLocale();

}
