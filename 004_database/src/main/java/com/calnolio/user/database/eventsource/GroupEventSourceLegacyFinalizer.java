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
    
    private final UserMetaDataService metaDataService = UserMetaDataService.get();
    private final UserModel userModel = UserModelHolder.current().getUserModel();

    
    @Override
    public void execute() {
        UTC ts = UTC.now();
        IdentifiableView reference = new IdentifiableView(-1);
        reference.setNameData(UIName.GLOBAL("Legacy"));
        
        Iterator<UserGroup> groups = userModel.getUserGroupIterator();
        while (groups.hasNext()) {
            processGroup(ts, reference, groups.next());
        }
    }
    
    private void processGroup(UTC ts, IdentifiableView reference, UserGroup source) {
        metaDataService.legacyUserGroupCreated(reference, ts, source.createIdentifiableView(), source.createPermissionStore());
        
        for (AnnotatedPermissionHolderPath annotPath : IntervalUtil.getGroupMembership(source)) {
            
            PermissionHolderPath path = annotPath.getPermissionHolderPath();
            PermissionHolderPath leafPath = path.reverse();

            Collection<UTC_Interval> mult = annotPath.getMultipliedIntervals();
            
            PermissionHolder leaf;
            try{
                Identifiable item =
                        IdentifiableManager.current().getIdentifiable(leafPath.getOIDs().first().longValue());
                if (!(item instanceof PermissionHolder)) {
                    throw new IllegalStateException(
                            "Object with object ID " +item.getObjectID()+" is not a PermissionHolder.");
                }
                leaf = (PermissionHolder) item;

            } catch (IdentifiableNotFoundException e) {
                throw new IllegalStateException("Object with object ID "
                        +leafPath.getOIDs().first().longValue()+ " should exists.", e);
                
            }
            
            
            PermissionStore store = leaf.createPermissionStore();
            IdentifiableView view = leaf.createIdentifiableView();
            
            for (UTC_Interval interval : mult) {
                try {
                    if (interval.getStart().isBefore(ts) && interval.getEnd().isAfter(ts)) {
                        
                        metaDataService.legacyAddGroup(source.getObjectID(), view, leafPath, store);
                            
                    } // else ignored
                    
                } catch (IdentifiableNotFoundException e) {
                    throw unwrap(e);
                }
            }
            
            // use current mult-intervals to update
            Collection<UTC_Interval> futureIntervals = IntervalUtil.getFutureIntervals(mult);
            
            metaDataService.groupChanged(reference, ts, source.getObjectID(), view, leafPath, futureIntervals, store);
        }
    }
    
    private static IdentifiableNotFoundException unwrap(IdentifiableNotFoundException ex) {
        return ex;
    }
            

}
