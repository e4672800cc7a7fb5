/*
 * Contract for converting maps between persistent and serializable forms, creating objects from
 * configuration XML elements, and writing app-frame and user view configuration into folder XML
 * nodes or loading it back as maps. Most map parameters and the load results are raw Map types.
 */
package com.calnolio.user.database.util;

import com.calnolio.identifiable.database.model.util.SimplePersistentObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ln.imdb.persistent.maps.PersistentMap;
import ln.xml.LNElement;

public interface PersistenceSupport {

   HashMap<Serializable, Serializable> makeSerializable(Map persistentMap);

   PersistentMap<SimplePersistentObject,SimplePersistentObject> makePersistent(Map map);

   Object newInstance(LNElement configEntryElement);

   void addAppFrameViewConfigXMLElement(LNElement folderXMLNode, Map<SimplePersistentObject, SimplePersistentObject> appframeParametersMap, String appframeXMLNodeName);

   void addUserViewConfigXMLElement(LNElement folderXMLNode, Map<SimplePersistentObject, SimplePersistentObject> viewConfigMap);

   Map loadAppFrameViewConfig(LNElement appframeElement);

   Map loadUserViewConfig(LNElement viewConfigNode);
}
