// Stand-in for the maker's com.calnolio.lisa.doc.html.MediaDocument: a document, a list of blocks.
package com.calnolio.lisa.doc.html;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import com.calnolio.lisa.locale.UILocale;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

public final class MediaDocument implements MediaContent, Serializable {
    private final List<MediaBlock> blocks;

    public MediaDocument(List<MediaBlock> blocks) {
        this.blocks = List.copyOf(blocks);
    }

    /**
     * A document of one block holding the value's display text. The texts here are German only, so the locale does
     * not change it; the documents are values, so editable has no effect.
     */
    public static MediaDocument fromData(Data data, UILocale locale, boolean editable) {
        return new MediaDocument(List.of(new MediaBlock(DisplayDataFormatContextManager.toDisplayString(data))));
    }

    public List<MediaBlock> getBlocks() {
        return blocks;
    }

    @Override
    public String getText() {
        return blocks.stream().map(MediaBlock::getText).collect(Collectors.joining("\n\n"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaDocument && blocks.equals(((MediaDocument) other).blocks);
    }

    @Override
    public int hashCode() {
        return blocks.hashCode();
    }

    @Override
    public String toString() {
        return getText();
    }
}
