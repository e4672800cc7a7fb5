/*
 * Holds model bookkeeping that is separate from content: the last object ID handed out, and the
 * last domain ID per domain manager class name. It can be built from plain values or from an XML
 * element. getXMLElement writes the same attribute and child names that the element constructor
 * reads, so the data survives a round trip.
 */
package com.calnolio.user.database.model.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Contains meta information on the {@link com.calnolio.user.database.model.UserModel} that don't refer to actual content or objects stored in the {@link com.calnolio.user.database.model.UserModel}
 */
public class UserModelMetaInfo {

    /**
     * This is also the tag name of the element produced by getXMLElement.
     */
    public static final String META_INFO_KEY = "UserModelMetaInfo";

    private long lastObjectID;

    /**
     * Map from domain manager classname to last assigned domain id.
     */
    private final Map<String, Integer> domainManagerToLastDomainIDs = new HashMap<>();

    public UserModelMetaInfo(final long lastObjectID, final Map<String, Integer> domainManagerToLastDomainIDs) {

        this.lastObjectID = lastObjectID;
        // Entries are copied into this object's own map, so later changes to the caller's map
        // don't reach it.
        this.domainManagerToLastDomainIDs.putAll(domainManagerToLastDomainIDs);
    }

    public UserModelMetaInfo(@Nullable LNElement element) {

        // With a null element, lastObjectID stays 0 and the map stays empty.
        if (element != null) {
            lastObjectID = XMLUtil.getLong(element, "lastObjectID");

            List<LNElement> itemElements = element.getChildren("DomainManagerToLastDomainIDElement");
            for (LNElement itemElement : itemElements) {
                String key = XMLUtil.getString(itemElement, "domainManagerClassName");
                int value = XMLUtil.getInteger(itemElement, "lastDomainID");
                // If two child elements carry the same class name, the later one's value replaces
                // the earlier one.
                domainManagerToLastDomainIDs.put(key, value);
            }
        }
    }

    public long getLastObjectID() {
        return lastObjectID;
    }

    public Map<String, Integer> getDomainManagerToLastDomainIDMap() {
        // This is a read-only view of the internal map, not a copy, so it reflects later changes
        // to that map.
        return Collections.unmodifiableMap(domainManagerToLastDomainIDs);
    }

    public LNElement getXMLElement() {
        LNElement element = new LNElement(META_INFO_KEY);
        element.setAttribute("lastObjectID", XMLUtil.toString(lastObjectID));

        // Children follow HashMap iteration order, so their order in the output isn't fixed.
        for (var entry : domainManagerToLastDomainIDs.entrySet()) {
            LNElement itemElement = new LNElement("DomainManagerToLastDomainIDElement");
            itemElement.setAttribute("domainManagerClassName", XMLUtil.toString(entry.getKey()));
            itemElement.setAttribute("lastDomainID", XMLUtil.toString(entry.getValue().intValue()));
            element.addChild(itemElement);
        }
        return element;
    }
}
