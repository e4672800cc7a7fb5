// Part of the stand-in for the maker's ln.imdb: what an IMDB held when its outermost write access began, put back when
// that access ends in an exception. It keeps the field values of every object of the model's packages (ln.*,
// com.calnolio.*) reachable from the IMDB's root, and the contents of the collections, maps and arrays among them.
// Another IMDB's root and what is reachable only through it are left alone.
package ln.imdb;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ImdbSnapshot {
    // the non-static fields of each class, found once
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final IMDBRoot root;
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Object, Object[]> fieldValues = new IdentityHashMap<>();
    private final Map<Collection<Object>, List<Object>> collections = new IdentityHashMap<>();
    // a map's keys and values, in turn
    private final Map<Map<Object, Object>, List<Object>> maps = new IdentityHashMap<>();
    private final Map<Object, Object> arrays = new IdentityHashMap<>();

    ImdbSnapshot(IMDB imdb) {
        root = imdb.getRoot();
        Deque<Object> pending = new ArrayDeque<>();
        add(root, pending);
        while (!pending.isEmpty()) {
            keep(pending.pop(), pending);
        }
    }

    @SuppressWarnings("unchecked")
    private void keep(Object object, Deque<Object> pending) {
        if (object instanceof Collection) {
            List<Object> elements = new ArrayList<>((Collection<Object>) object);
            collections.put((Collection<Object>) object, elements);
            elements.forEach(element -> add(element, pending));
        } else if (object instanceof Map) {
            List<Object> keysAndValues = keysAndValuesOf((Map<Object, Object>) object);
            maps.put((Map<Object, Object>) object, keysAndValues);
            keysAndValues.forEach(element -> add(element, pending));
        } else if (object.getClass().isArray()) {
            Object copy = copyOf(object);
            arrays.put(object, copy);
            if (copy instanceof Object[]) {
                for (Object element : (Object[]) copy) {
                    add(element, pending);
                }
            }
        } else {
            List<Field> fields = fieldsOf(object.getClass());
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = get(fields.get(i), object);
                add(values[i], pending);
            }
            fieldValues.put(object, values);
        }
    }

    private void add(Object object, Deque<Object> pending) {
        if (object == null || object instanceof IMDBRoot && object != root) {
            return;
        }
        Class<?> type = object.getClass();
        boolean own = (type.getName().startsWith("ln.") || type.getName().startsWith("com.calnolio."))
                && !type.isHidden() && !(object instanceof Enum);
        if ((own || object instanceof Collection || object instanceof Map || type.isArray()) && seen.add(object)) {
            pending.push(object);
        }
    }

    /**
     * Puts back every value and content that changed since the snapshot was taken.
     */
    void restore() {
        fieldValues.forEach((object, values) -> {
            List<Field> fields = fieldsOf(object.getClass());
            for (int i = 0; i < values.length; i++) {
                Object value = get(fields.get(i), object);
                if (value != values[i] && !(fields.get(i).getType().isPrimitive() && values[i].equals(value))) {
                    try {
                        fields.get(i).set(object, values[i]);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        maps.forEach((map, keysAndValues) -> {
            if (!sameElements(keysAndValuesOf(map), keysAndValues)) {
                map.clear();
                for (int i = 0; i < keysAndValues.size(); i += 2) {
                    map.put(keysAndValues.get(i), keysAndValues.get(i + 1));
                }
            }
        });
        collections.forEach((collection, elements) -> {
            if (!sameElements(new ArrayList<>(collection), elements)) {
                collection.clear();
                collection.addAll(elements);
            }
        });
        arrays.forEach((array, copy) -> System.arraycopy(copy, 0, array, 0, Array.getLength(copy)));
    }

    private static List<Object> keysAndValuesOf(Map<Object, Object> map) {
        List<Object> keysAndValues = new ArrayList<>();
        map.forEach((key, value) -> {
            keysAndValues.add(key);
            keysAndValues.add(value);
        });
        return keysAndValues;
    }

    private static boolean sameElements(List<Object> current, List<Object> kept) {
        if (current.size() != kept.size()) {
            return false;
        }
        for (int i = 0; i < kept.size(); i++) {
            if (current.get(i) != kept.get(i)) {
                return false;
            }
        }
        return true;
    }

    private static Object copyOf(Object array) {
        Object copy = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array));
        System.arraycopy(array, 0, copy, 0, Array.getLength(array));
        return copy;
    }

    private static List<Field> fieldsOf(Class<?> type) {
        return FIELDS.computeIfAbsent(type, ImdbSnapshot::findFields);
    }

    private static List<Field> findFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null && !current.getName().startsWith("java."); current =
                current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
