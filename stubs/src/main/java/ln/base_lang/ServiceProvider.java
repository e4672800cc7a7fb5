// Stand-in for the maker's ln.base_lang.ServiceProvider: finds the provider of a service through java.util.ServiceLoader.
package ln.base_lang;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.function.Supplier;

public final class ServiceProvider {

    private ServiceProvider() {
    }

    /**
     * @return the one provider of the service that the loader finds
     * @throws IllegalStateException if it finds none, or more than one of a SingletonExpectedService
     */
    public static <T> T getService(Class<T> serviceClass, Supplier<ServiceLoader<T>> loader) {
        Iterator<T> providers = loader.get().iterator();
        if (!providers.hasNext()) {
            throw new IllegalStateException("No provider of " + serviceClass.getName());
        }
        T service = providers.next();
        if (SingletonExpectedService.class.isAssignableFrom(serviceClass) && providers.hasNext()) {
            throw new IllegalStateException("More than one provider of " + serviceClass.getName());
        }
        return service;
    }
}
