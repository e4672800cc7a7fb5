/*
 * An ordered sequence of object IDs stored as Int64 values, with a shared NIL instance for the
 * empty or unset case. A nested data type turns a path into a token string and back. Paths come
 * from PermissionHolderPathBuilder or the valueOf helpers, which return NIL when no IDs are given.
 * The append, prepend and reverse methods each build a new path from a fresh list and leave the
 * receiver's list as it was. Equality and hashing of non-NIL paths compare the ID lists, so order
 * matters.
 */
package com.calnolio.user.database.eventsource;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.collection.ReadableDataList;
import ln.base_data.i18n.UIName;
import ln.base_data.num.Int64;
import ln.base_encode.DecodingException;
import ln.base_encode.Encodings;
import ln.base_encode.TokenEncodings;

public class PermissionHolderPath extends AbstractUnsortableData<PermissionHolderPath> {

    /**
     * Created through the private no-argument constructor. AnnotatedPermissionHolderPath also uses
     * it as its "not built yet" marker.
     */
    public static final PermissionHolderPath NIL = new PermissionHolderPath();

    /**
     * Declared after NIL because the Type constructor reads PermissionHolderPath.NIL; static
     * fields initialise in textual order, so swapping them would pass null.
     */
    public static final Type TYPE = new Type();


    public static PermissionHolderPathBuilder create() {
        return new PermissionHolderPathBuilder();
    }

    /**
     * Calling it with no arguments returns NIL, through the builder.
     */
    public static PermissionHolderPath valueOf(Identifiable... path) {
        PermissionHolderPathBuilder b = create();
        for (Identifiable i : path) {
            b.append(i);
        }
        return b.build();
    }

    public static PermissionHolderPath valueOf(IdentifiableView... path) {
        PermissionHolderPathBuilder b = create();
        for (IdentifiableView v : path) {
            b.append(v);
        }
        return b.build();
    }

    public static PermissionHolderPath valueOf(long... oids) {
        PermissionHolderPathBuilder b = create();
        for (long l : oids) {
            b.append(l);
        }
        return b.build();
    }


    private final ReadableDataList<Int64> oids;

    /**
     * Stores the given list as is; every caller passes a list built for this instance.
     */
    private PermissionHolderPath(ReadableDataList<Int64> oids) {
        this.oids = oids;
    }

    private PermissionHolderPath() {
        super(NIL_INSTANCE);
        this.oids = ReadableDataList.GENERIC_NIL();
    }

    
    public ReadableDataList<Int64> getOIDs() {
        return oids;
    }

    /**
     * Concatenates the receiver's IDs with the tail's IDs. Example: [1, 2] appended with [3] gives
     * [1, 2, 3].
     */
    public PermissionHolderPath append(PermissionHolderPath tail) {
        Iterable<Int64> oids = this.oids.followedBy(tail.oids);
        IList<Int64> oidList = IList.ofAll(oids);
        return new PermissionHolderPath(ReadableDataList.valueOf(oidList));
    }
    
    public PermissionHolderPath append(Int64 tail) {
        Iterable<Int64> oids = this.oids.followedBy(ObjectIterable.of(tail));
        IList<Int64> oidList = IList.ofAll(oids);
        return new PermissionHolderPath(ReadableDataList.valueOf(oidList));
    }

    public PermissionHolderPath prepend(PermissionHolderPath prefix) {
        Iterable<Int64> oids = prefix.oids.followedBy(this.oids);
        IList<Int64> oidList = IList.ofAll(oids);
        return new PermissionHolderPath(ReadableDataList.valueOf(oidList));
    }

    /**
     * Example: prepending 7 to [1, 2] gives [7, 1, 2].
     */
    public PermissionHolderPath prepend(Int64 prefix) {
        Iterable<Int64> oids = ObjectIterable.of(prefix).followedBy(this.oids);
        IList<Int64> oidList = IList.ofAll(oids);
        return new PermissionHolderPath(ReadableDataList.valueOf(oidList));
    }
    
    /**
     * Example: [1, 2, 3] becomes [3, 2, 1]; the receiver keeps its order.
     */
    public PermissionHolderPath reverse() {
        Iterable<Int64> reversed = this.oids.reversed();
        return new PermissionHolderPath(ReadableDataList.valueOf(IList.ofAll(reversed)));
    }

    @Override
    protected boolean equalsNotNIL(PermissionHolderPath other) {
        // Order-sensitive list comparison, so [1, 2] and [2, 1] are unequal.
        return oids.equals(other.oids);
    }

    @Override
    protected int hashCodeNotNIL() {
        return oids.hashCode();
    }

    @Override
    public DataType<PermissionHolderPath> getDataType() {
        return TYPE;
    }


    
    /**
     * Serialises paths to and from strings; the display name is given only as a UIName.DE.
     */
    public static class Type extends AbstractDataType<PermissionHolderPath> {
        private static final UIName displayName = UIName.DE("Gruppenpfad");

        private Type() {
            super(416, PermissionHolderPath.NIL, ParameterCategory.NONE);
        }

        @Override
        protected String encodeNotNIL(PermissionHolderPath v) {
            // Each ID is encoded on its own with encodeObject, and the resulting array is joined
            // by TokenEncodings.encodeTokens.
            ReadableDataList<Int64> list = v.oids;

            String[] strings = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Int64 oid = list.get(i);
                strings[i] = oid.encodeObject();
            }
            
            return TokenEncodings.encodeTokens(strings);
        }

        @Override
        protected PermissionHolderPath decodeNotNIL(String s) throws DecodingException {
            // Reverses encodeNotNIL: the string is split into tokens and each token is decoded as
            // an Int64. A bad token surfaces as DecodingException. Unlike build(), this wraps even
            // an empty token list in a new instance instead of returning NIL.
            String[] oids = TokenEncodings.decodeTokens(s);

            IListBuilder<Int64> builder = IListBuilder.of();
            for (String oidToken : oids) {
                builder.inject(
                        (Int64) Encodings.decodeObject(oidToken, Int64.class));
            }

            return new PermissionHolderPath(ReadableDataList.valueOf(builder.build()));
        }

        @Override
        public UIName getUIName() {
            return displayName;
        }
    }


    /**
     * A mutable collector that appends IDs in call order until build is called.
     */
    public static class PermissionHolderPathBuilder {
        private final IListBuilder<Int64> items = IListBuilder.of();

        private PermissionHolderPathBuilder() {
        }
        
        /**
         * Copies the current items, so the copy and the original grow independently afterwards.
         */
        private PermissionHolderPathBuilder(PermissionHolderPathBuilder other) {
            this.items.injectAll(other.items);
        }

        public PermissionHolderPathBuilder append(Identifiable item) {
            items.inject(Int64.valueOf(item.getObjectID()));
            return this;
        }

        public PermissionHolderPathBuilder append(IdentifiableView item) {
            items.inject(Int64.valueOf(item.getObjectID()));
            return this;
        }
        
        public PermissionHolderPathBuilder append(long oid) {
            items.inject(Int64.valueOf(oid));
            return this; 
        }

        public PermissionHolderPathBuilder branchPath() {
            return new PermissionHolderPathBuilder(this);
        }

        /**
         * An empty builder yields the shared NIL rather than a new empty path.
         */
        public PermissionHolderPath build() {
            if (items.isEmpty()) {
                return NIL;
            } else {
                return new PermissionHolderPath(ReadableDataList.valueOf(items.build()));
            }
        }
    }

}
