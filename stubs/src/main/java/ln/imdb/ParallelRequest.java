// Stand-in for the maker's ln.imdb.ParallelRequest: an access to run on another IMDB of the same database.
package ln.imdb;

import ln.base_data.num.Int32;

public final class ParallelRequest {
    private final Int32 moduleID;
    private final DatabaseAccess<?> access;

    public ParallelRequest(Int32 moduleID, DatabaseAccess<?> access) {
        this.moduleID = moduleID;
        this.access = access;
    }

    Int32 getModuleID() {
        return moduleID;
    }

    DatabaseAccess<?> getAccess() {
        return access;
    }
}
