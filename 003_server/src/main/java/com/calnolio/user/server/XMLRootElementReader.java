/*
 * Reads an XML document's root element together with its version id.
 */
package com.calnolio.user.server;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public interface XMLRootElementReader {

    @NotNull String getVersionID();

    @NotNull LNElement getRootElement();
}
