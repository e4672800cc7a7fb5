// Stand-in for the maker's ln.base_data.time.point.UTC: a moment in UTC, to the second.
package ln.base_data.time.point;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import ln.base_data.Data;

public final class UTC implements Data, Comparable<UTC> {
    public static final UTC NIL = new UTC(null);

    private final Instant instant;

    private UTC(Instant instant) {
        this.instant = instant == null ? null : instant.truncatedTo(ChronoUnit.SECONDS);
    }

    public static UTC valueOf(Instant instant) {
        return new UTC(Objects.requireNonNull(instant));
    }

    public static UTC now() {
        return new UTC(Instant.now());
    }

    public Instant toInstant() {
        return instant;
    }

    @Override
    public boolean isNIL() {
        return instant == null;
    }

    @Override
    public int compareTo(UTC other) {
        return isNIL() ? (other.isNIL() ? 0 : -1) : other.isNIL() ? 1 : instant.compareTo(other.instant);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UTC && Objects.equals(instant, ((UTC) other).instant);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(instant);
    }

    @Override
    public String toString() {
        return isNIL() ? "" : instant.toString();
    }
}
