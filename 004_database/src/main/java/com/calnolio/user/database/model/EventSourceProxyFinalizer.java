/*
 * The import finalizer that copies group relevance from the metadata service onto the model. It
 * runs two passes over the current user model, first every user and then every user group. For
 * each object it asks UserMetaDataService.get() for the relevant user group OIDs of that object's
 * OID and stores the returned set on the object. Each object therefore reflects what the service
 * holds at the moment it is reached.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;

import java.util.Iterator;
import java.util.Set;

/**
 * Passes the relevant user group OIDs known to the {@link UserMetaDataService}
 * to every user and user group.
 */
public class EventSourceProxyFinalizer implements XMLImportFinalizer.Finalizer {
    
    @Override
    public void execute() {
        for(Iterator<User> iterator = UserModelHolder.current().getUserModel().getUserIterator(); iterator.hasNext(); ) {
            final User next = iterator.next();
            Set<Long> relevantUserGroupOIDs = UserMetaDataService.get().getRelevantUserGroupOIDs(next.getObjectID());
            // The set returned by the service is handed over as is. Nothing here copies it.
            next.setRelevantUserGroupOIDs(relevantUserGroupOIDs);
        }
        // Groups are handled after all users. Each group, like each user, is asked under its own
        // object ID.
        for(Iterator<UserGroup> groups = UserModelHolder.current().getUserModel().getUserGroupIterator(); groups.hasNext(); ) {
            final UserGroup next = groups.next();
            Set<Long> relevantUserGroupOIDs = UserMetaDataService.get().getRelevantUserGroupOIDs(next.getObjectID());
            next.setRelevantUserGroupOIDs(relevantUserGroupOIDs);
        }
        
    }
}
