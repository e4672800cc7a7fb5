/*
 * Helpers for time intervals and group membership. multiplyIntervals intersects two interval
 * collections pairwise, and getFutureIntervals drops those that have already ended.
 * getGroupMembership walks a permission holder's parent holders recursively and records one
 * annotated path for each route up the hierarchy. Each path carries the intervals attached to
 * every step of that route.
 */
package com.calnolio.user.database.util;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.user.database.eventsource.AnnotatedPermissionHolderPath;
import com.calnolio.user.database.model.PermissionHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

public final class IntervalUtil {

   private IntervalUtil() {
   }

   /**
    * Each interval of the first input is intersected with each interval of the second, and NIL
    * intersections are dropped. With 2 and 3 inputs there are at most 6 results. Overlapping or
    * equal results are not merged.
    */
   public static Collection<UTC_Interval> multiplyIntervals(Iterable<UTC_Interval> multiplicand1, Iterable<UTC_Interval> multiplicand2) {
      Collection<UTC_Interval> result = new ArrayList<>();
      for (UTC_Interval interval1 : multiplicand1) {
         for (UTC_Interval interval2 : multiplicand2) {
            UTC_Interval intersection = interval1.intersect(interval2);
            if (!intersection.isNIL()) {
               result.add(intersection);
            }
         }
      }
      return result;
   }

   /**
    * Returns all {@link AnnotatedPermissionHolderPath}s to the groups that the {@link PermissionHolder} is a member of.
    */
   public static Set<AnnotatedPermissionHolderPath> getGroupMembership(PermissionHolder subject) {
      return collectGroupMemberships(subject, new AnnotatedPermissionHolderPath());
   }

   /**
    * At each level, each parent is appended, with its interval list, to a branch of the path so
    * far. That path is added to the result, and the method then recurses into the parent. An empty
    * parent map ends the recursion with an empty set.
    */
   private static Set<AnnotatedPermissionHolderPath> collectGroupMemberships(PermissionHolder subject, AnnotatedPermissionHolderPath tail) {
      Map<PermissionHolder, List<UTC_Interval>> allGroups = subject.getAllParentPermissionHolders();
      Set<AnnotatedPermissionHolderPath> resultPermissionHolderPaths = new HashSet<>();
      for (Map.Entry<PermissionHolder, List<UTC_Interval>> entry : allGroups.entrySet()) {
         AnnotatedPermissionHolderPath newTail = tail.branch().append(entry.getKey(), entry.getValue());
         resultPermissionHolderPaths.add(newTail);
         Set<AnnotatedPermissionHolderPath> additionalResults = collectGroupMemberships(entry.getKey(), newTail);
         resultPermissionHolderPaths.addAll(additionalResults);
      }
      return resultPermissionHolderPaths;
   }

   public static List<UTC_Interval> getFutureIntervals(Collection<UTC_Interval> intervals) {
      // now is read once, so every interval is checked against the same instant.
      final UTC now = UTC.now();

      // Intervals that end exactly at now, or are still running, pass because of !isBefore.
      return intervals.stream()
         .filter(interval -> !interval.getEnd().isBefore(now))
         .collect(Collectors.toList());
   }
}
