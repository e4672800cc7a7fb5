// Stand-in for the maker's ln.application.Application: the host's registry of application parts.
package ln.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Application {
    private static final Map<ApplicationComponentID, ApplicationComponent> COMPONENTS = new ConcurrentHashMap<>();

    private Application() {
    }

    public static void registerApplicationComponent(ApplicationComponentID id, ApplicationComponent component) {
        COMPONENTS.put(id, component);
    }

    public static ApplicationComponent getApplicationComponent(ApplicationComponentID id) {
        ApplicationComponent component = COMPONENTS.get(id);
        if (component == null) {
            throw new IllegalStateException("No application component registered for " + id);
        }
        return component;
    }
}
