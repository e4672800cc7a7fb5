/*
 * An import finalizer that replays every user group of the current user model as events through
 * UserMetaDataService. All events share one timestamp and are attributed to a synthetic "Legacy"
 * view with object ID -1. For each group it records the group's creation, then walks the
 * membership paths from IntervalUtil.getGroupMembership. Each path is reversed, and the first ID
 * after reversal is loaded as a PermissionHolder. For every combined interval that spans the
 * timestamp it emits a legacyAddGroup event, then it emits one groupChanged event that carries the
 * future intervals.
 */
package com.calnolio.user.database.eventsource;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.database.model.UserModelHolder;
import com.calnolio.user.database.util.IntervalUtil;

import java.util.Collection;
import java.util.Iterator;

import ln.base_data.i18n.UIName;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

public class GroupEventSourceLegacyFinalizer implements XMLImportFinalizer.Finalizer {
    
    /**
     * Both fields are resolved when the finalizer is constructed, not when execute runs.
     */
    private final UserMetaDataService metaDataService = UserMetaDataService.get();
    private final UserModel userModel = UserModelHolder.current().getUserModel();

    
    @Override
    public void execute() {
        // One timestamp is taken so that all events match and every interval test compares against
        // the same instant.
        UTC ts = UTC.now();
        IdentifiableView legacy = new IdentifiableView(-1);
        legacy.setNameData(UIName.GLOBAL("Legacy"));
        
        Iterator<UserGroup> groups = userModel.getUserGroupIterator();
        while (groups.hasNext()) {
            processGroup(ts, legacy, groups.next());
        }
    }
    
    private void processGroup(UTC ts, IdentifiableView legacy, UserGroup group) {
        // The creation event is recorded before any membership event of the same group.
        metaDataService.legacyUserGroupCreated(legacy, ts, group.createIdentifiableView(), group.createPermissionStore());
        
        for (AnnotatedPermissionHolderPath annotatedPath : IntervalUtil.getGroupMembership(group)) {
            
            PermissionHolderPath path = annotatedPath.getPermissionHolderPath();
            // After reversal, the first ID is the last ID of the built path; that holder is loaded
            // below.
            PermissionHolderPath permissionHolderPath = path.reverse();

            Collection<UTC_Interval> mult = annotatedPath.getMultipliedIntervals();
            
            PermissionHolder permissionHolder;
            try{
                // A missing object or an object of another type aborts the whole run with
                // IllegalStateException; the not-found cause is kept.
                Identifiable item =
                        IdentifiableManager.current().getIdentifiable(permissionHolderPath.getOIDs().first().longValue());
                if (!(item instanceof PermissionHolder)) {
                    throw new IllegalStateException(
                            "Object with object ID " +item.getObjectID()+" is not a PermissionHolder.");
                }
                permissionHolder = (PermissionHolder) item;

            } catch (IdentifiableNotFoundException e) {
                throw new IllegalStateException("Object with object ID "
                        +permissionHolderPath.getOIDs().first().longValue()+ " should exists.", e);
                
            }
            
            
            PermissionStore store = permissionHolder.createPermissionStore();
            IdentifiableView view = permissionHolder.createIdentifiableView();
            
            for (UTC_Interval interval : mult) {
                try {
                    // Both bounds are strict, so an interval that starts or ends exactly at ts is
                    // skipped. Example: [ts−1h, ts+1h] matches. Each matching interval produces
                    // its own legacyAddGroup call.
                    if (interval.getStart().isBefore(ts) && interval.getEnd().isAfter(ts)) {
                        
                        metaDataService.legacyAddGroup(group.getObjectID(), view, permissionHolderPath, store);
                            
                    } // else ignored
                    
                } catch (IdentifiableNotFoundException e) {
                    // Rethrows the same exception object unchanged.
                    throw unwrap(e);
                }
            }
            
            // use current mult-intervals to update
            Collection<UTC_Interval> futureIntervals = IntervalUtil.getFutureIntervals(mult);
            
            // Called once per path, whether or not any interval matched above.
            metaDataService.groupChanged(legacy, ts, group.getObjectID(), view, permissionHolderPath, futureIntervals, store);
        }
    }
    
    private static IdentifiableNotFoundException unwrap(IdentifiableNotFoundException ex) {
        return ex;
    }
            

}
