// Stand-in for the maker's ln.imdb.txn.LNObjectChangeManager: reads and writes the persistent fields of an object.
package ln.imdb.txn;

import ln.imdb.persistent.DefaultPersistentObject;

public final class LNObjectChangeManager {
    static final LNObjectChangeManager INSTANCE = new LNObjectChangeManager();

    private LNObjectChangeManager() {
    }

    public Object getFieldValue(DefaultPersistentObject object, int fieldIndex, Transaction transaction) {
        return object._ln_getFieldValue(fieldIndex);
    }

    public void setFieldValue(DefaultPersistentObject object, int fieldIndex, Object value, Transaction transaction) {
        object._ln_setFieldValue(fieldIndex, value);
    }
}
