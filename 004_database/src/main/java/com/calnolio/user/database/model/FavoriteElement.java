package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;

/**
 * Elements implementing this interface can be kept as favorites of a user
 */
public interface FavoriteElement extends FolderElement, PanelDataCapable, PanelDataProvider {

    /**
     * Returns the user the instance is associated with
     * 
     * @return the user
     */
    public User getUser();
}
