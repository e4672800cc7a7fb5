// Stand-in for the maker's ln.application.ApplicationComponentID: the key an application part is registered under.
package ln.application;

public final class ApplicationComponentID {
    private final Class<?> componentClass;

    private ApplicationComponentID(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    public static ApplicationComponentID createWithApplicationComponentClass(Class<?> componentClass) {
        return new ApplicationComponentID(componentClass);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationComponentID && componentClass == ((ApplicationComponentID) other).componentClass;
    }

    @Override
    public int hashCode() {
        return componentClass.hashCode();
    }

    @Override
    public String toString() {
        return componentClass.getName();
    }
}
