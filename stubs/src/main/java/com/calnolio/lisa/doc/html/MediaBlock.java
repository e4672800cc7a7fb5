// Stand-in for the maker's com.calnolio.lisa.doc.html.MediaBlock: one block (a paragraph of text) of a document.
package com.calnolio.lisa.doc.html;

import java.io.Serializable;

public final class MediaBlock implements MediaContent, Serializable {
    private final String text;

    public MediaBlock(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaBlock && text.equals(((MediaBlock) other).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
