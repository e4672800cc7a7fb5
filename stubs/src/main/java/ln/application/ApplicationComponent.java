// Stand-in for the maker's ln.application.ApplicationComponent: a part the host registers with the Application.
package ln.application;

public interface ApplicationComponent {
}
