/**
 * Declares the open user server module with its framework, mail and sibling-module dependencies,
 * exporting its two server packages.
 */
open module user_server {
    requires ln.imdb;
    requires ln.application;
    requires ln.mail;
    requires ln.xml;
    requires ln.base_data;

    requires javax.mail;

    requires user_shared;

    requires identifiable_server;

    requires _vm;
    requires annotations;

    exports com.calnolio.user.server;
    exports com.calnolio.user.server.modelaccess;
}
