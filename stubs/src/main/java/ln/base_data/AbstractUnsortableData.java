// Stand-in for the maker's ln.base_data.AbstractUnsortableData: the base of a value without an order; NIL is equal only to NIL.
package ln.base_data;

public abstract class AbstractUnsortableData<T extends AbstractUnsortableData<T>> implements Data {
    /**
     * Passed by the constructor of the NIL value.
     */
    protected static final boolean NIL_INSTANCE = true;

    private final boolean nil;

    protected AbstractUnsortableData() {
        this(false);
    }

    protected AbstractUnsortableData(boolean nil) {
        this.nil = nil;
    }

    protected abstract boolean equalsNotNIL(T other);

    protected abstract int hashCodeNotNIL();

    public abstract DataType<T> getDataType();

    @Override
    public final boolean isNIL() {
        return nil;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        T data = (T) other;
        return nil ? data.isNIL() : !data.isNIL() && equalsNotNIL(data);
    }

    @Override
    public final int hashCode() {
        return nil ? 0 : hashCodeNotNIL();
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        return getDataType().encode((T) this);
    }
}
