/*
 * Keeps an ordered chain of object IDs, each paired with its own list of time intervals, and
 * derives from it both a PermissionHolderPath and one combined interval collection. The oids list
 * holds the order and the intervals map holds one list per ID. The prepend and append methods
 * update both and reset the cached path to NIL, so getPermissionHolderPath rebuilds it on its next
 * call. The branch method copies both collections, so a caller can extend the copy and leave this
 * chain unchanged. Iteration walks oids in order and reads each value from the map when it is
 * asked for.
 */
package com.calnolio.user.database.eventsource;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.database.util.IntervalUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ln.base_data.time.interval.UTC_Interval;

import org.jetbrains.annotations.NotNull;

/**
 * This ordered map contains a permission holder path as keys. 
 * The value per key are the intervals when the key / permission holder 
 * was an key / parent (means it's a member) of the value.
 */
public class AnnotatedPermissionHolderPath implements Iterable<Map.Entry<Long, List<UTC_Interval>>> {

    /**
     * Holds one interval list per ID. Adding an ID that is already present replaces its list here
     * but adds a second entry to oids, so the two sizes then differ.
     */
    private final Map<Long, List<UTC_Interval>> intervals = new HashMap<>();

    private final List<Long> oids = new ArrayList<>();

    /**
     * NIL here means "not built yet"; getPermissionHolderPath replaces it lazily and every mutator
     * sets it back.
     */
    private PermissionHolderPath cachedPath = PermissionHolderPath.NIL;

    
    public AnnotatedPermissionHolderPath() {}
    
    
    /**
     * Copies the entries into new collections, but the interval lists themselves are the same
     * objects in both paths, because putAll copies references.
     */
    private AnnotatedPermissionHolderPath(List<Long> oids, Map<Long, List<UTC_Interval>> intervals) {
        this.oids.addAll(oids);
        this.intervals.putAll(intervals);
    }
    
    public AnnotatedPermissionHolderPath branch() {
        return new AnnotatedPermissionHolderPath(oids, intervals);
    }
    
    /**
     * Inserting at index 0 shifts every existing entry of the ArrayList. The path cache is reset
     * so the next getPermissionHolderPath call reflects the new first ID.
     */
    public AnnotatedPermissionHolderPath prepend(long oid, List<UTC_Interval> ti) {
        oids.add(0, oid);
        intervals.put(oid, ti);
        cachedPath = PermissionHolderPath.NIL;

        return this;
    }

    public AnnotatedPermissionHolderPath append(long oid, List<UTC_Interval> ti) {
        oids.add(oid);
        intervals.put(oid, ti);
        cachedPath = PermissionHolderPath.NIL;

        return this;
    }


    public AnnotatedPermissionHolderPath append(IdentifiableView view, List<UTC_Interval> ti) {
        return append(view.getObjectID(), ti);
    }

    public AnnotatedPermissionHolderPath append(Identifiable identifiable, List<UTC_Interval> ti) {
        return append(identifiable.getObjectID(), ti);
    }


    /**
     * The path is rebuilt only while the cache is NIL and at least one ID is present; an empty
     * chain keeps returning NIL. Example: oids [5, 9] builds the path 5 → 9, which later calls
     * reuse until the chain changes.
     */
    public @NotNull PermissionHolderPath getPermissionHolderPath() {
        if (cachedPath.isNIL() && !intervals.isEmpty()) {
            PermissionHolderPath.PermissionHolderPathBuilder pathBuilder = PermissionHolderPath.create();
            oids.forEach(pathBuilder::append);
            cachedPath = pathBuilder.build();
        }

        return cachedPath;
    }

    /**
     * Folds the interval lists in HashMap value order, not path order, using
     * IntervalUtil.multiplyIntervals. Example: lists A, B, C give multiply(multiply(A, B), C).
     * With one entry the stored list itself is returned, and with none an empty set is returned.
     */
    public Collection<UTC_Interval> getMultipliedIntervals() {
        Collection<UTC_Interval> multipliedIntervals = null;

        for (Collection<UTC_Interval> coll : intervals.values()) {
            if (multipliedIntervals == null) {
                multipliedIntervals = coll;

            } else {
                 multipliedIntervals = IntervalUtil.multiplyIntervals(multipliedIntervals, coll);
            }
        }

        if (multipliedIntervals == null) {
            multipliedIntervals = Collections.emptySet();
        }

        return multipliedIntervals;
    }

    /**
     * Tests oids rather than intervals, although the two normally agree.
     */
    public boolean isEmpty() {
        return oids.isEmpty();
    }

    @Override
    public @NotNull Iterator<Map.Entry<Long, List<UTC_Interval>>> iterator() {
        return new PathIterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnnotatedPermissionHolderPath that = (AnnotatedPermissionHolderPath) o;
        // Both the map and the ordered list take part, so the same IDs in a different order are
        // unequal.
        return Objects.equals(intervals, that.intervals) &&
                Objects.equals(oids, that.oids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(intervals, oids);
    }

    @Override
    public String toString() {
        // Produces a result such as "AnnotatedPermissionHolderPath[5:[…] 9:[…] ]", iterating in
        // path order.
        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName()).append("[");
        for (Map.Entry<Long, List<UTC_Interval>> next : this) {
            builder.append(next.getKey()).append(":").append(next.getValue()).append(" ");
        }
        builder.append("]");
        return builder.toString();
    }

    /*package*/ long firstOid() {
        // Throws IndexOutOfBoundsException when the chain is empty.
        return oids.get(0);
    }

    /**
     * Walks oids in order. Because it iterates the ArrayList directly, prepending or appending
     * during iteration makes the next call fail with ConcurrentModificationException.
     */
    private class PathIterator implements Iterator<Map.Entry<Long, List<UTC_Interval>>> {

        private Iterator<Long> keys;

        private PathIterator() {
            // Checked only when assertions are enabled; a duplicate ID added earlier makes the
            // sizes differ.
            assert oids.size() == intervals.size();
            keys = oids.iterator();
        }

        @Override
        public boolean hasNext() {
            return keys.hasNext();
        }

        @Override
        public Map.Entry<Long, List<UTC_Interval>> next() {
            return new PathEntry(keys.next());
        }
    }

    /**
     * A read-only view: getValue looks the key up in the map at call time, so it reflects later
     * replacement of that ID's list.
     */
    private class PathEntry implements Map.Entry<Long, List<UTC_Interval>> {

        private final Long key;

        private PathEntry(Long key) {
            this.key = key;
        }

        @Override
        public Long getKey() {
            return key;
        }

        @Override
        public List<UTC_Interval> getValue() {
            return intervals.get(key);
        }

        @Override
        public List<UTC_Interval> setValue(List<UTC_Interval> value) {
            throw new UnsupportedOperationException("setValue() is not supported!");
        }
    }

}
