/*
 * Checks IntervalUtil: multiplying two interval lists keeps the overlap of every pair, and the
 * future intervals are those that have not yet ended, open-ended ones included.
 */
package com.calnolio.user.database.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

import org.junit.jupiter.api.Test;

class IntervalUtilTest {

    /**
     * Days are counted from today's UTC midnight, so two calls with the same offset give equal
     * points.
     */
    private static UTC day(int offset) {
        return UTC.valueOf(Instant.now().truncatedTo(ChronoUnit.DAYS).plus(offset, ChronoUnit.DAYS));
    }

    private static UTC_Interval interval(int from, int to) {
        return UTC_Interval.valueOf(day(from), day(to));
    }

    @Test
    void multiplyingKeepsTheOverlapsOfEveryPair() {
        List<UTC_Interval> first = List.of(interval(-10, -5), interval(0, 10));
        List<UTC_Interval> second = List.of(interval(-7, 3), interval(20, 30));
        // [-10,-5] and [-7,3] overlap in [-7,-5], [0,10] and [-7,3] overlap in [0,3], and [20,30]
        // meets neither interval.
        assertEquals(List.of(interval(-7, -5), interval(0, 3)), List.copyOf(IntervalUtil.multiplyIntervals(first, second)));
    }

    @Test
    void futureIntervalsAreThoseThatHaveNotEnded() {
        // An end of UTC.NIL makes the interval open-ended, so it has not ended.
        UTC_Interval open = UTC_Interval.valueOf(day(-3), UTC.NIL);
        // [-5,-2] has already ended and is dropped; the others keep their order.
        assertEquals(List.of(interval(-1, 2), open),
                IntervalUtil.getFutureIntervals(List.of(interval(-5, -2), interval(-1, 2), open)));
    }
}
