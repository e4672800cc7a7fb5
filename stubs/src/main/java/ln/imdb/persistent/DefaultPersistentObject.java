// Stand-in for the maker's ln.imdb.persistent.DefaultPersistentObject: the base of the objects in an IMDB, with no
// fields of its own.
package ln.imdb.persistent;

import ln.imdb.DatabaseAccess;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.LNObjectChangeManager;
import ln.imdb.txn.Transaction;

public abstract class DefaultPersistentObject {

    protected DefaultPersistentObject() {
        DatabaseAccess.objectCreated(this);
    }

    protected DefaultPersistentObject(LogConstructorElement element) {
    }

    protected DefaultPersistentObject(InstanceConstructorElement element) {
    }

    public Object _ln_getFieldValue(int fieldIndex) {
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public void _ln_setFieldValue(int fieldIndex, Object value) {
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public int _ln_getFieldCount() {
        return 0;
    }

    public String _ln_getFieldName(int fieldIndex) {
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public boolean _ln_isSwappedField(int fieldIndex) {
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    protected final LNObjectChangeManager _ln_getChangeManager(Transaction transaction) {
        return transaction.getChangeManager();
    }
}
