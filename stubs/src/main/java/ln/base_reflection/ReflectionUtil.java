// Stand-in for the maker's ln.base_reflection.ReflectionUtil: reflection helpers.
package ln.base_reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * @return a new instance of the named class, made by the constructor that takes the given arguments
     * @throws IllegalArgumentException if there is no such class or constructor, or the constructor fails
     */
    public static Object newInstanceForClassName(String className, Object[] arguments) {
        try {
            for (Constructor<?> constructor : Class.forName(className).getDeclaredConstructors()) {
                if (accepts(constructor.getParameterTypes(), arguments)) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(arguments);
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + className, e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create " + className, e.getCause());
        }
        throw new IllegalArgumentException("No constructor of " + className + " takes the given arguments");
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] arguments) {
        if (parameterTypes.length != arguments.length) {
            return false;
        }
        for (int index = 0; index < arguments.length; index++) {
            if (arguments[index] != null && !parameterTypes[index].isInstance(arguments[index])) {
                return false;
            }
        }
        return true;
    }
}
