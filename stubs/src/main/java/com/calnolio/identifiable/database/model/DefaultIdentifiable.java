// Stand-in for the maker's com.calnolio.identifiable.database.model.DefaultIdentifiable: the base of the model objects,
// with an object ID, name data, the domain ID in its XML, and deletion (kill); persistent fields 0-2.
package com.calnolio.identifiable.database.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DefaultIdentifiable extends DefaultPersistentObject implements Identifiable {
    private static final String DOMAIN_ID_ATTRIBUTE = "domainID";
    private static final int objectIDIndex = 0;
    private static final int nameDataIndex = 1;
    private static final int killingInProgressIndex = 2;

    private long objectID;
    private NameData nameData;
    private boolean killingInProgress;

    /**
     * A new identifiable with the next object ID of the current model root and no name.
     */
    protected DefaultIdentifiable() {
        this(AbstractModelRoot.current().getNextObjectID(), Name.NIL);
    }

    protected DefaultIdentifiable(long objectID, @NotNull NameData nameData) {
        this.objectID = objectID;
        this.nameData = nameData;
        addToIndex();
    }

    /**
     * Restores an identifiable from the element written by {@link #getLNXMLElement(String, boolean)}.
     */
    protected DefaultIdentifiable(@NotNull LNElement element) {
        this(XMLUtil.getLong(element, "oid"), extractNameData(element));
        if (this instanceof DomainIdentifiable && XMLUtil.containsAttribute(element, DOMAIN_ID_ATTRIBUTE)) {
            ((DomainIdentifiable) this).setDomainID(XMLUtil.getInteger(element, DOMAIN_ID_ATTRIBUTE));
        }
    }

    protected DefaultIdentifiable(LogConstructorElement element) {
        super(element);
    }

    protected DefaultIdentifiable(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * The name data written by {@link #getLNXMLElement(String, boolean)}, or the plain name of a legacy element.
     */
    @NotNull
    protected static NameData extractNameData(@NotNull LNElement element) {
        String encoded = element.getAttribute("nameData");
        return encoded != null ? Encodings.decodeFromXML(encoded) : Name.safeValueOf(element.getAttribute("name"));
    }

    @Override
    public long getObjectID() {
        return objectID;
    }

    /**
     * The object ID (as the consistency check names it).
     */
    public long getID() {
        return getObjectID();
    }

    @Override
    @NotNull
    public NameData getNameData() {
        return nameData;
    }

    @Override
    @NotNull
    public Name getName() {
        return getNameData().getGlobalName();
    }

    public void setName(@NotNull NameData nameData) {
        this.nameData = nameData;
        scheduleModelEditEvent();
    }

    @NotNull
    public IdentifiableView createIdentifiableView() {
        return new IdentifiableView(getNameData(), getObjectID());
    }

    /**
     * Notes that this object was edited. The stand-in's models have no clients to tell, so nothing is sent.
     */
    public void scheduleModelEditEvent() {
    }

    /**
     * Registers this object with the identifiable manager of the current IMDB (done by the constructors).
     */
    protected final void addToIndex() {
        IdentifiableManager.current().add(this);
    }

    /**
     * The permissions the acting session needs to change this object: those of its model root, unless it names others.
     */
    @Override
    @Nullable
    public Set<Permission> getWriteAccessPermissions() {
        return AbstractModelRoot.current().getWriteAccessPermissions();
    }

    public boolean isKillingInProgress() {
        return killingInProgress;
    }

    /**
     * Whether this object is being killed, so that what it kills along with it belongs to that kill.
     */
    public boolean isWithinKillContext() {
        return killingInProgress;
    }

    /**
     * Deletes this object, unless it names reasons against it.
     *
     * @throws IllegalUserActionException with the reasons, if there are any
     */
    public final void kill() {
        if (isKillingInProgress() || IdentifiableManager.current().isDeleted(getObjectID())) {
            throw new IllegalStateException("object " + getObjectID() + " is already killed");
        }
        List<MediaBlock> rejectingReasons = new ArrayList<>();
        fillWithKillRejectingReasons(rejectingReasons);
        if (!rejectingReasons.isEmpty()) {
            throw new IllegalUserActionException(Text.valueOf(
                    rejectingReasons.stream().map(MediaBlock::getText).collect(Collectors.joining("\n"))));
        }
        killingInProgress = true;
        try {
            doKill(Collections.emptySet());
        } finally {
            killingInProgress = false;
        }
    }

    /**
     * Adds the reasons why this object may not be deleted now; none by default.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> rejectingReasons) {
    }

    /**
     * Deletes this object: its listeners learn it is gone and the identifiable manager counts it as deleted.
     * Subclasses delete what they own, then call this.
     */
    protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        if (this instanceof PersistentListenerSubject) {
            IdentifiableDependencyManager.current().subjectKilled((PersistentListenerSubject) this);
        }
        IdentifiableManager.current().remove(this);
    }

    /**
     * The element with this object's object ID and name data; subclasses add their own data.
     */
    protected LNElement getLNXMLElement(String tagName) {
        return getLNXMLElement(tagName, false);
    }

    /**
     * The element with this object's object ID, name data and domain ID.
     *
     * @param deep ignored: the element holds this object's own data only
     */
    protected LNElement getLNXMLElement(String tagName, boolean deep) {
        LNElement element = new LNElement(tagName);
        element.setAttribute("oid", XMLUtil.toString(getObjectID()));
        element.setAttribute("nameData", Encodings.encodeToXML(getNameData()));
        if (this instanceof DomainIdentifiable
                && ((DomainIdentifiable) this).getDomainID() != DomainIdentifiable.NO_DOMAIN_ID) {
            element.setAttribute(DOMAIN_ID_ATTRIBUTE, XMLUtil.toString(((DomainIdentifiable) this).getDomainID()));
        }
        return element;
    }

    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
            case objectIDIndex:
                return objectID;
            case nameDataIndex:
                return nameData;
            case killingInProgressIndex:
                return killingInProgress;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case objectIDIndex:
                objectID = (Long) value;
                return;
            case nameDataIndex:
                nameData = (NameData) value;
                return;
            case killingInProgressIndex:
                killingInProgress = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 3;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case objectIDIndex:
                return "objectID";
            case nameDataIndex:
                return "nameData";
            case killingInProgressIndex:
                return "killingInProgress";
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 0 || fieldIndex >= 3) {
            throw new IllegalStateException("wrong index: " + fieldIndex);
        }
        return false;
    }
}
