package com.calnolio.user.database.util;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class DiffUtil {

   public enum DiffAction {
      /**
       * The key has been added in the new map.
       */
      ADD,
      /**
       * The key has been removed from the old to the new map.
       */
      REMOVE,
      /**
       * The values for this key is not equal in the two maps.
       */
      CHANGE,
      /**
       * The values for this key is equal in the two maps.
       */
      KEEP
   }


   private DiffUtil() {
      throw new UnsupportedOperationException("no instance allowed!");
   }


   /**
    * Reports every key of either map exactly once: first the keys of oldMap in its iteration
    * order, then the keys only in newMap. A key mapped to null still counts as present, and two
    * null values count as equal (KEEP).
    */
   public static <K, V> void diff(Map<K, V> oldMap, Map<K, V> newMap, BiConsumer<K, DiffAction> diffEntryConsumer) {
      for (K key : oldMap.keySet()) {
         if (newMap.containsKey(key)) {
            if (!Objects.equals(newMap.get(key), oldMap.get(key))) {
               diffEntryConsumer.accept(key, DiffAction.CHANGE);
            } else {
               diffEntryConsumer.accept(key, DiffAction.KEEP);
            }
         } else {
            diffEntryConsumer.accept(key, DiffAction.REMOVE);
         }
      }
      // Keys also in oldMap were already reported by the first loop, so only the new ones are
      // reported here.
      for (K key : newMap.keySet()) {
         if (!oldMap.containsKey(key)) {
            diffEntryConsumer.accept(key, DiffAction.ADD);
         }
      }
   }
}
