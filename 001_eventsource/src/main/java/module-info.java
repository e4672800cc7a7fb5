/**
 * Declares the user metadata module, opened in full so all its packages can be reached by
 * reflection at run time, with the modules it reads and the two services it supplies.
 */
open module user_metadata {
    requires _vm;
    requires annotations;

    requires changeevent_server;
    requires changeevent_database;

    requires com.calnolio.base;

    requires identifiable_shared;
    requires identifiable_server;
    requires identifiable_database;

    requires ln.base_util;
    requires ln.base_data;

    requires ln.base_concurrency;

    requires ln.imdb;
    requires ln.xml;

    requires org.eclipse.collections.api;
    requires org.eclipse.collections.impl;

    requires user_server;
    requires user_database;
    requires user_shared;

    // Lets ServiceLoader find UserMetaDataServiceImpl as a UserMetaDataService implementation.
    provides com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService with com.calnolio.user.metadata.eventsource.usermetadata.UserMetaDataServiceImpl;

    provides ln.base_data.spi.DataTypesProviderService with com.calnolio.user.metadata.eventsource.EventSourceDataTypesProviderService;
}
