// Stand-in for the maker's ln.imdb.persistent.collections.PersistentByteArray: a byte array stored in an IMDB.
package ln.imdb.persistent.collections;

public final class PersistentByteArray {
    private byte[] array;

    public PersistentByteArray() {
        array = new byte[0];
    }

    /**
     * @param copy whether the array is copied, or kept as it is
     */
    public PersistentByteArray(byte[] array, boolean copy) {
        this.array = copy ? array.clone() : array;
    }

    /**
     * @param copy whether a copy is returned, or the array itself
     */
    public byte[] getArray(boolean copy) {
        return copy ? array.clone() : array;
    }

    /**
     * @param copy whether the array is copied, or kept as it is
     */
    public void setArray(byte[] array, boolean copy) {
        this.array = copy ? array.clone() : array;
    }
}
