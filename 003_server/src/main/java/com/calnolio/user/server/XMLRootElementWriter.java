/*
 * Writes an XML root element and sets the version id it carries.
 */
package com.calnolio.user.server;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public interface XMLRootElementWriter {

    void setVersionID(@NotNull final String versionID);

    @NotNull LNElement getRootElement();
}
