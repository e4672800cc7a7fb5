// Stand-in for the maker's ln.base_log.Logger: writes log lines to standard error.
package ln.base_log;

public final class Logger {

    private Logger() {
    }

    public static void fatal(Object message) {
        System.err.println("FATAL " + message);
    }
}
