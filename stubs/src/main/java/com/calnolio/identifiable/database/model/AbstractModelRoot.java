// Stand-in for the maker's com.calnolio.identifiable.database.model.AbstractModelRoot: the root of a model's IMDB; it
// holds the IMDB's identifiable and dependency managers (persistent fields 3-4) and runs accesses on the other IMDBs
// of its database.
package com.calnolio.identifiable.database.model;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;

import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.util.empty.DefaultNotificationHandlerDelegate;

import ln.base_data.num.Int32;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.imdb.IMDBRoot;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractModelRoot extends DefaultIdentifiable implements IMDBRoot {
    private static final int identifiableManagerIndex = 3;
    private static final int dependencyManagerIndex = 4;

    private IdentifiableManager identifiableManager;
    private IdentifiableDependencyManager dependencyManager;

    protected AbstractModelRoot(long objectID, @NotNull NameData nameData) {
        super(objectID, nameData);
        identifiableManager = IdentifiableManager.current();
        dependencyManager = IdentifiableDependencyManager.init(DatabaseAccess.current());
    }

    protected AbstractModelRoot(LogConstructorElement element) {
        super(element);
    }

    protected AbstractModelRoot(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * The root of the current access's IMDB.
     */
    public static AbstractModelRoot current() {
        return (AbstractModelRoot) DatabaseAccess.current().getRoot();
    }

    /**
     * Whether the model of the innermost running access on a model root is initialized; false if no running access
     * has a model root (yet).
     */
    public static boolean isModelInitialized() {
        for (DatabaseAccess<?> access = DatabaseAccess.current(); access != null; access = access.getOuterAccess()) {
            if (access.getRoot() instanceof AbstractModelRoot) {
                return ((AbstractModelRoot) access.getRoot()).isInitialized();
            }
        }
        return false;
    }

    public abstract boolean isInitialized();

    public abstract long getNextObjectID();

    @NotNull
    public abstract DefaultNotificationHandlerDelegate getNotificationHandlerDelegate();

    /**
     * Whether the acting session holds the given permissions.
     */
    public abstract boolean checkPermissions(@NotNull Collection<Permission> permissions);

    @Override
    @Nullable
    public abstract Set<Permission> getWriteAccessPermissions();

    @Override
    public boolean objectAllowsWriteAccess() {
        Collection<Permission> permissions = getWriteAccessPermissions();
        return permissions != null && checkPermissions(permissions);
    }

    /**
     * The last domain ID handed out in the domain, or null if none was.
     */
    @Nullable
    public abstract Integer getLastDomainID(@NotNull String domainName);

    protected abstract void setLastDomainID(@NotNull String domainName, int domainID);

    /**
     * Raises the last domain ID of the domain to the given one if it is lower.
     */
    protected abstract void adjustLastDomainIDIfNecessary(String domainName, int domainID);

    @NotNull
    public IdentifiableManager getIdentifiableManager() {
        return identifiableManager;
    }

    /**
     * Runs the work in a read access on the IMDB of the module and returns its result.
     */
    public <E> E readFromImdb(String operationName, String clientName, Int32 moduleID, Callable<E> work) {
        return DatabaseAccess.createReadAccess(clientName, operationName, work).execute(imdbOf(moduleID));
    }

    /**
     * Runs the work in a write access on the IMDB of the module.
     */
    public void writeToImdb(String operationName, String clientName, Int32 moduleID, DatabaseAccess.Executable work) {
        writeToImdb(operationName, clientName, moduleID, () -> {
            work.execute();
            return null;
        });
    }

    /**
     * Runs the work in a write access on the IMDB of the module and returns its result.
     */
    public <E> E writeToImdb(String operationName, String clientName, Int32 moduleID, Callable<E> work) {
        return DatabaseAccess.createWriteAccess(clientName, operationName, work).execute(imdbOf(moduleID));
    }

    public <E> DatabaseAccess<E> createReadAccess(String clientName, String operationName, Callable<E> work) {
        return DatabaseAccess.createReadAccess(clientName, operationName, work);
    }

    private static IMDB imdbOf(Int32 moduleID) {
        return DatabaseAccess.current().getIMDB().getDatabase().getIMDB(moduleID);
    }

    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
            case identifiableManagerIndex:
                return identifiableManager;
            case dependencyManagerIndex:
                return dependencyManager;
            default:
                return super._ln_getFieldValue(fieldIndex);
        }
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case identifiableManagerIndex:
                identifiableManager = (IdentifiableManager) value;
                return;
            case dependencyManagerIndex:
                dependencyManager = (IdentifiableDependencyManager) value;
                return;
            default:
                super._ln_setFieldValue(fieldIndex, value);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case identifiableManagerIndex:
                return "identifiableManager";
            case dependencyManagerIndex:
                return "dependencyManager";
            default:
                return super._ln_getFieldName(fieldIndex);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        switch (fieldIndex) {
            case identifiableManagerIndex:
            case dependencyManagerIndex:
                return false;
            default:
                return super._ln_isSwappedField(fieldIndex);
        }
    }
}
