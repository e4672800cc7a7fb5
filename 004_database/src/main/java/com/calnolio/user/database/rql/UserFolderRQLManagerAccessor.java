package com.calnolio.user.database.rql;

import com.calnolio.user.database.model.AbstractUserFolder;

import ln.base_data.uri.URIPath;

/**
 * Function that returns the URIPath of an object of type AbstractUserFolder.
 * The URIPath is used to e.g. get a reference on the object via RQL.
 */
@FunctionalInterface
public interface UserFolderRQLManagerAccessor {
    /**
     * Maps a user folder to its path for RQL references.
     */
    URIPath getURIPath(AbstractUserFolder userFolder);
}
