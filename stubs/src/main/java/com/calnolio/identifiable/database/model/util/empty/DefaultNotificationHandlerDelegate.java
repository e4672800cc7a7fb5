// Stand-in for the maker's com.calnolio.identifiable.database.model.util.empty.DefaultNotificationHandlerDelegate: the
// model's handler of client notifications; the stand-in's models have no clients, so it has nothing to do.
package com.calnolio.identifiable.database.model.util.empty;

public final class DefaultNotificationHandlerDelegate {
    private static final DefaultNotificationHandlerDelegate INSTANCE = new DefaultNotificationHandlerDelegate();

    private DefaultNotificationHandlerDelegate() {
    }

    public static DefaultNotificationHandlerDelegate getInstance() {
        return INSTANCE;
    }
}
