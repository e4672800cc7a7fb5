// Stand-in for the maker's ln.base_log.Logger: writes log lines to standard error.
package ln.base_log;

public final class Logger {

    private Logger() {
    }

    public static void fatal(Object message) {
        System.err.println("FATAL " + message);
        if (message instanceof Throwable) {
            ((Throwable) message).printStackTrace();
        }
    }

    public static void fatal(Object message, Throwable throwable) {
        System.err.println("FATAL " + message);
        throwable.printStackTrace();
    }

    public static void info(String topic, Object message) {
        System.err.println("INFO " + topic + ": " + message);
    }

    public static void log(String topic, Object message) {
        System.err.println("LOG " + topic + ": " + message);
    }
}
