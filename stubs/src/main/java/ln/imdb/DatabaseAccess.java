// Stand-in for the maker's ln.imdb.DatabaseAccess: a read or write access running on one IMDB; accesses nest.
package ln.imdb;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DatabaseAccess<T> {
    private static final ThreadLocal<Deque<DatabaseAccess<?>>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

    @FunctionalInterface
    public interface Executable {

        void execute();
    }

    private final String clientName;
    private final String operationName;
    private final boolean writeAccess;
    private final Callable<T> work;
    private IMDB imdb;
    private DatabaseAccess<?> outerAccess;
    // kept by the outermost access on an IMDB; nested accesses on the same IMDB use those of their outermost one
    private final Map<String, PostDatabaseAccessRunner> postRunners = new LinkedHashMap<>();
    private final Set<Object> newObjects = Collections.newSetFromMap(new IdentityHashMap<>());

    private DatabaseAccess(String clientName, String operationName, boolean writeAccess, Callable<T> work) {
        this.clientName = clientName;
        this.operationName = operationName;
        this.writeAccess = writeAccess;
        this.work = work;
    }

    public static <T> DatabaseAccess<T> createReadAccess(String clientName, String operationName, Callable<T> work) {
        return new DatabaseAccess<>(clientName, operationName, false, work);
    }

    public static <T> DatabaseAccess<T> createWriteAccess(String clientName, String operationName, Callable<T> work) {
        return new DatabaseAccess<>(clientName, operationName, true, work);
    }

    /**
     * The innermost access running on this thread.
     */
    @NotNull
    public static DatabaseAccess<?> current() {
        DatabaseAccess<?> access = RUNNING.get().peek();
        if (access == null) {
            throw new IllegalStateException("no database access is running");
        }
        return access;
    }

    /**
     * Notes a persistent object made while an access runs (nothing happens outside an access).
     */
    public static void objectCreated(Object object) {
        DatabaseAccess<?> access = RUNNING.get().peek();
        if (access != null) {
            access.outermost().newObjects.add(object);
        }
    }

    /**
     * Runs this access on the IMDB and returns the result of its work; a write access cannot run inside a read access
     * on the same IMDB. When it is the outermost access on that IMDB, its post-access runners run after the work,
     * while it is still the current access. Checked exceptions of the work come wrapped in an
     * UndeclaredThrowableException. When the outermost write access on the IMDB ends in an exception, the IMDB is put
     * back as that access found it.
     */
    public T execute(@NotNull IMDB imdb) {
        if (this.imdb != null) {
            throw new IllegalStateException("access " + operationName + " is already running");
        }
        Deque<DatabaseAccess<?>> running = RUNNING.get();
        for (DatabaseAccess<?> outer = running.peek(); outer != null; outer = outer.outerAccess) {
            if (outer.imdb == imdb && writeAccess && !outer.writeAccess) {
                throw new IllegalStateException(this + " cannot run inside " + outer);
            }
        }
        this.imdb = imdb;
        outerAccess = running.peek();
        running.push(this);
        // the outermost write access on an IMDB puts it back as it found it when it ends in an exception
        ImdbSnapshot snapshot = writeAccess && outermost() == this ? new ImdbSnapshot(imdb) : null;
        boolean completed = false;
        try {
            T result = work.call();
            if (outermost() == this) {
                while (!postRunners.isEmpty()) {
                    Iterator<PostDatabaseAccessRunner> iterator = postRunners.values().iterator();
                    PostDatabaseAccessRunner runner = iterator.next();
                    iterator.remove();
                    runner.run();
                }
            }
            completed = true;
            return result;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        } finally {
            if (snapshot != null && !completed) {
                snapshot.restore();
            }
            running.pop();
            postRunners.clear();
            newObjects.clear();
            this.imdb = null;
            outerAccess = null;
        }
    }

    /**
     * The access this one runs inside, null for the outermost access of the thread.
     */
    @Nullable
    public DatabaseAccess<?> getOuterAccess() {
        return outerAccess;
    }

    public IMDB getIMDB() {
        return imdb;
    }

    public IMDBRoot getRoot() {
        return imdb.getRoot();
    }

    @Nullable
    public ModelKey getModelKey() {
        return imdb.getDatabase().getModelKey();
    }

    public boolean isNewCreated(Object object) {
        return outermost().newObjects.contains(object);
    }

    @Nullable
    public PostDatabaseAccessRunner getPostDatabaseAccessRunner(String name) {
        return outermost().postRunners.get(name);
    }

    /**
     * Registers a runner under a name; a runner registered later under the same name replaces it.
     */
    public void addPostDatabaseAccessRunner(String name, PostDatabaseAccessRunner runner) {
        outermost().postRunners.put(name, runner);
    }

    private DatabaseAccess<?> outermost() {
        DatabaseAccess<?> outermost = this;
        for (DatabaseAccess<?> access = outerAccess; access != null; access = access.outerAccess) {
            if (access.imdb == imdb) {
                outermost = access;
            }
        }
        return outermost;
    }

    @Override
    public String toString() {
        return (writeAccess ? "write access " : "read access ") + operationName + " of " + clientName;
    }
}
