package com.calnolio.user.database.model;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

/**
 * A picture kept in the database, such as the photo in a user's contact details.
 */
@Persistent
public class PersistentImage extends DefaultPersistentObject implements DefaultObjectGraphMember {
}
