// Stand-in for the maker's ln.imdb.Database: one database of the host, made of IMDBs found by their module ID.
package ln.imdb;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import ln.base_data.num.Int32;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Database {
    private final ModelKey modelKey;
    private final Map<Int32, IMDB> imdbs = new ConcurrentHashMap<>();

    public Database(@Nullable ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    @Nullable
    ModelKey getModelKey() {
        return modelKey;
    }

    /**
     * Opens the IMDB of a module: its root is made by the factory in a write access on the new IMDB.
     */
    @NotNull
    public IMDB open(@NotNull Int32 moduleID, @NotNull Supplier<? extends IMDBRoot> rootFactory) {
        IMDB imdb = new IMDB(this);
        if (imdbs.putIfAbsent(moduleID, imdb) != null) {
            throw new IllegalStateException("IMDB of module " + moduleID + " is already open");
        }
        try {
            DatabaseAccess.createWriteAccess("database", "open", () -> {
                imdb.setRoot(Objects.requireNonNull(rootFactory.get(), "root"));
                return null;
            }).execute(imdb);
        } catch (RuntimeException | Error e) {
            imdbs.remove(moduleID);
            throw e;
        }
        return imdb;
    }

    @NotNull
    public IMDB getIMDB(@NotNull Int32 moduleID) {
        IMDB imdb = imdbs.get(moduleID);
        if (imdb == null) {
            throw new IllegalStateException("no IMDB open for module " + moduleID);
        }
        return imdb;
    }

    /**
     * Runs the request's access on the IMDB of its module and returns the result, as the type the caller expects. This
     * database has no threads of its own: the access runs at once on the calling thread, so it never times out.
     */
    @SuppressWarnings("unchecked")
    public <T> T executeParallelAndWait(@NotNull ParallelRequest request)
            throws DatabaseException, DatabaseAccessException, TimeoutException {
        IMDB imdb = imdbs.get(request.getModuleID());
        if (imdb == null) {
            throw new DatabaseException("no IMDB open for module " + request.getModuleID());
        }
        try {
            return (T) request.getAccess().execute(imdb);
        } catch (RuntimeException e) {
            throw new DatabaseAccessException(e instanceof UndeclaredThrowableException ? e.getCause() : e);
        }
    }
}
