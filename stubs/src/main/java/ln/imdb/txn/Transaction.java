// Stand-in for the maker's ln.imdb.txn.Transaction: the current access's handle on its IMDB's objects.
package ln.imdb.txn;

import ln.base_data.Data;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.imdb.persistent.DefaultPersistentObject;

import org.jetbrains.annotations.NotNull;

public final class Transaction {
    private final IMDB imdb;

    private Transaction(IMDB imdb) {
        this.imdb = imdb;
    }

    /**
     * The transaction of the access running on this thread.
     */
    @NotNull
    public static Transaction current() {
        return new Transaction(DatabaseAccess.current().getIMDB());
    }

    public IMDB getIMDB() {
        return imdb;
    }

    public LNObjectChangeManager getChangeManager() {
        return LNObjectChangeManager.INSTANCE;
    }

    // swapped fields stay in memory: they are read and written through their field index like the others
    public Object readSwapData(DefaultPersistentObject object, int fieldIndex) {
        return object._ln_getFieldValue(fieldIndex);
    }

    public void writeSwapData(DefaultPersistentObject object, int fieldIndex, Data value) {
        object._ln_setFieldValue(fieldIndex, value);
    }
}
