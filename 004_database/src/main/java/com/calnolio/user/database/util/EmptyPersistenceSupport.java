package com.calnolio.user.database.util;

import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.user.database.model.UserFolder;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.xml.LNElement;

public class EmptyPersistenceSupport implements PersistenceSupport {

   @Override
   public HashMap<Serializable, Serializable> makeSerializable(Map persistentMap) {
      return new HashMap<>();
   }

   @Override
   public PersistentMap<SimplePersistentObject, SimplePersistentObject> makePersistent(Map map) {
      return new PersistentHashMap<>();
   }

   @Override
   public Object newInstance(LNElement configEntryElement) {
      return new UserFolder(UIName.GLOBAL("Default User Folder"));
   }

   @Override
   public void addAppFrameViewConfigXMLElement(LNElement folderXMLNode, Map<SimplePersistentObject, SimplePersistentObject> appframeParametersMap, String appframeXMLNodeName) {
      // Do nothing.
   }

   @Override
   public void addUserViewConfigXMLElement(LNElement folderXMLNode, Map<SimplePersistentObject, SimplePersistentObject> viewConfigMap) {
      // Do nothing.
   }

   @Override
   public Map loadAppFrameViewConfig(LNElement appframeElement) {
      // Collections.emptyMap() is immutable, so callers that try to add entries to this result get
      // UnsupportedOperationException.
      return Collections.emptyMap();
   }

   @Override
   public Map loadUserViewConfig(LNElement viewConfigNode) {
      return Collections.emptyMap();
   }
}
