// Stand-in for the maker's com.calnolio.identifiable.server.model.XMLClassNameConverter: maps class names found in older
// XML files to the current ones.
package com.calnolio.identifiable.server.model;

public final class XMLClassNameConverter {

    private XMLClassNameConverter() {
    }

    /**
     * @return the current name of the class an older file names, or the name itself; the stand-in knows no renamed
     *         classes, so every name is current
     */
    public static String convertIfConvertable(String className) {
        return className;
    }
}
