// Stand-in for the maker's ln.application.AbstractApplicationComponent: the base of a registered application part.
package ln.application;

public abstract class AbstractApplicationComponent implements ApplicationComponent {

    protected AbstractApplicationComponent() {
    }
}
