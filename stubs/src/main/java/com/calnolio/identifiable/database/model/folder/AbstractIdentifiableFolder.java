// Stand-in for the maker's com.calnolio.identifiable.database.model.folder.AbstractIdentifiableFolder: the base of the
// model's folders; a folder holds sub-folders and elements, validates what is put into it and writes itself with its
// contents to XML; persistent fields 3-7.
package com.calnolio.identifiable.database.model.folder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractIdentifiableFolder extends DefaultIdentifiable
        implements Folder, SearchElement, Navigatable, PanelDataProvider, PanelDataCapable {
    private static final String FOLDER_TAG = "Folder";
    private static final String ELEMENT_TAG = "Element";
    private static final String PANEL_NAME = "name";
    private static final String PANEL_OBJECT_ID = "oid";

    private static final int parentIndex = 3;
    private static final int subFoldersIndex = 4;
    private static final int elementsIndex = 5;
    private static final int symbolIndex = 6;
    private static final int rowFormatIDIndex = 7;

    private AbstractIdentifiableFolder parent;
    private PersistentList<AbstractIdentifiableFolder> subFolders;
    private PersistentList<FolderElement> elements;
    private Symbol symbol;
    private int rowFormatID;

    /**
     * A new, empty folder with the next object ID of the current model root.
     */
    protected AbstractIdentifiableFolder(@NotNull NameData nameData) {
        this(AbstractModelRoot.current().getNextObjectID(), nameData);
    }

    protected AbstractIdentifiableFolder(long objectID, @NotNull NameData nameData) {
        super(objectID, nameData);
        subFolders = new PersistentArrayList<>();
        elements = new PersistentArrayList<>();
        symbol = Symbol.NIL;
    }

    /**
     * A new, empty folder with the original's name, symbol and row format.
     */
    protected AbstractIdentifiableFolder(@NotNull AbstractIdentifiableFolder original) {
        this(original.getNameData());
        symbol = original.symbol;
        rowFormatID = original.rowFormatID;
    }

    /**
     * Restores the folder and its contents from the element written by {@link #getLNXMLElement(String)}: sub-folders
     * of this folder's class, and the elements {@link #createChildByXMLElement} makes.
     */
    protected AbstractIdentifiableFolder(@NotNull LNElement element) {
        super(element);
        subFolders = new PersistentArrayList<>();
        elements = new PersistentArrayList<>();
        symbol = Symbol.NIL;
        for (LNElement folderElement : element.getChildren(FOLDER_TAG)) {
            createSubFolder(folderElement).setParent(this);
        }
        for (LNElement childElement : element.getChildren(ELEMENT_TAG)) {
            FolderElement child = createChildByXMLElement(childElement);
            if (child != null) {
                child.setParent(this);
            }
        }
    }

    protected AbstractIdentifiableFolder(LogConstructorElement element) {
        super(element);
    }

    protected AbstractIdentifiableFolder(InstanceConstructorElement element) {
        super(element);
    }

    public abstract NotificationKey getNotificationKey();

    /**
     * @throws IllegalUserActionException if the element may not be put into this folder
     */
    protected abstract void validate(FolderElement candidate) throws IllegalUserActionException;

    /**
     * @return a new, empty folder like this one
     */
    protected abstract AbstractIdentifiableFolder createFolderCopy();

    protected abstract boolean isChildElementCopyable(FolderElement element);

    /**
     * Adds what is needed to restore the element (not a sub-folder) to the element's XML.
     */
    protected abstract void enrichChildXMLElement(LNElement childXMLElement, FolderElement element);

    /**
     * @return the element (not a sub-folder) restored from its XML, null if it is dropped
     */
    @Nullable
    protected abstract FolderElement createChildByXMLElement(LNElement childXMLElement);

    /**
     * @throws IllegalUserActionException if this folder may not be put into the given one (itself or one below it)
     */
    protected void validateParent(Folder parentFolder) {
        for (Folder folder = parentFolder; folder != null; folder = folder.getParent()) {
            if (folder == this) {
                throw new IllegalUserActionException(UIText.textDE("Der Ordner '%1' kann nicht in sich selbst verschoben werden!")
                        .param("%1", getName()).build());
            }
        }
    }

    /**
     * Checks a new name; any name by default.
     */
    protected void validateName(NameData nameData) {
    }

    @Override
    public void setName(@NotNull NameData nameData) {
        validateName(nameData);
        super.setName(nameData);
    }

    @Override
    @Nullable
    public Folder getParent() {
        return parent;
    }

    @Override
    @NotNull
    public List<FolderElement> getElements() {
        IdentifiableManager manager = IdentifiableManager.current();
        elements.removeIf(element -> {
            boolean killed = manager.isDeleted(element.getObjectID());
            if (killed) {
                manager.getFolders().remove(element);
            }
            return killed;
        });
        List<FolderElement> all = new ArrayList<>(subFolders);
        all.addAll(elements);
        return Collections.unmodifiableList(all);
    }

    @Override
    @NotNull
    public Collection<? extends Identifiable> getSearchChildren() {
        return getElements();
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public int getRowFormatID() {
        return rowFormatID;
    }

    public void setRowFormatID(int rowFormatID) {
        this.rowFormatID = rowFormatID;
    }

    /**
     * @return the folder's panel: its name and object ID
     */
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> panelData = new HashMap<>();
        panelData.put(PANEL_NAME, getNameData());
        panelData.put(PANEL_OBJECT_ID, getObjectID());
        return panelData;
    }

    /**
     * Takes the name edited in the folder's panel.
     */
    @Override
    public void setPanelData(Map<String, Object> data) {
        if (data.get(PANEL_NAME) instanceof NameData) {
            setName((NameData) data.get(PANEL_NAME));
        }
    }

    /**
     * @return the permissions needed to change this folder: those of the folder it is in; null (none grant it) for a
     *         root folder
     */
    @Override
    @Nullable
    public Set<Permission> getWriteAccessPermissions() {
        return parent == null ? null : parent.getWriteAccessPermissions();
    }

    /**
     * @return whether the folder's name may be changed: not a root folder's, and only with write access
     */
    public boolean isGeneralPropertiesEditable() {
        return parent != null && objectAllowsWriteAccess();
    }

    /**
     * A folder that is not empty is not deleted.
     */
    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> rejectingReasons) {
        if (!getElements().isEmpty()) {
            rejectingReasons.add(new MediaBlock(UIText.textDE("Der Ordner '%1' ist nicht leer.")
                    .param("%1", getName()).build().toString()));
        }
    }

    /**
     * Deletes what the folder holds, then the folder, which leaves its parent.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        for (FolderElement element : getElements()) {
            ((DefaultIdentifiable) element).kill();
        }
        setParent(null);
        if (this instanceof DomainIdentifiable) {
            ((DomainIdentifiable) this).removeDomainID();
        }
        super.doKill(optionalHints);
    }

    /**
     * The element with this folder's object ID, name data and domain ID, its sub-folders and its elements.
     */
    @Override
    public LNElement getLNXMLElement(String elementName) {
        LNElement element = getLNXMLElement(elementName, false);
        for (FolderElement child : getElements()) {
            if (child instanceof AbstractIdentifiableFolder) {
                element.addChild(((AbstractIdentifiableFolder) child).getLNXMLElement(FOLDER_TAG));
            } else {
                LNElement childElement = IdentifiableUtil.getLNXMLElement((DefaultIdentifiable) child, ELEMENT_TAG);
                enrichChildXMLElement(childElement, child);
                element.addChild(childElement);
            }
        }
        return element;
    }

    private AbstractIdentifiableFolder createSubFolder(LNElement folderElement) {
        try {
            return getClass().getConstructor(LNElement.class).newInstance(folderElement);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass().getName() + " cannot be restored from XML", e);
        }
    }

    @Nullable
    static Folder parentOf(FolderElement element) {
        return IdentifiableManager.current().getFolders().get(element);
    }

    /**
     * Moves the element from its folder to the new one (null: to none), which validates it first.
     */
    static void move(FolderElement element, @Nullable Folder newParent) {
        Folder oldParent = element.getParent();
        if (oldParent == newParent) {
            return;
        }
        if (newParent != null) {
            if (element instanceof AbstractIdentifiableFolder) {
                ((AbstractIdentifiableFolder) element).validateParent(newParent);
            }
            ((AbstractIdentifiableFolder) newParent).validate(element);
        }
        if (oldParent != null) {
            ((AbstractIdentifiableFolder) oldParent).detach(element);
        }
        if (newParent != null) {
            ((AbstractIdentifiableFolder) newParent).attach(element);
        }
    }

    private void attach(FolderElement element) {
        if (element instanceof AbstractIdentifiableFolder) {
            subFolders.add((AbstractIdentifiableFolder) element);
            ((AbstractIdentifiableFolder) element).parent = this;
        } else {
            elements.add(element);
            IdentifiableManager.current().getFolders().put(element, this);
        }
    }

    private void detach(FolderElement element) {
        if (element instanceof AbstractIdentifiableFolder) {
            subFolders.remove(element);
            ((AbstractIdentifiableFolder) element).parent = null;
        } else {
            elements.remove(element);
            IdentifiableManager.current().getFolders().remove(element);
        }
    }

    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
            case parentIndex:
                return parent;
            case subFoldersIndex:
                return subFolders;
            case elementsIndex:
                return elements;
            case symbolIndex:
                return symbol;
            case rowFormatIDIndex:
                return rowFormatID;
            default:
                return super._ln_getFieldValue(fieldIndex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case parentIndex:
                parent = (AbstractIdentifiableFolder) value;
                return;
            case subFoldersIndex:
                subFolders = (PersistentList<AbstractIdentifiableFolder>) value;
                return;
            case elementsIndex:
                elements = (PersistentList<FolderElement>) value;
                return;
            case symbolIndex:
                symbol = (Symbol) value;
                return;
            case rowFormatIDIndex:
                rowFormatID = (Integer) value;
                return;
            default:
                super._ln_setFieldValue(fieldIndex, value);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 8;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case parentIndex:
                return "parent";
            case subFoldersIndex:
                return "subFolders";
            case elementsIndex:
                return "elements";
            case symbolIndex:
                return "symbol";
            case rowFormatIDIndex:
                return "rowFormatID";
            default:
                return super._ln_getFieldName(fieldIndex);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex >= parentIndex && fieldIndex <= rowFormatIDIndex) {
            return false;
        }
        return super._ln_isSwappedField(fieldIndex);
    }
}
