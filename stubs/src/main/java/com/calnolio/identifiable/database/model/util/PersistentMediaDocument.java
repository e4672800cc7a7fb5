// Stand-in for the maker's com.calnolio.identifiable.database.model.util.PersistentMediaDocument: the stored form of a
// model element's document (a description, a welcome text); null stands for no document.
package com.calnolio.identifiable.database.model.util;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PersistentMediaDocument implements Serializable {
    private static final String BLOCK_ELEMENT = "MediaBlock";
    private static final String TEXT_ATTRIBUTE = "text";

    private final MediaDocument document;
    private final long ownerObjectID;

    private PersistentMediaDocument(MediaDocument document, long ownerObjectID) {
        this.document = document;
        this.ownerObjectID = ownerObjectID;
    }

    /**
     * @return the stored document, an empty one if there is none
     */
    @NotNull
    public static MediaDocument toMediaDocument(@Nullable PersistentMediaDocument stored) {
        return stored == null ? new MediaDocument(List.of()) : stored.document;
    }

    /**
     * @return what to store for the new document of the owner: the stored one if unchanged, null if the new one is
     *         empty
     */
    @Nullable
    public static PersistentMediaDocument updateBy(@Nullable PersistentMediaDocument stored,
            @Nullable MediaDocument newDocument, long ownerObjectID) {
        if (newDocument == null || newDocument.getBlocks().isEmpty()) {
            return null;
        }
        if (stored != null && stored.document.equals(newDocument) && stored.ownerObjectID == ownerObjectID) {
            return stored;
        }
        return new PersistentMediaDocument(newDocument, ownerObjectID);
    }

    /**
     * @return what is stored once the document is deleted: nothing
     */
    @Nullable
    public static PersistentMediaDocument delete(@Nullable PersistentMediaDocument stored) {
        return null;
    }

    /**
     * Adds the stored document to the parent as a child element of the given name (nothing if there is none).
     */
    public static void fillXMLElement(@NotNull LNElement parent, @Nullable PersistentMediaDocument stored,
            @NotNull String elementName) {
        if (stored == null) {
            return;
        }
        LNElement element = new LNElement(elementName);
        for (MediaBlock block : stored.document.getBlocks()) {
            element.addChild(new LNElement(BLOCK_ELEMENT).setAttribute(TEXT_ATTRIBUTE, block.getText()));
        }
        parent.addChild(element);
    }

    /**
     * Reads the document written by {@link #fillXMLElement}; older files keep a plain text in the parent's attribute
     * legacyAttributeName instead.
     *
     * @return the stored form, null if the parent holds no document
     */
    @Nullable
    public static PersistentMediaDocument fromXMLElement(@NotNull LNElement parent, @NotNull String elementName,
            @Nullable String legacyAttributeName, long ownerObjectID) {
        LNElement element = parent.getChild(elementName);
        List<MediaBlock> blocks;
        if (element != null) {
            blocks = element.getChildren(BLOCK_ELEMENT).stream()
                    .map(block -> new MediaBlock(block.getAttribute(TEXT_ATTRIBUTE)))
                    .collect(Collectors.toList());
        } else if (legacyAttributeName != null && !XMLUtil.getString(parent, legacyAttributeName, "").isEmpty()) {
            blocks = List.of(new MediaBlock(parent.getAttribute(legacyAttributeName)));
        } else {
            blocks = List.of();
        }
        return updateBy(null, new MediaDocument(blocks), ownerObjectID);
    }
}
