/*
 * Carries the name of the session user whose locale changed, under a fixed notification key. It
 * counts as obsolete when that name is null or empty, whatever model root is checked.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.notification.ModelEvent;

public final class ModelLocaleChangeEvent extends ModelEvent {
   private final String sessionUserName;

   public ModelLocaleChangeEvent(String sessionUserName) {
      super(new ModelLocaleChangeNotificationKey("modelLocaleChange"));
      this.sessionUserName = sessionUserName;
   }

   public String getSessionUserName() {
      return this.sessionUserName;
   }

   public boolean checkIsObsolete(AbstractModelRoot modelRoot) {
      return this.sessionUserName == null || this.sessionUserName.isEmpty();
   }
}
